package serverlist;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the app's server-list server, whose fixed address no run contacts: on loopback it
 * answers every GET with the JSON array that ServerData reads, one entry per .ovpn file in its
 * folder. A file "us-United States.ovpn" gives countryShort "us", countryLong "United States" and
 * the file's text in base64 as configDatas. The app reaches it as its HTTP proxy (http.proxyHost
 * 127.0.0.1 and http.proxyPort).
 */
public class ServerListServer {

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = list(dir).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String list(File dir) throws IOException {
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".ovpn"));
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - ".ovpn".length());
            int dash = name.indexOf('-');
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"countryShort\":\"").append(quote(name.substring(0, dash)))
                    .append("\",\"countryLong\":\"").append(quote(name.substring(dash + 1)))
                    .append("\",\"configDatas\":\"").append(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())))
                    .append("\"}");
        }
        return json.append("]").toString();
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
