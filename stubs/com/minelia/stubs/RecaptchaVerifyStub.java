/*
 * A stand-in of Google's reCAPTCHA siteverify service, for tests and local tries. It listens on
 * 127.0.0.1, hands out tokens (GET /token or newToken()) and answers POST /recaptcha/api/siteverify
 * (form fields secret and response): each token is accepted once for the configured secret.
 *
 * By hand: java stubs/com/minelia/stubs/RecaptchaVerifyStub.java <port> <secret>
 */
package com.minelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RecaptchaVerifyStub {

    public static final String VERIFY_PATH = "/recaptcha/api/siteverify";

    private final HttpServer server;
    private final String secret;
    /**
     * Tokens here never time out and pass until they are used once, whereas real reCAPTCHA tokens
     * also expire about two minutes after they are issued.
     */
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Set<String> used = ConcurrentHashMap.newKeySet();

    private RecaptchaVerifyStub(HttpServer server, String secret) {
        this.server = server;
        this.secret = secret;
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static RecaptchaVerifyStub start(int port, String secret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RecaptchaVerifyStub stub = new RecaptchaVerifyStub(server, secret);
        server.createContext("/token", exchange -> reply(exchange, "text/plain", stub.newToken()));
        server.createContext(VERIFY_PATH, stub::verify);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String verifyUrl() {
        return "http://127.0.0.1:" + port() + VERIFY_PATH;
    }

    /** A new token, good for one verification. */
    public String newToken() {
        String token = UUID.randomUUID().toString();
        issued.add(token);
        return token;
    }

    public void stop() {
        server.stop(0);
    }

    private void verify(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        String givenSecret = form.get("secret");
        String token = form.get("response");
        List<String> errors = new ArrayList<>();
        if (givenSecret == null || givenSecret.isEmpty()) {
            errors.add("missing-input-secret");
        } else if (!givenSecret.equals(secret)) {
            errors.add("invalid-input-secret");
        }
        if (token == null || token.isEmpty()) {
            errors.add("missing-input-response");
        } else if (used.contains(token)) {
            errors.add("timeout-or-duplicate");
        } else if (!issued.contains(token)) {
            errors.add("invalid-input-response");
        } else if (errors.isEmpty()) {
            issued.remove(token);
            used.add(token);
            // The hostname is always localhost in this stub, whereas the real service reports the
            // site where the challenge was solved.
            reply(exchange, "application/json", "{\"success\":true,\"challenge_ts\":\""
                    + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\",\"hostname\":\"localhost\"}");
            return;
        }
        reply(exchange, "application/json",
                "{\"success\":false,\"error-codes\":[\"" + String.join("\",\"", errors) + "\"]}");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        RecaptchaVerifyStub stub = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("reCAPTCHA stand-in at " + stub.verifyUrl() + ", tokens from http://127.0.0.1:"
                + stub.port() + "/token");
    }
}
