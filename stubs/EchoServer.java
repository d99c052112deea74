/*
 * Stand-in for the HTTP services the library is used against, for trying it by hand.
 * JDK only; start with: java stubs/EchoServer.java 8080
 * Listens on loopback and answers every request with 200 and a text/plain echo of it:
 * "METHOD URI", the request headers one a line, an empty line, then the request body.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class EchoServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            StringBuilder head = new StringBuilder();
            head.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    head.append(header.getKey()).append(": ").append(value).append('\n');
                }
            }
            head.append('\n');
            echo.write(head.toString().getBytes(StandardCharsets.UTF_8));
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                echo.write(buf, 0, len);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, echo.size());
            try (OutputStream out = exchange.getResponseBody()) {
                echo.writeTo(out);
            }
        });
        server.start();
        System.out.println("EchoServer listening on http://localhost:" + port + "/");
    }
}
