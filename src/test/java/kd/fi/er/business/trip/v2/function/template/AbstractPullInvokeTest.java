/*
 * Drives the pull sync end to end on the in-memory host and checks what lands in MemoryStore. It
 * covers nested supplier records mapped through a plugin, an open-API push whose plugin fills the
 * invoice entry itself, and the stop rules of the paging loop. Each test builds field-mapping
 * records as JSON, often through supplier.mapping, and registers the supplier's replies by path.
 * It then starts the job through SupplierStandIn.invoke or HostRunner.run and reads back saved
 * bills, request calls and sync logs. One supplier object serves every test, so its replies and
 * calls carry over from one test to the next unless a test clears them.
 */
package kd.fi.er.business.trip.v2.function.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.openapi.TripSyncOpenApi;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** The pull template's rules, run through the jobs: nested records, a plugin that fills the record itself, and when paging stops. */
class AbstractPullInvokeTest {

    /**
     * Created once for the class and closed after all tests; its replies map and calls list are
     * shared state that the tests write and read.
     */
    private static SupplierStandIn supplier;

    @BeforeAll
    static void start() throws Exception {
        supplier = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        supplier.close();
    }

    /**
     * Reads one field of every stored record of an entity and sorts the values, so the assertions
     * don't depend on the order in which records were saved.
     */
    private static List<String> values(String entity, String field) {
        return MemoryStore.records(entity).stream().map(o -> o.getString(field)).sorted().collect(Collectors.toList());
    }

    /** Records two arrays deep are walked, and the plugin reads the siblings of each one by its real indexes. */
    @Test
    void nestedRecordsAreMappedWithTheirOwnIndexes() throws Exception {
        // Template for one settlement row; each row carries its own passenger and city, so a wrong
        // index would pull a sibling value from another row.
        String row = "{\"OrderSettlementBaseInfo\": {\"OrderID\": \"%s\", \"NewRecordId\": \"%s\", \"OrderDetailType\": \"%s\"},"
                + " \"OrderPassengerInfo\": {\"PassengerName\": \"%s\"}, \"OrderFlightInfo\": {\"ACityName\": \"%s\"}}";
        // Two outer list items, the first holding two rows and the second one row, so P3 sits at
        // outer index 1 while the mapping path spells only [0].
        supplier.replies.put("/planes", "{\"FlightOrderAccountSettlementList\": [{\"OrderSettlementList\": ["
                + String.format(row, "P1", "1", "Refund", "Ann", "SH") + ", " + String.format(row, "P2", "2", "Exchange", "Bob", "BJ")
                + "]}, {\"OrderSettlementList\": [" + String.format(row, "P3", "3", "Ticket", "Cid", "GZ") + "]}]}");
        // One key entry whose jsonfield points at the order id under [0].[0]; the plugin builds
        // the order number from that record's siblings, not from the mapped value alone.
        String entries = "[{\"id\": 1, \"billfield\": \"ordernum\", \"iskey\": true,"
                + " \"jsonfield\": \"FlightOrderAccountSettlementList.[0].OrderSettlementList.[0].OrderSettlementBaseInfo.OrderID\","
                + " \"plugin\": \"kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizOrderAndCheckingPlugin#getPlaneOrderNum\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("TripBiz", "TB_PLANECHECKING_T", "er_planecheckingbill",
                "kd.fi.er.business.trip.v2.server.tripbiz.TripBizPullCheckingOrderInvoke#execute", "pull", "/planes", entries) + "]}";

        // Runs the job for the mapping's function number with a BatchNo parameter.
        SupplierStandIn.invoke(records, "TB_PLANECHECKING_T", "{\"BatchNo\": \"B1\"}");

        // Each number joins order id, passenger, arrival city, a one-letter code the plugin
        // derives from OrderDetailType (Refund gives T, Exchange G, Ticket O) and NewRecordId; P3
        // getting its own passenger and city shows the second outer item was read at index 1.
        assertEquals(List.of("P1-Ann-SH-T-1", "P2-Bob-BJ-G-2", "P3-Cid-GZ-O-3"), values("er_planecheckingbill", "ordernum"));
    }

    /**
     * The invoice plugin, run before the key row, finds the pushed bill's invoices by the key and fills the stored bill, its
     * stored row once; the entry the mapping doesn't write (entryentity) keeps its row. A re-pull without invoices for the bill keeps
     * its stored ones.
     */
    @Test
    void aPluginThatFillsTheRecordItselfKeepsWhatItFilled() throws Exception {
        // The server record holds the secret used for the sign. Bill 60 (CB-1) already has invoice
        // N2 in row 701 and one entryentity row. Bill 61 is a second bill whose invoice N0 must
        // not turn up on bill 60. The invoice entry is listed before the key entry, so its plugin
        // runs first.
        String records = "{\"er_biz_info\": [{\"id\": 5, \"number\": \"XIECHENG\", \"appsecurity\": \"s3cret\", \"enable\": \"1\"}],"
                + " \"er_trip_fieldmapping\": [{\"id\": 1, \"number\": \"OpenApi_CheckingBill\", \"enable\": \"1\", \"porttype\": \"pull\","
                + " \"function\": {\"id\": \"er_checkingbill\", \"number\": \"er_checkingbill\"},"
                + " \"classforname\": \"kd.fi.er.business.trip.v2.function.PullInvoke#receive\", \"fieldmapentry\": ["
                + " {\"id\": 1, \"billfield\": \"invoiceentry\", \"plugin\": \"kd.fi.er.business.trip.v2.plugin.CheckBillPlugin#getInvoiceentry\"},"
                + " {\"id\": 2, \"billfield\": \"billnum\", \"jsonfield\": \"tripSync.data.[0].billnum\", \"iskey\": true}]}],"
                + " \"er_checkingbill\": [{\"id\": 60, \"billnum\": \"CB-1\", \"invoiceentry\": [{\"id\": 701, \"invoiceno\": \"N2\"}],"
                + " \"entryentity\": [{\"id\": 801, \"ordernum\": \"O-1\"}]},"
                + " {\"id\": 61, \"billnum\": \"CB-0\","
                + " \"invoiceentry\": [{\"id\": 9, \"invoiceno\": \"N0\", \"invoicecode\": \"C0\"}]}]}";
        // The second pull expects only N2 with no code, which is the bill as the records give it,
        // not as the first pull left it.
        String[][] pulls = {  // pushed data, invoices the bill keeps, N2's invoice code
            {"[{\"billnum\": \"CB-1\", \"invoiceentry\": [{\"invoiceno\": \"N2\", \"invoicecode\": \"C2\"}, {\"invoiceno\": \"N3\"}]}]", "[N2, N3]", "C2"},
            {"[{\"billnum\": \"CB-1\", \"invoiceentry\": []}]", "[N2]", null}};
        for (String[] pull : pulls) {
            JSONArray data = JSON.parseArray(pull[0]);
            JSONObject params = new JSONObject();
            params.put("service", "XIECHENG");
            params.put("method", "er_checkingbill");
            params.put("data", data);
            // The sign is the MD5 hex of the parameters in name order, written as key=value and
            // joined by &, followed by the server's appsecurity; data is rendered with the same
            // JSON text that is sent.
            params.put("sign", DigestUtils.md5Hex("data=" + data + "&method=er_checkingbill&service=XIECHENG" + "s3cret"));
            JSONObject input = new JSONObject();
            input.put("params", params);

            // Calls the open API with user 7 in the context and the records loaded into the host.
            HostRunner.run(TripSyncOpenApi.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"), input);

            List<DynamicObject> rows = MemoryStore.find("er_checkingbill", 60L).getDynamicObjectCollection("invoiceentry");
            // The sorted numbers [N2, N3], rather than three rows, show that the pushed N2 reused
            // stored row 701 instead of adding a row.
            assertEquals(pull[1], rows.stream().map(r -> r.getString("invoiceno")).sorted().collect(Collectors.toList()).toString(), pull[0]);
            // get() throws if N2 is gone, so this line also checks that the stored invoice
            // survives; its code is C2 only when the pull sent one.
            assertEquals(pull[2], rows.stream().filter(r -> "N2".equals(r.getString("invoiceno"))).findFirst().get().getString("invoicecode"));
            // entryentity is not in the mapping, so its stored row must come through unchanged.
            assertEquals("O-1", MemoryStore.find("er_checkingbill", 60L).getDynamicObjectCollection("entryentity").get(0).getString("ordernum"));
        }
    }

    /** Pages are asked for until one is empty or repeats the one before; a request without a page is sent once; one log a request; an error answer fails. */
    @Test
    void pagingStopsOnAnEmptyOrRepeatedPageAndAnErrorAnswerFails() throws Exception {
        // The two query entries send pageNo (starting at 1) and sign with their defaults; the key
        // entry maps each order id into ordernum, so a repeated order is saved once.
        String paged = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"pageNo\", \"defaultvalue\": \"1\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].amapOrderId\", \"iskey\": true}]";
        // Reply template with code "1"; the last run answers "500" instead, which is the error
        // case.
        String order = "{\"code\": \"1\", \"orders\": [{\"amapOrderId\": \"%s\"}]}";
        // Run 1 stops on an empty page, and run 2 on a page equal to the first. Run 3 renames
        // pageNo to month, so the request carries no page and A-2 is never fetched. Run 4 fails on
        // code 500 and saves nothing.
        String[][] runs = {  // entries, replies of the 1st and 2nd request, requests made, orders saved, last log status
            {paged, String.format(order, "A-1"), "{\"code\": \"1\", \"orders\": []}", "2", "[A-1]", "A"},
            {paged, String.format(order, "A-1"), String.format(order, "A-1"), "2", "[A-1]", "A"},
            {paged.replace("pageNo", "month"), String.format(order, "A-1"), String.format(order, "A-2"), "1", "[A-1]", "A"},
            {paged, "{\"code\": \"500\", \"message\": \"denied\"}", "", "1", "[]", "B"}};
        for (String[] run : runs) {
            // calls keeps growing across runs and tests, so it is emptied before each count.
            supplier.calls.clear();
            // The suffixes #1 and #2 select the replies to the first and second request on
            // /orders.
            supplier.replies.put("/orders#1", run[1]);
            supplier.replies.put("/orders#2", run[2]);
            String records = "{\"er_trip_fieldmapping\": [" + supplier.mapping("GAODE", "G_ORDER_T", "er_vehiclebill",
                    "kd.fi.er.business.trip.v2.server.gtrip.GtripSyncOrderInvoke#execute", "pull", "/orders", run[0]) + "]}";

            SupplierStandIn.invoke(records, "G_ORDER_T", "{}");

            assertEquals(Integer.parseInt(run[3]), supplier.calls.size(), run[1]);
            // One er_tripsynclog record is expected per request, counted for this run alone.
            assertEquals(Integer.parseInt(run[3]), MemoryStore.records("er_tripsynclog").size(), run[1]);
            // When a second request is made it must ask for page 2, the default 1 plus one.
            assertTrue(supplier.calls.size() < 2 || supplier.calls.get(1).contains("pageNo=2"));
            assertEquals(run[4], values("er_vehiclebill", "ordernum").toString());
            List<DynamicObject> logs = MemoryStore.records("er_tripsynclog");
            // The newest log reads A after the successful runs and B after the error answer.
            assertEquals(run[5], logs.get(logs.size() - 1).getString("status"), run[1]);
        }
    }
}
