// Stand-in for the game-services SDK's servers (settings, conversion, advertising id, purchase
// validation, the ad networks' price servers and the impression confirm; later helpers add their
// endpoints), outside code: a plain HTTP server on 127.0.0.1 (JDK
// com.sun.net.httpserver, a free port). A request goes to <url>/<base>/<endpoint>?query; each base
// (the main server, the fallback...) answers "config" with the settings a run gives it for that
// base, encoded as the SDK's HttpRequest decodes (Base64, then URL encoding; no key), and refuses
// (503) while it has none. A price server (external?provider=...) offers the eCPM a run gives it
// for that provider, with a new impression id, and refuses while it has none; "impression" confirms
// (status OK) an impression id it handed out. Every request is recorded with its parameters.
package standin;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONObject;

public class StandinServer implements AutoCloseable {
    /** One request as it arrived: base, endpoint, query and form parameters, and the body. */
    public static final class Request {
        public final String base, endpoint, body;
        public final Map<String, String> params;

        Request(String base, String endpoint, Map<String, String> params, String body) {
            this.base = base;
            this.endpoint = endpoint;
            this.params = params;
            this.body = body;
        }

        /** A parameter the SDK encoded (Base64 + URL encoding), decoded. */
        public String decoded(String name) {
            return decode(params.get(name));
        }
    }

    /** An answer: HTTP status and body. */
    public static final class Response {
        public final int status;
        public final String body;

        public Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Function<Request, Response>> endpoints = new ConcurrentHashMap<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Double> prices = new ConcurrentHashMap<>();
    private final Set<String> impressionIds = ConcurrentHashMap.newKeySet();
    private final Set<String> validated = ConcurrentHashMap.newKeySet();

    public StandinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        inhouseEndpoints();
        server.start();
        endpoint("config", this::config);
        endpoint("conversion", request -> new Response(200, encode("{\"result\":\"ok\"}")));
        endpoint("advid", request -> new Response(200, encode("{\"result\":\"ok\"}")));
        endpoint("external", this::price);
        endpoint("impression", this::impression);
        endpoint("purchase", this::purchase);
    }

    /** The eCPM that the price server of a provider (admob, unity, vungle) offers; null refuses. */
    public void price(String provider, Double ecpm) {
        if (ecpm == null)
            prices.remove(provider);
        else
            prices.put(provider, ecpm);
    }

    private Response price(Request request) {
        String provider = String.valueOf(request.params.get("provider"));
        Double ecpm = prices.get(provider);
        if (ecpm == null)
            return new Response(503, "no price");
        String id = provider + "-" + request.params.get("user_id") + "-" + requests("external").size();
        impressionIds.add(id);
        return new Response(200, encode(new JSONObject(Map.of("ecpm", ecpm, "id", id)).toString()));
    }

    private Response impression(Request request) {
        String id;
        try {
            id = new JSONObject(request.decoded("q")).optString("id");
        } catch (Exception e) {
            id = "";
        }
        return new Response(200, encode("{\"status\":\"" + (impressionIds.contains(id) ? "OK" : "UNKNOWN") + "\"}"));
    }

    /** The URL of a base, to hand to GameServices.setServerUrl / setFallbackUrl. */
    public String url(String base) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + base + "/";
    }

    /** Adds or replaces the handler of an endpoint (the last path segment). */
    public void endpoint(String name, Function<Request, Response> handler) {
        endpoints.put(name, handler);
    }

    /** The settings JSON that base answers config with; null makes it refuse. */
    public void settings(String base, String json) {
        if (json == null)
            settings.remove(base);
        else
            settings.put(base, json);
    }

    /** The requests that reached an endpoint so far, oldest first. */
    public synchronized List<Request> requests(String endpoint) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests)
            if (request.endpoint.equals(endpoint))
                found.add(request);
        return found;
    }

    private Response config(Request request) {
        String json = settings.get(request.base);
        return json == null ? new Response(503, "no settings") : new Response(200, encode(json));
    }

    /**
     * Purchase validation: the receipt (c) is checked with the store as a validation server does:
     * FAIL unless the store sold its product under its token, DUPLICATE for a token validated
     * before, else OK.
     */
    private Response purchase(Request request) {
        String status = "FAIL";
        try {
            JSONObject receipt = new JSONObject(request.decoded("c"));
            String token = receipt.optString("purchaseToken");
            if (BillingClient.isSold(token, receipt.optString("productId")))
                status = validated.add(token) ? "OK" : "DUPLICATE";
        } catch (Exception e) {
            // an unreadable receipt fails
        }
        return new Response(200, encode("{\"status\":\"" + status + "\"}"));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String base = path.length > 2 ? path[1] : "", endpoint = path.length > 0 ? path[path.length - 1] : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            params.putAll(parse(body));
        Request request = new Request(base, endpoint, params, body);
        synchronized (this) {
            requests.add(request);
        }
        Function<Request, Response> handler = endpoints.get(endpoint);
        Response response = handler != null ? handler.apply(request) : new Response(404, "unknown endpoint");
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(response.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty())
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                else if (!pair.isEmpty())
                    params.put(pair, "");
            }
        return params;
    }

    /** The SDK's encoding with no key: Base64, then URL encoding. */
    public static String encode(String text) {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** A parameter the SDK encoded, as it stands after the request's URL decoding (Base64). */
    public static String decode(String value) {
        return value == null ? null : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
    }

    // The in-house ad server, from what a run gives it: "internal" answers a bid request with every
    // offer and a new response id ("impression" confirms it); "get_video" names the files of a
    // video ad's request id (404 for an unknown one), which /inhouse/<name> serves: the mp4 and the
    // end card zipped.
    private final List<String> inhouseOffers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, byte[]> inhouseFiles = new ConcurrentHashMap<>();

    /** An offer of the bid endpoint, in the bid list's form (req_id, ecpm, w, promo, daily, total). */
    public void inhouseBid(String offer) {
        inhouseOffers.add(offer);
    }

    /** The files of a video ad: its mp4 and its end card (file name to text: index.html, meta.json). */
    public void inhouseVideo(String reqId, byte[] mp4, Map<String, String> endCard) throws IOException {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            for (Map.Entry<String, String> file : endCard.entrySet()) {
                out.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        inhouseFiles.put(reqId + "-video.mp4", mp4);
        inhouseFiles.put(reqId + "-final.zip", zip.toByteArray());
    }

    private void inhouseEndpoints() {
        endpoint("internal", request -> {
            String id = "bid-" + requests("internal").size();
            impressionIds.add(id);   // the impression id of the ad that wins with this bid
            return new Response(200, encode("{\"id\":\"" + id + "\",\"bids\":[" + String.join(",", inhouseOffers) + "]}"));
        });
        endpoint("get_video", request -> {
            String id = request.params.get("req_id"), files = url("inhouse");
            if (!inhouseFiles.containsKey(id + "-video.mp4"))
                return new Response(404, "unknown ad");
            return new Response(200, encode(new JSONObject(Map.of("video", files + id + "-video.mp4",
                    "final", files + id + "-final.zip", "video_id", id + "-video", "final_id", id + "-final")).toString()));
        });
        server.createContext("/inhouse/", exchange -> {
            byte[] file = inhouseFiles.get(exchange.getRequestURI().getPath().substring("/inhouse/".length()));
            exchange.sendResponseHeaders(file != null ? 200 : 404, file != null ? file.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null)
                    out.write(file);
            }
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
