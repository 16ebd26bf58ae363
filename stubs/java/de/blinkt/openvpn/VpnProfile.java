/*
 * Stand-in for the OpenVPN library's VpnProfile, which no registry serves: only the fields this
 * app uses.
 */
package de.blinkt.openvpn;

public class VpnProfile {
    public String mName;
    /** The .ovpn text as the API delivered it. */
    public String mConfig;
    /** Null when the server needs no log-in. */
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name) {
        mName = name;
    }
}
