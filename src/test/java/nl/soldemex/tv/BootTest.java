/*
 * Tests the boot and package-replaced broadcasts: each is sent to this package and the receivers'
 * SoldeMex threads are joined before checking. VpnStatus shows whether a connection was started,
 * and ProfileManager's last connected profile names which server or profile it was.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.keepVPNAlive;

public class BootTest extends ApiTestBase {
    private void broadcast(String action) throws InterruptedException {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        joinReceivers();
    }

    private String lastServer() {
        VpnProfile last = ProfileManager.getLastConnectedProfile(app);
        // The profile name is the server id, since VpnStarter.connect builds each profile as new
        // VpnProfile(serverId).
        return last == null ? null : last.mName;
    }

    @Test
    public void bootConnectsToARandomServer() throws Exception {
        new Session(app).save(login("anna", "zomer2026"));
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(VpnStatus.isVPNActive());
        // The server is picked at random, so either of the two listed servers passes.
        assertTrue(lastServer().equals("nl-ams 1") || lastServer().equals("de/fra-2"));
    }

    @Test
    public void bootWithoutTheApiStartsTheLastProfile() throws Exception {
        new Session(app).save(login("anna", "zomer2026"));
        // Starting a profile directly makes it the last connected one; marking it disconnected
        // then means only the boot path can start it again.
        VpnStarter.start(app, new VpnProfile("vorige"), "test");
        VpnStatus.setConnected(false);
        server.stop();
        // The quick-boot action must behave like BOOT_COMPLETED when the API cannot be reached.
        broadcast("android.intent.action.QUICKBOOT_POWERON");
        assertTrue(VpnStatus.isVPNActive());
        assertEquals("vorige", lastServer());
    }

    @Test
    public void bootWithAutoStartOffCancelsKeepAlive() throws Exception {
        new Session(app).save(login("anna", "zomer2026"));
        new Settings(app).setAutoStart(false);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A periodic keep-alive job is scheduled first, so the test can check that boot with
        // auto-start off cancels it.
        jobs.schedule(new JobInfo.Builder(keepVPNAlive.JOB_ID,
                new ComponentName(app, "de.blinkt.openvpn.core.keepVPNAlive"))
                .setPeriodic(15 * 60 * 1000).build());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(jobs.getPendingJob(keepVPNAlive.JOB_ID));
        assertFalse(VpnStatus.isVPNActive());
        assertNull(lastServer());
    }

    @Test
    public void updateReconnectsTheSavedServerOnce() throws Exception {
        new Session(app).save(login("anna", "zomer2026"));
        Settings settings = new Settings(app);
        settings.setServerId("de/fra-2");
        // The same flag Updater.install sets when a VPN is up before installing.
        settings.setReconnectAfterUpdate(true);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals("de/fra-2", lastServer());
        // The flag is cleared after one reconnect to the saved server.
        assertFalse(settings.reconnectAfterUpdate());

        // A second replace with the flag now false must leave the VPN off.
        VpnStatus.setConnected(false);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertFalse(VpnStatus.isVPNActive());
    }
}
