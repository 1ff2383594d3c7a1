// Stand-in for the media web API server, which can't be had here. It serves the experiences
// document (experiences.json in its data folder) at the API's path, with "{base}" in the image URLs
// replaced by its own address, and the image files under images/ that those URLs name.
// Start: java stubs/host/standin/web/ExperiencesServer.java [port] [data folder]
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ExperiencesServer {
    public static final String PATH =
            "/unauthenticated/CghNb3Rvcm9sYRIEUmF6cg%3D%3D/v1/unauthenticated-experiences";
    public static final int PORT = 8089;

    private ExperiencesServer() {}

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(exchange, port, data);
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, int port, Path data) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Path images = data.resolve("images");
        Path image = images.resolve(path.replaceFirst("^/images/", "")).normalize();
        byte[] body;
        if (path.equals(PATH)) {
            body = Files.readString(data.resolve("experiences.json"))
                    .replace("{base}", "http://localhost:" + port)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.startsWith("/images/") && image.startsWith(images) && Files.isRegularFile(image)) {
            body = Files.readAllBytes(image);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data/web");
        start(port, data);
        System.out.println("Media web API stand-in on http://localhost:" + port + PATH);
    }
}
