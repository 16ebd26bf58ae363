/*
 * The account session: the API token kept in SharedPreferences, null when logged out.
 */
package nl.soldemex.tv;

import android.content.Context;
import android.content.SharedPreferences;

final class Session {
    private final SharedPreferences prefs;

    Session(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    void save(String token) {
        prefs.edit().putString("token", token).apply();
    }

    /** The Bearer token, or null when logged out. */
    String token() {
        return prefs.getString("token", null);
    }

    void clear() {
        prefs.edit().remove("token").apply();
    }
}
