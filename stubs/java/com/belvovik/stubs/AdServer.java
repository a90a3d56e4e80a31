/*
 * A stand-in for the real ad server, used by the tests and the example.
 * It is not part of the SDK.
 *
 * Ad requests ("/" with query parameter r = zone id) are answered from files in an ad folder:
 *   <zone>.refresh-<N>.html  200 text/html with header HTTP-X-ADS-REFRESH-RATE: N (banner)
 *   <zone>.html              200 text/html (interstitial)
 *   <zone>.xml               200 application/xml (VAST video)
 *   <zone>.json              200 application/json (native ad)
 *   <zone>.status-<CODE>.txt status CODE with the file's content as body
 *   no file                  204 with no body
 * Conversions ("/" with query parameter campaign) get 200 "OK".
 * Other paths serve the file at that path in the ad folder, or 404.
 * In text files {{SERVER}} is replaced with url().
 *
 * Run: java stubs/java/com/belvovik/stubs/AdServer.java [adFolder=stubs/ads] [port=8080]
 */
package com.belvovik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdServer {

    /** One request received by the server. */
    public static final class Request {
        public final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        /** The URL-decoded query parameter, or null. */
        public String param(String name) {
            if (query == null || query.isEmpty()) return null;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (key.equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " body=" + body;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern REFRESH = Pattern.compile("\\.refresh-(\\d+)\\.html");
    private static final Pattern STATUS = Pattern.compile("\\.status-(\\d{3})\\.txt");

    private final File folder;
    private final int requestedPort;
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    public AdServer(File adFolder) {
        this(adFolder, 0);
    }

    public AdServer(File adFolder, int port) {
        this.folder = adFolder;
        this.requestedPort = port;
    }

    public AdServer start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind ad server", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ad-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Waits until a matching request has arrived; returns it, or null on timeout. */
    public synchronized Request awaitRequest(Predicate<Request> match, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Request r : requests) if (match.test(r)) return r;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private synchronized void record(Request r) {
        requests.add(r);
        notifyAll();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), body);
            System.out.println("[ad-server] " + req);
            record(req);
            if (!"/".equals(req.path)) {
                serveFile(ex, req.path);
            } else if (req.param("campaign") != null) {
                send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                serveZone(ex, req.param("r"));
            }
        }
    }

    private void serveZone(HttpExchange ex, String zone) throws IOException {
        File[] files = zone == null || zone.isEmpty() || zone.contains("/") ? null : folder.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (!name.startsWith(zone + ".")) continue;
                String rest = name.substring(zone.length());
                Matcher m = REFRESH.matcher(rest);
                if (m.matches()) {
                    ex.getResponseHeaders().set("HTTP-X-ADS-REFRESH-RATE", m.group(1));
                    send(ex, 200, "text/html", read(f));
                    return;
                }
                m = STATUS.matcher(rest);
                if (m.matches()) {
                    send(ex, Integer.parseInt(m.group(1)), "text/plain", read(f));
                    return;
                }
                if (rest.equals(".html") || rest.equals(".xml") || rest.equals(".json")) {
                    send(ex, 200, contentType(name), read(f));
                    return;
                }
            }
        }
        ex.sendResponseHeaders(204, -1);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File root = folder.getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getName()), read(f));
    }

    private byte[] read(File f) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        String n = f.getName();
        if (n.endsWith(".html") || n.endsWith(".xml") || n.endsWith(".json") || n.endsWith(".txt")) {
            String text = new String(bytes, StandardCharsets.UTF_8).replace("{{SERVER}}", url());
            return text.getBytes(StandardCharsets.UTF_8);
        }
        return bytes;
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/ads");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        AdServer s = new AdServer(folder, port).start();
        System.out.println("[ad-server] serving " + folder + " at " + s.url());
        Thread.currentThread().join();
    }
}
