/*
 * Starts VPN connections from a server's .ovpn config and credentials. Every call blocks and must
 * run off the main thread.
 */
package nl.soldemex.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONException;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

final class VpnStarter {
    private static final long NETWORK_POLL_MS = 500;
    private static final SecureRandom RANDOM = new SecureRandom();

    private VpnStarter() {
    }

    /** True once a connected network shows up within timeoutMs, false when none did. */
    static boolean waitForNetwork(Context context, long timeoutMs) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Counts the sleeps rather than reading the clock, so the wait ends even if the clock jumps.
        for (long waited = 0; ; waited += NETWORK_POLL_MS) {
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            if (network != null && network.isConnected()) return true;
            if (waited >= timeoutMs) return false;
            try {
                Thread.sleep(NETWORK_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Connects to a random server from the API; false on any failure or when there is none. */
    static boolean connectRandom(Context context, Settings settings, String token, String reason) {
        List<ApiClient.Server> servers;
        try {
            servers = new ApiClient(context).servers(token);
        } catch (IOException | ApiClient.ApiException | JSONException e) {
            VpnStatus.logInfo("Serverlijst niet opgehaald: " + e.getMessage());
            return false;
        }
        if (servers.isEmpty()) return false;
        return connect(context, settings, token, servers.get(RANDOM.nextInt(servers.size())).id, reason);
    }

    /** Connects to the saved server, or to a random one when none is saved. */
    static boolean connectSaved(Context context, Settings settings, String token, String reason) {
        String id = settings.serverId();
        return id == null
                ? connectRandom(context, settings, token, reason)
                : connect(context, settings, token, id, reason);
    }

    /** Fetches the server's config, saves it as the chosen server and starts it. */
    static boolean connect(Context context, Settings settings, String token, String serverId,
            String reason) {
        ApiClient.ServerConfig config;
        try {
            config = new ApiClient(context).config(token, serverId);
        } catch (IOException | ApiClient.ApiException | JSONException e) {
            VpnStatus.logInfo("Configuratie van " + serverId + " niet opgehaald: " + e.getMessage());
            return false;
        }
        VpnProfile profile = new VpnProfile(serverId);
        profile.mConfig = config.ovpn;
        // Credentials only when the server asks for a log-in.
        if (config.requiresLogin) {
            profile.mUsername = config.vpnUsername;
            profile.mPassword = config.vpnPassword;
        }
        settings.setServerId(serverId);
        start(context, profile, reason);
        return true;
    }

    static void start(Context context, VpnProfile profile, String reason) {
        VPNLaunchHelper.startOpenVpn(profile, context, reason);
    }
}
