/*
 * Stand-in for the remote servers (RSS feed, background images, app configuration, the alerts
 * server and its S3 files): one small HTTP server on loopback. A GET answers the file at the
 * request's path under the data folder it was started with (404 when there is none); any other
 * request is answered {} and its body kept. Every request is recorded.
 *
 * Run: java stubserver.StubServer [data folder, default stubs/data]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StubServer {

    /** The port the app's settings name (http://localhost:18080). */
    public static final int PORT = 18080;

    /** One request as it reached the server. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public StubServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, body));
        int code = 200;
        byte[] answer;
        if ("GET".equals(method)) {
            File file = new File(root, path);
            if (file.isFile()) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } else {
            answer = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The requests of the given method to the given path, oldest first. */
    public List<Request> requests(String method, String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.method.equals(method) && request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StubServer(new File(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("Stand-in server on http://localhost:" + PORT);
    }
}
