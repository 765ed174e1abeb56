// Replacement of the app's REST server, used for development and tests (not part of the app).
// HTTP plumbing: POST api/app/<name> (JSON envelope, 401 for a bad token), GET files/<path>,
// and the AsiaPay payment-page stand-in (POST asiapay/payment, POST asiapay/datafeed).
package replacement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReplacementServer {

    private static final String TAG = ReplacementServer.class.getSimpleName();
    private static final String API_PREFIX = "/api/app/";
    private static final String FILES_PREFIX = "/files/";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
            "pdf", "application/pdf", "html", "text/html; charset=utf-8", "txt", "text/plain; charset=utf-8",
            "json", JSON);

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Store mStore;
    private final Path mFiles;
    private final HttpServer mHttp;

    private ReplacementServer(int port, Path seed) throws IOException {
        mStore = new Store(seed);
        mFiles = seed.toAbsolutePath().getParent().resolve("files").normalize();
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with a fresh state from the seed file. */
    public static ReplacementServer start(int port) {
        Path seed = Paths.get(System.getProperty("longbeach.seed", "stubs/server/seed.json"));
        try {
            return new ReplacementServer(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    /** The value to give the app as system property longbeach.server. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /** The push token that the member's device registered, for tests. */
    public String getPushToken(String username) {
        return mStore.pushToken(username);
    }

    public void stop() {
        mHttp.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(TAG + " running at " + server.getBaseUrl());
        System.out.println("Start the app with -Dlongbeach.server=" + server.getBaseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // No kept-alive sockets: a client would otherwise reuse one that stop() has closed.
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith(API_PREFIX)) {
                api(exchange, path.substring(API_PREFIX.length()), method);
            } else if (path.startsWith(FILES_PREFIX) && (method.equals("GET") || method.equals("HEAD"))) {
                file(exchange, path.substring(FILES_PREFIX.length()));
            } else if (path.equals("/asiapay/payment") && method.equals("POST")) {
                asiaPayPage(exchange);
            } else if (path.equals("/asiapay/datafeed") && method.equals("POST")) {
                Map<String, String> form = form(exchange);
                mStore.dataFeed(form.get("Ref"), form.get("successcode"));
                send(exchange, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            System.err.println(TAG + ": " + exchange.getRequestURI() + " failed");
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", "Server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String name, String method) throws IOException {
        if (!Store.ENDPOINTS.contains(name)) {
            sendReply(exchange, 404, Store.fail("Unknown endpoint " + name));
            return;
        }
        if (!method.equals("POST")) {
            sendReply(exchange, 405, Store.fail("Use POST"));
            return;
        }
        JsonObject request = null;
        try {
            JsonElement body = new JsonParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            request = body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            sendReply(exchange, 400, Store.fail("The body must be a JSON object"));
            return;
        }
        Seed.Member member = null;
        if (!Store.OPEN_ENDPOINTS.contains(name)) {
            member = mStore.authenticate(request);
            if (member == null) {
                sendReply(exchange, 401, Store.fail("Please log in again"));
                return;
            }
        }
        sendReply(exchange, 200, mStore.call(name, request, member));
    }

    /** Always unpaid: redirects to the form's failUrl; a paid payment is reported by POST asiapay/datafeed. */
    private void asiaPayPage(HttpExchange exchange) throws IOException {
        // The real AsiaPay payment page takes the payment and then sends the browser to
        // successUrl, failUrl or cancelUrl depending on the result. This one reads only failUrl
        // and ignores the rest of the posted form, such as the amount, so no payment is ever taken
        // here.
        String failUrl = form(exchange).get("failUrl");
        if (failUrl == null || failUrl.isEmpty()) {
            send(exchange, 400, "text/plain; charset=utf-8", "Missing failUrl".getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Location", failUrl);
        send(exchange, 302, "text/html; charset=utf-8",
                "<html><body>Payment not completed.</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, String relative) throws IOException {
        Path file = mFiles.resolve(relative).normalize();
        if (!file.startsWith(mFiles) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = CONTENT_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private void sendReply(HttpExchange exchange, int status, Store.Reply reply) throws IOException {
        List<String> error = reply.error == null ? Collections.emptyList() : reply.error;
        String body = "{\"success\":" + reply.success + ",\"error\":" + mGson.toJson(error)
                + ",\"data\":" + (reply.data == null ? "null" : mGson.toJson(reply.data)) + "}";
        send(exchange, status, JSON, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return form;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
