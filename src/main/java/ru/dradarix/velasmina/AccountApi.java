/*
 * Sends JSON requests to the account server one at a time on a background thread and hands each
 * result to a Callback on the main thread. request checks the path, sets headers, an optional
 * bearer token and idempotence key, writes the body for non-GET calls, and reads at most
 * MAX_RESPONSE_CHARS of the reply. The parsed reply also gets _httpStatus and _serverTimeMillis
 * fields. close sets the volatile closed flag shared by both threads, so later requests are
 * dropped and pending callbacks are not delivered. Static helpers check payment URLs and passwords
 * and build a JSONObject from key/value pairs.
 */
package ru.dradarix.velasmina;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AccountApi {
    // A run points this at another server with the system property velasmina.accountOrigin.
    static final String ORIGIN = System.getProperty("velasmina.accountOrigin", "https://accounts.example");
    /**
     * The limit counts chars, not bytes; once it is passed, readResponse throws, and request
     * reports that as the generic unavailable message.
     */
    private static final int MAX_RESPONSE_CHARS = 512 * 1024;

    /**
     * body is the parsed reply, or null when the request failed before a reply was parsed; error
     * is non-null for any non-2xx status or failure, so both can be set together.
     */
    interface Callback { void done(JSONObject body, String error); }

    /**
     * With a single thread, requests run strictly in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because close writes it on the caller's thread while the worker and main threads
     * read it.
     */
    private volatile boolean closed;

    void request(String method, String path, JSONObject body, String bearer, Callback callback) {
        request(method, path, body, bearer, null, callback);
    }

    void request(String method, String path, JSONObject body, String bearer, String idempotenceKey, Callback callback) {
        // After close the request is dropped silently and its callback never runs.
        if (closed) return;
        executor.execute(() -> {
            JSONObject json = null;
            String error = null;
            HttpURLConnection connection = null;
            try {
                // Only paths under /v1/ are appended to ORIGIN; a rejected path throws, so the
                // callback gets the generic unavailable message.
                if (!path.startsWith("/v1/") || path.contains("://") || path.contains("\\")) {
                    throw new IOException("Invalid API path");
                }
                connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
                connection.setRequestMethod(method);
                // Redirects are not followed, so a 3xx reply arrives as a non-2xx code and becomes
                // an error.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", "VELASMINA-Android");
                if (idempotenceKey != null) {
                    connection.setRequestProperty("Idempotence-Key", idempotenceKey);
                }
                if (bearer != null && !bearer.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                // A GET never sends a body, even when one is passed.
                if (body != null && !"GET".equals(method)) {
                    connection.setDoOutput(true);
                    byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }
                int code = connection.getResponseCode();
                // For non-2xx replies the error stream is read; it can be null, which readResponse
                // turns into an empty string.
                InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream();
                String text = readResponse(stream);
                // An empty reply becomes an empty object so the status fields can still be
                // attached; a non-JSON reply throws here and ends in the catch with a null body.
                json = text.length() == 0 ? new JSONObject() : new JSONObject(text.toString());
                json.put("_httpStatus", code);
                // Parsed from the Date header as epoch millis, or -1 when the header is absent.
                json.put("_serverTimeMillis", connection.getHeaderFieldDate("Date", -1));
                if (code < 200 || code >= 300) {
                    // The server's message field is used if present, otherwise the code is
                    // appended, e.g. 503 gives "Ошибка сервера 503".
                    error = json.optString("message", "Ошибка сервера " + code);
                }
            } catch (Exception requestError) {
                // Any failure, such as a bad path, timeout, oversized reply or unparsable body,
                // collapses into this one message.
                error = "Сервер временно недоступен. Локальные данные сохранены.";
            } finally {
                if (connection != null) connection.disconnect();
            }
            JSONObject result = json;
            String ready = error;
            // closed is checked again on the main thread, so a request that finishes after close
            // reports nothing.
            main.post(() -> { if (!closed) callback.done(result, ready); });
        });
    }

    static String readResponse(InputStream stream) throws IOException {
        if (stream == null) return "";
        StringBuilder text = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            char[] chunk = new char[4096];
            int read;
            while ((read = reader.read(chunk)) != -1) {
                // Checked before appending: 524,000 chars plus a 4,096-char chunk gives 528,096,
                // above 524,288, so it throws.
                if (text.length() + read > MAX_RESPONSE_CHARS) {
                    throw new IOException("Response is too large");
                }
                text.append(chunk, 0, read);
            }
        }
        return text.toString();
    }

    /**
     * True only for https with no user info, the default port or 443, and a host equal to one of
     * two fixed payment domains or a subdomain of one; any parse failure gives false.
     */
    static boolean isTrustedPaymentUrl(String value) {
        try {
            URL url = new URL(value);
            String host = url.getHost().toLowerCase(Locale.ROOT);
            return "https".equals(url.getProtocol()) && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443)
                && (host.equals("yoomoney.ru") || host.endsWith(".yoomoney.ru")
                    || host.equals("yookassa.ru") || host.endsWith(".yookassa.ru"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Length must be 6 to 128 chars and not all whitespace: six spaces fail, " abc12" passes.
     */
    static boolean isValidUserPassword(String value) {
        return value != null && value.length() >= 6 && value.length() <= 128
            && !value.trim().isEmpty();
    }

    void close() {
        closed = true;
        // shutdownNow interrupts the running request and discards queued ones.
        executor.shutdownNow();
    }

    /**
     * Takes alternating keys and values, with keys made by String.valueOf; a trailing key without
     * a value is skipped, so object("a", 1, "b") gives {"a":1}.
     */
    static JSONObject object(Object... values) {
        JSONObject json = new JSONObject();
        try {
            for (int index = 0; index + 1 < values.length; index += 2) {
                json.put(String.valueOf(values[index]), values[index + 1]);
            }
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
        return json;
    }
}
