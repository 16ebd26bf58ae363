/*
 * Checks the alarm that targets Rotation: two boot broadcasts must leave exactly one, and firing
 * it moves the connection only when a VPN is up and a session exists. rotationAlarm picks out the
 * alarms whose pending intent targets Rotation and asserts there is one. fire triggers that alarm
 * and calls joinReceivers before the test inspects ProfileManager and Settings.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class RotationTest extends ApiTestBase {
    private ShadowAlarmManager.ScheduledAlarm rotationAlarm() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm found = null;
        int count = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the component of the saved intent, so alarms for other
            // receivers are ignored. The count of one fails on a missing schedule and on a doubled
            // one.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(Rotation.class.getName())) {
                found = alarm;
                count++;
            }
        }
        assertEquals(1, count);
        return found;
    }

    private void fire() throws InterruptedException {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(rotationAlarm());
        joinReceivers();
    }

    @Test
    public void bootSchedulesOneRotationThatMovesAConnection() throws Exception {
        // Sending boot twice makes the count check in rotationAlarm fail if each broadcast added
        // its own alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        joinReceivers();
        new Session(app).save(login("anna", "zomer2026"));
        // This sets the flag that VpnStatus.isVPNActive returns.
        VpnStatus.setConnected(true);
        fire();
        assertTrue(ProfileManager.getLastConnectedProfile(app).mConfig.contains("remote localhost"));
    }

    @Test
    public void rotationNeedsAConnectionAndASession() throws Exception {
        Rotation.schedule(app);
        new Session(app).save(login("anna", "zomer2026"));
        // The first firing has a session but no connection; the second has a connection but no
        // session. Neither may start a profile, so ProfileManager finds no stored name and returns
        // null, and Settings keeps no server id.
        fire();
        new Session(app).clear();
        VpnStatus.setConnected(true);
        fire();
        assertEquals(null, ProfileManager.getLastConnectedProfile(app));
        assertFalse(new Settings(app).serverId() != null);
    }
}
