/*
 * Runs the DiDi invoke classes in the host against one HttpServer on a loopback port that lives
 * for the whole class. Each request is answered from the fixed REPLIES table by path, or with
 * errno 9 for any other path, and its body is stored in RECEIVED by path. The server and map are
 * static and shared by all tests, so a path's entry holds the latest body any test sent there.
 * didiRecords builds the host data with http.outbound.base aimed at the server and a DIDI
 * er_biz_info. Each test checks the body DiDi received and the er_tripsync_datamapping rows that
 * tie local ids to DiDi ids.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/** DiDi auth login and pushes (org units as budget centres, creating and cancelling approvals) against a local DiDi. */
class DiDiTripInvokeJobsTest {

    /**
     * Map.of is immutable and holds the only paths with a success reply; every other path,
     * /river/BudgetCenter/edit included, gets the errno 9 fallback.
     */
    private static final Map<String, String> REPLIES = Map.of(
            "/river/Auth/authorize", "{\"errno\": 0, \"data\": {\"access_token\": \"TOKEN\", \"expires_in\": 7200,"
                    + " \"open_auth_token\": \"OAT\"}}",
            "/river/BudgetCenter/add", "{\"errno\": 0, \"data\": {\"id\": \"777\"}}",
            "/river/Approval/cancel", "{\"errno\": 0}",
            "/river/Regulation/get", "{\"errno\": 0, \"data\": [{\"approval_type\": \"2\", \"regulation_id\": \"R2\"}]}",
            "/river/Approval/create", "{\"errno\": 0, \"data\": {\"approval_id\": \"902\"}}");
    /**
     * A concurrent map, since the handler runs on server threads while tests read it; a later
     * request to the same path overwrites the earlier body.
     */
    private static final Map<String, String> RECEIVED = new ConcurrentHashMap<>();
    private static HttpServer didi;

    @BeforeAll
    static void startDiDi() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        didi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        didi.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read in full before replying and stored under the path, which excludes
            // the query string.
            RECEIVED.put(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = REPLIES.getOrDefault(path, "{\"errno\": 9}").getBytes(UTF_8);
            // Status 200 with the exact byte length, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        didi.start();
    }

    @AfterAll
    static void stopDiDi() {
        // stop(0) shuts the server down without waiting for open exchanges.
        didi.stop(0);
    }

    /**
     * Reads the port at call time, so it works only after startDiDi; more is appended inside
     * records and must be comma-separated entries.
     */
    private static String didiRecords(String more) {
        return "{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + "\"er_stdconfig\": [{\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \"http://127.0.0.1:"
                + didi.getAddress().getPort() + "\"}],"
                + "\"er_biz_info\": [{\"id\": 9, \"number\": \"DIDI\", \"appkey\": \"K\", \"appsecurity\": \"S\", \"orationid\": \"C1\","
                + "  \"reservedfield1\": \"SIGN\", \"lastsyncorgtamp\": \"2026-01-01 00:00:00\"}], " + more + "}}";
    }

    @Test
    void pushAddsTheOrgAsBudgetCentreAndKeepsItsDiDiId() throws Exception {
        // Org 300 sits at level 2 of view 1 with full name HQ_Sales, and the budget centre sent to
        // DiDi is expected to carry that full name.
        String data = didiRecords("\"bos_org\": [{\"id\": 300, \"name\": \"Sales\", \"number\": \"S\"}],"
                + "\"bos_org_structure\": [{\"id\": 1, \"view\": {\"id\": 1}, \"org\": {\"id\": 300}, \"fullname\": \"HQ_Sales\","
                + "  \"level\": 2}]");
        Object code = HostRunner.run(DiDiTripOrgInvoke.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"push\", \"args\": [{\"orgList\": [300]}]}"));

        assertEquals("200", code);
        assertTrue(RECEIVED.get("/river/BudgetCenter/add").contains("HQ_Sales"));
        DynamicObject mapping = MemoryStore.records("er_tripsync_datamapping").get(0);
        assertEquals(300L, mapping.getLong("innerdataid"));
        // The DiDi id "777" from the add reply is stored as the number 777, next to inner id 300
        // and data type bos_org.
        assertEquals(777L, mapping.getLong("outdataid"));
        assertEquals("bos_org", mapping.getString("datatype"));
    }

    @Test
    void cancelSendsTheApprovalIdDiDiGaveTheRequestBill() throws Exception {
        // The request bill has no trip entries; its enabled mapping row for REQ-7 holds DiDi
        // approval 555.
        String data = didiRecords("\"er_tripreqbill\": [{\"id\": 7, \"billno\": \"REQ-7\", \"tripentry\": []}],"
                + "\"er_tripsync_datamapping\": [{\"id\": 70, \"server\": \"DIDI\", \"datatype\": \"er_tripreq\","
                + "  \"number\": \"REQ-7\", \"outdataid\": 555, \"enable\": \"1\"}]");
        // syncStatus "2" takes the cancel path for bill 7.
        Object code = HostRunner.run(DiDiTripReqBillInvoke.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"push\", \"args\": [{\"billId\": 7, \"syncStatus\": \"2\"}]}"));

        assertEquals("200", code);
        // The cancel body carries the stored outdataid 555 as approval_id.
        assertEquals("555", JSON.parseObject(RECEIVED.get("/river/Approval/cancel")).getString("approval_id"));
    }

    @Test
    void cancelOfADailyVehicleBillSendsItsApprovalId() throws Exception {
        // The same cancel flow for a daily vehicle bill, whose mapping row is under datatype
        // er_dailyvehicle and bill number DV-8.
        String data = didiRecords("\"er_dailyvehiclebill\": [{\"id\": 8, \"billno\": \"DV-8\"}],"
                + "\"er_tripsync_datamapping\": [{\"id\": 80, \"server\": \"DIDI\", \"datatype\": \"er_dailyvehicle\","
                + "  \"number\": \"DV-8\", \"outdataid\": 888, \"enable\": \"1\"}]");
        Object code = HostRunner.run(DiDiTripDailyVehicleBillInvoke.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"push\", \"args\": [{\"billId\": 8, \"syncStatus\": \"2\"}]}"));

        assertEquals("200", code);
        assertEquals("888", JSON.parseObject(RECEIVED.get("/river/Approval/cancel")).getString("approval_id"));
    }

    @Test
    void createdApprovalIsMappedBesideTheApprovalMappedBefore() throws Exception {
        // Bill 8 has no mapping yet, and the existing row for REQ-7 must survive the create.
        String data = didiRecords("\"er_tripreqbill\": [{\"id\": 8, \"billno\": \"REQ-8\", \"description\": \"Visit\", \"tripentry\": []}],"
                + "\"er_tripsync_datamapping\": [{\"id\": 70, \"server\": \"DIDI\", \"datatype\": \"er_tripreq\","
                + "  \"number\": \"REQ-7\", \"outdataid\": 555, \"enable\": \"1\"}]");
        // syncStatus "1" creates an approval, and DiDi answers with approval_id 902.
        Object code = HostRunner.run(DiDiTripReqBillInvoke.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"push\", \"args\": [{\"billId\": 8, \"syncStatus\": \"1\"}]}"));

        assertEquals("200", code);
        // Sorting makes the check independent of store order: REQ-7 keeps 555 and REQ-8 gains 902.
        assertEquals(List.of("REQ-7:555", "REQ-8:902"), MemoryStore.records("er_tripsync_datamapping").stream()
                .map(m -> m.getString("number") + ":" + m.get("outdataid")).sorted().toList());
    }

    @Test
    void authLoginGivesTheLoginAddressWithDiDisAuthToken() throws Exception {
        // No users are needed; the authorize call is expected to send app key K as client_id.
        Object url = HostRunner.run(DiDiTripAuthLoginInvoke.class.getName(), JSON.parseObject(didiRecords("\"bos_user\": []")),
                JSON.parseObject("{\"method\": \"execute\", \"args\": [{}]}"));

        // The address ends with the login path and the open_auth_token OAT from the authorize
        // reply.
        assertTrue(url.toString().endsWith("/river/Auth/login?open_auth_token=OAT"));
        assertEquals("K", JSON.parseObject(RECEIVED.get("/river/Auth/authorize")).getString("client_id"));
    }

    @Test
    void pushOfAnOrgDiDiAlreadyHoldsEditsItWithoutAddingItAgain() throws Exception {
        // A mapping row already ties org 300 to DiDi budget centre 555.
        String data = didiRecords("\"bos_org\": [{\"id\": 300, \"name\": \"Sales\", \"number\": \"S\"}],"
                + "\"bos_org_structure\": [{\"id\": 1, \"view\": {\"id\": 1}, \"org\": {\"id\": 300}, \"fullname\": \"HQ_Sales\","
                + "  \"level\": 2}],"
                + "\"er_tripsync_datamapping\": [{\"id\": 70, \"server\": \"DIDI\", \"datatype\": \"bos_org\","
                + "  \"innerdataid\": 300, \"outdataid\": 555, \"enable\": \"1\"}]");
        // Cleared because RECEIVED is shared across tests and could still hold an add body from
        // the earlier org push.
        RECEIVED.clear();
        HostRunner.run(DiDiTripOrgInvoke.class.getName(), JSON.parseObject(data),
                JSON.parseObject("{\"method\": \"push\", \"args\": [{\"orgList\": [300]}]}"));

        // The edit body names the existing DiDi id 555; the server answers edit with errno 9, and
        // only the sent body is checked.
        assertEquals("555", JSON.parseObject(RECEIVED.get("/river/BudgetCenter/edit")).getString("id"));
        // No add request may reach DiDi; the message shows the body if one did.
        assertTrue(!RECEIVED.containsKey("/river/BudgetCenter/add"), RECEIVED.get("/river/BudgetCenter/add"));
    }
}
