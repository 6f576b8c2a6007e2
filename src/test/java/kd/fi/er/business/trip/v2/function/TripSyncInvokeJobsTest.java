/*
 * Runs TripCommonUtil.invoke through HostRunner against a loopback HTTP server, picking the field
 * mapping by its number alone. It checks each kind of job a mapping's plugin drives: pushing users
 * or data-mapping rows, pulling orders into bills, building a login address, and each supplier's
 * rule for the logged status. Tests read what was sent, what the memory store holds afterwards,
 * and the status in er_tripsynclog. One test uses a separate supplier helper with its own replies.
 * The last test seeds the application cache with a pull lock that is already held.
 */
package kd.fi.er.business.trip.v2.function;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Push, pull and login of a supplier field mapping, run as TripCommonUtil.invoke runs them. */
class TripSyncInvokeJobsTest {

    /**
     * /users gets a plain success. /planes gets one plane order carrying its request's bill
     * number, cities and takeoff time. /orders gets two orders, and the first of them, O-1,
     * matches the bill seeded in the pull test.
     */
    private static final Map<String, String> REPLIES = Map.of(
            "/users", "{\"code\": \"0\", \"msg\": \"ok\"}",
            "/planes", "{\"code\": \"0\", \"orders\": [{\"OrderID\": \"P-1\", \"BillNo\": \"SQ-1\", \"From\": \"上海\","
                    + " \"To\": \"广州\", \"TakeOff\": \"2024-05-04 08:00:00\"}]}",
            "/orders", "{\"code\": \"0\", \"orders\": [{\"OrderID\": \"O-1\", \"Amount\": \"120.5\", \"Passenger\": \"Ann\"},"
                    + " {\"OrderID\": \"O-2\", \"Amount\": \"80\", \"Passenger\": \"Bob\"}]}");
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer supplier;

    @BeforeAll
    static void startSupplier() throws Exception {
        supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        supplier.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            RECEIVED.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A path with no entry in REPLIES gets code 9 instead of a success code.
            byte[] reply = REPLIES.getOrDefault(path, "{\"code\": \"9\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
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
        RECEIVED.clear();
    }

    private static String mapping(String number, String function, String classforname, String porttype, String path,
            String entries) {
        // The server defaults to CHENGXI, the supplier that most tests here use.
        return mapping("CHENGXI", number, function, classforname, porttype, path, entries);
    }

    private static String mapping(String server, String number, String function, String classforname, String porttype,
            String path, String entries) {
        // The id comes from the hash of the number, so distinct numbers get their own ids. The url
        // joins the loopback port with path, so the server must already have started.
        return "{\"id\": " + Math.abs(number.hashCode()) + ", \"number\": \"" + number + "\", \"name\": \"" + number + "\","
                + " \"server\": {\"id\": 5, \"number\": \"" + server + "\", \"name\": \"" + server + "\", \"enable\": true},"
                + " \"function\": {\"id\": \"" + function + "\", \"number\": \"" + function + "\"},"
                + " \"enable\": \"1\", \"porttype\": \"" + porttype + "\", \"classforname\": \"" + classforname + "\","
                + " \"url\": \"http://127.0.0.1:" + supplier.getAddress().getPort() + path + "\", \"fieldmapentry\": " + entries + "}";
    }

    private static Object invoke(String records, String number, String params) throws Exception {
        // Only the fourth argument, the mapping number, is set, so the number alone picks the
        // mapping. params is inserted as raw JSON text and must be an object such as {}.
        return HostRunner.run(TripCommonUtil.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"invoke\", \"args\": [null, null, null, \"" + number + "\", " + params + "]}"));
    }

    @Test
    void pushSendsTheMappedUsersAndLogsTheRound() throws Exception {
        // number feeds both code and, through OrgPlugin#getDept, dept. appKey has no bill field
        // and takes its default K1.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"users.[0].code\"},"
                + " {\"id\": 2, \"billfield\": \"name\", \"jsonfield\": \"users.[0].name\"},"
                + " {\"id\": 3, \"jsonfield\": \"appKey\", \"defaultvalue\": \"K1\"},"
                + " {\"id\": 4, \"billfield\": \"number\", \"jsonfield\": \"users.[0].dept\","
                + "  \"plugin\": \"kd.fi.er.business.trip.v2.plugin.OrgPlugin#getDept\"}]";
        // User 11 has a part-time job in dept 301 and a main job in dept 300. The test expects
        // 300, so the part-time row is not the one sent. User 12 has no job rows.
        String jobs = "[{\"id\": 1, \"ispartjob\": true, \"dpt\": {\"id\": 301}}, {\"id\": 2, \"ispartjob\": false, \"dpt\": {\"id\": 300}}]";
        String records = "{\"er_trip_fieldmapping\": [" + mapping("CX_USER", "bos_user",
                "kd.fi.er.business.trip.v2.server.cxtrip.CXTripSyncUserInvoke#execute", "push", "/users", entries) + "],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\", \"name\": \"Ann\", \"entryentity\": " + jobs + "}, {\"id\": 12, \"number\": \"U2\", \"name\": \"Bob\"}]}";

        List<?> results = (List<?>) invoke(records, "CX_USER", "{}");

        assertEquals(Boolean.TRUE, ((Map<?, ?>) results.get(0)).get("success"));
        JSONObject sent = JSON.parseObject(RECEIVED.get("/users"));
        assertEquals("K1", sent.getString("appKey"));
        // Users are sent in record order, U1 first and U2 second.
        assertEquals("U2", sent.getJSONArray("users").getJSONObject(1).getString("code"));
        assertEquals("Ann", sent.getJSONArray("users").getJSONObject(0).getString("name"));
        assertEquals(300L, sent.getJSONArray("users").getJSONObject(0).getLongValue("dept"));
        List<DynamicObject> logs = MemoryStore.records("er_tripsynclog");
        assertTrue(logs.stream().allMatch(log -> "A".equals(log.getString("status"))));
        // String.valueOf turns a missing url into the text null. That text does not end with
        // /users, so a missing url makes the match false instead of failing on null.
        assertTrue(logs.stream().anyMatch(log -> String.valueOf(log.getString("requesturl")).endsWith("/users")));
    }

    @Test
    void pullSavesTheOrdersAndUpdatesTheKnownOne() throws Exception {
        // The test expects the request body to carry only OrderID O-1, taken from the ordernum
        // parameter. DateFrom gets no value and is expected to be absent from the exact body
        // checked below.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"OrderID\", \"jsonfield\": \"OrderID\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"billfield\": \"DateFrom\", \"jsonfield\": \"DateFrom\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].OrderID\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"totalamount\", \"jsonfield\": \"orders.[0].Amount\"},"
                + " {\"id\": 5, \"billfield\": \"travelername\", \"jsonfield\": \"orders.[0].Passenger\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + mapping("CX_ORDER", "er_planebill",
                "kd.fi.er.business.trip.v2.server.cxtrip.CXTripPullOrderInvoke#execute", "pull", "/orders", entries) + "],"
                + " \"er_planebill\": [{\"id\": 77, \"ordernum\": \"O-1\", \"travelername\": \"old\"}]}";

        invoke(records, "CX_ORDER", "{\"ordernum\": \"O-1\"}");

        assertEquals("{\"OrderID\":\"O-1\"}", RECEIVED.get("/orders"));
        List<DynamicObject> orders = MemoryStore.records("er_planebill");
        assertEquals(2, orders.size());
        DynamicObject known = orders.stream().filter(o -> "O-1".equals(o.getString("ordernum"))).findFirst().get();
        assertEquals(77L, known.getPkValue());
        assertEquals("Ann", known.getString("travelername"));
        // compareTo ignores scale, so 80 counts as equal to a stored 80.00.
        assertEquals(0, new BigDecimal("80").compareTo(new BigDecimal(orders.stream()
                .filter(o -> "O-2".equals(o.getString("ordernum"))).findFirst().get().getString("totalamount"))));
    }

    @Test
    void loginBuildsTheAddressFromTheMapping() throws Exception {
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"mapping\"},"
                + " {\"id\": 2, \"jsonfield\": \"appKey\", \"defaultvalue\": \"K1\"}]";
        // The mapping's url ends in /NewWelcome, but with isPC false the test expects
        // /NewWXWelcome. The entries follow as query pairs: mapping takes the mapping number and
        // appKey takes its default.
        String records = "{\"er_trip_fieldmapping\": [" + mapping("QC_LOGIN", "er_triplogin",
                "kd.fi.er.business.trip.v2.server.qtrip.QTripLoginInvoke#getLoginUrl", "push", "/NewWelcome", entries) + "]}";

        List<?> results = (List<?>) invoke(records, "QC_LOGIN", "{\"isPC\": false}");

        String url = (String) ((Map<?, ?>) results.get(0)).get("data");
        assertTrue(url.endsWith("/NewWXWelcome?mapping=QC_LOGIN&appKey=K1"), url);
    }

    /** The order plugin finds the trip row of the order's request while the pulled order is mapped. */
    @Test
    void pulledPlaneOrderGetsTheTripRowOfItsRequest() throws Exception {
        String plugin = "kd.fi.er.business.trip.v2.plugin.OrderPlugin";
        String entries = "[{\"id\": 1, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].OrderID\", \"iskey\": true},"
                + " {\"id\": 2, \"billfield\": \"oabillnum\", \"jsonfield\": \"orders.[0].BillNo\"},"
                + " {\"id\": 3, \"billfield\": \"fromcityname\", \"jsonfield\": \"orders.[0].From\"},"
                + " {\"id\": 4, \"billfield\": \"tocityname\", \"jsonfield\": \"orders.[0].To\"},"
                + " {\"id\": 5, \"billfield\": \"takeofftime\", \"jsonfield\": \"orders.[0].TakeOff\"},"
                + " {\"id\": 6, \"billfield\": \"tripid\", \"plugin\": \"" + plugin + "#getTripId\"},"
                + " {\"id\": 7, \"billfield\": \"oabillformid\", \"plugin\": \"" + plugin + "#getOabillformid\"}]";
        // Trip 101 runs from 北京 to 上海 and trip 102 from 上海 to 广州. The order flies from 上海 to 广州 on
        // 102's start date, so 102 is the row expected.
        String trips = "[{\"id\": 101, \"from\": {\"id\": 1, \"name\": \"北京\"}, \"to\": {\"id\": 2, \"name\": \"上海\"},"
                + " \"startdate\": \"2024-05-01\", \"enddate\": \"2024-05-03\"},"
                + " {\"id\": 102, \"from\": {\"id\": 2, \"name\": \"上海\"}, \"to\": {\"id\": 3, \"name\": \"广州\"},"
                + " \"startdate\": \"2024-05-04\", \"enddate\": \"2024-05-06\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + mapping("CX_PLANE", "er_planebill",
                "kd.fi.er.business.trip.v2.server.cxtrip.CXTripPullOrderInvoke#execute", "pull", "/planes", entries) + "],"
                + " \"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-1\", \"tripentry\": " + trips + "}]}";

        invoke(records, "CX_PLANE", "{\"ordernum\": \"P-1\"}");

        DynamicObject order = MemoryStore.records("er_planebill").get(0);
        // String.valueOf compares the id as text, whatever type the field holds.
        assertEquals("102", String.valueOf(order.get("tripid")));
        assertEquals("er_tripreqbill", order.getString("oabillformid"));
    }

    /** Only the users granted to the supplier are pushed, signed and posted as form fields. */
    @Test
    void qichengUserPushSendsOnlyGrantedUsers() throws Exception {
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"users.[0].code\"},"
                + " {\"id\": 2, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        // QICHENG has authorizresyncuser set, and only U1 has a grant naming QICHENG, so U2 must
        // not be sent.
        String records = "{\"er_trip_fieldmapping\": [" + mapping("QICHENG", "QC_USER", "bos_user",
                "kd.fi.er.business.trip.v2.server.qtrip.QTripSyncUserInvoke#execute", "push", "/users", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"QICHENG\", \"enable\": \"1\", \"authorizresyncuser\": \"1\"}],"
                + " \"er_trip_usergrant\": [{\"id\": 1, \"grantuserno\": \"U1\", \"grantservers\": \"QICHENG\", \"grant\": \"1\"}],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}, {\"id\": 12, \"number\": \"U2\"}]}";

        invoke(records, "QC_USER", "{}");

        // The body is posted as form fields, so it is URL-decoded before the JSON text inside it
        // is searched.
        String body = URLDecoder.decode(RECEIVED.get("/users"), UTF_8);
        assertTrue(body.contains("\"code\":\"U1\""), body);
        // The sign field has only a default, yet it is expected to go out as 32 uppercase
        // hexadecimal characters.
        assertTrue(!body.contains("U2") && body.matches(".*sign=[0-9A-F]{32}.*"), body);
    }

    /** A push limited by innerdataid (one id, or several) sends only those records. */
    @Test
    void innerdataidLimitsThePushedRecords() throws Exception {
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"list.[0].no\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + mapping("CX_MAP", "er_tripsync_datamapping",
                PushInvoke.class.getName() + "#execute", "push", "/users", entries) + "], \"er_tripsync_datamapping\": ["
                + "{\"id\": 1, \"innerdataid\": 11, \"number\": \"N11\"}, {\"id\": 2, \"innerdataid\": 12, \"number\": \"N12\"},"
                + " {\"id\": 3, \"innerdataid\": 13, \"number\": \"N13\"}]}";

        // A single innerdataid selects one row, and a list selects each listed row. The second
        // call overwrites the first body in RECEIVED.
        invoke(records, "CX_MAP", "{\"innerdataid\": 12}");
        assertEquals("{\"list\":[{\"no\":\"N12\"}]}", RECEIVED.get("/users"));
        invoke(records, "CX_MAP", "{\"innerdataid\": [11, 13]}");
        assertEquals("{\"list\":[{\"no\":\"N11\"},{\"no\":\"N13\"}]}", RECEIVED.get("/users"));
    }

    /** Each supplier's own answer decides the logged status: Gaode result and code 1, Tongcheng errorCode, the Alipay enterprise code inside its _response. */
    @Test
    void eachSuppliersAnswerDecidesTheLoggedStatus() throws Exception {
        // Each case gives the supplier number, the reply and the expected status. Gaode is judged
        // by result, since code 1 appears in both of its cases. Tongcheng is judged by errorCode
        // 0, the Alipay enterprise supplier by code 10000 inside alipay_x_response, and CHENGXI
        // fails on code 1.
        String[][] cases = {{"GAODE", "{\"result\": false, \"code\": 1}", "B"}, {"GAODE", "{\"result\": true, \"code\": 1}", "A"},
            {"TONGCHENG", "{\"errorCode\": \"E01\", \"errorMessage\": \"bad\"}", "B"}, {"TONGCHENG", "{\"errorCode\": \"0\"}", "A"},
            {"ALIQIYEMA", "{\"alipay_x_response\": {\"code\": \"40004\", \"sub_msg\": \"bad\"}}", "B"},
            {"ALIQIYEMA", "{\"alipay_x_response\": {\"code\": \"10000\"}}", "A"}, {"CHENGXI", "{\"code\": \"1\"}", "B"}};
        try (SupplierStandIn supplier = new SupplierStandIn()) {
            for (String[] answer : cases) {
                // The helper's /push reply is replaced each round, so each case sees only its own
                // answer.
                supplier.replies.put("/push", answer[1]);
                String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping(answer[0], "PUSH", "bos_user",
                        PushInvoke.class.getName() + "#execute", "push", "/push", "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"no\"}]")
                        + "], \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}]}";

                SupplierStandIn.invoke(records, "PUSH", "{}");

                // The assertion message joins the supplier and the reply so that a failing case
                // can be identified.
                assertEquals(answer[2], MemoryStore.records("er_tripsynclog").get(0).getString("status"), answer[0] + answer[1]);
            }
        }
    }

    /** A pull that finds the lock of a running pull asks for nothing and leaves that lock in place. */
    @Test
    void pullThatFindsTheLockHeldLeavesIt() throws Exception {
        String entries = "[{\"id\": 1, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].OrderID\", \"iskey\": true}]";
        String records = "{\"er_trip_fieldmapping\": [" + mapping("CX_ORDER", "er_planebill",
                "kd.fi.er.business.trip.v2.server.cxtrip.CXTripPullOrderInvoke#execute", "pull", "/orders", entries) + "]}";
        // The key joins the context account acc-1, the text _fi_er_sync_pull, and the server,
        // function and mapping numbers of CX_ORDER. It is seeded under er in appCache, with itself
        // as the value.
        String lock = "acc-1_fi_er_sync_pullCHENGXIer_planebillCX_ORDER";

        HostRunner.run(TripCommonUtil.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}, \"account\": \"acc-1\"},"
                + " \"records\": " + records + ", \"appCache\": {\"er\": {\"" + lock + "\": \"" + lock + "\"}}}"),
                JSON.parseObject("{\"method\": \"invoke\", \"args\": [null, null, null, \"CX_ORDER\", {}]}"));

        // Nothing reached /orders, and the lock is still in the cache afterwards.
        assertEquals(null, RECEIVED.get("/orders"));
        assertEquals(lock, AppCache.get("er").get(lock, String.class));
    }
}
