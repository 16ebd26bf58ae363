/*
 * Drives the main screen under Robolectric against the HTTP API that ApiClient calls. Setup stores
 * a login token in the Session, creates MainActivity and waits for two servers in its list, so
 * each test starts logged in with servers loaded. The tests check both the screen and persisted
 * state: the server id in Settings, the profile ProfileManager last recorded, the token's standing
 * at the API and the package installer's sessions.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.ProfileManager;

public class MainActivityTest extends ApiTestBase {
    private String token;
    private MainActivity activity;
    private ListView servers;

    @Before
    public void openMain() throws Exception {
        // The token is saved before setupActivity, so the session already exists when the activity
        // is created and resumed.
        token = login("anna", "zomer2026");
        new Session(app).save(token);
        activity = Robolectric.setupActivity(MainActivity.class);
        servers = activity.findViewById(R.id.main_servers);
        // The list can still be filling after setupActivity returns, so this polls until the
        // adapter holds two servers. The tests rely on that count, for example the click on item
        // 1.
        await(() -> servers.getAdapter().getCount() == 2);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsServersAndConnectsAfterConsent() throws Exception {
        assertEquals("Frankfurt · DE · Soldemex · 500 Mbit/s", servers.getAdapter().getItem(1));
        // GET /v1/ip on the API echoes the caller's address, which is loopback because the server
        // listens on localhost.
        assertEquals(activity.getString(R.string.main_ip, "127.0.0.1"), text(R.id.main_ip));

        Intent consent = new Intent("android.net.vpn.SETTINGS");
        // With this prepare result set, VpnService.prepare returns the intent, as it does while
        // the user has not yet allowed VPNs. The click must therefore ask for consent before it
        // connects.
        ShadowVpnService.setPrepareResult(consent);
        shadowOf(servers).performItemClick(1);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(consent.getAction(), asked.getAction());
        // RESULT_OK plays the user granting consent. The connection goes ahead only after this, so
        // the status is awaited rather than asserted at once.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        await(() -> text(R.id.main_status).equals(activity.getString(R.string.main_connected, "Frankfurt")));
        assertEquals("de/fra-2", new Settings(app).serverId());
        assertTrue(ProfileManager.getLastConnectedProfile(app).mConfig.contains("remote localhost 1195"));
    }

    @Test
    public void logoutRevokesTheToken() throws Exception {
        activity.findViewById(R.id.main_logout).performClick();
        await(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The API's logout drops the token from its map, so any later call that needs a user fails
        // with 401 unauthorized.
        try {
            new ApiClient(app).servers(token);
            throw new AssertionError("token still valid");
        } catch (ApiClient.ApiException e) {
            assertEquals(401, e.status);
        }
    }

    @Test
    public void updateButtonDownloadsAndInstalls() throws Exception {
        Button update = activity.findViewById(R.id.main_update);
        await(() -> update.getVisibility() == View.VISIBLE);
        update.performClick();
        await(() -> update.getText().toString().equals(activity.getString(R.string.update_progress, 100)));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        await(() -> installer.getAllSessions().size() == 1);
    }
}
