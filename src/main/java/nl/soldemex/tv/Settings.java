/*
 * The app's settings in SharedPreferences.
 */
package nl.soldemex.tv;

import android.content.Context;
import android.content.SharedPreferences;

final class Settings {
    private final SharedPreferences prefs;

    Settings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    boolean autoStart() {
        return prefs.getBoolean("auto_start", true);
    }

    void setAutoStart(boolean on) {
        prefs.edit().putBoolean("auto_start", on).apply();
    }

    boolean reconnectAfterUpdate() {
        return prefs.getBoolean("reconnect_after_update", false);
    }

    void setReconnectAfterUpdate(boolean on) {
        // commit, not apply: the installer may replace the app right after this.
        prefs.edit().putBoolean("reconnect_after_update", on).commit();
    }

    void setActivatedByCode(boolean on) {
        prefs.edit().putBoolean("activated_by_code", on).apply();
    }

    /** True when the message was seen before; otherwise records it as seen and returns false. */
    boolean messageSeen(long id) {
        String key = "message_seen_" + id;
        if (prefs.getBoolean(key, false)) return true;
        prefs.edit().putBoolean(key, true).apply();
        return false;
    }

    /** The id of the server chosen last, or null when none was. */
    String serverId() {
        return prefs.getString("server_id", null);
    }

    void setServerId(String id) {
        prefs.edit().putString("server_id", id).apply();
    }
}
