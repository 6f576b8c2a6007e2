/*
 * Runs the natural-language trip actions (list, detail, check, save, submit and pay) against a
 * local HTTP server that stands in for the supplier. Each run builds one field mapping record
 * whose URL points at a server path named after the step. The server records the body it received
 * for that step and answers with the reply queued for it. The tests then read the action's result
 * and the recorded request, which must carry the step and a fresh signature.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/**
 * The natural-language trip steps, run through the supplier's field mapping of each step against a loopback
 * supplier (hotels and flights at DIDI).
 */
class TripActionsTest {

    /**
     * A hotel in the form the actions return it, with hotel_id and room_id. Several tests pass it
     * in as hotelInfo and expect it back unchanged.
     */
    private static final String HOTEL = "{\"hotel_id\": \"H1\", \"room_id\": \"R1\"}";
    /**
     * Replies and received bodies are keyed by step name. They are concurrent maps because the
     * server's handler runs on the server's threads, not the test thread.
     */
    private static final Map<String, String> REPLIES = new ConcurrentHashMap<>();
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer supplier;

    @BeforeAll
    static void startSupplier() throws Exception {
        // Binding to port 0 lets the system pick a free port, and run() reads that port back for
        // the mapping URL.
        supplier = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        supplier.createContext("/", exchange -> {
            // The path without its leading slash is the step name, so "/D_HotelCheck" is recorded
            // and answered as "D_HotelCheck".
            String step = exchange.getRequestURI().getPath().substring(1);
            RECEIVED.put(step, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // A step with no queued reply gets an error reply, errno 500 with an unknown message.
            byte[] reply = REPLIES.getOrDefault(step, "{\"errno\": 500, \"errmsg\": \"unknown\"}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        supplier.start();
    }

    @AfterAll
    static void stopSupplier() {
        // Stop with no delay once all tests are done.
        supplier.stop(0);
    }

    @BeforeEach
    void reset() {
        // Clear the replies and the recorded requests so each test sees only its own traffic.
        REPLIES.clear();
        RECEIVED.clear();
    }

    /** The step's mapping at the supplier: the answer of the loopback path named after the step. */
    private static Map<?, ?> run(Class<?> action, String step, String reply, String params) throws Exception {
        REPLIES.put(step, reply);
        // Steps starting with "D_Hotel" map to the hotel invoke class, and every other step maps
        // to the plane class.
        String invoke = step.startsWith("D_Hotel") ? "DtripHotelDistributionCommonInvoke" : "DtripPlaneDistributionCommonInvoke";
        // The mapping gives the request two fields. One is "sign" with default value KEY, and the
        // other is "step", filled from the mapping's number, which is the step name.
        String mapping = "{\"id\": 1, \"number\": \"" + step + "\", \"enable\": \"1\", \"porttype\": \"push\","
                + " \"server\": {\"id\": 5, \"number\": \"DIDI\", \"enable\": true},"
                + " \"function\": {\"id\": \"er_distribution\", \"number\": \"er_distribution\"},"
                + " \"classforname\": \"kd.fi.er.business.trip.v2.server.dtrip." + invoke + "#execute\","
                + " \"url\": \"http://127.0.0.1:" + supplier.getAddress().getPort() + "/" + step + "\","
                + " \"fieldmapentry\": [{\"id\": 1, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + "  {\"id\": 2, \"billfield\": \"number\", \"jsonfield\": \"step\"}]}";
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}},"
                + " \"records\": {\"er_trip_fieldmapping\": [" + mapping + "]}}");
        return (Map<?, ?>) HostRunner.run(action.getName(), data, JSON.parseObject("{\"action\": \"trip\", \"params\": " + params + "}"));
    }

    private static JSONObject sent(String step) {
        JSONObject request = JSON.parseObject(RECEIVED.get(step));
        assertEquals(step, request.getString("step"));
        // The sign sent must be 32 lowercase hex characters, not the default KEY, so the action
        // computes a signature rather than copying the default.
        assertTrue(request.getString("sign").matches("[0-9a-f]{32}"), "the request is signed again");
        return request;
    }

    @Test
    void listGivesTheHotelsInStock() throws Exception {
        String hotel = "{\"has_stock\": 1, \"hotel_name\": \"Lakeside\", \"hotel_address\": \"1 Lake Rd\", \"didi_hotel_id\": \"H1\","
                + " \"group_info\": {\"name\": \"Lake Group\", \"introduce\": \"-\"}, \"city_name\": \"Hangzhou\", \"price_avg\": 320}";
        // The first hotel has stock. The second has has_stock 0 and must be filtered out of the
        // list.
        String reply = "{\"errno\": 0, \"data\": {\"items\": [" + hotel + ", {\"has_stock\": 0, \"hotel_name\": \"Full\"}]}}";

        Map<?, ?> result = run(TripListAction.class, "D_HotelSearchList", reply, "{\"operationType\": \"hotel\"}");

        JSONArray list = JSON.parseArray((String) result.get("list"));
        assertEquals(1, list.size());
        assertEquals("Lakeside", list.getJSONObject(0).getString("hotel_name"));
        // The supplier's own hotel id H1 comes back as hotel_id, and group_info.name comes back
        // flattened as group_name.
        assertEquals("H1", list.getJSONObject(0).getString("hotel_id"));
        assertEquals("Lake Group", list.getJSONObject(0).getString("group_name"));
        sent("D_HotelSearchList");
    }

    @Test
    void detailPicksTheFirstStockedPlanOfTheRoom() throws Exception {
        // Room R1's first plan T0 has no stock and its second plan T1 does. Room R2's only plan
        // has no stock.
        String reply = "{\"errno\": 0, \"data\": ["
                + " {\"room_id\": \"R1\", \"room_name\": \"Twin\", \"room_photo\": \"p.jpg\", \"multi_price_plan\": ["
                + "  {\"rate_plan_token\": \"T0\", \"has_stock\": \"0\"},"
                + "  {\"rate_plan_token\": \"T1\", \"has_stock\": \"1\", \"price\": 300, \"invoice\": \"x\"}]},"
                + " {\"room_id\": \"R2\", \"room_name\": \"Suite\", \"multi_price_plan\": [{\"rate_plan_token\": \"T2\", \"has_stock\": \"0\"}]}]}";

        Map<?, ?> result = run(TripDetailAction.class, "D_HotelSearchDetail", reply,
                "{\"operationType\": \"hotel\", \"recommendHotel\": \"{\\\"hotel_id\\\": \\\"H1\\\"}\", \"hotelInfo\": \"" + HOTEL.replace("\"", "\\\"") + "\"}");

        JSONObject info = JSON.parseObject((String) result.get("info"));
        // T1 is chosen because it is the first plan with stock, and its price 300 comes along in
        // the info.
        assertEquals("T1", info.getString("rate_plan_token"));
        assertEquals("Twin", info.getString("room_name"));
        assertEquals(300, info.getIntValue("price"));
        assertEquals("H1", info.getString("didi_hotel_id"));
        JSONArray rooms = JSON.parseArray((String) result.get("roomList"));
        // R2 is dropped because none of its plans has stock. The kept room loses its room_photo
        // field.
        assertEquals(1, rooms.size());
        assertEquals("R1", rooms.getJSONObject(0).getString("room_id"));
        assertTrue(!rooms.getJSONObject(0).containsKey("room_photo"));
        sent("D_HotelSearchDetail");
    }

    @Test
    void checkPassesTheHotelOnWhenItIsInStock() throws Exception {
        Map<?, ?> result = run(TripCheckAction.class, "D_HotelCheck", "{\"errno\": 0, \"data\": {\"has_stock\": \"1\"}}",
                "{\"operationType\": \"hotel\", \"hotelInfo\": \"" + HOTEL.replace("\"", "\\\"") + "\"}");

        // A hotel in stock is passed on exactly as it was given in hotelInfo.
        assertEquals(Map.of("info", HOTEL), result);
        sent("D_HotelCheck");
    }

    @Test
    void saveAddsTheSuppliersOrderId() throws Exception {
        Map<?, ?> result = run(TripSaveAction.class, "D_HotelSave", "{\"errno\": 0, \"data\": {\"order_id\": \"O-9\"}}",
                "{\"operationType\": \"hotel\", \"hotelInfo\": \"" + HOTEL.replace("\"", "\\\"") + "\"}");

        // Save keeps the given hotel fields and adds the order id O-9 from the supplier's reply.
        assertEquals(JSON.parseObject("{\"hotel_id\": \"H1\", \"room_id\": \"R1\", \"order_id\": \"O-9\"}"),
                JSON.parseObject((String) result.get("info")));
        sent("D_HotelSave");
    }

    @Test
    void submitReturnsTheSubmittedHotel() throws Exception {
        Map<?, ?> result = run(TripSubmitAction.class, "D_HotelSubmit", "{\"errno\": 0, \"data\": {}}",
                "{\"operationType\": \"hotel\", \"hotelInfo\": \"" + HOTEL.replace("\"", "\\\"") + "\"}");

        assertEquals(Map.of("info", HOTEL), result);
        sent("D_HotelSubmit");
    }

    @Test
    void payOfAFlightReturnsTheFlight() throws Exception {
        // The "plane" operation type uses flightInfo instead of hotelInfo. The pay step then
        // returns that flight, with order O-7 and total fee 820.5, as its info.
        Map<?, ?> result = run(TripPayAction.class, "D_FlightPay", "{\"errno\": 0, \"data\": {}}",
                "{\"operationType\": \"plane\", \"flightInfo\": \"{\\\"order_id\\\": \\\"O-7\\\", \\\"total_fee\\\": 820.5}\"}");

        assertEquals(JSON.parseObject("{\"order_id\": \"O-7\", \"total_fee\": 820.5}"), JSON.parseObject((String) result.get("info")));
        sent("D_FlightPay");
    }

    @Test
    void aFailedHotelSearchGivesItsErrorInsteadOfAList() throws Exception {
        Map<?, ?> result = run(TripListAction.class, "D_HotelSearchList", "{\"errno\": 500, \"errmsg\": \"city not served\"}",
                "{\"operationType\": \"hotel\"}");

        // A non-zero errno gives an errorMsg and no list key.
        assertTrue(result.get("errorMsg") != null && !result.containsKey("list"), result.toString());
    }

    @Test
    void aHotelSearchFailingWithoutAMessageStillGivesAnError() throws Exception {
        // This reply has errno 500 and no errmsg, and the expected result is still an errorMsg
        // with no list.
        Map<?, ?> result = run(TripListAction.class, "D_HotelSearchList", "{\"errno\": 500}", "{\"operationType\": \"hotel\"}");

        assertTrue(result.get("errorMsg") != null && !result.containsKey("list"), result.toString());
    }
}
