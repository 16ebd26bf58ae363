/*
 * Tests ActivationActivity against the test API server: approving the shown six-digit code from
 * another session logs the device in, a full account stops polling, an expired code is replaced
 * and a network failure lengthens the wait. Polls are driven by advancing the paused main looper
 * five seconds at a time, while await keeps running the looper until background results arrive.
 */
package nl.soldemex.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.blinkt.openvpn.R;

public class ActivationTest extends ApiTestBase {
    private ActivationActivity activity;

    /**
     * Waits for exactly six digits, as the code arrives from a background request after the screen
     * opens.
     */
    private String shownCode() throws InterruptedException {
        TextView code = activity.findViewById(R.id.vpn_activation_code);
        await(() -> code.getText().toString().matches("\\d{6}"));
        return code.getText().toString();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.vpn_activation_status)).getText().toString();
    }

    private void pollOnce() {
        // Runs every main-looper task due in the next five seconds, which covers one poll
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void approvedCodeLogsTheDeviceIn() throws Exception {
        activity = Robolectric.setupActivity(ActivationActivity.class);
        approve(login("anna", "zomer2026"), shownCode());
        pollOnce();
        await(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(new Session(app).token() != null);
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("activated_by_code", false));
    }

    @Test
    public void fullAccountStopsPolling() throws Exception {
        // This login takes the account's only device slot, so approving the activation must fail
        // with too_many_devices.
        String bram = login("bram", "winter2026"); // The account's only device.
        activity = Robolectric.setupActivity(ActivationActivity.class);
        approve(bram, shownCode());
        pollOnce();
        await(() -> status().equals(activity.getString(R.string.error_too_many_devices)));
        // No task left on the main looper means no further poll was scheduled after the error.
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
    }

    @Test
    public void expiredCodeBringsANewOne() throws Exception {
        // Codes expire after one second, so the first poll already finds the code expired.
        server.activationSeconds = 1;
        activity = Robolectric.setupActivity(ActivationActivity.class);
        String first = shownCode();
        pollOnce();
        // Waits for any change first; shownCode then requires the new text to be six digits as
        // well.
        await(() -> !((TextView) activity.findViewById(R.id.vpn_activation_code)).getText()
                .toString().equals(first));
        assertNotEquals(first, shownCode());
    }

    @Test
    public void networkFailureDoublesTheWait() throws Exception {
        activity = Robolectric.setupActivity(ActivationActivity.class);
        shownCode();
        // With the server gone, the next poll fails with a network error.
        server.stop();
        pollOnce();
        // A normal re-poll would come 5 s after the failed one; the next comes about 10 s after.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 9_000);
        // A network failure keeps the waiting message instead of showing an error.
        assertEquals(activity.getString(R.string.activate_waiting), status());
    }
}
