// Stand-in for the backend that the core SDK's NetworkManager sends to, which can't be had: a small HTTP server on 127.0.0.1.
package com.instabug.library.networkv2.backend;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accepts every request on 127.0.0.1 at the port given to {@link #start(int)} (0 = any free port;
 * {@link #start()} reads the system property {@value #PORT_PROPERTY}, default 0), keeps it, and
 * answers 200 with an empty JSON object. After {@link #rateLimit(long)} it answers 429 with a
 * "Retry-After" header (seconds) instead, until {@link #answerOk()}. Point NetworkManager at it with
 * {@code NetworkManager.setBaseUrl(server.getBaseUrl())}.
 */
public final class BackendServer implements Closeable {
    public static final String PORT_PROPERTY = "instabug.apm.backendPort";
    private static final String HOST = "127.0.0.1";

    /** One request as it arrived, with the status it was answered with. */
    public static final class Received {
        @NonNull
        public final String method;
        @NonNull
        public final String path;
        @NonNull
        public final Map<String, List<String>> headers;
        @NonNull
        public final String body;
        public final int status;

        Received(@NonNull String method, @NonNull String path, @NonNull Map<String, List<String>> headers,
                 @NonNull String body, int status) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }

        /** The first value of a header, its name in any case, or null. */
        @Nullable
        public String header(@NonNull String name) {
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name) && !header.getValue().isEmpty()) {
                    return header.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    /** Negative: answer 200; otherwise answer 429 with this Retry-After. */
    private volatile long retryAfterSeconds = -1;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @NonNull
    public static BackendServer start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, 0));
    }

    @NonNull
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /** "http://127.0.0.1:" and the port it listens on (the chosen one when started with 0). */
    @NonNull
    public String getBaseUrl() {
        return "http://" + HOST + ":" + server.getAddress().getPort();
    }

    /** From now on, requests are answered 429 with this Retry-After period (seconds). */
    public void rateLimit(long retryAfterSeconds) {
        this.retryAfterSeconds = Math.max(retryAfterSeconds, 0);
    }

    /** From now on, requests are answered 200 again. */
    public void answerOk() {
        retryAfterSeconds = -1;
    }

    /** What arrived so far, oldest first. */
    @NonNull
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            long retryAfter = retryAfterSeconds;
            int status = retryAfter >= 0 ? 429 : 200;
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    new LinkedHashMap<>(exchange.getRequestHeaders()), body, status));
            byte[] reply = (status == 200 ? "{}" : "{\"error\":\"rate limited\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (status == 429) exchange.getResponseHeaders().add("Retry-After", String.valueOf(retryAfter));
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
        } finally {
            exchange.close();
        }
    }
}
