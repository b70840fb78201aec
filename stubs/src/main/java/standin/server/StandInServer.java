/*
 * A stand-in for the app's REST server (every endpoint the app calls through BlizzardApiService, under /api/v1/), for runs
 * and tests. It serves from in-memory state seeded from seed.json on the classpath and computes each
 * answer from the requests it got: expiring access tokens with rotating refresh tokens, records that
 * persist while it runs, uploaded photos served back from memory. Nothing is written to disk.
 * JDK HttpServer and Gson only; listens on 127.0.0.1.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Api api;
    private final List<String> requestPaths = new ArrayList<>();
    private volatile String lastCookieHeader;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        api = new Api(this::baseUrl);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:8080/"; the app's paths ("api/v1/...") go after it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Lifetime of access tokens issued from now on; 0 makes them expire at once. Default 3600. */
    public void setAccessTokenLifetimeSeconds(long seconds) {
        synchronized (api) {
            api.accessLifetimeSeconds = Math.max(0, seconds);
        }
    }

    /** Forgets every access and refresh token, as a server restart or a revoked session would. */
    public void revokeAllTokens() {
        synchronized (api) {
            api.revokeAll();
        }
    }

    /** How many requests so far had a path ending with this suffix (e.g. "auth/refresh", "field/jobs"). */
    public synchronized int requestCount(String pathSuffix) {
        return (int) requestPaths.stream().filter(p -> p.endsWith(pathSuffix)).count();
    }

    /** The Cookie header of the latest request that carried one, or null. */
    public String lastCookieHeader() {
        return lastCookieHeader;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        Http.Req r = null;
        try {
            r = Http.parse(ex);
            synchronized (this) {
                requestPaths.add(r.path);
            }
            if (r.header("Cookie") != null) lastCookieHeader = r.header("Cookie");
            if (!r.path.startsWith("/api/v1/")) throw new Http.ApiError(404, "Not found: " + r.path);
            Object res;
            synchronized (api) {
                res = api.dispatch(r, r.path.substring("/api/v1/".length()));
            }
            if (res instanceof Http.Part p) {
                type = p.contentType;
                out = p.data;
            } else {
                out = GSON.toJson((JsonElement) res).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Http.ApiError e) {
            status = e.status;
            out = error(e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = error("Server error: " + e);
        }
        if (r != null && status < 400) for (String[] h : r.outHeaders) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String message) {
        return GSON.toJson(Api.obj("success", false, "message", message)).getBytes(StandardCharsets.UTF_8);
    }

    /** Runs the server: args[0] is the port (default 8080). Prints the base URL and keeps running. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
