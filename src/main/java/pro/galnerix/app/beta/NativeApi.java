/*
 * Sends JSON requests over HttpURLConnection to one server base address and hands the parsed
 * answer back through a Callback. Each call queues a task on the single worker thread, which opens
 * the connection, adds the stored bearer token, writes any body, reads the answer and parses it as
 * an object or an array. The outcome is then posted to the main looper. The Vault keeps the token
 * in shared preferences, which each request reads and logout clears. The closed flag is checked
 * before queuing and again before delivery, so a client stays silent after close().
 */
package pro.galnerix.app.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the server API. Paths are relative to the base address in R.string.galnerix_api_base.
 * Requests run on one background worker; every callback runs on the main thread with exactly one
 * of data and error set.
 */
public final class NativeApi {
    public interface Callback<T> {
        void done(T data, String error);
    }

    private final String base;
    private final Vault vault;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because close() writes it on the caller's thread while request() and the posted
     * callbacks read it.
     */
    private volatile boolean closed = false;

    public NativeApi(Context context) {
        // Trailing slashes are stripped so that base plus a path that starts with a slash has
        // exactly one slash between them; a base ending in "/" joined with "/api/me" gets no
        // doubled slash.
        base = context.getString(R.string.galnerix_api_base).replaceAll("/+$", "");
        vault = new Vault(context.getApplicationContext());
    }

    /** The access token, kept in app-private preferences that no other app can read. */
    public static final class Vault {
        private final SharedPreferences preferences;

        Vault(Context context) {
            preferences = context.getSharedPreferences("galnerix.session", Context.MODE_PRIVATE);
        }

        public String get() {
            return preferences.getString("access_token", null);
        }

        public boolean put(String token) {
            // Null or empty tokens are refused without writing. commit() writes synchronously and
            // reports whether the write succeeded, and that is the result.
            return token != null && !token.isEmpty() && preferences.edit().putString("access_token", token).commit();
        }

        public void clear() {
            preferences.edit().remove("access_token").commit();
        }
    }

    public Vault vault() {
        return vault;
    }

    public void get(String path, Callback<JSONObject> callback) {
        request("GET", path, null, false, callback);
    }

    public void getArray(String path, Callback<JSONArray> callback) {
        request("GET", path, null, true, callback);
    }

    public void post(String path, JSONObject body, Callback<JSONObject> callback) {
        request("POST", path, body, false, callback);
    }

    /** Ends the session at the server, then forgets the token whatever the server answered. */
    public void logout(Callback<JSONObject> callback) {
        // The empty object still counts as a body, so the request goes out with a JSON content
        // type and the text {}.
        post("/api/auth/logout", new JSONObject(), (data, error) -> {
            vault.clear();
            callback.done(data, error);
        });
    }

    /** Stops the worker; no callback runs after this. */
    public void close() {
        // The flag is set first so callbacks already posted to the main thread see it and return.
        // shutdownNow() interrupts the running task and drops queued ones.
        closed = true;
        worker.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    private <T> void request(String method, String path, JSONObject body, boolean array, Callback<T> callback) {
        // After close() the request is dropped and its callback never runs.
        if (closed) return;
        worker.execute(() -> {
            Object data = null;
            String error = null;
            try {
                String text = call(method, path, body);
                // An answer of the other JSON shape, such as an object for getArray, throws
                // JSONException here and becomes the invalid-answer message.
                data = array ? new JSONArray(text) : new JSONObject(text);
            } catch (ApiError failure) {
                // Catch order matters: ApiError and JSONException are both Exceptions, so the last
                // clause takes only connection, timeout and other failures and gives the
                // unreachable-server message.
                error = failure.getMessage();
            } catch (org.json.JSONException failure) {
                error = "Neplatná odpověď serveru.";
            } catch (Exception failure) {
                error = "Server není dostupný.";
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            Object result = data;
            String message = error;
            main.post(() -> {
                // closed is read again at delivery time, so a close() after the worker finishes
                // but before this task runs still suppresses the callback. The unchecked cast
                // holds because get and post pass false for JSONObject and getArray passes true
                // for JSONArray.
                if (!closed) callback.done((T) result, message);
            });
        });
    }

    private static final class ApiError extends Exception {
        ApiError(String message) {
            super(message);
        }
    }

    /**
     * Returns the body of a 2xx answer. Any other status fails with the answer's "error" field
     * where it has one, else with the status.
     */
    private String call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            // Read on every request, so a token put into or cleared from the Vault applies to the
            // next call without a new client.
            String token = vault.get();
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // getErrorStream() can be null when the error answer has no body; read() turns that
            // into an empty string.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (ok) return text;
            String reason = null;
            try {
                // Any answer that is not a JSON object, including empty text, throws and is
                // ignored so the status is used; a 404 with no body fails with "HTTP 404".
                reason = new JSONObject(text).optString("error", null);
            } catch (Exception ignored) {
            }
            throw new ApiError(reason == null || reason.isEmpty() ? "HTTP " + status : reason);
        } finally {
            // Runs also when an ApiError or an I/O exception leaves the method.
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
            // Decoded as UTF-8 whatever charset the answer declares.
            return output.toString("UTF-8");
        }
    }
}
