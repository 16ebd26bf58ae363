/*
 * The launcher screen: MainActivity at once with a session token, else log in with user name and
 * password, or activate the device by code in ActivationActivity.
 */
package nl.soldemex.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import de.blinkt.openvpn.R;

/**
 * Nothing is inflated or wired until the stored token is checked, so a logged-in user never sees
 * this layout; each login then runs on the background executor and reports back through onUi.
 */
public class LoginActivity extends Activity {
    /**
     * One thread, so quick repeated clicks queue their logins one after another instead of racing
     * to save a token.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ApiClient api;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With a token, api and status stay null and no listeners are set; openMain finishes this
        // screen, so nothing can reach them.
        if (new Session(this).token() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        api = new ApiClient(this);
        EditText username = findViewById(R.id.login_username);
        EditText password = findViewById(R.id.login_password);
        status = findViewById(R.id.login_status);
        findViewById(R.id.login_button).setOnClickListener(
                v -> login(username.getText().toString().trim(), password.getText().toString()));
        findViewById(R.id.login_activate).setOnClickListener(
                v -> startActivity(new Intent(this, ActivationActivity.class)));
    }

    @Override
    protected void onDestroy() {
        // Interrupts a login still in flight; any result it posts later is dropped by onUi.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void login(String username, String password) {
        // Clears the previous attempt's error before the new request starts.
        status.setText("");
        // The same device name as ActivationActivity sends.
        String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        executor.execute(() -> {
            try {
                String token = api.login(username, password, device);
                onUi(() -> {
                    // Saved on the main thread before openMain, so MainActivity's onCreate already
                    // reads this token from Session.
                    new Session(this).save(token);
                    openMain();
                });
            } catch (ApiClient.ApiException e) {
                // Maps the server's error code: invalid_credentials shows error_login,
                // too_many_devices shows error_too_many_devices, and any other code shows
                // error_server.
                onUi(() -> status.setText(e.code.equals("invalid_credentials") ? R.string.error_login
                        : e.code.equals("too_many_devices") ? R.string.error_too_many_devices
                        : R.string.error_server));
            } catch (IOException e) {
                // A failed connection counts as a network error, while an unreadable JSON reply
                // below counts as a server error.
                onUi(() -> status.setText(R.string.error_network));
            } catch (JSONException e) {
                onUi(() -> status.setText(R.string.error_server));
            }
        });
    }

    private void openMain() {
        // CLEAR_TASK together with NEW_TASK empties the task first, so Back from the main screen
        // cannot return here.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    private void onUi(Runnable action) {
        runOnUiThread(() -> {
            // Late results of a closed screen are dropped.
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }
}
