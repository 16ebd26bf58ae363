/*
 * Blocking HTTP client for a JSON API whose base URL comes from a string resource; Android forbids
 * these network calls on the main thread. Every call except download goes through request, which
 * adds an optional Bearer token and JSON body, reads at most 256 KiB, and turns a status of 400 or
 * more into an ApiException carrying the error body's "detail" field. Callers then read fields
 * with org.json, where a missing required field throws JSONException. download streams the APK to
 * a file instead, checking its length and SHA-256 as it writes. Small final classes carry the
 * parsed results.
 */
package nl.soldemex.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.blinkt.openvpn.R;

final class ApiClient {
    /**
     * Used for connect and read timeouts; download doubles it for reads.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * 256 KiB, i.e. 262,144 bytes, the most readAll will buffer for one response.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    /**
     * Paths are appended directly and each starts with "/".
     */
    private final String baseUrl;

    ApiClient(Context context) {
        baseUrl = context.getString(R.string.api_base_url);
    }

    String login(String username, String password, String device)
            throws IOException, ApiException, JSONException {
        String body = new JSONObject()
                .put("username", username)
                .put("password", password)
                .put("device", device)
                .toString();
        // getString throws JSONException when the response has no token.
        return new JSONObject(request("POST", "/v1/login", null, body)).getString("token");
    }

    void logout(String token) throws IOException, ApiException {
        // The response body is discarded; only a failure surfaces, as ApiException or IOException.
        request("POST", "/v1/logout", token, null);
    }

    /** Account expiry as epoch seconds, or null when the API reports none. */
    Long accountExpires(String token) throws IOException, ApiException, JSONException {
        JSONObject me = new JSONObject(request("GET", "/v1/me", token, null));
        // isNull is true both for a missing key and for JSON null, so either gives null.
        return me.isNull("account_expires_at") ? null : me.getLong("account_expires_at");
    }

    /** The caller's public IP as the API sees it, "" when the response has none. */
    String publicIp() throws IOException, ApiException, JSONException {
        // Sent without a Bearer token.
        return new JSONObject(request("GET", "/v1/ip", null, null)).optString("ip", "");
    }

    static final class Message {
        final long id;
        final String text;

        Message(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    /** Messages for the account, in the order the API returns them. */
    List<Message> messages(String token) throws IOException, ApiException, JSONException {
        JSONArray list = new JSONObject(request("GET", "/v1/messages", token, null))
                .getJSONArray("messages");
        // Presized to the array length.
        List<Message> messages = new ArrayList<>(list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            messages.add(new Message(item.getLong("id"), item.getString("text")));
        }
        return messages;
    }

    /** Latest in-app APK, or null when the API reports no version. */
    Release latestRelease(String token) throws IOException, ApiException, JSONException {
        JSONObject json = new JSONObject(request("GET", "/v1/app/latest", token, null));
        // A missing or null version_code means there is nothing to offer, so no Release is built.
        if (json.isNull("version_code")) return null;
        return new Release(
                json.getLong("version_code"),
                json.optString("version_name", ""),
                json.getLong("size"),
                json.getString("sha256"),
                json.optBoolean("mandatory", false));
    }

    interface Progress {
        /** Called with 0..100 as the download advances, on the downloading thread. */
        void update(int percent);
    }

    /**
     * Streams the APK to file, verifying its SHA-256 on the way. Throws when the
     * bytes differ from what the server advertised.
     */
    void download(String token, Release release, File target, Progress progress)
            throws IOException, ApiException {
        // Bypasses request so the body goes straight to the file rather than into a capped
        // in-memory buffer; the method stays the default GET.
        HttpURLConnection connection =
                (HttpURLConnection) new URL(baseUrl + "/v1/app/download/" + release.versionCode)
                        .openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            // The read timeout applies to each blocking read, so a slow but steady download does
            // not time out.
            connection.setReadTimeout(TIMEOUT_MS * 2);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream errors = connection.getErrorStream();
                // The error body is read with the same 256 KiB cap, and a missing error stream
                // counts as empty.
                throw new ApiException(status, errorCode(errors == null ? "" : readAll(errors)));
            }
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // Wrapped so callers only deal with IOException and ApiException.
                throw new IOException(e);
            }
            long written = 0;
            // FileOutputStream truncates target, and both streams are closed before the checksum
            // is compared.
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                int lastPercent = -1;
                while ((read = in.read(buffer)) != -1) {
                    written += read;
                    // Stops as soon as the running total passes the advertised size rather than
                    // reading the rest.
                    if (written > release.size) throw new IOException("Download is groter dan verwacht");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // With size 1,000,000 and 655,360 bytes written this gives 65; Math.max avoids
                    // division by zero when size is 0.
                    int percent = (int) (written * 100 / Math.max(1, release.size));
                    // Reports only when the whole percentage changes, so progress sees at most 101
                    // calls.
                    if (percent != lastPercent) {
                        progress.update(percent);
                        lastPercent = percent;
                    }
                }
            }
            StringBuilder hex = new StringBuilder();
            // Two lowercase hex digits per byte, 64 characters for SHA-256; equalsIgnoreCase also
            // accepts an uppercase advertised digest.
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            // A short download ends the loop normally, so the size comparison here catches it
            // along with a digest mismatch.
            if (written != release.size || !hex.toString().equalsIgnoreCase(release.sha256)) {
                target.delete();
                throw new IOException("Controlesom van de download klopt niet");
            }
        } finally {
            connection.disconnect();
        }
    }

    List<Server> servers(String token) throws IOException, ApiException, JSONException {
        JSONObject json = new JSONObject(request("GET", "/v1/servers", token, null));
        JSONArray array = json.getJSONArray("servers");
        List<Server> servers = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject server = array.getJSONObject(i);
            servers.add(new Server(
                    server.getString("id"),
                    server.getString("name"),
                    server.getString("country"),
                    server.optString("provider", ""),
                    server.isNull("speed_mbps") ? 0 : server.optInt("speed_mbps", 0)));
        }
        return servers;
    }

    /** Starts a code activation. No Bearer: the device is not logged in yet. */
    Activation startActivation(String device) throws IOException, ApiException, JSONException {
        // No token: the device has no session yet.
        JSONObject json = new JSONObject(request("POST", "/v1/activation", null,
                new JSONObject().put("device", device).toString()));
        return new Activation(
                json.getString("code"),
                json.getString("secret"),
                json.getLong("expires_at"),
                json.optInt("poll_seconds", 5));
    }

    /** Returns the session token once approved, or null while still waiting. */
    String pollActivation(Activation activation) throws IOException, ApiException, JSONException {
        String body = new JSONObject()
                .put("code", activation.code)
                .put("secret", activation.secret)
                .toString();
        JSONObject json = new JSONObject(request("POST", "/v1/activation/poll", null, body));
        // Any status other than "approved", including none, means keep waiting; "approved" without
        // a token throws JSONException.
        return "approved".equals(json.optString("status")) ? json.getString("token") : null;
    }

    ServerConfig config(String token, String serverId)
            throws IOException, ApiException, JSONException {
        // The id is form-encoded, so a space becomes "+" and "/" becomes "%2F", keeping it one
        // path segment.
        String path = "/v1/servers/" + URLEncoder.encode(serverId, "UTF-8") + "/config";
        JSONObject json = new JSONObject(request("GET", path, token, null));
        return new ServerConfig(
                json.getString("ovpn"),
                json.getBoolean("requires_login"),
                json.isNull("vpn_username") ? null : json.getString("vpn_username"),
                json.isNull("vpn_password") ? null : json.getString("vpn_password"));
    }

    private String request(String method, String path, String token, String body)
            throws IOException, ApiException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Disables HTTP caching so each call reaches the server.
            connection.setUseCaches(false);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The body must be written before getResponseCode, which sends the request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // On errors the body comes from the error stream, which can be null when the server
            // sent none.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = stream == null ? "" : readAll(stream);
            // The body is read before throwing so its detail field can go into the exception.
            if (status >= 400) throw new ApiException(status, errorCode(response));
            return response;
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }
    }

    private static String errorCode(String body) {
        try {
            // {"detail":"too_many_attempts"} yields "too_many_attempts"; a body without detail or
            // one that is not JSON, such as "", yields "unknown".
            return new JSONObject(body).optString("detail", "unknown");
        } catch (JSONException e) {
            return "unknown";
        }
    }

    private static String readAll(InputStream input) throws IOException {
        // Closes the stream it was given once reading ends or fails.
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked before writing: 262,000 bytes buffered plus a read of 8,192 exceeds
                // 262,144, so it throws.
                if (output.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("Antwoord is te groot");
                }
                output.write(buffer, 0, read);
            }
            // Decoded only after all bytes are in, so a multi-byte UTF-8 character split across
            // buffers stays intact.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static final class Activation {
        final String code;
        final String secret;
        /**
         * Epoch seconds; ActivationActivity multiplies by 1000 before comparing with the clock.
         */
        final long expiresAt;
        /**
         * Seconds between polls as sent by the server, 5 when absent.
         */
        final int pollSeconds;

        Activation(String code, String secret, long expiresAt, int pollSeconds) {
            this.code = code;
            this.secret = secret;
            this.expiresAt = expiresAt;
            this.pollSeconds = pollSeconds;
        }
    }

    static final class Server {
        final String id;
        final String name;
        final String country;
        final String provider;
        /**
         * 0 when the API gave no speed.
         */
        final int speedMbps;

        Server(String id, String name, String country, String provider, int speedMbps) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.provider = provider;
            this.speedMbps = speedMbps;
        }
    }

    static final class Release {
        final long versionCode;
        final String versionName;
        /**
         * Exact expected byte count; download rejects any other length.
         */
        final long size;
        /**
         * Hex SHA-256 of the APK, compared case-insensitively.
         */
        final String sha256;
        final boolean mandatory;

        Release(
                long versionCode,
                String versionName,
                long size,
                String sha256,
                boolean mandatory) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.size = size;
            this.sha256 = sha256;
            this.mandatory = mandatory;
        }
    }

    static final class ServerConfig {
        final String ovpn;
        final boolean requiresLogin;
        /**
         * Both credentials are null when the API sends null or omits them.
         */
        final String vpnUsername;
        final String vpnPassword;

        ServerConfig(String ovpn, boolean requiresLogin, String vpnUsername, String vpnPassword) {
            this.ovpn = ovpn;
            this.requiresLogin = requiresLogin;
            this.vpnUsername = vpnUsername;
            this.vpnPassword = vpnPassword;
        }
    }

    static final class ApiException extends Exception {
        final int status;
        /**
         * The detail string or "unknown"; the message joins status and code, e.g. "403
         * too_many_devices".
         */
        final String code;

        ApiException(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }
}
