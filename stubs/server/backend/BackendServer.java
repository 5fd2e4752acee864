/*
 * Replacement for the app's backend (Global.DOMAIN), a server that can't be had here: a small
 * server on 127.0.0.1 that issues tokens, gives verdicts on certificate and APK MD5s, answers the
 * update check and keeps the reports, all from backend.properties beside it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class BackendServer {
    public static final String DATA_FILE = "stubs/server/backend/backend.properties";
    private static BackendServer sServer = null;

    /** Verdicts, newest version and key; a test may add its own. */
    public final Properties data = new Properties();
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, BlockingQueue<JSONObject>> mReports = new ConcurrentHashMap<>();

    /**
     * The one server of this process, started on first use at the address that the system
     * property antivirus.domain names.
     */
    public static synchronized BackendServer get() throws Exception {
        if (sServer == null) {
            URI domain = new URI(System.getProperty("antivirus.domain"));
            sServer = new BackendServer(domain.getPort());
        }
        return sServer;
    }

    public BackendServer(int port) throws Exception {
        try (FileReader reader = new FileReader(DATA_FILE)) {
            data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The reports that the app posted to path ("/rate" or "/stat"), oldest first. */
    public BlockingQueue<JSONObject> reports(String path) {
        return mReports.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> form = parseForm(exchange);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            boolean authorized = cookie != null && cookie.startsWith("token=")
                    && mTokens.contains(cookie.substring("token=".length()));
            String path = exchange.getRequestURI().getPath();
            JSONObject answer = new JSONObject();
            switch (path) {
                case "/ai/token":
                    if (isDeviceInfo(decode(form.get("GetToken"), data.getProperty("token.key")))) {
                        String token = UUID.randomUUID().toString();
                        mTokens.add(token);
                        answer.put("status", 1).put("info", token);
                    } else {
                        answer.put("status", 0);
                    }
                    break;
                case "/ai/cert":
                case "/ai/scan":
                    if (!authorized) {
                        send(exchange, 403, "");
                        return;
                    }
                    for (String item : form.get("list").split("\\|")) {
                        if (item.isEmpty()) {
                            continue;
                        }
                        String md5 = item.substring(0, item.indexOf('@')).toLowerCase();
                        if (path.equals("/ai/cert")) {
                            answer.put(item, data.getProperty("cert." + md5, "unknown"));
                        } else {
                            answer.put(md5, data.getProperty("apk." + md5, "unknown"));
                        }
                    }
                    break;
                case "/update":
                    JSONObject params = new JSONObject(form.get("data"));
                    if (Integer.parseInt(params.getString("versioncode"))
                            < Integer.parseInt(data.getProperty("update.versioncode"))) {
                        answer.put("code", "1").put("url", data.getProperty("update.url"))
                                .put("msg", data.getProperty("update.msg"));
                    } else {
                        answer.put("code", "0");
                    }
                    break;
                case "/rate":
                case "/stat":
                    reports(path).add(new JSONObject(form.get("data")));
                    answer.put("code", "0");
                    break;
                default:
                    send(exchange, 404, "");
                    return;
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    /** Undoes the app's device-info encoding: a xor with the key's MD5, then pairwise xors. */
    private static String decode(String encoded, String key) throws Exception {
        StringBuilder md5Key = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes())) {
            md5Key.append(String.format("%02x", b & 0xff));
        }
        byte[] keyBytes = md5Key.toString().getBytes();
        byte[] source = encoded.getBytes();
        byte[] plain = new byte[source.length / 2];
        for (int i = 0; i + 1 < source.length; i += 2) {
            plain[i / 2] = (byte) ((source[i] ^ keyBytes[i % keyBytes.length])
                    ^ (source[i + 1] ^ keyBytes[(i + 1) % keyBytes.length]));
        }
        return new String(plain);
    }

    private static boolean isDeviceInfo(String info) {
        try {
            JSONObject jo = new JSONObject(info);
            return jo.length() == 2 && jo.has("DeviceId") && Long.parseLong(jo.getString("TimeStamp")) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> parseForm(HttpExchange exchange) throws Exception {
        InputStream is = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        is.transferTo(body);
        String query = exchange.getRequestURI().getRawQuery();
        String form = body.size() > 0 ? body.toString("UTF-8") : (query == null ? "" : query);
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, String body) {
        try {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } catch (Exception e) {
            exchange.close();
        }
    }
}
