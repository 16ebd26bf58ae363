/*
 * Stand-in for the OpenVPN library's VpnStatus: the engine's log, written to android.util.Log, and
 * whether a connection is up.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {
    private static volatile boolean connected;

    public static void logInfo(String message) {
        Log.i("OpenVPN", message);
    }

    public static boolean isVPNActive() {
        return connected;
    }

    /** Called by the engine when the tunnel comes up or goes down. */
    public static void setConnected(boolean up) {
        connected = up;
    }
}
