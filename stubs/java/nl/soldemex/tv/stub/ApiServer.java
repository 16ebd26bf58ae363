/*
 * Stand-in for the SoldeMex HTTP API that ApiClient calls, served on this machine with the JDK's
 * HttpServer. Accounts, servers, messages and the latest release come from stubs/api-data.json;
 * tokens and activation codes live in memory. Approving a code, which a person does on another
 * device, is POST /v1/activation/approve {"code"} with a logged-in user's token.
 * Run: java -cp <classes>:<android-all jar> nl.soldemex.tv.stub.ApiServer [port] [data file]
 */
package nl.soldemex.tv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    /** How long a new activation code stays valid. */
    public volatile long activationSeconds = 600;

    private final HttpServer http;
    private final JSONObject data;
    private final File release;
    private final SecureRandom random = new SecureRandom();
    /** Token to user name; one token is one device. Requests are handled on one thread. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Code to {secret, expires_at, approving user or null}. */
    private final Map<String, Object[]> activations = new HashMap<>();
    private final Map<String, List<Long>> activationStarts = new HashMap<>();
    private final long startedAt = System.currentTimeMillis() / 1000;

    /** An error answer: HTTP status and the "detail" text. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    public ApiServer(int port, File dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        release = new File(dataFile.getAbsoluteFile().getParentFile(),
                data.getJSONObject("release").getString("file"));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new ApiServer(port, new File(args.length > 1 ? args[1] : "stubs/api-data.json")).start();
        System.out.println("API-stand-in op http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/v1/app/download/")) {
                user(exchange);
                if (!path.endsWith("/" + data.getJSONObject("release").getLong("version_code"))) {
                    throw new Failure(404, "unknown_version");
                }
                body = Files.readAllBytes(release.toPath());
            } else {
                JSONObject request = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                body = route(exchange, exchange.getRequestMethod() + " " + path, request)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Failure e) {
            status = e.status;
            body = ("{\"detail\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            body = "{\"detail\":\"bad_request\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject route(HttpExchange exchange, String route, JSONObject request) throws Exception {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        switch (route) {
            case "POST /v1/login":
                String user = request.getString("username");
                JSONObject account = data.getJSONObject("users").optJSONObject(user);
                if (account == null || !account.getString("password").equals(request.getString("password"))) {
                    throw new Failure(401, "invalid_credentials");
                }
                return new JSONObject().put("token", issueToken(user));
            case "POST /v1/logout":
                tokens.remove(bearer(exchange));
                return new JSONObject();
            case "GET /v1/me":
                user = user(exchange);
                return new JSONObject().put("username", user).put("account_expires_at",
                        startedAt + data.getJSONObject("users").getJSONObject(user).getLong("expires_in_days") * 86400);
            case "GET /v1/ip":
                return new JSONObject().put("ip", address);
            case "GET /v1/messages":
                user(exchange);
                return new JSONObject().put("messages", data.getJSONArray("messages"));
            case "GET /v1/servers":
                user(exchange);
                JSONArray servers = new JSONArray();
                for (int i = 0; i < data.getJSONArray("servers").length(); i++) {
                    servers.put(new JSONObject(data.getJSONArray("servers").getJSONObject(i),
                            new String[] {"id", "name", "country", "provider", "speed_mbps"}));
                }
                return new JSONObject().put("servers", servers);
            case "GET /v1/app/latest":
                user(exchange);
                byte[] bytes = Files.readAllBytes(release.toPath());
                return new JSONObject(data.getJSONObject("release"),
                        new String[] {"version_code", "version_name", "mandatory"})
                        .put("size", bytes.length)
                        .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            case "POST /v1/activation":
                return startActivation(address);
            case "POST /v1/activation/poll":
                return poll(request.getString("code"), request.getString("secret"));
            case "POST /v1/activation/approve":
                user = user(exchange);
                Object[] activation = activations.get(request.getString("code"));
                if (activation == null) throw new Failure(404, "unknown_code");
                activation[2] = user;
                return new JSONObject().put("status", "approved");
            default:
                if (route.startsWith("GET /v1/servers/") && route.endsWith("/config")) {
                    user(exchange);
                    return config(URLDecoder.decode(route.substring(16, route.length() - 7), "UTF-8"));
                }
                throw new Failure(404, "not_found");
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** The user name behind the request's token; 401 for a missing or unknown token. */
    private String user(HttpExchange exchange) throws Failure {
        String user = tokens.get(bearer(exchange));
        if (user == null) throw new Failure(401, "unauthorized");
        return user;
    }

    /** A fresh token for the user, or 403 when all of the account's devices are in use. */
    private String issueToken(String user) throws Exception {
        long devices = tokens.values().stream().filter(user::equals).count();
        if (devices >= data.getJSONObject("users").getJSONObject(user).getInt("max_devices")) {
            throw new Failure(403, "too_many_devices");
        }
        String token = hex(randomBytes(24));
        tokens.put(token, user);
        return token;
    }

    private JSONObject config(String id) throws Exception {
        JSONArray all = data.getJSONArray("servers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject server = all.getJSONObject(i);
            if (server.getString("id").equals(id)) {
                return new JSONObject(server, new String[] {"ovpn", "vpn_username", "vpn_password"})
                        .put("requires_login", !server.isNull("vpn_username"));
            }
        }
        throw new Failure(404, "unknown_server");
    }

    /** A new code; more than five starts from one address within a minute are refused. */
    private JSONObject startActivation(String address) throws Exception {
        long now = System.currentTimeMillis();
        List<Long> starts = activationStarts.computeIfAbsent(address, a -> new ArrayList<>());
        starts.removeIf(start -> start <= now - 60_000);
        if (starts.size() >= 5) throw new Failure(429, "too_many_attempts");
        starts.add(now);
        String code;
        do {
            code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        } while (activations.containsKey(code));
        Object[] activation = {hex(randomBytes(16)), now / 1000 + activationSeconds, null};
        activations.put(code, activation);
        return new JSONObject().put("code", code).put("secret", activation[0])
                .put("expires_at", activation[1]).put("poll_seconds", data.getInt("poll_seconds"));
    }

    private JSONObject poll(String code, String secret) throws Exception {
        Object[] activation = activations.get(code);
        if (activation == null) throw new Failure(404, "unknown_code");
        if (!activation[0].equals(secret)) throw new Failure(403, "wrong_secret");
        if ((Long) activation[1] * 1000 <= System.currentTimeMillis()) {
            activations.remove(code);
            throw new Failure(410, "activation_expired");
        }
        if (activation[2] == null) return new JSONObject().put("status", "pending");
        String token = issueToken((String) activation[2]);
        activations.remove(code);
        return new JSONObject().put("status", "approved").put("token", token);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
