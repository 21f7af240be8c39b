/*
 * Replacement of the Farmpilot backend for local runs: an HTTP(S) server on 127.0.0.1 that answers
 * the app's POSTs to /AgrarDatenService/mobileJSON from its in-memory state (seeded from
 * stubs/server/data). Tests start it in-process; main() runs it alone.
 */
package de.garbenor.farmpilot.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

/**
 * One endpoint, dispatched on the JSON field "command". A body may hold several events joined by
 * "-----BATCH-----"; they are answered with one reply. Request bodies may be gzip-compressed
 * (Content-Encoding: gzip); replies are gzip-compressed when the client accepts it.
 */
public class ReplacementServer {

    public static final String PATH = "/AgrarDatenService/mobileJSON";
    public static final String BATCH_SEPARATOR = "-----BATCH-----";

    private final ServerState state;
    public static final String KML_PATH = "/AgrarDatenService/cml/";

    private final CommandHandler handler;
    private final MoreCommands more;
    private HttpServer server;

    public ReplacementServer(Path dataDir) throws IOException {
        state = new ServerState(dataDir);
        more = new MoreCommands(state);
        handler = new CommandHandler(state, more, new TaskSetCommands(state));
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. With an SSLContext it serves HTTPS. */
    public ReplacementServer start(int port, SSLContext sslContext) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (sslContext != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext(PATH, this::handle);
        server.createContext(KML_PATH, this::kml);
        server.start();
        return this;
    }

    public ReplacementServer start(int port) throws IOException {
        return start(port, null);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port as the server-URL setting takes it, e.g. 127.0.0.1:8080. */
    public String getHostAndPort() {
        return "127.0.0.1:" + getPort();
    }

    public ServerState getState() {
        return state;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = "";
            } else {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                reply = answer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * GET .../cml/<urlHash>: the KML layer file, with {server} given as this server's address;
     * GET .../cml/icons/<name>: an icon of the layers (PNG).
     */
    private void kml(HttpExchange exchange) throws IOException {
        byte[] body;
        String name = exchange.getRequestURI().getPath().substring(KML_PATH.length());
        boolean icon = name.startsWith("icons/") && !name.contains("..");
        synchronized (state) {
            body = icon ? more.kmlIcon(name) : more.kmlFile(name);
        }
        if (body != null && !icon) {
            String server = (exchange instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                    + exchange.getRequestHeaders().getFirst("Host");
            body = new String(body, StandardCharsets.UTF_8).replace("{server}", server).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", icon ? "image/png" : "application/vnd.google-earth.kml+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The command of every event received, in order (what a run reads of the app's traffic). */
    public final List<String> commands = java.util.Collections.synchronizedList(new ArrayList<>());

    /** Answers one body: a single event or a batch of events, with one reply. */
    public String answer(String body) {
        Reply reply = new Reply();
        // An event repeated word for word in one batch (the same query queued twice) is answered
        // once, so that a list asked for twice does not come back doubled.
        java.util.Set<String> seen = new java.util.HashSet<>();
        synchronized (state) {
            for (String part : body.split(BATCH_SEPARATOR)) {
                if (!part.trim().isEmpty() && seen.add(part.trim())) {
                    // An event that is no JSON object or lacks values it needs is answered with
                    // status 8 (not understood), so the app drops it instead of sending it again.
                    try {
                        JsonObject event = JsonParser.parseString(part).getAsJsonObject();
                        commands.add(event.has("command") ? event.get("command").getAsString() : "");
                        handler.handle(event, reply);
                    } catch (RuntimeException e) {
                        System.err.println("Replacement server: cannot answer " + part + ": " + e);
                        reply.fail("8");
                    }
                }
            }
        }
        return reply.toJson();
    }

    /**
     * java ... ReplacementServer [port [dataDir]] [--https]: serves on 127.0.0.1 until stopped;
     * with --https over TLS, with a self-signed key store made in the temp directory.
     */
    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean https = rest.remove("--https");
        int port = rest.size() > 0 ? Integer.parseInt(rest.get(0)) : 8080;
        Path dataDir = Paths.get(rest.size() > 1 ? rest.get(1) : "stubs/server/data");
        SSLContext ssl = null;
        if (https) {
            Path keyStore = LocalTls.keyStore(Paths.get(System.getProperty("java.io.tmpdir"), "replacement-server"));
            ssl = LocalTls.serverContext(keyStore);
            System.out.println("Key store (also the trust store for clients): " + keyStore);
        }
        ReplacementServer server = new ReplacementServer(dataDir).start(port, ssl);
        System.out.println("Replacement server on " + (https ? "https" : "http") + "://" + server.getHostAndPort() + PATH);
    }
}
