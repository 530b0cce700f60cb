/*
 * Stand-in for the web service that takes the pushed sensor values: over HTTP on this machine it
 * takes POSTs of "id,name,trip,time,value" lines with ?token=..&trip=.., refuses a token it does
 * not know (403), keeps what it accepted, says so on its output, and answers with the accepted
 * ids, one a line.
 *
 * Properties: push.port (8088), push.tokens (comma separated, "demo-token").
 */
package stubs.web;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PushService {
    /** Accepted values: "token,name,trip,time,value" */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        PushService service = new PushService();
        int port = service.start(Integer.getInteger("push.port", 8088),
                Arrays.asList(System.getProperty("push.tokens", "demo-token").split(",")));
        System.out.println("Push service on localhost:" + port + "/events/push");
    }

    /** Starts on the port (0 picks one) and returns the port. */
    public int start(int port, final List<String> tokens) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/events/push", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String token = param(query, "token");
            String trip = param(query, "trip");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
            }
            StringBuilder answer = new StringBuilder();
            int code;
            if (!"POST".equals(exchange.getRequestMethod()) || token == null || !tokens.contains(token)) {
                code = 403;
                answer.append("token refused\n");
                System.out.println("Push service: refused token " + token);
            } else {
                code = 200;
                int count = 0;
                for (String line : body.toString("UTF-8").split("\n")) {
                    String[] f = line.split(",");
                    if (f.length == 5) {
                        accepted.add(token + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4]);
                        answer.append(f[0]).append('\n');
                        count++;
                    }
                }
                System.out.println("Push service: accepted " + count + " values of trip " + trip);
            }
            byte[] bytes = answer.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
