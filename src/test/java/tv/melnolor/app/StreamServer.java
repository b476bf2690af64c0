/*
 * Serves the stub media over HTTP on a free local port, with one handler for every path. The
 * handler runs on pool threads while the tests read requests and headers from the test thread, so
 * both lists are synchronized and appended in arrival order.
 */
package tv.melnolor.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The tests' stream provider on 127.0.0.1: serves stubs/media, answers 404 for a missing file and
 * "not media" for any path under /broken/, and records each request's path, query and headers.
 */
final class StreamServer implements AutoCloseable {
    static final Path MEDIA = Paths.get("stubs/media").toAbsolutePath();
    /**
     * Each entry is the raw request URI, the path plus any query, such as
     * "/title.mp4?token=a&b=c".
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    StreamServer() {
        // Port 0 lets the system pick a free port, and url() reads it back.
        try { server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); } catch (IOException e) { throw new UncheckedIOException(e); }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            headers.add(exchange.getRequestHeaders());
            // After normalize, a path that climbs out with ".." no longer starts with MEDIA, so it
            // gets a 404.
            Path file = MEDIA.resolve(path.substring(1)).normalize();
            // /broken/ is checked first, so any path under it answers 200 with "not media",
            // whether or not a file exists there.
            byte[] body = path.startsWith("/broken/") ? "not media".getBytes(StandardCharsets.US_ASCII)
                : file.startsWith(MEDIA) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * A delay of 0 stops the server at once, without waiting for exchanges still open.
     */
    @Override public void close() { server.stop(0); }
}
