/*
 * Every request reaches handle through one context, which reads the body's string fields with a
 * regex, looks up the caller by the Bearer token and switches on method plus path. Register, login
 * and refresh need no token, while logout, account deletion and payments answer 401 without a
 * known one, and any other route gets 404 first. A RuntimeException while handling becomes a 500
 * with a message, and the finally block closes the exchange whatever happens.
 */
package ru.dradarix.velasmina.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the VELASMINA account server, which can't be had here. Not part of the app. It
 * serves the API that AccountApi calls (paths under /v1/, JSON, errors with "message") on this
 * machine: users kept in memory with salted password hashes, random tokens, refresh rotating them,
 * logout and account deletion revoking them, and one payment per Idempotence-Key. Sign-in and
 * billing are not rebuilt: a payment is never completed, so access is always
 * {active: false, state: "none"}; nothing here grants a trial or a subscription. The JDK adds the
 * Date header, which the app reads as the server time.
 *
 * <p>Run: {@code java stubs/ru/dradarix/velasmina/stubs/AccountServer.java PORT}
 */
public final class AccountServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> payments = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final String email;
        final byte[] salt;
        final byte[] hash;

        User(String email, byte[] salt, byte[] hash) {
            this.email = email;
            this.salt = salt;
            this.hash = hash;
        }
    }

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException error) {
                send(exchange, 500, message("Внутренняя ошибка"));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts a server on the loopback address; port 0 takes a free one. */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Account server stand-in on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> body = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        User caller = bearer != null && bearer.startsWith("Bearer ") ? accessTokens.get(bearer.substring(7)) : null;
        String route = method + " " + path;
        switch (route) {
            case "POST /v1/auth/register": {
                String email = body.getOrDefault("email", "").trim().toLowerCase();
                String password = body.getOrDefault("password", "");
                if (!email.contains("@") || password.length() < 6 || password.length() > 128) {
                    send(exchange, 400, message("Укажите почту и пароль от 6 до 128 символов"));
                    return;
                }
                byte[] salt = new byte[16];
                random.nextBytes(salt);
                User user = new User(email, salt, hash(salt, password));
                if (users.putIfAbsent(email, user) != null) {
                    send(exchange, 409, message("Аккаунт с этой почтой уже есть"));
                    return;
                }
                send(exchange, 200, signedIn(user));
                return;
            }
            case "POST /v1/auth/login": {
                User user = users.get(body.getOrDefault("email", "").trim().toLowerCase());
                if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, body.getOrDefault("password", "")))) {
                    send(exchange, 401, message("Неверная почта или пароль"));
                    return;
                }
                send(exchange, 200, signedIn(user));
                return;
            }
            case "POST /v1/auth/refresh": {
                User user = refreshTokens.remove(body.getOrDefault("refreshToken", ""));
                if (user == null) {
                    send(exchange, 401, message("Сессия истекла, войдите снова"));
                    return;
                }
                send(exchange, 200, signedIn(user));
                return;
            }
            default:
                break;
        }
        if (!route.equals("POST /v1/auth/logout") && !route.equals("DELETE /v1/account")
                && !route.equals("POST /v1/payments")) {
            send(exchange, 404, message("Не найдено"));
            return;
        }
        if (caller == null) {
            send(exchange, 401, message("Требуется вход"));
            return;
        }
        if (route.equals("POST /v1/auth/logout")) {
            refreshTokens.remove(body.getOrDefault("refreshToken", ""), caller);
            accessTokens.remove(bearer.substring(7));
            send(exchange, 204, null);
        } else if (route.equals("DELETE /v1/account")) {
            users.remove(caller.email);
            accessTokens.values().removeIf(caller::equals);
            refreshTokens.values().removeIf(caller::equals);
            send(exchange, 204, null);
        } else {
            String key = exchange.getRequestHeaders().getFirst("Idempotence-Key");
            String plan = body.getOrDefault("plan", "");
            if (key == null || key.isEmpty() || !plan.matches("tenderness|harmony|premium")) {
                send(exchange, 400, message("Нужны тариф и Idempotence-Key"));
                return;
            }
            String paymentId = payments.computeIfAbsent(caller.id + " " + key, ignored -> UUID.randomUUID().toString());
            send(exchange, 200, "{\"paymentId\":\"" + paymentId + "\",\"confirmationUrl\":"
                    + "\"https://yoomoney.ru/checkout/payments/v2/contract?orderId=" + paymentId + "\"}");
        }
    }

    private String signedIn(User user) {
        String access = token();
        String refresh = token();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return "{\"accessToken\":\"" + access + "\",\"refreshToken\":\"" + refresh + "\","
                + "\"user\":{\"id\":\"" + user.id + "\",\"email\":" + quote(user.email) + "},"
                + "\"access\":{\"active\":false,\"state\":\"none\"}}";
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The string fields of a flat JSON object, which is all that the app sends. */
    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new ConcurrentHashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\"));
        }
        return fields;
    }

    private static String message(String text) {
        return "{\"message\":" + quote(text) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
