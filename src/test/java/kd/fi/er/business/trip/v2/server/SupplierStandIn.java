package kd.fi.er.business.trip.v2.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.host.HostRunner;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * A loopback stand-in of a trip supplier's server for the connector tests: it answers each path with the reply set
 * for it (for its n-th request the one set under path + "#" + n, if any) and keeps what it received (body, "?query"
 * under path + "?", the Authorization header under path + "#auth"; every request as "path body" in calls). Also builds
 * the field-mapping records that TripCommonUtil.invoke runs.
 */
public final class SupplierStandIn implements AutoCloseable {

    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public final Map<String, String> received = new ConcurrentHashMap<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SupplierStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            calls.add(path + " " + received.get(path));
            long n = calls.stream().filter(call -> call.startsWith(path + " ")).count();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null) {
                received.put(path + "#auth", auth);
            }
            if (exchange.getRequestURI().getRawQuery() != null) {
                received.put(path + "?", exchange.getRequestURI().getRawQuery());
            }
            byte[] reply = replies.getOrDefault(path + "#" + n, replies.getOrDefault(path,
                    "{\"code\": \"9\", \"msg\": \"unknown path\"}")).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An er_trip_fieldmapping record of the supplier (er_biz_info id 5) that calls classforname at base() + path. */
    public String mapping(String supplier, String number, String function, String classforname, String porttype,
            String path, String entries) {
        return "{\"id\": " + Math.abs(number.hashCode()) + ", \"number\": \"" + number + "\", \"name\": \"" + number + "\","
                + " \"server\": {\"id\": 5, \"number\": \"" + supplier + "\", \"name\": \"" + supplier + "\", \"enable\": true},"
                + " \"function\": {\"id\": \"" + function + "\", \"number\": \"" + function + "\"},"
                + " \"enable\": \"1\", \"porttype\": \"" + porttype + "\", \"classforname\": \"" + classforname + "\","
                + " \"url\": \"" + base() + path + "\", \"fieldmapentry\": " + entries + "}";
    }

    /** Runs the mapping numbered number as the program does: TripCommonUtil.invoke(null, null, null, number, params). */
    public static Object invoke(String records, String number, String params) throws Exception {
        return HostRunner.run(TripCommonUtil.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}, \"org\": {\"id\": 100}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"invoke\", \"args\": [null, null, null, \"" + number + "\", " + params + "]}"));
    }

    /** The form fields (decoded, sorted by name) of the body received on the path. */
    public Map<String, String> form(String path) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : received.get(path).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return form;
    }

    /** Lower-case hex MD5 of the UTF-8 text, to check the signatures the connectors compute. */
    public static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
