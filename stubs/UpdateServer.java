/*
 * Stand-in for CADEMIA's update server, for trying and testing the command
 * 'checkForUpdates' on this machine: a small HTTP server on 127.0.0.1 that
 * answers every GET with the newest version as plain text (one line).
 *
 *     java stubs/UpdateServer.java <port> <version>
 *
 * e.g. `java stubs/UpdateServer.java 8765 1.1` serves the program's default
 * address http://127.0.0.1:8765/cademia/version (kernel property
 * UpdateServer). Port 0 takes a free port. It prints its address, then
 * serves until it is stopped.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/UpdateServer.java <port> <version>");
            System.exit(2);
        }
        byte[] answer = (args[1] + "\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/cademia/version");
    }
}
