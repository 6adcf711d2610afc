/*
 * Stand-in for the TDS web server that the applets measure against: a GET whose path ends in
 * randomWxH.jpg (any folder) answers W*H*2 random bytes, any other GET answers 404, and a POST to
 * any path (the Diagnostics.axd upload handlers) reads the whole body and answers the number of
 * bytes it read. Serves on 127.0.0.1 only; HttpServer closes the connection after an HTTP/1.0
 * request's answer, as the raw-socket tester needs.
 */
package tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TdsServer {
    private static final Pattern RANDOM_FILE = Pattern.compile(".*random(\\d+)x(\\d+)\\.jpg$");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TdsServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TDS server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            long read;
            try (InputStream in = exchange.getRequestBody()) {
                read = in.transferTo(OutputStream.nullOutputStream());
            }
            body = Long.toString(read).getBytes(StandardCharsets.US_ASCII);
        } else {
            Matcher file = RANDOM_FILE.matcher(exchange.getRequestURI().getPath());
            if ("GET".equalsIgnoreCase(exchange.getRequestMethod()) && file.matches()) {
                body = new byte[Integer.parseInt(file.group(1)) * Integer.parseInt(file.group(2)) * 2];
                ThreadLocalRandom.current().nextBytes(body);
            } else {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.US_ASCII);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
