/*
 * Receiver for a repeating alarm, scheduled at roughly daily intervals, that notifies about a
 * newer app version, a subscription ending within a week, and unseen messages. onReceive does
 * nothing without a session token; otherwise check runs on a background thread under goAsync. Each
 * kind of notice posts under its own fixed id, so a repeat replaces the earlier notification
 * instead of adding one. Tapping any of them opens LoginActivity.
 */
package nl.soldemex.tv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.blinkt.openvpn.R;

/**
 * Runs once a day and raises notifications for a new app version, a subscription
 * nearing its end, and unseen messages. Each kind uses its own notification id.
 */
public class DailyCheck extends BroadcastReceiver {
    private static final String CHANNEL = "fast_info";
    /**
     * Also used as the PendingIntent request code, giving each kind its own content intent.
     */
    private static final int ID_UPDATE = 7101;
    private static final int ID_EXPIRY = 7102;
    private static final int ID_MESSAGE = 7103;
    /** Warn a week ahead of expiry. */
    static final long WARN_BEFORE_MS = TimeUnit.DAYS.toMillis(7);

    /** Schedules the daily alarm, replacing any earlier one. */
    static void schedule(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Request code 1 and the same Intent resolve to one PendingIntent, so scheduling again
        // replaces the existing alarm rather than adding a second.
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                1,
                new Intent(context, DailyCheck.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake the device; the first run comes about an hour later, then
        // about once a day, and inexact timing lets the system batch it.
        alarms.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_DAY,
                pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String token = new Session(app).token();
        if (token == null) return; // Logged out: there is no account to ask about.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                check(app, token);
            } finally {
                result.finish();
            }
        }, "SoldeMexDailyCheck").start();
    }

    private static void check(Context context, String token) {
        ApiClient api = new ApiClient(context);
        Settings settings = new Settings(context);

        // The update check runs before the try, so a failing expiry or message request cannot
        // suppress it.
        ApiClient.Release newer = Updater.newerRelease(context, token);
        if (newer != null) {
            notify(context, ID_UPDATE,
                    context.getString(R.string.update_title),
                    context.getString(R.string.update_message, newer.versionName));
        }
        try {
            Long expires = api.accountExpires(token);
            if (expiresSoon(expires)) {
                notify(context, ID_EXPIRY,
                        context.getString(R.string.expiry_title),
                        expiryText(context, expires));
            }
            // Every unseen message posts under ID_MESSAGE, so with several, only the last one
            // stays visible.
            for (ApiClient.Message message : api.messages(token)) {
                if (settings.messageSeen(message.id)) continue;
                notify(context, ID_MESSAGE, context.getString(R.string.message_title), message.text);
            }
        } catch (Exception ignored) {
            // Failures are ignored; the next alarm tries again.
        }
    }

    /** True when the subscription ends within the warning window and has not yet. */
    static boolean expiresSoon(Long expiresAtSeconds) {
        if (expiresAtSeconds == null) return false; // No expiry known.
        // Expiry in 3 days leaves about 259,200,000 ms, within the 604,800,000 ms window, so true;
        // an expiry already passed gives a negative remainder and false.
        long remaining = expiresAtSeconds * 1000L - System.currentTimeMillis();
        return remaining > 0 && remaining <= WARN_BEFORE_MS;
    }

    static String expiryText(Context context, long expiresAtSeconds) {
        String date = DateFormat.getDateInstance(DateFormat.LONG)
                .format(new Date(expiresAtSeconds * 1000L - 1L));
        return context.getString(R.string.expiry_message, date);
    }

    private static void notify(Context context, int id, String title, String body) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called on every notify; creating an existing channel again does not change its
            // importance.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; the id as request code
        // keeps the three kinds apart.
        PendingIntent open = PendingIntent.getActivity(
                context,
                id,
                new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        manager.notify(id, builder.setSmallIcon(R.drawable.ic_stat_vpn_outline)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
