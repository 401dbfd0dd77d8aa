package standin;

import com.elravo.fzmobile.service.LoginService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the FunZay host (its server is not here), on 127.0.0.1 with the JDK's HTTP server.
 * POST /gic4/login: LoginService's login, signed with the consumer secret that the run gives for
 * the consumer key; it answers the user from the request and sets the session cookie "xld".
 * GET /gic4/: the page, a plain one that talks to the game through FzClient. POST /gic4/payment:
 * a payment the page saves. GET /event/open/ID: a push's open confirmation.
 */
public final class FunzayServer {
    private final HttpServer server;
    private final Map<String, String> secrets;
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    public final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();
    public final List<String> payments = new CopyOnWriteArrayList<>();
    public final List<String> openedPushes = new CopyOnWriteArrayList<>();

    /**
     * @param secrets the consumer secret of each consumer key
     */
    public FunzayServer(Map<String, String> secrets) throws IOException {
        this.secrets = secrets;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gic4/", this::gic);
        server.createContext("/event/open/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/event/open/".length());
            if (id.isEmpty()) {
                answer(exchange, 400, "text/plain", "no push id");
            } else {
                openedPushes.add(id);
                answer(exchange, 200, "text/plain", "opened " + id);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void gic(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/gic4/" + LoginService.LOGIN_PATH) && body.contains("&sign=")) {
            Map<String, String> fields = form(body);
            String secret = secrets.get(fields.get("consumer_key"));
            String signed = body.substring(0, body.lastIndexOf("&sign="));
            try {
                if (secret == null || !LoginService.sign(secret, signed).equals(fields.get("sign"))) {
                    answer(exchange, 401, "text/plain", "bad consumer key or signature");
                    return;
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, fields);
            logins.add(fields);
            exchange.getResponseHeaders().add("Set-Cookie", "xld=" + session + "; Path=/");
            answer(exchange, 200, "application/json", "{\"user_id\":\"u" + Integer.toHexString(fields.get("udid").hashCode())
                    + "\",\"level\":\"" + fields.get("level") + "\",\"support_id\":\"" + fields.get("support_id") + "\"}");
        } else if (path.equals("/gic4/payment") && sessionOf(exchange) != null) {
            payments.add(body);
            answer(exchange, 200, "application/json", body);
        } else if (path.equals("/gic4/")) {
            Map<String, String> user = sessionOf(exchange);
            answer(exchange, 200, "text/html", page(form(exchange.getRequestURI().getRawQuery()),
                    user != null ? "u" + Integer.toHexString(user.get("udid").hashCode()) : "guest"));
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    private Map<String, String> sessionOf(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies != null ? cookies.split(";") : new String[0]) {
            if (cookie.trim().startsWith("xld=")) {
                return sessions.get(cookie.trim().substring(4));
            }
        }
        return null;
    }

    private static String page(Map<String, String> query, String user) {
        return "<!DOCTYPE html><html><head><title>FunZay</title></head><body>\n"
                + "<h1>FunZay: " + query.get("consumer_key") + " " + query.get("version") + "</h1>\n"
                + "<p>Player <b id='user'>" + user + "</b>, page <b id='page'>INDEX</b></p>\n"
                + "<button onclick=\"FzClient.userReward('gold', 10)\">Reward 10 gold</button>\n"
                + "<button onclick=\"FzClient.gameCall('fz_soundMute', '[true]', 'FZ.Native.answer')\">Mute</button>\n"
                + "<button onclick=\"FzClient.hide()\">Close</button>\n"
                + "<script>\n"
                + "var FZ = {Constants: {GIC_PAGES: {INDEX: 'INDEX', GAMES: 'GAMES', PROFILE: 'PROFILE', CLANS: 'CLANS',\n"
                + "  SUPPORT: {FAQ: 'SUPPORT.FAQ', NEW: 'SUPPORT.NEW', HISTORY: 'SUPPORT.HISTORY'},\n"
                + "  NEWS: {INDEX: 'NEWS.INDEX'}, NEWS_FEED: {INDEX: 'NEWS_FEED.INDEX'}},\n"
                + "  NOTIFICATIONS: {STATUS: {HIDE: 'HIDE', SHOW: 'SHOW', USER_CLICK: 'USER_CLICK', USER_CLOSE: 'USER_CLOSE',\n"
                + "    BUSY: 'BUSY', DISMISS: 'DISMISS'}}}};\n"
                + "function text(id, value) { document.getElementById(id).textContent = value; }\n"
                + "FZ.Native = {\n"
                + "  loginResult: function (r) { text('user', r.success ? r.user.user_id : 'login failed: ' + r.message); },\n"
                + "  showFunzay: function (a) { text('page', a.state); FzClient.show(); },\n"
                + "  back: function () { FzClient.hide(); },\n"
                + "  setPlayerLevel: function (a) { text('page', 'level ' + a.level); },\n"
                + "  savePayment: function (p) { fetch('/gic4/payment', {method: 'POST', body: JSON.stringify(p)})\n"
                + "    .then(function () { FzClient.confirm('rpc_payment_success'); }); },\n"
                + "  updatePushToken: function () { FzClient.confirm('rpc_token_update_sucess'); },\n"
                + "  call: function (c) { if (c.token) FzClient.callResult(c.token, JSON.stringify(c.arguments)); },\n"
                + "  setPushesAllowed: function () {}, setIsCheater: function () {}, appState: function () {},\n"
                + "  answer: function () {}\n"
                + "};\n"
                + "FzClient.postMessage('fzclient_ready');\n"
                + "</script></body></html>\n";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text != null ? text.split("&") : new String[0]) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
