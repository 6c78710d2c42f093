// Replacement for the house-ads server (https://house-ads.example), which cannot be had here: an
// HTTPS server on 127.0.0.1:443 that answers GET /fullscreenad.html and /fullscreenad.jpg with the
// files of those names in a folder, and 404 for anything else. Its key is the one that the JVM's
// javax.net.ssl.keyStore names; the tests' hosts file points house-ads.example at 127.0.0.1.
package houseads;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class HouseAdsServer {
    private static final Set<String> FILES = Set.of("/fullscreenad.html", "/fullscreenad.jpg");

    public static HttpsServer start(Path folder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            if (exchange.getRequestMethod().equals("GET") && FILES.contains(path) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serves the folder given as the first argument until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
    }
}
