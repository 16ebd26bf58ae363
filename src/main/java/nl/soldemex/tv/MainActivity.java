/*
 * The main screen: public IP, server list, auto-start, update and log-out. Network work runs on one
 * background thread; results are applied on the main thread, as in ActivationActivity.
 */
package nl.soldemex.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.blinkt.openvpn.R;

/**
 * The token is read once in onCreate, and every network job shares one single-thread executor, so
 * loading, connecting, installing and logging out run strictly in the order they were requested.
 */
public class MainActivity extends Activity {
    /**
     * Matched in onActivityResult to recognise the answer to the system's VPN consent dialog.
     */
    private static final int REQUEST_VPN_CONSENT = 1;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ApiClient api;
    private Settings settings;
    private String token;
    private TextView ip;
    private TextView status;
    private Button update;
    private ArrayAdapter<String> adapter;
    /**
     * Replaced wholesale by load; item clicks index into it by list position, so its order must
     * match the adapter rows.
     */
    private List<ApiClient.Server> servers = new ArrayList<>();
    /** The server waiting for VPN consent. */
    private ApiClient.Server chosen;
    /**
     * Stays null until newerRelease finds a newer version; the update button only becomes visible
     * once this is set, so install gets a release.
     */
    private ApiClient.Release release;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        api = new ApiClient(this);
        settings = new Settings(this);
        // Read once; every later call on this screen uses this copy, and logout sends it to the
        // server before clearing the session.
        token = new Session(this).token();
        ip = findViewById(R.id.main_ip);
        status = findViewById(R.id.main_status);
        update = findViewById(R.id.main_update);
        CheckBox autoStart = findViewById(R.id.main_autostart);
        autoStart.setChecked(settings.autoStart());
        // The choice is stored at once on every toggle; there is no separate save step.
        autoStart.setOnCheckedChangeListener((box, on) -> settings.setAutoStart(on));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.main_servers);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(servers.get(position)));
        update.setOnClickListener(v -> install());
        findViewById(R.id.main_logout).setOnClickListener(v -> logout());
        // Runs last because its results write to ip, adapter and update, which must already be
        // found.
        load();
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /** The installer reports here; it may need the user to confirm the update. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The default is STATUS_SUCCESS, so an intent without installer extras takes no action
        // here.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Starts the installer's own confirmation screen, carried in EXTRA_INTENT, so the user
            // can approve the update.
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }

    private void load() {
        executor.execute(() -> {
            try {
                // If the public IP request fails, the server list is never fetched and only the
                // error is shown; the update check below still runs because it sits outside this
                // try.
                String address = api.publicIp();
                List<ApiClient.Server> result = api.servers(token);
                onUi(() -> {
                    ip.setText(getString(R.string.main_ip, address));
                    servers = result;
                    // Rows are appended in the order of result, so row position p is
                    // servers.get(p) for the click handler.
                    for (ApiClient.Server server : result) {
                        adapter.add(getString(R.string.main_server, server.name, server.country,
                                server.provider, server.speedMbps));
                    }
                });
            } catch (Exception e) {
                // An IOException shows the network error; any other failure, such as a JSON or API
                // error, shows the server error.
                onUi(() -> status.setText(e instanceof IOException
                        ? R.string.error_network : R.string.error_server));
            }
            // newerRelease swallows its own failures and returns null, so a failed check simply
            // leaves the button hidden.
            ApiClient.Release newer = Updater.newerRelease(this, token);
            if (newer != null) {
                onUi(() -> {
                    release = newer;
                    update.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    private void choose(ApiClient.Server server) {
        chosen = server;
        // prepare returns null when consent was already given, so the server connects at once;
        // otherwise chosen holds it until the dialog answers.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQUEST_VPN_CONSENT);
        else connect(server);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A declined dialog leaves everything as it was; no status is shown.
        if (request == REQUEST_VPN_CONSENT && result == RESULT_OK) connect(chosen);
    }

    private void connect(ApiClient.Server server) {
        // Shown before the job is queued, as the connect blocks on the background thread.
        status.setText(getString(R.string.main_connecting, server.name));
        executor.execute(() -> {
            boolean connected =
                    VpnStarter.connect(this, settings, token, server.id, "Gekozen door gebruiker");
            onUi(() -> status.setText(getString(
                    connected ? R.string.main_connected : R.string.main_connect_failed, server.name)));
        });
    }

    private void install() {
        // Disabled so a second click cannot queue another install; only a failure below enables it
        // again.
        update.setEnabled(false);
        // Captured on the main thread before the job is handed to the executor.
        ApiClient.Release offered = release;
        executor.execute(() -> {
            try {
                // Each progress report is posted to the main thread to update the button label.
                Updater.install(this, token, offered, percent ->
                        onUi(() -> update.setText(getString(R.string.update_progress, percent))));
            } catch (IOException | ApiClient.ApiException e) {
                // A failed download or install restores the button so the user can retry.
                onUi(() -> {
                    update.setEnabled(true);
                    update.setText(R.string.update_button);
                    status.setText(R.string.update_failed);
                });
            }
        });
    }

    private void logout() {
        executor.execute(() -> {
            try {
                api.logout(token);
            } catch (IOException | ApiClient.ApiException e) {
                // The session ends on this device all the same.
            }
            // Runs whether or not the server accepted the logout, clearing the local token and
            // reopening the login screen on a fresh task.
            onUi(() -> {
                new Session(this).clear();
                startActivity(new Intent(this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            });
        });
    }

    private void onUi(Runnable action) {
        runOnUiThread(() -> {
            // Late results of a closed screen are dropped.
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }
}
