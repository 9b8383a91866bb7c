package files;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stands in for the media hosts a download reads from: serves, on 127.0.0.1 and a port of its
 * own, the bodies it is given by path, with an ETag, Content-Length and single byte ranges
 * (Range: bytes=a- or a-b, answered 206 with Content-Range). A path put under hold answers only
 * once the hold is released, so a test can act on a download while it is running.
 * StreamFiles.put gives it a short HLS playlist and DASH manifest with their segments.
 */
public final class MediaFileServer implements AutoCloseable {
    public final HttpServer server;
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

    public MediaFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            CountDownLatch hold = holds.get(path);
            try {
                if (hold != null) hold.await();
                byte[] body = bodies.get(path);
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                int start = 0;
                int end = body.length - 1;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] parts = range.substring(6).split("-", -1);
                    start = Integer.parseInt(parts[0]);
                    if (!parts[1].isEmpty()) end = Math.min(end, Integer.parseInt(parts[1]));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                }
                exchange.getResponseHeaders().add("ETag", "\"" + path.hashCode() + "-" + body.length + "\"");
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                        : path.endsWith(".mpd") ? "application/dash+xml" : "video/mp4");
                exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, start, end - start + 1);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away (a pause or cancel closes its connection).
            } finally {
                exchange.close();
            }
        });
    }

    public MediaFileServer start() {
        server.start();
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        holds.values().forEach(CountDownLatch::countDown);
        server.stop(0);
    }
}
