package kd.fi.er.business.trip.iscadmin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/**
 * The integration tool dialogs that pull orders (of a date range, of order or meal numbers) from a supplier and push chosen users
 * to it, through the supplier's field mappings, against a small supplier server on the loopback address.
 */
class TripSyncToolPluginsTest {

    /**
     * Holds the last request body per request path. It is concurrent because the handler runs on
     * the server's threads while the test thread reads it.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer supplier;

    @BeforeAll
    static void startSupplier() throws Exception {
        // Port 0 takes a free port; mapping reads it back so every url matches the running server.
        supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        supplier.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            RECEIVED.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // /orders answers with two fixed orders. /order echoes the request body as its only
            // order, so each pulled number comes back as its own OrderID. Every other path just
            // gets code 0.
            String reply = path.equals("/orders") ? "{\"code\": \"0\", \"orders\": [{\"OrderID\": \"CX-1\"}, {\"OrderID\": \"CX-2\"}]}"
                    : path.equals("/order") ? "{\"code\": \"0\", \"orders\": [" + RECEIVED.get(path) + "]}" : "{\"code\": \"0\"}";
            byte[] bytes = reply.getBytes(UTF_8);
            // The length has to be sent with the headers before the body is written, and close
            // ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        supplier.start();
    }

    @AfterAll
    static void stopSupplier() {
        supplier.stop(0);
    }

    @BeforeEach
    void reset() {
        // Drops earlier bodies so a test cannot read a request made by another test.
        RECEIVED.clear();
    }

    private static String mapping(String number, String function, String invoke, String porttype, String path, String entries) {
        // The id is the absolute hash of the number, so the two mapping numbers used together here
        // get separate ids. classforname is the given invoke class plus #execute, and url is the
        // local server plus the path.
        return "{\"id\": " + Math.abs(number.hashCode()) + ", \"number\": \"" + number + "\", \"name\": \"" + number + "\","
                + " \"server\": {\"id\": 5, \"number\": \"CHENGXI\", \"name\": \"CHENGXI\", \"enable\": true},"
                + " \"function\": {\"id\": \"" + function + "\", \"number\": \"" + function + "\"}, \"enable\": \"1\","
                + " \"porttype\": \"" + porttype + "\", \"classforname\": \"kd.fi.er.business.trip.v2.server.cxtrip." + invoke + "#execute\","
                + " \"url\": \"http://127.0.0.1:" + supplier.getAddress().getPort() + path + "\", \"fieldmapentry\": " + entries + "}";
    }

    private static void run(Class<?> plugin, String records, String opcode, String record, String events) throws Exception {
        // Events run in order: afterCreateNewData, then the caller's events, then the btnok click.
        // events is spliced raw into the array, so a non-empty value must end with a comma and an
        // empty one adds nothing.
        HostRunner.run(plugin.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"formId\": \"er_tripsynctool\", \"customParams\": {\"number\": \"CHENGXI\", \"opcode\": \"" + opcode
                        + "\"}, \"record\": " + record + ", \"events\": [{\"name\": \"afterCreateNewData\"}, " + events
                        + " {\"name\": \"click\", \"args\": [\"btnok\"]}]}"));
    }

    private static void assertToldToCheckTheLog() {
        // The run must have sent exactly one message, and its what entry must be a showMessage
        // with the fixed text below.
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size());
        Map<?, ?> shown = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals("showMessage", shown.get("action"));
        assertEquals("操作成功，请根据商旅集成日志确认最终结果。", shown.get("msg"));
    }

    @Test
    void pullToolFetchesTheOrdersOfTheDateTab() throws Exception {
        // Two query entries carry the dialog's DateFrom and DateTo into the request. The iskey
        // entry maps ordernum from orders.[0].OrderID, yet both returned orders are expected to be
        // saved.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"DateFrom\", \"jsonfield\": \"DateFrom\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"billfield\": \"DateTo\", \"jsonfield\": \"DateTo\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].OrderID\", \"iskey\": true}]";
        String records = "{\"er_biz_info\": [{\"id\": 5, \"number\": \"CHENGXI\", \"enable\": \"1\"}], \"er_trip_fieldmapping\": ["
                + mapping("CX_PlaneOrder", "er_planebill", "CXTripPullOrderInvoke", "pull", "/orders", entries) + "]}";

        // Opcode order together with the datetab tab selects the date-range pull, and the record
        // holds the range.
        run(TripSyncPullSelPlugin.class, records, "order", "{\"startdate\": \"2024-05-01\", \"enddate\": \"2024-05-03\"}",
                "{\"name\": \"afterBindData\"}, {\"name\": \"activeTab\", \"args\": [\"tabap\", \"datetab\"]},");

        // Both dates must reach the request body unchanged.
        JSONObject query = JSON.parseObject(RECEIVED.get("/orders"));
        assertEquals("2024-05-01", query.getString("DateFrom"));
        assertEquals("2024-05-03", query.getString("DateTo"));
        // Both orders from the /orders reply are saved, and sorting makes the check independent of
        // save order.
        assertEquals(List.of("CX-1", "CX-2"), MemoryStore.records("er_planebill").stream()
                .map(o -> o.getString("ordernum")).sorted().collect(Collectors.toList()));
        assertToldToCheckTheLog();
    }

    /** The order number tab pulls each plane order, the meal tab each meal order (of its stored meal application). */
    @Test
    void pullToolFetchesEachOrderOfTheOrderNumberAndMealTabs() throws Exception {
        // %s becomes the query billfield: OrderID for the plane mapping and mealNum for the meal
        // mapping. Both are sent as OrderID, so the echoing /order path returns each number as an
        // order; the meal numbers M-1 and M-2 are seeded as meal application bills.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"%s\", \"jsonfield\": \"OrderID\"},"
                + " {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].OrderID\", \"iskey\": true}]";
        String records = "{\"er_biz_info\": [{\"id\": 5, \"number\": \"CHENGXI\", \"enable\": \"1\"}], \"er_trip_fieldmapping\": ["
                + mapping("CX_PlaneOrder", "er_planebill", "CXTripPullOrderInvoke", "pull", "/order", String.format(entries, "OrderID")) + ", "
                + mapping("CX_MealOrder", "er_mealbill", "CXTripPullOrderInvoke", "pull", "/order", String.format(entries, "mealNum")) + "],"
                + " \"er_mealapplication_bill\": [{\"id\": 1, \"billno\": \"M-1\"}, {\"id\": 2, \"billno\": \"M-2\"}]}";

        // Each row holds a tab key, a record field, comma-separated numbers and the entity the
        // pulled orders must land in. The numbers are already sorted so they can be compared with
        // the sorted, joined ordernum values.
        String[][] tabs = {{"ordernumtab", "ordernums", "CX-1,CX-2", "er_planebill"}, {"mealnumtab", "mealnums", "M-1,M-2", "er_mealbill"}};
        // Both tabs run in one test against the same records.
        for (String[] tab : tabs) {
            run(TripSyncPullSelPlugin.class, records, "order", "{\"" + tab[1] + "\": \"" + tab[2] + "\"}",
                    "{\"name\": \"activeTab\", \"args\": [\"tabap\", \"" + tab[0] + "\"]},");

            assertEquals(tab[2], MemoryStore.records(tab[3]).stream().map(o -> o.getString("ordernum")).sorted()
                    .collect(Collectors.joining(",")));
            assertToldToCheckTheLog();
        }
    }

    @Test
    void pushToolSendsOnlyTheChosenUsers() throws Exception {
        // The single mapping entry fills users.[0].code from the user's number.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"users.[0].code\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + mapping("CX_SyncUser", "bos_user", "CXTripSyncUserInvoke", "push", "/users",
                entries) + "], \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}, {\"id\": 12, \"number\": \"U2\"}]}";

        // The record's users list chooses only user 11 through fbasedataid. User 12 exists but is
        // not chosen, and no extra events are played.
        run(TripSyncPushSelPlugin.class, records, "user", "{\"users\": [{\"id\": 1, \"fbasedataid\": {\"id\": 11}}]}", "");

        String body = RECEIVED.get("/users");
        assertEquals("U1", JSON.parseObject(body).getJSONArray("users").getJSONObject(0).getString("code"));
        // The chosen user's number is sent, and U2 appears nowhere in the body.
        assertTrue(!body.contains("U2"), body);
        assertToldToCheckTheLog();
    }
}
