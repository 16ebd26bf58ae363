/*
 * Handles boot broadcasts, including two vendor quick-boot actions, and the app's own
 * package-replaced broadcast. Every broadcast first re-schedules the Rotation and DailyCheck
 * alarms. After an update it reconnects to the saved server once, if that was flagged; after boot
 * it connects only when auto-start is on, a session token exists and VPN permission is already
 * granted. Connection work runs on its own thread under goAsync so network waits stay out of
 * onReceive.
 */
package nl.soldemex.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.keepVPNAlive;

/** Reconnects after the TV boots, or once an update has been installed. */
public class BootReceiver extends BroadcastReceiver {
    /** How long to wait for the network before giving up on this attempt. */
    private static final long NETWORK_WAIT_MS = 30_000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Context app = context.getApplicationContext();
        // Scheduled for every received action, even ones ignored below.
        Rotation.schedule(app);
        DailyCheck.schedule(app);
        Settings settings = new Settings(app);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            reconnectAfterUpdate(app, settings);
            return;
        }
        if (!isBoot(action)) {
            return;
        }

        VpnStatus.logInfo("Opstartsignaal ontvangen: " + action
                + ", automatisch verbinden " + (settings.autoStart() ? "aan" : "uit"));

        if (!settings.autoStart()) {
            // With auto-start off, the keep-alive job is cancelled as well.
            keepVPNAlive.unscheduleKeepVPNAliveJobService(app);
            return;
        }
        String token = new Session(app).token();
        // A non-null prepare result means the consent dialog is still needed, which a receiver
        // cannot show.
        if (token == null || VpnService.prepare(app) != null) {
            // Not logged in, or no VPN permission yet: no silent connect.
            return;
        }
        // Wait for the network, then connect; fall back to the last connected profile.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                connect(app, settings, token);
            } finally {
                result.finish();
            }
        }, "SoldeMexBoot").start();
    }

    private static boolean isBoot(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                // Vendor quick-boot variants.
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action);
    }

    private void reconnectAfterUpdate(Context context, Settings settings) {
        if (!settings.reconnectAfterUpdate()) {
            return;
        }
        // Cleared before connecting, so one flag yields at most one reconnect attempt even if it
        // fails.
        settings.setReconnectAfterUpdate(false);
        String token = new Session(context).token();
        if (token == null || VpnService.prepare(context) != null) {
            // Logged out, or no VPN permission: nothing to reconnect with.
            return;
        }
        VpnStatus.logInfo("App bijgewerkt, opnieuw verbinden");
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                VpnStarter.waitForNetwork(context, NETWORK_WAIT_MS);
                VpnStarter.connectSaved(context, settings, token, "Opnieuw verbinden na update");
            } finally {
                result.finish();
            }
        }, "SoldeMexUpdated").start();
    }

    private static void connect(Context context, Settings settings, String token) {
        // A random server is tried only if the network came up within 30 s; if either step fails,
        // the last connected profile is started, even without network.
        if (VpnStarter.waitForNetwork(context, NETWORK_WAIT_MS)
                && VpnStarter.connectRandom(context, settings, token, "Automatisch na opstarten")) {
            return;
        }
        VpnProfile last = ProfileManager.getLastConnectedProfile(context);
        if (last != null) {
            VpnStarter.start(context, last, "Automatisch na opstarten (laatste server)");
        }
    }
}
