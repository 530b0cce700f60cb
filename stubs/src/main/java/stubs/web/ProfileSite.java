/*
 * Stand-in for the profile web site: serves the device config files it holds over HTTPS under
 * /ecutracker/devices/xml/<username>/<device>/, the file <root>/<username>/<device>.xml, and
 * answers 404 for anything else.
 *
 * Properties: site.root (stubs/site), site.port (443), site.keystore and site.password (a JKS
 * keystore with the site's certificate, made by start.sh with keytool).
 */
package stubs.web;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProfileSite {
    private static final Pattern PATH = Pattern.compile("/ecutracker/devices/xml/([a-z0-9._-]+)/([a-z0-9._-]+)/");

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Paths.get(System.getProperty("site.root", "stubs/site")),
                Integer.getInteger("site.port", 443), System.getProperty("site.keystore"),
                System.getProperty("site.password", "changeit"));
        System.out.println("Profile site on port " + server.getAddress().getPort());
    }

    public static HttpsServer start(Path root, int port, String keystore, String password) throws Exception {
        char[] pass = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher m = PATH.matcher(path);
            Path file = m.matches() ? root.resolve(m.group(1)).resolve(m.group(2) + ".xml") : null;
            byte[] body;
            int code;
            if (file != null && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                code = 200;
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
            } else {
                body = ("No device config at " + path + "\n").getBytes("UTF-8");
                code = 404;
            }
            System.out.println("Profile site: " + exchange.getRequestMethod() + " " + path + " " + code);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
