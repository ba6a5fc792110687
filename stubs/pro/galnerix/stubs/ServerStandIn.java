/*
 * Stand-in for the Galnerix server, which is not part of this repository. It serves the API paths
 * that the app calls, on 127.0.0.1 at the port of the app's server address setting, and computes
 * every answer from galnerix-server-data.json beside it. For tests and the start only.
 */
package pro.galnerix.stubs;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.galnerix.app.beta.R;

/**
 * Serves the app's JSON API routes over com.sun.net.httpserver, computing every answer from one
 * in-memory JSON object read at start. GET /api/config and POST /api/auth/google need no session;
 * the sign-in route reads the email from the ID token's payload, finds or appends that user, and
 * answers with a random bearer token kept in the sessions map. Every other route first looks up
 * that token and gives 401 without it. Users added at sign-in live only in memory, and any
 * exception while handling a request becomes a 400 with error "bad_request".
 */
public final class ServerStandIn {
    /** The issuer that SignInStandIn writes into the ID tokens it issues. */
    static final String ISSUER = "galnerix-sign-in-stand-in";

    private final int port;
    private final JSONObject data;
    private HttpServer server;
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ServerStandIn(int port, JSONObject data) throws Exception {
        this.port = port;
        this.data = data;
        listen();
    }

    /** Listens again after stop(), keeping the data and the sessions, as a restarted server would. */
    public void listen() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server at the port that the app's R.string.galnerix_api_base names. */
    public static ServerStandIn start(Context context) throws Exception {
        int port = URI.create(context.getString(R.string.galnerix_api_base)).getPort();
        try (InputStream input = ServerStandIn.class.getResourceAsStream("/galnerix-server-data.json")) {
            return new ServerStandIn(port, new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        Object body;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && path.equals("/api/config")) {
                body = data.getJSONObject("config");
            } else if (method.equals("POST") && path.equals("/api/auth/google")) {
                JSONObject user = signIn(new JSONObject(text).optString("credential", ""));
                if (user == null) {
                    status = 401;
                    body = error("invalid_google_token");
                } else {
                    byte[] bytes = new byte[32];
                    random.nextBytes(bytes);
                    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                    synchronized (sessions) {
                        sessions.put(token, user);
                    }
                    body = new JSONObject().put("access_token", token).put("user", publicUser(user));
                }
            } else {
                String token = bearer(exchange);
                JSONObject user;
                synchronized (sessions) {
                    user = token == null ? null : sessions.get(token);
                }
                if (user == null) {
                    status = 401;
                    body = error("authentication_required");
                } else if (method.equals("POST") && path.equals("/api/auth/logout")) {
                    synchronized (sessions) {
                        sessions.remove(token);
                    }
                    body = new JSONObject().put("ok", true);
                } else if (method.equals("GET") && path.equals("/api/me")) {
                    body = publicUser(user);
                } else if (method.equals("GET") && path.equals("/api/gardens")) {
                    JSONArray list = new JSONArray();
                    for (JSONObject garden : gardensOf(user)) list.put(new JSONObject().put("id", garden.getLong("id")).put("name", garden.getString("name")));
                    body = list;
                } else if (method.equals("GET") && path.matches("/api/gardens/[0-9]+/(map|garden-tour/preview)")) {
                    JSONObject garden = null;
                    long id = Long.parseLong(path.split("/")[3]);
                    for (JSONObject candidate : gardensOf(user)) if (candidate.getLong("id") == id) garden = candidate;
                    if (garden == null) {
                        status = 404;
                        body = error("garden_not_found");
                    } else if (path.endsWith("/map")) {
                        body = new JSONObject().put("features", garden.getJSONArray("features"));
                    } else {
                        body = new JSONObject().put("stops", tour(garden));
                    }
                } else if (method.equals("GET") && path.equals("/api/species")) {
                    body = species(query(exchange.getRequestURI().getRawQuery()).getOrDefault("q", ""));
                } else if (method.equals("GET") && path.equals("/api/pieces")) {
                    body = pieces(user);
                } else {
                    status = 404;
                    body = error("not_found");
                }
            }
        } catch (Exception failure) {
            status = 400;
            body = error("bad_request");
        }
        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String code) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", code);
        } catch (Exception ignored) {
        }
        return body;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static JSONObject publicUser(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getLong("id")).put("email", user.getString("email")).put("name", user.optString("name", ""));
    }

    /**
     * Reads an ID token of the form header.payload.signature with a base64url JSON payload that
     * SignInStandIn issued, and finds its user by email or adds a new one with no gardens.
     */
    private synchronized JSONObject signIn(String idToken) throws Exception {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) return null;
        JSONObject claims;
        try {
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            return null;
        }
        String email = claims.optString("email", "").trim().toLowerCase(Locale.ROOT);
        if (!ISSUER.equals(claims.optString("iss")) || !email.contains("@")) return null;
        JSONArray users = data.getJSONArray("users");
        long next = 1;
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email)) return user;
            next = Math.max(next, user.getLong("id") + 1);
        }
        JSONObject user = new JSONObject().put("id", next).put("email", email).put("name", claims.optString("name", email))
                .put("balance_hr", 0).put("unlocked", new JSONArray());
        users.put(user);
        return user;
    }

    private JSONObject[] gardensOf(JSONObject user) throws Exception {
        JSONArray gardens = data.getJSONArray("gardens");
        ArrayList<JSONObject> own = new ArrayList<>();
        for (int i = 0; i < gardens.length(); i++) {
            JSONObject garden = gardens.getJSONObject(i);
            JSONArray members = garden.getJSONArray("members");
            for (int j = 0; j < members.length(); j++) if (members.getString(j).equalsIgnoreCase(user.getString("email"))) own.add(garden);
        }
        return own.toArray(new JSONObject[0]);
    }

    /** One stop per open task whose feature lies in this garden's map. */
    private static JSONArray tour(JSONObject garden) throws Exception {
        Map<String, JSONObject> features = new HashMap<>();
        JSONArray list = garden.getJSONArray("features");
        for (int i = 0; i < list.length(); i++) features.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        JSONArray stops = new JSONArray();
        JSONArray tasks = garden.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i), feature = features.get(task.getString("feature"));
            if (feature == null || !"open".equals(task.getString("status"))) continue;
            JSONObject properties = feature.optJSONObject("properties");
            if (properties == null) properties = new JSONObject();
            String kind = properties.optString("category", feature.getJSONObject("geometry").getString("type"));
            stops.put(new JSONObject().put("title", task.getString("title")).put("kind", kind)
                    .put("position_confidence", properties.optString("spatial_status", "unverified")));
        }
        return stops;
    }

    private JSONArray species(String q) throws Exception {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray(), all = data.getJSONArray("species");
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (item.getString("common_name_cs").toLowerCase(Locale.ROOT).contains(needle)
                    || item.getString("scientific_name").toLowerCase(Locale.ROOT).contains(needle)) found.put(item);
        }
        return found;
    }

    private JSONObject pieces(JSONObject user) throws Exception {
        Set<String> unlocked = new HashSet<>();
        JSONArray codes = user.getJSONArray("unlocked");
        for (int i = 0; i < codes.length(); i++) unlocked.add(codes.getString(i));
        JSONArray catalogue = data.getJSONArray("pieces"), pieces = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject piece = new JSONObject(catalogue.getJSONObject(i).toString());
            pieces.put(piece.put("unlocked", unlocked.contains(piece.getString("piece_code"))));
        }
        return new JSONObject().put("balance_hr", user.getInt("balance_hr")).put("pieces", pieces);
    }
}
