/*
 * Shows a device activation code fetched from the API and polls until the code is approved, then
 * saves the returned token, records that the device was activated by code, and opens MainActivity
 * as a fresh task. Network calls run on one background thread, and their results come back through
 * onUi, which applies them on the main thread only while the activity is still alive. The poll
 * runnable is re-posted on the main-looper handler after each answer, and onStop removes it so
 * polling happens only while the screen is visible. onStart reuses an unexpired code or requests a
 * new one, and an expired code leads back to requestCode.
 */
package nl.soldemex.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import de.blinkt.openvpn.R;

public class ActivationActivity extends Activity {
    /**
     * A single thread runs requests one at a time in submission order; shutdownNow in onDestroy
     * interrupts any running call and drops queued ones.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance lets removeCallbacks in onStop cancel exactly the posts made
     * with postDelayed.
     */
    private final Runnable poll = this::poll;
    private ApiClient api;
    private TextView code;
    private TextView status;
    /**
     * Null before the first code arrives and after too_many_devices, which stops polling until the
     * next onStart requests a new code.
     */
    private ApiClient.Activation activation;
    /**
     * A background result can still re-post poll after onStop has removed callbacks, so poll
     * checks this flag and returns early while hidden.
     */
    private boolean visible;
    /**
     * True while a code or poll request is in flight; its answer continues the poll chain, so
     * onStart starts none then.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_vpn_activation);
        api = new ApiClient(this);
        code = findViewById(R.id.vpn_activation_code);
        status = findViewById(R.id.vpn_activation_status);
        findViewById(R.id.vpn_activation_back).setOnClickListener(v -> finish());
        // Gives the back button initial focus so a remote's directional keys have a starting
        // point.
        findViewById(R.id.vpn_activation_back).requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // Returning to the screen keeps the shown code if it is still valid; otherwise it fetches
        // a fresh one. A poll that a late answer posted while hidden is dropped first, so only one
        // chain runs.
        if (busy) return;
        handler.removeCallbacks(poll);
        if (activation != null && !expired()) handler.post(poll);
        else requestCode();
    }

    @Override
    protected void onStop() {
        visible = false;
        handler.removeCallbacks(poll);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean expired() {
        // expiresAt is in epoch seconds, and the code counts as expired 5 s early; with expiresAt
        // 1,000,000 it expires once now reaches 999,995,000 ms.
        return activation.expiresAt * 1000L <= System.currentTimeMillis() + 5000L;
    }

    private void requestCode() {
        code.setText(R.string.activate_loading);
        status.setText("");
        // trim drops the outer space when either the manufacturer or the model is empty.
        String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        busy = true;
        executor.execute(() -> {
            try {
                ApiClient.Activation result = api.startActivation(device);
                onUi(() -> {
                    activation = result;
                    code.setText(result.code);
                    status.setText(R.string.activate_waiting);
                    // The first poll waits one interval, e.g. poll_seconds 5 gives 5000 ms.
                    handler.postDelayed(poll, result.pollSeconds * 1000L);
                });
            } catch (ApiClient.ApiException e) {
                // e.code comes from ApiClient.errorCode and is never null.
                onUi(() -> status.setText(e.code.equals("too_many_attempts")
                        ? R.string.error_too_many_attempts : R.string.error_server));
            } catch (IOException e) {
                onUi(() -> status.setText(R.string.error_network));
            } catch (JSONException e) {
                onUi(() -> status.setText(R.string.error_server));
            }
        });
    }

    private void poll() {
        if (!visible || activation == null) return;
        if (expired()) {
            requestCode();
            return;
        }
        // Captured so the request and any rescheduling use this code even if activation is
        // replaced before the answer arrives.
        ApiClient.Activation current = activation;
        busy = true;
        executor.execute(() -> {
            try {
                String token = api.pollActivation(current);
                onUi(() -> {
                    if (token != null) {
                        new Session(this).save(token);
                        new Settings(this).setActivatedByCode(true);
                        // CLEAR_TASK with NEW_TASK makes MainActivity the only activity in the
                        // task, so back does not return to this screen.
                        startActivity(new Intent(this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    } else {
                        handler.postDelayed(poll, current.pollSeconds * 1000L);
                    }
                });
            } catch (ApiClient.ApiException e) {
                onUi(() -> {
                    if (e.code.equals("too_many_devices")) {
                        status.setText(R.string.error_too_many_devices);
                        // With activation null, any poll still queued returns immediately.
                        activation = null;
                    } else if (e.code.equals("activation_expired")) {
                        requestCode();
                    } else {
                        // Any other API error: keep polling.
                        handler.postDelayed(poll, current.pollSeconds * 1000L);
                    }
                });
            } catch (IOException | JSONException e) {
                // After a network or parse failure it waits twice the interval, e.g. 5 s becomes
                // 10 s.
                onUi(() -> handler.postDelayed(poll, current.pollSeconds * 2000L));
            }
        });
    }

    private void onUi(Runnable action) {
        runOnUiThread(() -> {
            busy = false;
            // Drops late results once the activity is finishing or destroyed, so they touch no
            // views and start no activity.
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }
}
