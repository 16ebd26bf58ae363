/*
 * Tests DailyCheck by scheduling it, firing its alarm through Robolectric's AlarmManager shadow
 * and joining the receiver thread. With a logged-in account, notification 7101 carries the update,
 * 7102 the expiry notice and 7103 a server message, and on a second run only the message stays
 * away.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import de.blinkt.openvpn.R;

public class DailyCheckTest extends ApiTestBase {
    private ShadowNotificationManager fireDailyAlarm() throws InterruptedException {
        DailyCheck.schedule(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The first scheduled alarm is taken, as schedule is the only alarm set in these tests.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        joinReceivers();
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String text(Notification notification, String extra) {
        return notification.extras.getCharSequence(extra).toString();
    }

    @Test
    public void dailyAlarmPostsUpdateExpiryAndUnseenMessages() throws Exception {
        new Session(app).save(login("anna", "zomer2026")); // anna's account ends in 3 days.
        ShadowNotificationManager notifications = fireDailyAlarm();
        assertEquals(app.getString(R.string.update_message, "1.1"),
                text(notifications.getNotification(7101), Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.expiry_title), text(notifications.getNotification(7102), Notification.EXTRA_TITLE));
        assertEquals("Zondagnacht onderhoud aan de server in Frankfurt.",
                text(notifications.getNotification(7103), Notification.EXTRA_TEXT));

        // Clears the first run's notifications, so the count below covers only what the second run
        // posts.
        app.getSystemService(NotificationManager.class).cancelAll();
        notifications = fireDailyAlarm();
        assertNull(notifications.getNotification(7103));
        // The update and expiry notices are posted again, but the same message is not.
        assertEquals(2, notifications.size());
    }

    @Test
    public void dailyAlarmWithoutTokenDoesNothing() throws Exception {
        // Without a saved token nothing is posted.
        assertEquals(0, fireDailyAlarm().size());
    }
}
