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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * HTTP/1.1 over a plain ServerSocket, one request per connection, so that header names go out
 * exactly as written (Content-Type, HTTP-X-ADS-REFRESH-RATE), as a real server sends them.
 */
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
    private ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ad-server");
        t.setDaemon(true);
        return t;
    });

    public AdServer(File adFolder) {
        this(adFolder, 0);
    }

    public AdServer(File adFolder, int port) {
        this.folder = adFolder;
        this.requestedPort = port;
    }

    public AdServer start() {
        try {
            socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind ad server", e);
        }
        workers.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    workers.execute(() -> handle(connection));
                } catch (IOException e) {
                    return; // closed by stop()
                }
            }
        });
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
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

    /** An answer: status, content type, an optional refresh-rate header and the body. */
    private static final class Response {
        final int status;
        final String type, refreshRate;
        final byte[] body;

        Response(int status, String type, String refreshRate, byte[] body) {
            this.status = status;
            this.type = type;
            this.refreshRate = refreshRate;
            this.body = body;
        }
    }

    private void handle(Socket connection) {
        try (connection) {
            InputStream in = connection.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String target = requestLine[1];
            int q = target.indexOf('?');
            Request req = new Request(requestLine[0], q < 0 ? target : target.substring(0, q),
                    q < 0 ? null : target.substring(q + 1), body);
            System.out.println("[ad-server] " + req);
            record(req);
            Response response;
            if (!"/".equals(req.path)) {
                response = serveFile(URLDecoder.decode(req.path, StandardCharsets.UTF_8));
            } else if (req.param("campaign") != null) {
                response = new Response(200, "text/plain", null, "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                response = serveZone(req.param("r"));
            }
            write(connection.getOutputStream(), response);
        } catch (IOException | RuntimeException e) {
            System.out.println("[ad-server] bad request: " + e);
        }
    }

    private Response serveZone(String zone) throws IOException {
        File[] files = zone == null || zone.isEmpty() || zone.contains("/") ? null : folder.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (!name.startsWith(zone + ".")) continue;
                String rest = name.substring(zone.length());
                Matcher m = REFRESH.matcher(rest);
                if (m.matches()) return new Response(200, "text/html", m.group(1), read(f));
                m = STATUS.matcher(rest);
                if (m.matches()) return new Response(Integer.parseInt(m.group(1)), "text/plain", null, read(f));
                if (rest.equals(".html") || rest.equals(".xml") || rest.equals(".json")) {
                    return new Response(200, contentType(name), null, read(f));
                }
            }
        }
        return new Response(204, null, null, new byte[0]);
    }

    private Response serveFile(String path) throws IOException {
        File root = folder.getCanonicalFile();
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            return new Response(404, "text/plain", null, "Not found".getBytes(StandardCharsets.UTF_8));
        }
        return new Response(200, contentType(f.getName()), null, read(f));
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

    private static void write(OutputStream out, Response r) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
        if (r.type != null) head.append("Content-Type: ").append(r.type).append("\r\n");
        if (r.refreshRate != null) head.append("HTTP-X-ADS-REFRESH-RATE: ").append(r.refreshRate).append("\r\n");
        if (r.status != 204) head.append("Content-Length: ").append(r.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(r.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            default: return "Status " + status;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws InterruptedException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/ads");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        AdServer s = new AdServer(folder, port).start();
        System.out.println("[ad-server] serving " + folder + " at " + s.url());
        Thread.currentThread().join();
    }
}
