/*
 * Stand-in for the CMS server and the announcement host, which can't be had here. The CMS grants a
 * paid package with an expiry: it is a licence server, so this stand-in always refuses, the login,
 * the credit and the release alike. It prints each request's path and sessionId header.
 *
 *   java stubs/CmsServer.java     (from the project's root; port 80 needs root)
 *
 * 127.0.0.1:13000 answers the CMS paths; 127.0.0.1:80 serves the files of stubs/notice/.
 * stubs/hosts points the app's host names at this machine.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CmsServer {
    /** MyApp's code -2: the login is refused. */
    private static final String REFUSED_LOGIN = "{\"status\":-2}";
    private static final String REFUSED = "{\"status\":0,\"message\":\"refused by the licence server stand-in\"}";

    public static void main(String[] args) throws IOException {
        HttpServer cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 13000), 0);
        cms.createContext("/", CmsServer::cms);
        cms.start();

        Path notice = Paths.get("stubs", "notice").toAbsolutePath().normalize();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        files.createContext("/", exchange -> {
            Path file = notice.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(notice) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        files.start();
        System.out.println("CMS stand-in on 127.0.0.1:13000, announcements on 127.0.0.1:80");
    }

    private static void cms(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(path + "  sessionId=" + exchange.getRequestHeaders().getFirst("sessionId"));
        if (path.matches("/api/v1/box/iptv/[^/]+/auth")) {
            send(exchange, 200, REFUSED_LOGIN.getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/api/v1/tvbox/credit/[^/]+") || path.equals("/api/v1/tvbox/release")) {
            send(exchange, 200, REFUSED.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
