/*
 * Stand-in for the OpenVPN library's ProfileManager: remembers the profile last started in
 * SharedPreferences so that it survives a restart of the app or the device.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final String PREFS = "vpn_profiles";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The profile last started, or null when none has been. */
    public static VpnProfile getLastConnectedProfile(Context context) {
        SharedPreferences prefs = prefs(context);
        String name = prefs.getString("name", null);
        if (name == null) return null;
        VpnProfile profile = new VpnProfile(name);
        profile.mConfig = prefs.getString("config", null);
        profile.mUsername = prefs.getString("username", null);
        profile.mPassword = prefs.getString("password", null);
        return profile;
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit()
                .putString("name", profile.mName)
                .putString("config", profile.mConfig)
                .putString("username", profile.mUsername)
                .putString("password", profile.mPassword)
                .apply();
    }
}
