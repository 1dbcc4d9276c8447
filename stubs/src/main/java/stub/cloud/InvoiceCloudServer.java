package stub.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Stand-in for the outside invoice cloud service the invoice settings forms of the host platform
 * test against (the real service cannot be had here). A small HTTP server on 127.0.0.1, started
 * with the credentials it accepts; it checks each request and answers from that check:
 * <ul>
 * <li>{@code POST /base/oauth/token} {@code {client_id, sign, timestamp}} and
 * {@code POST /archivebase/scan/login/token} {@code {clientId, sign, timestamp, ...}}: the client id
 * must be the accepted one and sign must be md5Hex(clientId + clientSecret + timestamp), the
 * timestamp (epoch ms) within {@link #MAX_SKEW_MS} of now. 200 with an access token, else 401.</li>
 * <li>{@code POST /api/getAppToken.do} {@code {appId, appSecret, accountId, tenantid}}: app id and
 * secret must be the accepted ones; issues an app token bound to the account and tenant.</li>
 * <li>{@code POST /api/login.do} {@code {user, apptoken, accountId, tenantid, ...}}: the app token
 * must be one this server issued for that account and tenant, and the user the accepted one; the
 * answer's {@code data} carries {@code error_code} ("0" on success) and {@code success}.</li>
 * </ul>
 * Run: {@code java -cp <classpath> stub.cloud.InvoiceCloudServer <port> <clientId> <clientSecret>
 * <appId> <appSecret> <user>}.
 */
public class InvoiceCloudServer {

    /** Largest accepted distance between a request's timestamp and the server clock. */
    public static final long MAX_SKEW_MS = 10 * 60 * 1000L;

    private final String clientId;
    private final String clientSecret;
    private final String appId;
    private final String appSecret;
    private final String user;
    /** app token -> accountId + "/" + tenantid it was issued for */
    private final Map<String, String> appTokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public InvoiceCloudServer(String clientId, String clientSecret, String appId, String appSecret, String user) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.appId = appId;
        this.appSecret = appSecret;
        this.user = user;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static InvoiceCloudServer start(int port, String clientId, String clientSecret, String appId,
        String appSecret, String user) throws IOException {
        InvoiceCloudServer s = new InvoiceCloudServer(clientId, clientSecret, appId, appSecret, user);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base url to put in the forms' url fields. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, result("405", "method not allowed"));
                return;
            }
            JSONObject body;
            try (InputStream in = ex.getRequestBody()) {
                body = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null) {
                reply(ex, 400, result("400", "request body is not a JSON object"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/base/oauth/token":
                    clientToken(ex, body, "client_id");
                    break;
                case "/archivebase/scan/login/token":
                    clientToken(ex, body, "clientId");
                    break;
                case "/api/getAppToken.do":
                    appToken(ex, body);
                    break;
                case "/api/login.do":
                    login(ex, body);
                    break;
                default:
                    reply(ex, 404, result("404", "no such path: " + path));
            }
        } finally {
            ex.close();
        }
    }

    private void clientToken(HttpExchange ex, JSONObject body, String idKey) throws IOException {
        String id = body.getString(idKey);
        String sign = body.getString("sign");
        String timestamp = body.getString("timestamp");
        if (id == null || sign == null || timestamp == null) {
            reply(ex, 400, result("400", "missing " + idKey + ", sign or timestamp"));
            return;
        }
        long ts;
        try {
            ts = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            reply(ex, 400, result("400", "timestamp is not a number"));
            return;
        }
        if (!clientId.equals(id)) {
            reply(ex, 401, result("1001", "unknown client id"));
            return;
        }
        if (Math.abs(System.currentTimeMillis() - ts) > MAX_SKEW_MS) {
            reply(ex, 401, result("1002", "timestamp expired"));
            return;
        }
        if (!DigestUtils.md5Hex(clientId + clientSecret + timestamp).equals(sign)) {
            reply(ex, 401, result("1003", "sign mismatch"));
            return;
        }
        JSONObject data = new JSONObject();
        data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        data.put("expires_in", 7200);
        JSONObject rs = result("0000", "success");
        rs.put("data", data);
        reply(ex, 200, rs);
    }

    private void appToken(HttpExchange ex, JSONObject body) throws IOException {
        String accountId = body.getString("accountId");
        String tenantId = body.getString("tenantid");
        if (!appId.equals(body.getString("appId")) || !appSecret.equals(body.getString("appSecret"))) {
            reply(ex, 401, result("1101", "appId or appSecret is wrong"));
            return;
        }
        if (isBlank(accountId) || isBlank(tenantId)) {
            reply(ex, 400, result("1102", "accountId and tenantid are required"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        appTokens.put(token, accountId + "/" + tenantId);
        JSONObject data = new JSONObject();
        data.put("app_token", token);
        data.put("expire_time", 7200);
        JSONObject rs = result("0", "");
        rs.put("status", true);
        rs.put("data", data);
        reply(ex, 200, rs);
    }

    private void login(HttpExchange ex, JSONObject body) throws IOException {
        String token = body.getString("apptoken");
        String scope = token == null ? null : appTokens.get(token);
        JSONObject data = new JSONObject();
        if (scope == null || !scope.equals(body.getString("accountId") + "/" + body.getString("tenantid"))) {
            data.put("error_code", "1201");
            data.put("success", "false");
            data.put("message", "invalid app token");
        } else if (!user.equals(body.getString("user"))) {
            data.put("error_code", "1202");
            data.put("success", "false");
            data.put("message", "unknown user");
        } else {
            data.put("error_code", "0");
            data.put("success", "true");
            data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        }
        JSONObject rs = result("0", "");
        rs.put("status", true);
        rs.put("data", data);
        reply(ex, 200, rs);
    }

    private static JSONObject result(String code, String message) {
        JSONObject o = new JSONObject();
        o.put("errcode", code);
        o.put("description", message);
        return o;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 6) {
            System.err.println("usage: InvoiceCloudServer <port> <clientId> <clientSecret> <appId> <appSecret> <user>");
            System.exit(2);
        }
        InvoiceCloudServer s = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5]);
        System.out.println("invoice cloud stand-in listening on " + s.url());
    }
}
