package com.callavex.cricketgames;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server on 127.0.0.1 that stands for an outside server in tests: it answers each path with the body
 * (and headers) given to {@link #serve} and records every request it gets.
 */
public class LocalServer implements AutoCloseable {

    /** One request as the server got it. */
    public static class Request {
        /**
         * query is the raw, still percent-encoded query string and is null when the URL has none;
         * body is the whole request body decoded as UTF-8.
         */
        public final String method, path, query, body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        /**
         * Looks a header up ignoring case and joins repeated values with "; ", so two Cookie
         * values "a=1" and "b=2" come back as "a=1; b=2"; returns null when no such header was
         * sent.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return String.join("; ", entry.getValue());
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    /**
     * Bodies and header pairs are keyed by the exact request path; the query string plays no part
     * in the lookup.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String[]> headers = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the answer is chosen, so requests to unregistered paths also appear
            // in the log.
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    read(exchange.getRequestBody()), exchange.getRequestHeaders()));
            byte[] body = bodies.get(path);
            String[] extra = headers.get(path);
            // Walks the pairs two at a time; a trailing name with no value is skipped, and a path
            // with no pairs adds no headers.
            for (int i = 0; extra != null && i + 1 < extra.length; i += 2) {
                exchange.getResponseHeaders().add(extra[i], extra[i + 1]);
            }
            // Unregistered paths get 404; a registered empty body, e.g. serve("/track/imp", ""),
            // gets 200 with length -1, which tells HttpServer no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** Answers path with body; headers are name, value pairs (e.g. "Set-Cookie", "a=1"). */
    public LocalServer serve(String path, String body, String... headerPairs) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8), headerPairs);
    }

    public LocalServer serve(String path, byte[] body, String... headerPairs) {
        // Serving a path again replaces both its body and its headers, so a later serve without
        // pairs drops an earlier Set-Cookie.
        bodies.put(path, body);
        headers.put(path, headerPairs);
        return this;
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The classpath resource (e.g. "/zedo/publisher.json") with ${BASE} replaced by this server's url(""). */
    public String fixture(String resource) {
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${BASE}", url(""));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The requests made to path, in order. */
    public List<Request> requestsTo(String path) {
        // Filters the log by exact path, keeping arrival order.
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges in progress.
        server.stop(0);
    }
}
