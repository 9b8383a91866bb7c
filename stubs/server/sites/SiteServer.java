package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the sites the older app's site screens read (category pages, title pages, episode
 * pages, search and server pages). It serves the files of a data folder on 127.0.0.1: a request
 * for /a/b is answered with the file a/b, or a/b.html / a/b.json; a query string picks the file
 * named path@query (for example /search?s=tom gives search@s=tom.html); /a/b/ is read as /a/b. It also
 * answers requests sent to it as an HTTP proxy (absolute addresses). The text {base} in a file
 * becomes this server's own address, so the links in its pages lead back to it. Unknown paths
 * answer 404.
 *
 * Start: java -cp target/test-classes sites.SiteServer DATA_DIR [PORT]
 */
public final class SiteServer implements AutoCloseable {
    private final HttpServer server;
    private final Path root;
    private final java.util.Map<String, Integer> asked = new java.util.concurrent.ConcurrentHashMap<>();

    public SiteServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address to hand the app, ending in "/". */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void answer(HttpExchange exchange) throws IOException {
        // A trailing "/" names the same file as the path without it (as a folder's index would).
        String path = exchange.getRequestURI().getPath().replaceFirst("^/", "").replaceFirst("/$", "");
        String query = exchange.getRequestURI().getRawQuery();
        String name = query == null ? path : path + "@" + URLDecoder.decode(query, StandardCharsets.UTF_8);
        asked.merge(name, 1, Integer::sum);
        Path file = null;
        for (String candidate : new String[]{name, name + ".html", name + ".json"}) {
            Path p = root.resolve(candidate).normalize();
            if (!candidate.isEmpty() && p.startsWith(root) && Files.isRegularFile(p)) {
                file = p;
                break;
            }
        }
        byte[] body;
        int status;
        if (file == null) {
            status = 404;
            body = ("no data for " + name).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 200;
            // A file with no {base} in it (a media file) is sent as it is.
            byte[] raw = Files.readAllBytes(file);
            String text = new String(raw, StandardCharsets.UTF_8);
            body = text.contains("{base}") ? text.replace("{base}", base()).getBytes(StandardCharsets.UTF_8) : raw;
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json" : "text/html; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** How many times the file name (path, or path@query) was asked for. */
    public int requests(String name) {
        return asked.getOrDefault(name, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SiteServer s = new SiteServer(Paths.get(args[0]).toAbsolutePath(), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("sites stand-in at " + s.base());
    }
}
