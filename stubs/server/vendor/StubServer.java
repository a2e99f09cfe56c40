/*
 * Stand-in for the shop vendor's servers, which the app calls at fixed *.example host names and
 * which can't be had here: the shop site (www.shop.example: settings, deliveries, benefit list,
 * login check, images), the domain look-up (api.platform.example), the member services
 * (<server>.shopbuilder.example, <server>.vendor.example), the benefit claim
 * (ssl.storebuilder.example, then <server>.storebuilder.example), the push servers
 * (pushapp*.example) and the board upload host. It listens on 127.0.0.1:80 and :443; the JVM finds
 * it through stubs/hosts (-Djdk.net.hosts.file) and trusts its certificate (target/stub-tls, made
 * by keytool in the pom) through javax.net.ssl.trustStore. Each answer is computed from the
 * request and the shop data in stubs/data/<admin_id>.json; what the app sends (tokens, agreements,
 * referrers, stats, uploads) is kept in memory for tests to read through posted().
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static HttpServer http;
    private static ServerSocket front;
    private static HttpsServer https;
    private static Map<String, Map<String, Object>> shops;
    private static Set<String> images;
    private static final Map<String, List<Map<String, String>>> posted = new HashMap<>();
    private static final Map<String, byte[]> uploads = new HashMap<>();
    private static final Map<String, String[]> sessions = new HashMap<>(); // cookie -> shop, user id, login_id_key
    private static final Map<String, String[]> issued = new HashMap<>();   // msecure_key -> mkey, success, message, shop|user|push
    private static final Set<String> claimed = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void start() throws Exception {
        if (http != null)
            return;
        shops = new HashMap<>();
        images = new HashSet<>();
        // stubs/data lies beside the hosts file; the trust store also holds the server's key.
        for (File f : new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "data").listFiles()) {
            if (f.getName().endsWith(".json")) {
                Map<String, Object> shop = obj(Json.parse(Files.readString(f.toPath())));
                shops.put(f.getName().replace(".json", ""), shop);
                collectImages(shop);
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", StubServer::handle);
        https.createContext("/", StubServer::handle);
        http.start();
        https.start();
        front = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
        ServerSocket listening = front;
        int port = http.getAddress().getPort();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = listening.accept();
                    Thread relay = new Thread(() -> relay(client, port));
                    relay.setDaemon(true);
                    relay.start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    // Port 80 is this relay to the HttpServer: the JDK's HttpServer refuses a request target that
    // starts with "//", which the app sends (homeUrl ends in "/" and gets "/list/API/..." appended),
    // so the request line goes on with its leading slashes folded into one. Every answer closes
    // its connection, so each connection carries one request.
    private static void relay(Socket client, int port) {
        try (client; Socket server = new Socket("127.0.0.1", port)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
                line.write(b);
            String first = line.toString(StandardCharsets.ISO_8859_1).replaceFirst(" /+", " /");
            server.getOutputStream().write((first + "\n").getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                } catch (IOException closed) {
                }
            });
            up.setDaemon(true);
            up.start();
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
        }
    }

    public static synchronized void stop() {
        if (http == null)
            return;
        try {
            front.close();
        } catch (IOException e) {
        }
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
        synchronized (posted) {
            posted.clear();
            uploads.clear();
            sessions.clear();
            issued.clear();
            claimed.clear();
        }
    }

    /** The forms the app sent to one page (e.g. "insert_token_new.html"), oldest first. */
    public static List<Map<String, String>> posted(String page) {
        synchronized (posted) {
            return new ArrayList<>(posted.getOrDefault(page, new ArrayList<>()));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                reply(ex, 200, "application/json", upload(host, path, type, body));
                return;
            }
            Map<String, String> form = form(ex.getRequestURI().getRawQuery());
            form.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
            String answer;
            byte[] upload;
            synchronized (posted) {
                answer = answer(ex, host, path, form);
                upload = uploads.get(host + path);
            }
            if (answer != null) {
                reply(ex, 200, path.endsWith("login.html") ? "text/html" : "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else if (upload != null) {
                // a stored upload downloads under the name it was sent with
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(path.substring(path.indexOf('_') + 1), "UTF-8") + "\"");
                reply(ex, 200, "image/jpeg", upload);
            } else if (images.contains(host + path)) {
                reply(ex, 200, "image/png", image(path));
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String answer(HttpExchange ex, String host, String path, Map<String, String> form) throws Exception {
        Map<String, Object> shop = shops.get(form.getOrDefault("admin_id", form.get("shop_id")));
        switch (path) {
            case "/appinfo/list.html":
                shop = shops.get(form.get("id"));
                return shop == null ? "" : (String) shop.get("domain");
            case "/list/API/powerapp_info.html":
                if (shop == null)
                    return Json.write(map("result", "false", "msg", "unknown shop"));
                switch (form.getOrDefault("type", "")) {
                    case "get_setting_data":
                        return Json.write(map("result", "true", "data", shop.get("settings")));
                    case "find_delivery":
                        return deliveries(shop, form);
                    case "GET_PUSH_BENEFIT_LIST":
                        return benefits(shop, form);
                    case "install_referrer":
                    case "link_referrer":
                        record("powerapp_info.html", form);
                        return Json.write(map("result", String.valueOf(!form.getOrDefault("referrer", "").isEmpty())));
                }
                return Json.write(map("result", "false", "msg", "unknown type"));
            case "/list/API/powerapp_join.html":
                if ("find_id_password".equals(form.get("type")))
                    return findAccount(shop, form);
                if ("update_user_info".equals(form.get("type")))
                    return userInfo(shop, form);
                return Json.write(map("result", "false", "msg", "unknown type"));
            case "/m/login.html":
                return login(ex, host, form);
            case "/m/userinfo_check.ajax.html":
                String[] session = sessions.get(cookie(ex));
                if (session == null || !"powerapp_login_chk".equals(form.get("action_type")))
                    return Json.write(map("login", "N"));
                return Json.write(map("login", session[1], "login_id_key", session[2], "name", user(shops.get(session[0]), session[1]).get("name")));
            case "/api/push_history_edit.html":
                return pushChanges(shop, form);
            case "/ssl/msecure_ssl.html":
                return secureIssue(shop, form);
            case "/list/API/powerapp_push.html":
                return secureClaim(form);
            case "/api/insert_token_new.html":
                record("insert_token_new.html", form);
                return Json.write(map("result", shop == null ? "false" : "true"));
            case "/api/daily_push_stats2.html":
                int count = 0;
                for (Map<String, String> stat : record("daily_push_stats2.html", form))
                    if (stat.get("skey").equals(form.get("skey")) && stat.get("shop_id").equals(form.get("shop_id")))
                        count++;
                return Json.write(map("result", shop == null ? "false" : "true", "count", count));
        }
        return null;
    }

    private static List<Map<String, String>> record(String page, Map<String, String> form) {
        List<Map<String, String>> forms = posted.computeIfAbsent(page, k -> new ArrayList<>());
        forms.add(form);
        return forms;
    }

    private static String deliveries(Map<String, Object> shop, Map<String, String> form) {
        Map<String, Object> user = user(shop, base64(form.get("user_id")));
        List<Object> rows = new ArrayList<>();
        if (user != null) {
            for (Object o : list(user.get("deliveries"))) {
                Map<String, Object> row = new LinkedHashMap<>(obj(o));
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(String.valueOf(row.remove("days_ago"))));
                Date date = day.getTime();
                String yyyymmdd = new SimpleDateFormat("yyyyMMdd").format(date);
                if (yyyymmdd.compareTo(form.get("start_date")) >= 0 && yyyymmdd.compareTo(form.get("end_date")) <= 0) {
                    row.put("date", new SimpleDateFormat("yyyy-MM-dd").format(date));
                    rows.add(row);
                }
            }
        }
        if (rows.isEmpty())
            return Json.write(map("result", "false", "msg", "no delivery"));
        return Json.write(map("result", "true", "msg", "", "data", rows));
    }

    private static String benefits(Map<String, Object> shop, Map<String, String> form) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : form.getOrDefault("push_list", "").split(",")) {
            Map<String, Object> push = push(shop, key);
            if (push != null)
                data.put(key, map("benefit", !"".equals(push.get("benefit"))));
        }
        return Json.write(map("result", true, "data", data));
    }

    private static String findAccount(Map<String, Object> shop, Map<String, String> form) throws Exception {
        String name = new String(Base64.getMimeDecoder().decode(form.getOrDefault("user_name", "")), "EUC-KR");
        Map<String, Object> found = null;
        if (shop != null)
            for (Object o : list(shop.get("users")))
                if (name.equals(obj(o).get("name")) && form.getOrDefault("email", "").equalsIgnoreCase((String) obj(o).get("email")))
                    found = obj(o);
        if (found == null)
            return Json.write(map("result", "false", "msg", URLEncoder.encode("입력하신 정보와 일치하는 회원이 없습니다.", "UTF-8")));
        return Json.write(map("result", "true", "msg", URLEncoder.encode(name + "님의 아이디는 " + found.get("id") + " 입니다.", "UTF-8")));
    }

    private static String userInfo(Map<String, Object> shop, Map<String, String> form) {
        String id = base64(form.get("user_id"));
        for (String[] session : sessions.values()) {
            if (shop != null && session[0].equals(form.get("admin_id"))
                    && session[1].equals(id) && session[2].equals(form.get("login_id_key"))) {
                Map<String, Object> user = user(shop, id);
                return Json.write(map("result", "true", "msg", "OK", "user_group", user.get("group"), "user_reserve", user.get("reserve"),
                        "user_emoney", user.get("emoney"), "user_point", user.get("point"), "user_coupon", user.get("coupon")));
            }
        }
        return Json.write(map("result", "false", "msg", "login required"));
    }

    private static String login(HttpExchange ex, String host, Map<String, String> form) {
        if ("GET".equals(ex.getRequestMethod()))
            return "<html><body><form method=\"post\"><input name=\"id\"><input name=\"passwd\" type=\"password\"><button>login</button></form></body></html>";
        for (Map.Entry<String, Map<String, Object>> shop : shops.entrySet()) {
            if (!host.equals(shop.getValue().get("domain")))
                continue;
            Map<String, Object> user = user(shop.getValue(), form.get("id"));
            if (user != null && user.get("password").equals(form.get("passwd"))) {
                String sid = token(16);
                sessions.put(sid, new String[]{shop.getKey(), form.get("id"), token(8)});
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
                return "<html><body>" + user.get("name") + "</body></html>";
            }
        }
        return "<html><body>login failed</body></html>";
    }

    private static String pushChanges(Map<String, Object> shop, Map<String, String> form) {
        List<Object> rows = new ArrayList<>();
        if (shop != null && !form.getOrDefault("keycode", "").isEmpty()) {
            for (Object o : list(shop.get("pushes"))) {
                Map<String, Object> push = new LinkedHashMap<>(obj(o));
                if (((String) push.remove("chg_date")).compareTo(form.getOrDefault("search_date", "")) > 0) {
                    push.remove("benefit");
                    rows.add(push);
                }
            }
        }
        return Json.write(rows);
    }

    // rkey is the push key as the app's CryptoUtil encrypts it for SecureRequestTask: AES/CBC, the
    // key's first 16 bytes as key and IV, Base64.
    private static String secureIssue(Map<String, Object> shop, Map<String, String> form) throws Exception {
        String id = URLDecoder.decode(form.getOrDefault("user_id", ""), "EUC-KR");
        byte[] key = Arrays.copyOf("YOUR_SECRET_KEY".getBytes(StandardCharsets.UTF_8), 16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String pushKey = "";
        try {
            pushKey = new String(aes.doFinal(Base64.getMimeDecoder().decode(form.getOrDefault("rkey", ""))), StandardCharsets.UTF_8).split("\\|")[0];
        } catch (GeneralSecurityException | IllegalArgumentException e) {
        }
        Map<String, Object> push = push(shop, pushKey);
        String refusal = shop == null || !"storebuilder".equals(form.get("ok")) ? "잘못된 요청입니다."
                : user(shop, id) == null ? "회원 로그인 후 혜택을 받을 수 있습니다."
                : push == null || "".equals(push.getOrDefault("benefit", "")) ? "혜택이 없는 알림입니다." : null;
        String msecureKey = token(16);
        String mkey = token(8);
        String success = refusal == null ? "Y" : "N";
        issued.put(msecureKey, new String[]{mkey, success, refusal != null ? refusal
                : obj(shop.get("settings")).get("shopname") + " 푸시 혜택 " + push.get("benefit") + "원이 적립되었습니다.",
                form.get("admin_id") + "|" + id + "|" + pushKey});
        return success + "|" + msecureKey + "|" + mkey;
    }

    private static String secureClaim(Map<String, String> form) throws Exception {
        String[] claim = issued.remove(form.getOrDefault("msecure_key", ""));
        String msg = "잘못된 요청입니다.";
        boolean ok = false;
        if (claim != null && claim[0].equals(form.get("mkey")) && claim[1].equals(form.get("success"))) {
            ok = claim[1].equals("Y") && claimed.add(claim[3]);
            msg = claim[1].equals("Y") && !ok ? "이미 혜택을 받으셨습니다." : claim[2];
        }
        return Json.write(map("result", String.valueOf(ok), "msg", URLEncoder.encode(msg, "UTF-8")));
    }

    private static byte[] upload(String host, String path, String type, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> form = new LinkedHashMap<>();
        byte[] file = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head)
                continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String header = part.substring(0, head);
            int fileName = header.indexOf("filename=\"");
            if (fileName >= 0) {
                form.put("filename", header.substring(fileName + 10, header.indexOf('"', fileName + 10)));
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                form.put(header.substring(name + 6, header.indexOf('"', name + 6)), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (file == null || !(path.equals("/app.upload.html") || path.equals("/baro/upload.html")))
            return Json.write(map("result", "false", "msg", "no file")).getBytes(StandardCharsets.UTF_8);
        String stored = "/upload/" + token(4) + "_" + form.get("filename");
        form.put("url", "https://" + host + stored);
        form.put("size", String.valueOf(file.length));
        synchronized (posted) {
            uploads.put(host + stored, file);
            record(path.substring(1), form);
        }
        return Json.write(map("result", "true", "url", form.get("url"), "size", file.length)).getBytes(StandardCharsets.UTF_8);
    }

    // A plain square in a colour taken from the image's path.
    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xffffff).darker().getRGB();
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 48; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void collectImages(Object value) {
        if (value instanceof Map)
            for (Object o : ((Map<?, ?>) value).values())
                collectImages(o);
        else if (value instanceof List)
            for (Object o : (List<?>) value)
                collectImages(o);
        else if (value instanceof String && ((String) value).matches("https?://.*\\.(png|jpg|gif)"))
            images.add(((String) value).replaceFirst("https?://", ""));
    }

    private static Map<String, Object> user(Map<String, Object> shop, String id) {
        if (shop != null)
            for (Object o : list(shop.get("users")))
                if (obj(o).get("id").equals(id))
                    return obj(o);
        return null;
    }

    // The push a key ("1001", as in "1001|makepowerapp") names, as first sent (the entry with its benefit).
    private static Map<String, Object> push(Map<String, Object> shop, String key) {
        if (shop != null)
            for (Object o : list(shop.get("pushes")))
                if (((String) obj(o).get("rkey")).startsWith(key + "|") && obj(o).containsKey("benefit"))
                    return obj(o);
        return null;
    }

    private static String cookie(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";\\s*"))
                if (c.startsWith("sid="))
                    return c.substring(4);
        return null;
    }

    private static String base64(String value) {
        try {
            return new String(Base64.getMimeDecoder().decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty())
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return form;
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.getResponseHeaders().set("Connection", "close");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
        if (!head)
            ex.getResponseBody().write(body);
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    // Reads and writes the JSON of the data files and answers: objects, arrays, strings, numbers, true/false/null.
    static class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private Object value() {
            while (Character.isWhitespace(text.charAt(pos)))
                pos++;
            char c = text.charAt(pos);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                pos++;
                while (true) {
                    while (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == ',')
                        pos++;
                    if (text.charAt(pos) == (object ? '}' : ']')) {
                        pos++;
                        return object ? m : l;
                    }
                    if (object) {
                        String key = (String) value();
                        pos = text.indexOf(':', pos) + 1;
                        m.put(key, value());
                    } else {
                        l.add(value());
                    }
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        } else if (ch == 'r') {
                            ch = '\r';
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0)
                pos++;
            String word = text.substring(start, pos);
            if (word.equals("null"))
                return null;
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                    sb.append(sb.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return sb.length() == 0 ? "{}" : sb.append('}').toString();
            }
            if (value instanceof List) {
                for (Object o : (List<?>) value)
                    sb.append(sb.length() == 0 ? "[" : ",").append(write(o));
                return sb.length() == 0 ? "[]" : sb.append(']').toString();
            }
            if (!(value instanceof String))
                return String.valueOf(value);
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
