// Stand-in for the photohub.example image host, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that registers users, keeps their uploads in memory and serves them back.
package photohub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PhotohubServer {
    static final String SITE = "https://photohub.example/";
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static HttpsServer server;
    /** Each cookie's uploads, newest first, as {name, unix seconds}. */
    private static final Map<String, List<String[]>> uploads = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();

    /**
     * Starts the server unless it runs. Its key is the keystore that the app's JVM trusts
     * (javax.net.ssl.trustStore), made for photohub.example by the build.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PhotohubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = exchange.getRequestURI().getPath().substring(1);
        String reply = null;
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            reply = upload(exchange);
        } else if ("register=true".equals(query)) {
            String cookie = UUID.randomUUID().toString();
            uploads.put(cookie, new ArrayList<>());
            reply = "{\"response\":[{\"cookie\":\"" + cookie + "\"}]}";
        } else if (query != null && query.startsWith("login=")) {
            String cookie = URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8);
            StringBuilder list = new StringBuilder();
            for (String[] upload : uploads.getOrDefault(cookie, new ArrayList<>())) {
                list.append(list.length() == 0 ? "" : ",").append("{\"thumb\":\"").append(SITE).append(upload[0])
                        .append("\",\"date\":\"").append(upload[1]).append("\",\"url\":\"").append(SITE).append(upload[0]).append("\"}");
            }
            reply = "{\"response\":[{\"files\":[" + list + "]}]}";
        } else {
            body = files.get(name);
        }
        if (reply != null) {
            body = reply.getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Keeps the "file" part of a multipart POST under the "cookie" part's user; null if either is missing. */
    private static String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps each byte as one char, so the image's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher partName = PART_NAME.matcher(part);
            if (headersEnd >= 0 && partName.find() && partName.start() < headersEnd) {
                parts.put(partName.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        List<String[]> list = uploads.get(parts.get("cookie"));
        if (list == null || parts.get("file") == null) {
            return null;
        }
        String name = UUID.randomUUID() + ".jpg";
        files.put(name, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        list.add(0, new String[] {name, String.valueOf(System.currentTimeMillis() / 1000)});
        return "{\"response\":\"" + name + "\"}";
    }
}
