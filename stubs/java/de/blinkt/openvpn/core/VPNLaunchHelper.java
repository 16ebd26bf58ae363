/*
 * Stand-in for the OpenVPN library's VPNLaunchHelper. It builds no tunnel: it records the profile
 * as last connected, marks the connection up and logs the reason.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile profile, Context context, String reason) {
        ProfileManager.setConnectedVpnProfile(context, profile);
        VpnStatus.logInfo("Verbinden met " + profile.mName + ": " + reason);
        VpnStatus.setConnected(true);
    }
}
