/*
 * An hourly alarm that moves a running VPN connection to another random server.
 */
package nl.soldemex.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.SystemClock;

import de.blinkt.openvpn.core.VpnStatus;

public class Rotation extends BroadcastReceiver {
    /** Schedules the rotation alarm, replacing any earlier one. */
    static void schedule(Context context) {
        // Request code 2 keeps this PendingIntent apart from DailyCheck's, which uses 1.
        PendingIntent pending = PendingIntent.getBroadcast(context, 2,
                new Intent(context, Rotation.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        context.getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String token = new Session(app).token();
        if (token == null || VpnService.prepare(app) != null || !VpnStatus.isVPNActive()) return;
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                VpnStarter.connectRandom(app, new Settings(app), token, "Wisselen van server");
            } finally {
                result.finish();
            }
        }, "SoldeMexRotation").start();
    }
}
