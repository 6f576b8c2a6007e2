/*
 * Runs DiDi invoke jobs end to end against a SupplierStandIn that answers each request path with a
 * canned reply and records what was sent. Each test builds a JSON record set holding an
 * er_trip_fieldmapping row (supplier, mapping number, entity, invoke method, push or pull, path,
 * field entries) plus the business records it reads. It then runs the mapping through
 * SupplierStandIn.invoke, or a utility method through HostRunner.run. Finally it checks the
 * captured request and the rows left in MemoryStore. Signatures are checked by recomputing md5
 * over the sent pairs in key order with sign_key appended.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;

/** DiDi token, organisation sync, requisition push, order pull, invoice application and hotel booking. */
class DtripInvokeJobsTest {

    /**
     * Prefix for the "Class#method" names the mappings point their invoke at.
     */
    private static final String PKG = "kd.fi.er.business.trip.v2.server.dtrip.";
    /**
     * One instance serves every test; it is created once and closed once, so per-test state must
     * be cleared in reset.
     */
    private static SupplierStandIn didi;

    @BeforeAll
    static void start() throws Exception {
        didi = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        didi.close();
    }

    @BeforeEach
    void reset() {
        // Emptying all three maps before each test keeps one test's replies or captured bodies
        // from satisfying another's assertions.
        didi.calls.clear();
        didi.received.clear();
        didi.replies.clear();
    }

    @Test
    void tokenIsFetchedSignedAndThenServedFromTheCache() throws Exception {
        // The only /auth reply: a second request would be captured in received again, which the
        // last assertion rules out.
        didi.replies.put("/auth", "{\"access_token\": \"tok-1\", \"expires_in\": 1800}");
        // Entry 1 copies the supplier's appkey into client_id. Entry 2 has no bill field, so sign
        // gets its default KEY, which is used as the signing key. The test at the end shows sign
        // becomes md5 of the pairs, not the literal KEY.
        String entries = "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"client_id\"},"
                + " {\"id\": 2, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_TOKEN", "er_biz_info",
                PKG + "DtripTokenInvoke#execute", "push", "/auth", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"DIDI\", \"appkey\": \"didi-app\", \"enable\": \"1\"}]}";

        // invoke returns a list whose first element is a map; its data entry holds the job's
        // answers.
        List<?> first = (List<?>) ((Map<?, ?>) ((List<?>) SupplierStandIn.invoke(records, "D_TOKEN", "{}")).get(0)).get("data");
        // The body is removed rather than read, so the isEmpty check below proves the second run
        // sent nothing.
        JSONObject sent = JSON.parseObject(didi.received.remove("/auth"));
        // Same mapping, same records: this answer can only come from the cached token.
        List<?> second = (List<?>) ((Map<?, ?>) ((List<?>) SupplierStandIn.invoke(records, "D_TOKEN", "{}")).get(0)).get("data");

        // Pairs are joined in key order, excluding sign: client_id=didi-app, then sign_key=KEY.
        assertEquals(SupplierStandIn.md5("client_id=didi-app&sign_key=KEY"), sent.getString("sign"));
        assertEquals("tok-1", JSON.parseObject(JSON.toJSONString(first.get(0))).getString("access_token"));
        assertEquals("tok-1", JSON.parseObject(JSON.toJSONString(second.get(0))).getString("access_token"));
        assertTrue(didi.received.isEmpty());
    }

    @Test
    void createdOrganisationIsMappedAndThenUpdated() throws Exception {
        // The create reply's data.id 8800 is what ends up as outdataid in the mapping row.
        didi.replies.put("/budget/create", "{\"errno\": 0, \"data\": {\"id\": 8800}}");
        didi.replies.put("/budget/update", "{\"errno\": 0}");
        String entries = "[{\"id\": 1, \"billfield\": \"org\", \"jsonfield\": \"out_budget_id\"},"
                + " {\"id\": 2, \"jsonfield\": \"name\", \"defaultvalue\": \"Dept\"},"
                + " {\"id\": 3, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        // Both mappings share the entries, but only D_ORG_T is run. The /budget/update capture
        // asserted below shows that creation goes on to run the D_SyncOrg_Update mapping.
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_ORG_T", "bos_org_structure",
                PKG + "DtripOrgCreateInvoke#execute", "push", "/budget/create", entries) + ", "
                + didi.mapping("DIDI", "D_SyncOrg_Update", "bos_org_structure", PKG + "DtripOrgUpdateInvoke#execute",
                "push", "/budget/update", entries) + "],"
                + " \"bos_org_structure\": [{\"id\": 1, \"org\": {\"id\": 300}, \"level\": 1, \"parent\": 0}]}";

        SupplierStandIn.invoke(records, "D_ORG_T", "{\"isScheduledTask\": false}");

        JSONObject sent = JSON.parseObject(didi.received.get("/budget/create"));
        assertEquals(300L, sent.getLongValue("out_budget_id"));
        // Key order gives name=Dept, then out_budget_id=300, then sign_key=KEY.
        assertEquals(SupplierStandIn.md5("name=Dept&out_budget_id=300&sign_key=KEY"), sent.getString("sign"));
        // The data mapping row ties the internal org id 300 to DiDi's id 8800.
        DynamicObject mapped = MemoryStore.records("er_tripsync_datamapping").get(0);
        assertEquals(300L, mapped.getLong("innerdataid"));
        assertEquals(8800L, mapped.getLong("outdataid"));
        assertEquals(300L, JSON.parseObject(didi.received.get("/budget/update")).getLongValue("out_budget_id"));
    }

    /** Each requisition is its own request; each trip row a trip of it; the return trip follows the last one. */
    @Test
    void requisitionGetsAReturnTripAndItsApprovalIsMapped() throws Exception {
        // Both requisitions need a successful reply carrying an approval_id, or the two mapping
        // rows checked at the end would not be written.
        didi.replies.put("/approval#1", "{\"errno\": 0, \"data\": {\"approval_id\": \"AP-8\"}}");
        didi.replies.put("/approval", "{\"errno\": 0, \"data\": {\"approval_id\": \"AP-1\"}}");
        // The [0] in each path is a template: each trip entry row becomes one element of
        // travel_detail.trips.
        String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"out_approval_id\"},"
                + " {\"id\": 2, \"billfield\": \"tripentry.from.name\", \"jsonfield\": \"travel_detail.trips.[0].departure_city\"},"
                + " {\"id\": 3, \"billfield\": \"tripentry.to.name\", \"jsonfield\": \"travel_detail.trips.[0].destination_city\"},"
                + " {\"id\": 4, \"billfield\": \"tripentry.enddate\", \"jsonfield\": \"travel_detail.trips.[0].end_date\"},"
                + " {\"id\": 5, \"jsonfield\": \"travel_detail.trips.[0].trip_type\", \"defaultvalue\": \"1\"}]";
        // SQ-9's two rows form a chain: the second row departs from the first row's destination.
        String trips = "[{\"id\": 1, \"from\": {\"id\": 1, \"name\": \"北京\"}, \"to\": {\"id\": 2, \"name\": \"上海\"}, \"enddate\": \"2024-05-03\"},"
                + " {\"id\": 2, \"from\": {\"id\": 2, \"name\": \"上海\"}, \"to\": {\"id\": 3, \"name\": \"广州\"}, \"enddate\": \"2024-05-06\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_REQ_T", "er_tripreqbill_inter",
                PKG + "DtripSyncReqInvoke#execute", "push", "/approval", entries) + "],"
                + " \"er_tripreqbill_inter\": [{\"id\": 8, \"billno\": \"SQ-8\", \"tripentry\": [{\"id\": 3, \"enddate\": \"2024-05-01\"}]},"
                + " {\"id\": 9, \"billno\": \"SQ-9\", \"tripentry\": " + trips + "}]}";

        SupplierStandIn.invoke(records, "D_REQ_T", "{}");

        // This body holds SQ-9's request: its two rows plus the added return trip give the three
        // trips asserted next.
        JSONObject sent = JSON.parseObject(didi.received.get("/approval"));
        // travel_detail is sent as JSON text, so it is parsed a second time.
        JSONArray sentTrips = JSON.parseObject(sent.getString("travel_detail")).getJSONArray("trips");
        assertEquals(3, sentTrips.size());
        assertEquals("上海", sentTrips.getJSONObject(1).getString("departure_city"));
        // The return trip departs from the last row's destination and ends at the first row's
        // departure city.
        assertEquals("广州", sentTrips.getJSONObject(2).getString("departure_city"));
        assertEquals("北京", sentTrips.getJSONObject(2).getString("destination_city"));
        // The return trip starts on the end date of the last row.
        assertEquals(sentTrips.getJSONObject(1).getString("end_date"), sentTrips.getJSONObject(2).getString("start_date"));
        // The return trip also gets the default trip_type from entry 5.
        assertEquals("1", sentTrips.getJSONObject(2).getString("trip_type"));
        // Sorting the bill numbers keeps the check independent of the order in which the store
        // returns rows.
        assertEquals(List.of("SQ-8", "SQ-9"), MemoryStore.records("er_tripsync_datamapping").stream().map(m -> m.getString("number"))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void invoiceApplicationIsSignedAndSent() throws Exception {
        didi.replies.put("/invoice", "{\"errno\": 0}");
        String entries = "[{\"id\": 1, \"billfield\": \"ordernum\", \"jsonfield\": \"order_id\"},"
                + " {\"id\": 2, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        // The invoke class is in the invoicerequest subpackage, hence the extra segment after PKG.
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_INVOICE_T", "er_vehiclebill",
                PKG + "invoicerequest.DtripInvoiceRequestInvoke#execute", "push", "/invoice", entries) + "],"
                + " \"er_vehiclebill\": [{\"id\": 4, \"ordernum\": \"V-4\"}]}";

        SupplierStandIn.invoke(records, "D_INVOICE_T", "{}");

        JSONObject sent = JSON.parseObject(didi.received.get("/invoice"));
        assertEquals("V-4", sent.getString("order_id"));
        assertEquals(SupplierStandIn.md5("order_id=V-4&sign_key=KEY"), sent.getString("sign"));
        // With errno 0 the sync log row is written with status A.
        assertEquals("A", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
    }

    /** Orders: a refund of a plane order marks the stored original order's ticket as refunded. */
    @Test
    void orderPullForARequisitionMarksTheRefundedTicket() throws Exception {
        // One refund record R-2 whose parent_order_id P-1 matches the stored plane bill below.
        didi.replies.put("/orders", "{\"errno\": 0, \"data\": {\"last_id\": \"\", \"records\": [{\"order_id\": \"R-2\","
                + " \"status\": \"50202\", \"parent_order_id\": \"P-1\"}]}}");
        // The query entries fill the request and the iskey entry matches pulled records to stored
        // bills by ordernum. With a reqnum parameter, the signature below covers only
        // out_requisition_id, so the start_date default is not part of the signed request.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"start_date\", \"defaultvalue\": \"2024-05-01\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"data.records.[0].order_id\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"orderstatus\", \"jsonfield\": \"data.records.[0].status\"},"
                + " {\"id\": 5, \"billfield\": \"parentordernum\", \"jsonfield\": \"data.records.[0].parent_order_id\"}]";
        // P-1 is stored as its own parent with ticketstatus NORMAL, so the refund's parent lookup
        // finds it.
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_ORDER_T", "er_planebill",
                PKG + "DtripSyncOrderInvoke#execute", "pull", "/orders", entries) + "],"
                + " \"er_planebill\": [{\"id\": 70, \"ordernum\": \"P-1\", \"parentordernum\": \"P-1\", \"ticketstatus\": \"NORMAL\"}]}";

        SupplierStandIn.invoke(records, "D_ORDER_T", "{\"reqnum\": \"SQ-9\"}");

        JSONObject sent = JSON.parseObject(didi.received.get("/orders"));
        assertEquals("SQ-9", sent.getString("out_requisition_id"));
        assertEquals(SupplierStandIn.md5("out_requisition_id=SQ-9&sign_key=KEY"), sent.getString("sign"));
        // R-2 does not match any stored ordernum, so it is added: P-1 plus R-2 make two rows.
        assertEquals(2, MemoryStore.records("er_planebill").size());
        // The original order's ticket status is rewritten to REFOUND, spelled as the code writes
        // it.
        assertEquals("REFOUND", MemoryStore.find("er_planebill", 70L).getString("ticketstatus"));
    }

    /** A single hotel booking call sends its price list as JSON text, signed, once. */
    @Test
    void hotelBookingCallSendsItsPricesAsTextOnce() throws Exception {
        didi.replies.put("/hotel/order", "{\"errno\": 0, \"data\": {\"order_id\": \"H-1\"}}");
        // The [0] in price_json builds a one-element array from the default price.
        String entries = "[{\"id\": 1, \"jsonfield\": \"hotel_id\", \"defaultvalue\": \"HT\"},"
                + " {\"id\": 2, \"jsonfield\": \"price_json.[0].price\", \"defaultvalue\": \"300\"},"
                + " {\"id\": 3, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_HOTEL_T", "er_triplogin",
                PKG + "DtripHotelDistributionCommonInvoke#execute", "push", "/hotel/order", entries) + "]}";

        List<?> answers = (List<?>) ((Map<?, ?>) ((List<?>) SupplierStandIn.invoke(records, "D_HOTEL_T", "{}")).get(0)).get("data");

        JSONObject sent = JSON.parseObject(didi.received.get("/hotel/order"));
        // price_json is sent as a JSON string field rather than a nested array.
        assertEquals("[{\"price\":\"300\"}]", sent.getString("price_json"));
        // The signed text contains that JSON string verbatim as the value of price_json.
        assertEquals(SupplierStandIn.md5("hotel_id=HT&price_json=[{\"price\":\"300\"}]&sign_key=KEY"), sent.getString("sign"));
        // A single answer shows the booking request was made once.
        assertEquals(1, answers.size());
        assertEquals("H-1", ((JSONObject) answers.get(0)).getJSONObject("data").getString("order_id"));
    }

    /** Bill summaries: only the requested org's non-root bills with non-zero rows of the operation type are stored. */
    @Test
    void billSummaryPullKeepsTheRequestedOrgsBills() throws Exception {
        // B0 is a root (pid 0). B1 belongs to org 300 with one non-zero 202 row and one 201 row.
        // B2 belongs to org 999. B3 belongs to org 300 but has only zero amounts. Only B1 is
        // expected to survive the filters.
        didi.replies.put("/bills", "{\"errno\": 0, \"data\": {\"list\": ["
                + "{\"bill_id\": \"B0\", \"pid\": \"0\", \"out_budget_id\": \"300\"},"
                + "{\"bill_id\": \"B1\", \"pid\": \"B0\", \"out_budget_id\": \"300\", \"sub_bill_summary\": ["
                + "  {\"business_type\": \"202\", \"amount_money\": 10, \"refund_amount\": 0},"
                + "  {\"business_type\": \"201\", \"amount_money\": 5, \"refund_amount\": 0}]},"
                + "{\"bill_id\": \"B2\", \"pid\": \"B0\", \"out_budget_id\": \"999\"},"
                + "{\"bill_id\": \"B3\", \"pid\": \"B0\", \"out_budget_id\": \"300\", \"sub_bill_summary\": ["
                + "  {\"business_type\": \"202\", \"amount_money\": 0, \"refund_amount\": 0}]}]}}");
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 2, \"billfield\": \"billnum\", \"jsonfield\": \"data.list.[0].bill_id\", \"iskey\": true},"
                + " {\"id\": 3, \"billfield\": \"remark\", \"jsonfield\": \"data.list.[0].sub_bill_summary\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_CHECK_T", "er_checkingbill",
                PKG + "DtripSyncCheckInvoke#execute", "pull", "/bills", entries) + "]}";

        // org and operationtype are the filter parameters the job applies to the pulled list.
        SupplierStandIn.invoke(records, "D_CHECK_T", "{\"org\": \"300\", \"operationtype\": \"2\"}");

        // No other pairs are filled, so the signature covers sign_key=KEY alone.
        assertEquals(SupplierStandIn.md5("sign_key=KEY"), JSON.parseObject(didi.received.get("/bills")).getString("sign"));
        List<DynamicObject> bills = MemoryStore.records("er_checkingbill");
        assertEquals(1, bills.size());
        assertEquals("B1", bills.get(0).getString("billnum"));
        // Of B1's two summary rows only one is kept in remark, the one matching the requested
        // operation type.
        assertEquals(1, JSON.parseArray(bills.get(0).getString("remark")).size());
    }

    /** Accounting orgs: accounting organisations are pushed as budget centres, then updated by their ids. */
    @Test
    void accountingOrganisationsArePushedThenUpdated() throws Exception {
        didi.replies.put("/acc/create", "{\"errno\": 0}");
        didi.replies.put("/acc/update", "{\"errno\": 0}");
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"out_budget_id\"},"
                + " {\"id\": 2, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]";
        // Create and update mappings share entries; only D_ACC_T is run, yet both paths receive a
        // request.
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_ACC_T", "bos_org",
                PKG + "DtripAccountingOrgCreateInvoke#execute", "push", "/acc/create", entries) + ", "
                + didi.mapping("DIDI", "D_SyncAccountOrg_Update", "bos_org", PKG + "DtripAccountingOrgUpdateInvoke#execute",
                "push", "/acc/update", entries) + "],"
                + " \"bos_org\": [{\"id\": 100, \"number\": \"C100\"}, {\"id\": 101, \"number\": \"C101\"}]}";

        // The id parameter selects org 100, so only C100 is pushed even though C101 is also
        // present.
        SupplierStandIn.invoke(records, "D_ACC_T", "{\"id\": 100}");

        assertEquals("C100", JSON.parseObject(didi.received.get("/acc/create")).getString("out_budget_id"));
        // The update body is signed over C100 too, so it was built for the same org.
        assertEquals(SupplierStandIn.md5("out_budget_id=C100&sign_key=KEY"),
                JSON.parseObject(didi.received.get("/acc/update")).getString("sign"));
    }

    /** Checking: checking rows of a requisition are stored under their check number. */
    @Test
    void checkingPullForARequisitionStoresTheRows() throws Exception {
        // One checking row linking order R-5 to check number CK-1.
        didi.replies.put("/checking", "{\"errno\": 0, \"data\": {\"last_id\": \"L9\", \"records\": [{\"order_id\": \"R-5\","
                + " \"bill_no\": \"CK-1\"}]}}");
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"end_date\", \"defaultvalue\": \"2024-05-31\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"data.records.[0].order_id\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"checkingbillnum\", \"jsonfield\": \"data.records.[0].bill_no\"}]";
        // No records are preloaded, so the stored row can only come from the pulled reply.
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_CHECKING_T", "er_vehiclecheckingbill",
                PKG + "DtripSyncCheckingInvoke#execute", "pull", "/checking", entries) + "]}";

        SupplierStandIn.invoke(records, "D_CHECKING_T", "{\"reqnum\": \"SQ-9\"}");

        JSONObject sent = JSON.parseObject(didi.received.get("/checking"));
        // As in the order pull, a reqnum parameter leaves the end_date default out of the signed
        // request.
        assertEquals(SupplierStandIn.md5("out_requisition_id=SQ-9&sign_key=KEY"), sent.getString("sign"));
        DynamicObject row = MemoryStore.records("er_vehiclecheckingbill").get(0);
        assertEquals("R-5", row.getString("ordernum"));
        assertEquals("CK-1", row.getString("checkingbillnum"));
    }

    /** Flight search: an offer's total and service fee keep their cents. */
    @Test
    void flightOfferKeepsTheCentsOfItsTotal() throws Exception {
        // Prices are in cents: 85050 sale + 5000 fuel + 5000 construction = 95050, which becomes
        // 950.5. The service fee 1550 becomes 15.5 and is not part of the total.
        didi.replies.put("/flight/search", "{\"errno\": 0, \"data\": {\"flight_list\": [{\"flight_info\": {\"route_list\": [{"
                + "\"airline_info\": {\"flight_number\": \"CA1\", \"is_share_flight\": 0, \"is_meal_included\": 0, \"flight_duration_seconds\": 7200},"
                + " \"departure_info\": {}, \"arrival_info\": {}, \"stop_info\": {\"is_stop\": 0}}]},"
                + " \"price_list\": [{\"flight_route_price_list\": [{\"flight_number\": \"CA1\", \"adult_price_info\": {\"cabin_name\": \"\u7ecf\u6d4e\u8231\","
                + " \"sale_price\": 85050, \"fuel_cost\": 5000, \"construction_cost\": 5000, \"es_service_fee\": 1550}}]}]}]}}");
        // The requisition's only trip row goes from city 1 to city 2, which the er_city codes
        // resolve.
        String records = "{\"er_trip_fieldmapping\": [" + didi.mapping("DIDI", "D_FlightSearch", "er_triplogin",
                PKG + "DtripPlaneDistributionCommonInvoke#execute", "push", "/flight/search",
                "[{\"id\": 1, \"jsonfield\": \"sign\", \"defaultvalue\": \"KEY\"}]") + "],"
                + " \"er_city\": [{\"id\": 1, \"code\": \"SZX\"}, {\"id\": 2, \"code\": \"PEK\"}],"
                + " \"er_tripreqbill\": [{\"id\": 9, \"tripentry\": [{\"id\": 91, \"from\": {\"id\": 1}, \"to\": {\"id\": 2}, \"startdate\": \"2026-05-01\"}]}]}";

        // flightSearch is called directly with user 7 in the context. The first argument is a
        // reference that resolves to requisition 9; the other two are empty maps.
        List<?> offers = (List<?>) HostRunner.run(DtripDistributionUtils.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"flightSearch\", \"args\": [{\"$record\": \"er_tripreqbill\", \"id\": 9}, {}, {}]}"));

        JSONObject offer = (JSONObject) offers.get(0);
        // toPlainString shows the value has no trailing zero and no rounding away of the cents.
        assertEquals("950.5", offer.getBigDecimal("total_amount").toPlainString());
        assertEquals("15.5", offer.getBigDecimal("es_service_fee").toPlainString());
    }
}
