package serverlist;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the app's server-list server, whose fixed address no run contacts: on loopback it
 * answers every HTTPS GET with the JSON array that ServerData reads, one entry per .ovpn file in
 * its folder. A file "us-United States.ovpn" gives countryShort "us", countryLong "United States"
 * and the file's text in base64 as configDatas. The app reaches it as its HTTPS proxy
 * (https.proxyHost 127.0.0.1 and https.proxyPort): it accepts the CONNECT and then speaks TLS
 * itself, with the key and certificate of the JVM's javax.net.ssl.keyStore. Anything but a
 * CONNECT is refused.
 */
public class ServerListServer {

    public static ServerSocket start(int port, File dir) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket, dir);
                } catch (IOException e) {
                    System.err.println("ServerListServer: " + e);
                }
            }
        }, "ServerListServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static void serve(Socket socket, File dir) throws IOException {
        if (!readHead(socket.getInputStream()).startsWith("CONNECT ")) {
            socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        try (SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, null, socket.getPort(), false)) {
            tls.setUseClientMode(false);
            readHead(tls.getInputStream());
            byte[] body = list(dir).getBytes(StandardCharsets.UTF_8);
            OutputStream out = tls.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    /**
     * Reads a request line and its headers, up to the empty line.
     */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new EOFException("request ended early");
            }
            head.append((char) c);
        }
        return head.toString();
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
