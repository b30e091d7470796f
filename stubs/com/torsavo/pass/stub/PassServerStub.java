package com.torsavo.pass.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the pass server, which can't be had here: a JDK HttpServer on 127.0.0.1. Once per
 * JVM it points every https URL at itself (same path and query), so the SDK's own addresses stay
 * hidden and its code runs unchanged. It tells requests apart by their form fields: it records
 * device reports, issues accounts with the login data a sign-in page hands back, answers the
 * saved-account login for the accounts it issued, and serves bytes that a test gives it to GET requests.
 */
public class PassServerStub {

    /** The port that https addresses are sent to. */
    public static final String PORT_PROPERTY = "pass.stub.port";

    private static PassServerStub instance;

    /** Form fields of each device report received. */
    public final List<Map<String, String>> deviceReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** While set, a served file stops halfway until the latch opens. */
    public volatile CountDownLatch hold;

    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    private final Map<String, String> issuedLoginData = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public static synchronized PassServerStub start() throws IOException {
        if (instance == null) {
            instance = new PassServerStub();
        }
        return instance;
    }

    private PassServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // Set by an earlier instance in this JVM; it reads the port property too.
        }
    }

    /** The plain http address of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /**
     * Issues a new account and returns the URL-encoded login data that a sign-in page hands back.
     * fields replace or add login-data fields, e.g. show_float or update.
     */
    public String signIn(String username, Map<String, String> fields) throws JSONException {
        String openId = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        data.put("openid", openId);
        data.put("username", username);
        data.put("token", UUID.randomUUID().toString());
        data.put("auto_login", "true");
        data.put("show_float", "false");
        data.put("float_img", "");
        data.put("float_url", url("/center"));
        data.put("show_notice", "false");
        data.put("notice_url", "");
        data.put("prefixs", Base64.getEncoder().encodeToString("stubpay://".getBytes()));
        data.put("badge", "0");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            data.put(field.getKey(), field.getValue());
        }
        issuedTokens.put(openId, data.getString("token"));
        issuedLoginData.put(openId, data.toString());
        return encode(data.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(read(exchange.getRequestBody()));
        byte[] file = files.get(exchange.getRequestURI().getPath());
        try {
            if (form.containsKey("DeviceID")) {
                deviceReports.add(form);
                reply(exchange, "{\"code\":1}".getBytes("UTF-8"));
            } else if (form.containsKey("data")) {
                reply(exchange, loginSaved(new JSONObject(form.get("data")).getJSONObject("accounts")).getBytes("UTF-8"));
            } else if (file != null && "GET".equals(exchange.getRequestMethod())) {
                serveFile(exchange, file);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException | InterruptedException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private String loginSaved(JSONObject accounts) throws JSONException {
        Iterator<String> openIds = accounts.keys();
        while (openIds.hasNext()) {
            String openId = openIds.next();
            if (accounts.getString(openId).equals(issuedTokens.get(openId))) {
                return new JSONObject().put("code", 1).put("msg", encode(issuedLoginData.get(openId))).toString();
            }
        }
        return new JSONObject().put("code", 0).put("msg", "unknown account").toString();
    }

    private void serveFile(HttpExchange exchange, byte[] file) throws IOException, InterruptedException {
        exchange.sendResponseHeaders(200, file.length);
        OutputStream body = exchange.getResponseBody();
        CountDownLatch latch = hold;
        int half = latch == null ? file.length : file.length / 2;
        body.write(file, 0, half);
        body.flush();
        if (latch != null) {
            latch.await(10, TimeUnit.SECONDS);
        }
        body.write(file, half, file.length - half);
        body.close();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                form.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        return bytes.toString("UTF-8");
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
