/*
 * Stand-in for the shop's backend (BuildConfig.BASE_URL), which can't be had here.
 * An HTTP server on 127.0.0.1, at the port of the welratro.base_url setting, that answers
 * every GET, the app's config request among them, with {"ok":1,"ver":ver,"h5":h5}.
 */
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class ConfigServer {

    public static HttpServer start(String ver, String h5) throws IOException {
        int port = URI.create(System.getProperty("welratro.base_url")).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = ("{\"ok\":1,\"ver\":\"" + ver + "\",\"h5\":\"" + h5 + "\"}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
