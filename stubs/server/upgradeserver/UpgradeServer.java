/*
 * Stand-in for the upgrade server behind ApiStores, which can't be had: a single-file program on
 * the JDK's HttpServer, on a loopback port. Run: java stubs/server/upgradeserver/UpgradeServer.java
 * stubs/server/data 8090, then point the app at it with -Dupgrade.base.url=http://127.0.0.1:8090/
 *
 * GET /test-upgrade/firmware/<code>, /test-upgrade/ui/<code> and /test-upgrade-new/<code> answer the
 * record <data>/<path>.json, with "{base}" in it replaced by this server's own address; an unknown
 * code answers a non-zero code and a msg. GET /files/<name> serves <data>/files/<name>.
 */
package upgradeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpgradeServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("upgrade server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 takes a free one).
     */
    public static HttpServer start(Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/")) {
                Path file = data.resolve(path);
                if (Files.isRegularFile(file)) {
                    reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Path record = data.resolve(path + ".json");
            String json = Files.isRegularFile(record)
                    ? new String(Files.readAllBytes(record), StandardCharsets.UTF_8).replace("{base}", base)
                    : "{\"code\":1,\"msg\":\"授权码不存在\"}";
            reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
