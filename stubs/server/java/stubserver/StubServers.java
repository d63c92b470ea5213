/*
 * Replacement servers for the Jobtease backend API, the S3 object store, the postcode/geocode
 * look-ups and Amazon SNS, used by tests and the launcher. All run in-process on 127.0.0.1 and
 * keep their data in memory, starting from stubserver/seed.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServers {
    /** JVM-wide marker (Robolectric may load this class once per sandbox); holds the reset action. */
    private static final String KEY = "stubserver.reset";
    private static JSONArray places;

    private StubServers() {
    }

    /**
     * Starts all servers once per JVM, each on 127.0.0.1 and the port its URL names. Later calls
     * do nothing. s3Url is what the API hands out as s3_endpoint.
     */
    public static void start(String apiBaseUrl, String s3Url, String pstcdUrl, String geocodeUrl, String snsUrl) {
        Map<Object, Object> props = System.getProperties();
        synchronized (props) {
            if (props.get(KEY) != null) {
                return;
            }
            try {
                JSONObject seed = new JSONObject(new String(res("seed.json"), StandardCharsets.UTF_8));
                places = seed.getJSONArray("places");
                S3 store = new S3(port(s3Url));
                Api api = new Api(seed, url(apiBaseUrl).group(1), path(apiBaseUrl), s3Url, store);
                Map<Integer, HttpServer> servers = new HashMap<>();
                context(servers, apiBaseUrl, path(apiBaseUrl), api);
                context(servers, apiBaseUrl, "/files/", api);
                context(servers, pstcdUrl, path(pstcdUrl), StubServers::pstcd);
                context(servers, geocodeUrl, path(geocodeUrl), StubServers::geocode);
                context(servers, snsUrl, "/", StubServers::sns);
                for (HttpServer s : servers.values()) {
                    s.start();
                }
                props.put(KEY, (Runnable) api::load);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Puts users, teases, pitches, feedback and stored objects back to the seed. */
    public static void reset() {
        Object r = System.getProperties().get(KEY);
        if (r instanceof Runnable) {
            ((Runnable) r).run();
        }
    }

    private static void context(Map<Integer, HttpServer> servers, String url, String path, HttpHandler h)
            throws IOException {
        int port = port(url);
        HttpServer s = servers.get(port);
        if (s == null) {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver-" + port);
                t.setDaemon(true);
                return t;
            }));
            servers.put(port, s);
        }
        s.createContext(path, h);
    }

    /** Group 1: scheme and authority, group 2: port, group 3: path up to a '%' or '?'. */
    private static Matcher url(String url) {
        Matcher m = Pattern.compile("^(https?://[^/:]+(?::(\\d+))?)(/[^?%]*)?").matcher(url);
        if (!m.find()) {
            throw new IllegalArgumentException(url);
        }
        return m;
    }

    private static String path(String url) {
        String p = url(url).group(3);
        return p == null ? "/" : p;
    }

    static int port(String url) {
        String p = url(url).group(2);
        return p != null ? Integer.parseInt(p) : url.startsWith("https") ? 443 : 80;
    }

    // ---------------------------------------------------------------- shared helpers

    static byte[] res(String name) throws IOException {
        try (InputStream in = StubServers.class.getResourceAsStream("/stubserver/" + name)) {
            return in == null ? null : read(in);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    static void json(HttpExchange x, int code, Object o) throws IOException {
        send(x, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> form(String q) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- look-ups

    /** GET /pstcd/geo?lat=&lng=: the nearest seed address. */
    private static void pstcd(HttpExchange x) throws IOException {
        try {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            JSONObject best = null;
            double bestD = Double.MAX_VALUE;
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                double dLat = p.getDouble("latitude") - Double.parseDouble(q.get("lat"));
                double dLng = (p.getDouble("longitude") - Double.parseDouble(q.get("lng"))) * 0.61;
                if (dLat * dLat + dLng * dLng < bestD) {
                    bestD = dLat * dLat + dLng * dLng;
                    best = p;
                }
            }
            JSONArray r = new JSONArray();
            if (best != null) {
                r.put(new JSONObject().put("street", best.getString("street")).put("city", best.getString("city"))
                        .put("postcode", best.getString("zip_code")).put("streetnumber", best.getString("house_number"))
                        .put("latitude", best.getDouble("latitude")).put("longitude", best.getDouble("longitude")));
            }
            json(x, 200, new JSONObject().put("status", "ok").put("total", r.length()).put("results", r));
        } catch (Exception e) {
            json(x, 400, "{\"status\":\"error\",\"total\":0,\"results\":[]}");
        }
    }

    /** GET /geocode/json?address=<city>, Nederland in Google's layout. */
    private static void geocode(HttpExchange x) throws IOException {
        try {
            // No API key is read, while Google's Geocoding API turns down requests without a valid
            // key.
            String a = String.valueOf(form(x.getRequestURI().getRawQuery()).get("address")).trim();
            a = a.replaceFirst("(?i),\\s*nederland$", "").trim().toLowerCase(Locale.ROOT);
            JSONArray r = new JSONArray();
            for (int i = 0; i < places.length() && r.length() == 0; i++) {
                JSONObject p = places.getJSONObject(i);
                String city = p.getString("city");
                // Only a case-insensitive exact city name yields a result, and only the first such
                // place. Google's geocoder resolves full addresses and partial matches, and it
                // returns more fields than formatted_address and geometry.location.
                if (a.equalsIgnoreCase(city)) {
                    r.put(new JSONObject().put("formatted_address", city + ", Nederland")
                            .put("geometry", new JSONObject().put("location", new JSONObject()
                                    .put("lat", p.getDouble("latitude")).put("lng", p.getDouble("longitude")))));
                }
            }
            json(x, 200, new JSONObject().put("status", r.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", r));
        } catch (Exception e) {
            json(x, 400, "{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
        }
    }

    // ---------------------------------------------------------------- SNS

    /** AWS query protocol: only Action=CreatePlatformEndpoint; the ARN is derived from the token. */
    private static void sns(HttpExchange x) throws IOException {
        Map<String, String> f = form(new String(read(x.getRequestBody()), StandardCharsets.UTF_8));
        if (x.getRequestURI().getRawQuery() != null) {
            f.putAll(form(x.getRequestURI().getRawQuery()));
        }
        String token = f.get("Token"), id = UUID.randomUUID().toString(), ns = "http://sns.amazonaws.com/doc/2010-03-31/";
        String xml;
        int code = 200;
        // Only Action and Token are read. PlatformApplicationArn, CustomUserData, Attributes and
        // the request signature are ignored, whereas SNS requires PlatformApplicationArn and
        // rejects unsigned requests. Every other action is answered with 400 InvalidAction,
        // although SNS supports many more.
        if (!"CreatePlatformEndpoint".equals(f.get("Action")) || token == null || token.isEmpty()) {
            code = 400;
            xml = "<ErrorResponse xmlns=\"" + ns + "\"><Error><Type>Sender</Type><Code>"
                    + (token == null || token.isEmpty() ? "InvalidParameter" : "InvalidAction")
                    + "</Code><Message>Alleen CreatePlatformEndpoint met een Token wordt ondersteund</Message>"
                    + "</Error><RequestId>" + id + "</RequestId></ErrorResponse>";
        } else {
            // Region, account and application in the ARN are fixed text, and the last part is a
            // name-based UUID of the token, so the same token always maps to the same ARN whatever
            // platform application is named. SNS instead builds the endpoint ARN under the given
            // application.
            xml = "<CreatePlatformEndpointResponse xmlns=\"" + ns + "\"><CreatePlatformEndpointResult><EndpointArn>"
                    + "arn:aws:sns:eu-central-1:000000000000:endpoint/GCM/jobtease/"
                    + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8))
                    + "</EndpointArn></CreatePlatformEndpointResult><ResponseMetadata><RequestId>" + id
                    + "</RequestId></ResponseMetadata></CreatePlatformEndpointResponse>";
        }
        x.getResponseHeaders().set("x-amzn-RequestId", id);
        send(x, code, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
