/*
 * Starts a small HTTP server on a loopback port, points TripBiz pull field mappings at it, and
 * runs the two TripBiz sync tasks through HostRunner. The server stores the last request body per
 * path. It answers /orders with two orders and every other path with one checking record. Each
 * test checks what the task sent (the date window or the batch number) and which bills the
 * mappings saved in the memory store.
 */
package kd.fi.er.business.trip.task.tripbiz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/**
 * The TripBiz scheduled pulls, through the supplier's field mappings, against a small TripBiz server
 * on the loopback address: orders of the configured number of days, and the checking bills of last month's batch.
 */
class TripBizSyncOrderTasksTest {

    /**
     * This holds the last request body per path, so a second request to the same path overwrites
     * the first. It is cleared before each test.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer tripBiz;

    @BeforeAll
    static void startTripBiz() throws Exception {
        // Port 0 lets the system pick a free port. mapping reads that port back, so mappings can
        // only be built after this server has started.
        tripBiz = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tripBiz.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            RECEIVED.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Every path other than /orders gets the checking reply, so /checking needs no branch
            // of its own.
            String reply = path.equals("/orders")
                    ? "{\"code\": \"0\", \"list\": [{\"OrderID\": \"TB-1\", \"Amount\": \"300.5\"}, {\"OrderID\": \"TB-2\", \"Amount\": \"99\"}]}"
                    : "{\"code\": \"0\", \"list\": [{\"RecordID\": \"C-1\", \"Amount\": \"12\"}]}";
            byte[] bytes = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange completes the response. The length sent in the headers has to
            // match the bytes written.
            exchange.close();
        });
        tripBiz.start();
    }

    @AfterAll
    static void stopTripBiz() {
        tripBiz.stop(0);
    }

    @BeforeEach
    void reset() {
        RECEIVED.clear();
    }

    private static String mapping(String number, String function, String invoke, String path, String entries) {
        // The id is derived from the hash of the mapping number, so different numbers get their
        // own ids. The server is always TripBiz with id 2, and the plugin is a TripBiz invoke
        // class called through its execute method.
        return "{\"id\": " + Math.abs(number.hashCode()) + ", \"number\": \"" + number + "\", \"name\": \"" + number + "\","
                + " \"server\": {\"id\": 2, \"number\": \"TripBiz\", \"name\": \"TripBiz\", \"enable\": true},"
                + " \"function\": {\"id\": \"" + function + "\", \"number\": \"" + function + "\"}, \"enable\": \"1\","
                + " \"porttype\": \"pull\", \"classforname\": \"kd.fi.er.business.trip.v2.server.tripbiz." + invoke + "#execute\","
                + " \"url\": \"http://127.0.0.1:" + tripBiz.getAddress().getPort() + path + "\", \"fieldmapentry\": " + entries + "}";
    }

    private static void run(Class<?> task, String records, String businessType) throws Exception {
        // Both servers are placed ahead of the test's own records, so records must hold at least
        // one further member. XIECHENG is disabled.
        String servers = "\"er_biz_info\": [{\"id\": 2, \"number\": \"TripBiz\", \"enable\": \"1\"},"
                + " {\"id\": 3, \"number\": \"XIECHENG\", \"enable\": \"0\", \"reservedfield2\": \"15\"}], ";
        HostRunner.run(task.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": {" + servers + records + "}}"),
                JSON.parseObject("{\"params\": {\"businesstype\": \"" + businessType + "\"}}"));
    }

    /**
     * Gives the current time shifted by amount units of field. For example, day(Calendar.DATE, -5,
     * "yyyy-MM-dd") gives the date five days back.
     */
    private static String day(int field, int amount, String pattern) {
        Calendar cal = Calendar.getInstance();
        cal.add(field, amount);
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    @Test
    void ordersOfTheConfiguredDaysArePulledAndSaved() throws Exception {
        // The two query entries put DateFrom and DateTo into the request. The key entry and the
        // amount entry read list.[0], yet both TB-1 and TB-2 are expected to be saved, so that
        // path is applied to each listed order.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"DateFrom\", \"jsonfield\": \"DateFrom\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"billfield\": \"DateTo\", \"jsonfield\": \"DateTo\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].OrderID\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"totalamount\", \"jsonfield\": \"list.[0].Amount\"}]";
        // The day count of 5 set here is what the test expects to place DateFrom five days before
        // today.
        String records = "\"er_tripsync_setting\": [{\"id\": 1, \"number\": \"ctrip_getPlaneOrderT2_daycount\", \"value\": \"5\"}],"
                + " \"er_trip_fieldmapping\": [" + mapping("TripBiz_SyncPlaneOrder_List", "er_planebill", "TripBizPullOrderInvoke",
                "/orders", entries) + "]";

        run(TripBizSyncOrderByDateTask.class, records, "PLANEORDER");

        JSONObject sent = JSON.parseObject(RECEIVED.get("/orders"));
        assertEquals(day(Calendar.DATE, -5, "yyyy-MM-dd"), sent.getString("DateFrom"));
        assertEquals(day(Calendar.DATE, 0, "yyyy-MM-dd"), sent.getString("DateTo"));
        // Sorted before comparing, so the order in which the store returns records does not
        // matter.
        assertEquals(List.of("TB-1", "TB-2"), MemoryStore.records("er_planebill").stream()
                .map(o -> o.getString("ordernum")).sorted().collect(Collectors.toList()));
    }

    @Test
    void checkingBillsOfEachMainAccountArePulledByLastMonthsBatch() throws Exception {
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"BatchNo\", \"jsonfield\": \"BatchNo\"},"
                + " {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].RecordID\", \"iskey\": true},"
                + " {\"id\": 3, \"billfield\": \"totalamount\", \"jsonfield\": \"list.[0].Amount\"}]";
        // One TripBiz main account, A01 named M1. The batch sent is expected to be A01_M1_
        // followed by last month as yyyyMM and then 15.
        String records = "\"er_corpaccountsetting\": [{\"id\": 20, \"server\": \"TripBiz\", \"entryentity\": ["
                + " {\"id\": 21, \"accountnumber\": \"A01\", \"mainaccountname\": \"M1\"}]}],"
                + " \"er_trip_fieldmapping\": [" + mapping("TripBiz_SyncPlaneChecking_List", "er_planecheckingbill",
                "TripBizPullCheckingOrderInvoke", "/checking", entries) + "]";

        run(TripBizSyncOrderTask.class, records, "PLANECHECKINGORDER");

        assertEquals("A01_M1_" + day(Calendar.MONTH, -1, "yyyyMM") + "15",
                JSON.parseObject(RECEIVED.get("/checking")).getString("BatchNo"));
        List<DynamicObject> checks = MemoryStore.records("er_planecheckingbill");
        // The single checking record C-1 is saved once, keyed by its RecordID.
        assertEquals(1, checks.size());
        assertEquals("C-1", checks.get(0).getString("ordernum"));
    }
}
