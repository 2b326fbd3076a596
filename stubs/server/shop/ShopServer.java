/*
 * Stand-in for the shop's web server (shop.example and menu-shop.example), which can't be had
 * here. It listens on 127.0.0.1 ports 80 and 443 (stubs/hosts points both names there), answers the
 * app's requests from shop.json and the images in files/ beside this file, refuses a request whose
 * token is not the one the app computes, and keeps the orders and feedback it receives over TLS.
 * Its TLS key is the build's test trust store (javax.net.ssl.trustStore, made by keytool).
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShopServer {

    private static final String DIR = "stubs/server/";

    public static final List<Map<String, String>> ORDERS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> FEEDBACK = new CopyOnWriteArrayList<>();

    /** Answers without a Content-Length while set. */
    public static volatile boolean chunked;

    private static HttpServer server;
    private static HttpsServer secureServer;

    private ShopServer() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer listener : new HttpServer[] {server, secureServer}) {
                listener.createContext("/", ShopServer::handle);
                listener.setExecutor(Executors.newCachedThreadPool());
                listener.start();
            }
        }
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            return tls;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            secureServer.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] answer;
        try {
            if (path.startsWith("/netcat_files/")) {
                answer = Files.readAllBytes(Paths.get(DIR + "files", path.substring("/netcat_files/".length())));
            } else {
                answer = answer(path, params(exchange), exchange instanceof HttpsExchange).getBytes("UTF-8");
            }
        } catch (SecurityException e) {
            status = 403;
            answer = e.getMessage().getBytes("UTF-8");
        } catch (Exception e) {
            status = 404;
            answer = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, chunked ? 0 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String answer(String path, Map<String, String> p, boolean secure) throws Exception {
        JSONObject shop = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "shop.json")), "UTF-8"));
        String timestamp = p.get("timestamp");
        String syncDate = p.get("sync_date");
        switch (path) {
            case "/app_texts_json.php":
                checkToken(p, sha(md5(timestamp)));
                return shop.getJSONObject("texts").toString();
            case "/check_updates_mobile.php":
                checkToken(p, sha(md5(timestamp) + syncDate));
                return String.valueOf(editedAfter(shop, "Sections", syncDate).length() > 0
                        || editedAfter(shop, "Dishes", syncDate).length() > 0);
            case "/json_sync_dishes_with_ids.php":
                checkToken(p, sha(md5(timestamp) + syncDate));
                JSONObject sync = new JSONObject();
                sync.put("section_ids", ids(shop, "Sections", "Subdivision_ID"));
                sync.put("ids", ids(shop, "Dishes", "Message_ID"));
                sync.put("Sections", editedAfter(shop, "Sections", syncDate));
                sync.put("Dishes", editedAfter(shop, "Dishes", syncDate));
                return sync.toString();
            case "/order_json_dev.php":
                checkSecure(secure);
                checkToken(p, sha(md5(timestamp)));
                return String.valueOf(keep(ORDERS, p, "Phone", "OrderText"));
            case "/send_feedback_mobile.php":
                checkSecure(secure);
                checkToken(p, sha(timestamp));
                return String.valueOf(keep(FEEDBACK, p, "Comments"));
            default:
                throw new IllegalArgumentException("no page " + path);
        }
    }

    private static boolean keep(List<Map<String, String>> received, Map<String, String> p, String... required) {
        for (String name : required) {
            if (p.get(name) == null || p.get(name).isEmpty()) {
                return false;
            }
        }
        received.add(p);
        System.out.println("Shop server received " + p);
        return true;
    }

    private static JSONArray editedAfter(JSONObject shop, String table, String date) throws Exception {
        JSONArray all = shop.getJSONArray(table);
        JSONArray edited = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("LastUpdated").compareTo(date) > 0) {
                edited.put(all.getJSONObject(i));
            }
        }
        return edited;
    }

    private static JSONArray ids(JSONObject shop, String table, String idField) throws Exception {
        JSONArray all = shop.getJSONArray(table);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            ids.put(all.getJSONObject(i).getInt(idField));
        }
        return ids;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(p, exchange.getRequestURI().getRawQuery(), "UTF-8");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
        }
        // The app posts its forms in windows-1251.
        decode(p, body.toString("ISO-8859-1"), "windows-1251");
        return p;
    }

    private static void decode(Map<String, String> p, String form, String charset) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            p.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    private static void checkToken(Map<String, String> p, String expected) {
        if (!expected.equals(p.get("token"))) {
            throw new SecurityException("wrong token");
        }
    }

    private static void checkSecure(boolean secure) {
        if (!secure) {
            throw new SecurityException("personal data only over https");
        }
    }

    private static String md5(String text) throws Exception {
        return hex("MD5", text);
    }

    private static String sha(String text) throws Exception {
        return hex("SHA-1", text);
    }

    private static String hex(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
