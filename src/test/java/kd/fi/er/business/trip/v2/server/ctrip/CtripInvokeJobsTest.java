/*
 * Drives six XIECHENG connectors through SupplierStandIn.invoke against one shared
 * SupplierStandIn. Its replies and received maps are cleared before every test, so each test sets
 * only its own paths and can prove that nothing was sent. Each test builds an er_trip_fieldmapping
 * record with ctrip.mapping beside the tables the connector reads, then invokes it by mapping
 * number with a JSON parameter string. It then checks the request body, the returned data and the
 * records written to MemoryStore. MemoryStore is not reset in this class, so reads go by position
 * within a table, by a filter, or by id.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Ctrip ticket, employee, request, budget, invoice and account-opening connectors run through TripCommonUtil.invoke. */
class CtripInvokeJobsTest {

    private static final String PKG = "kd.fi.er.business.trip.v2.server.ctrip.";
    private static SupplierStandIn ctrip;

    @BeforeAll
    static void start() throws Exception {
        ctrip = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        ctrip.close();
    }

    @BeforeEach
    void reset() {
        ctrip.received.clear();
        ctrip.replies.clear();
    }

    /**
     * Unwraps the result of invoke: the first element of the returned list, then its "data" entry.
     */
    private static Object data(Object results) {
        return ((Map<?, ?>) ((List<?>) results).get(0)).get("data");
    }

    @Test
    void ticketIsFetchedOnceAndThenServedFromTheCache() throws Exception {
        ctrip.replies.put("/ticket", "{\"Status\": {\"Success\": true}, \"Ticket\": \"T-1\"}");
        String entries = "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"appKey\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_TICKET", "er_biz_info",
                PKG + "CtripTicketInvoke#execute", "push", "/ticket", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"XIECHENG\", \"appkey\": \"ticket-app\", \"enable\": \"1\"}]}";

        // The first call reaches /ticket, and its body carries the appkey taken from the
        // er_biz_info row.
        Object first = data(SupplierStandIn.invoke(records, "C_TICKET", "{}"));
        assertEquals("ticket-app", JSON.parseObject(ctrip.received.get("/ticket")).getString("appKey"));
        // Clearing received here lets the isEmpty check at the end prove that the second call sent
        // no request.
        ctrip.received.clear();
        Object second = data(SupplierStandIn.invoke(records, "C_TICKET", "{}"));

        // The first result is read as a JSONObject directly. The second is round-tripped through
        // JSON text, so only its Ticket value is checked, not its Java type.
        assertEquals("T-1", ((JSONObject) ((List<?>) first).get(0)).getString("Ticket"));
        assertEquals("T-1", JSON.parseObject(JSON.toJSONString(((List<?>) second).get(0))).getString("Ticket"));
        assertTrue(ctrip.received.isEmpty());
    }

    @Test
    void employeesArePushed() throws Exception {
        ctrip.replies.put("/employee", "{\"Result\": \"Success\"}");
        // Both entries name index 0 of AuthenticationInfoList, yet the two bos_user rows yield two
        // elements, the second at index 1.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"AuthenticationInfoList.[0].EmployeeID\"},"
                + " {\"id\": 2, \"billfield\": \"name\", \"jsonfield\": \"AuthenticationInfoList.[0].Name\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_USER", "bos_user",
                PKG + "CtripUserInvoke#execute", "push", "/employee", entries) + "],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\", \"name\": \"Ann\"}, {\"id\": 12, \"number\": \"U2\", \"name\": \"Bob\"}]}";

        SupplierStandIn.invoke(records, "C_USER", "{}");

        JSONObject sent = JSON.parseObject(ctrip.received.get("/employee"));
        assertEquals("Bob", sent.getJSONArray("AuthenticationInfoList").getJSONObject(1).getString("Name"));
        assertEquals("A", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
    }

    /** The push (trip dates as yyyy-MM-dd, also all trip rows' dates in one array) is logged under its bill number; one that Ctrip refuses (Status.Success false) is logged as failed. */
    @Test
    void requestIsPushedAndLoggedUnderItsBillNumber() throws Exception {
        ctrip.replies.put("/approval", "{\"Status\": {\"Success\": true}}");
        // Entry 2 puts the trip date into a single object field. Entry 3 maps the same bill field
        // onto an array path, so every tripentry row's date is collected into DepartDates.
        String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"Request.ApprovalNumber\"},"
                + " {\"id\": 2, \"billfield\": \"tripentry.startdate\", \"jsonfield\": \"Request.FlightEndorsementDetails.[0].DepartBeginDate\"},"
                + " {\"id\": 3, \"billfield\": \"tripentry.startdate\", \"jsonfield\": \"Request.DepartDates\"}]";
        // Bill 10 has no tripentry and is never selected, because the parameter string names id 9.
        String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_REQ", "er_tripreqbill",
                PKG + "CtripReqInvoke#execute", "push", "/approval", entries) + "],"
                + " \"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-9\", \"tripentry\": [{\"id\": 91, \"startdate\": \"2026-01-10\"}]},"
                + " {\"id\": 10, \"billno\": \"SQ-10\"}]}";

        SupplierStandIn.invoke(records, "C_REQ", "{\"id\": 9, \"billno\": \"SQ-9\"}");

        JSONObject request = JSON.parseObject(ctrip.received.get("/approval")).getJSONObject("Request");
        assertEquals("SQ-9", request.getString("ApprovalNumber"));
        assertEquals("2026-01-10", request.getJSONArray("FlightEndorsementDetails").getJSONObject(0).getString("DepartBeginDate"));
        assertEquals("2026-01-10", request.getJSONArray("DepartDates").getString(0));
        DynamicObject log = MemoryStore.records("er_tripsynclog").get(0);
        assertEquals("SQ-9", log.getString("billno"));
        assertEquals("A", log.getString("status"));

        // Rerun of the same bill with Success false in the reply. Afterwards, the first log record
        // reads status B.
        ctrip.replies.put("/approval", "{\"Status\": {\"Success\": false, \"Message\": \"denied\"}}");
        SupplierStandIn.invoke(records, "C_REQ", "{\"id\": 9, \"billno\": \"SQ-9\"}");
        assertEquals("B", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
    }

    @Test
    void budgetIsPushedOnlyWhileTheBudgetInterfaceIsOn() throws Exception {
        ctrip.replies.put("/budget", "{\"Status\": {\"Success\": true}}");
        String entries = "[{\"id\": 1, \"billfield\": \"billno\", \"jsonfield\": \"PreApprovalNo\"},"
                + " {\"id\": 2, \"billfield\": \"approveamount\", \"jsonfield\": \"Amount\"}]";
        String mapping = ctrip.mapping("XIECHENG", "C_BUDGET_T", "er_tripreqbill", PKG + "CtripBudgetInvoke#execute",
                "push", "/budget", entries);
        String bills = "\"er_tripreqbill\": [{\"id\": 9, \"billno\": \"SQ-9\", \"approveamount\": 300}]";

        // With no er_tripsync_setting row at all, the connector returns null data and sends
        // nothing to /budget.
        Object off = data(SupplierStandIn.invoke("{\"er_trip_fieldmapping\": [" + mapping + "], " + bills + "}", "C_BUDGET_T", "{}"));
        assertNull(off);
        assertTrue(ctrip.received.isEmpty());

        // The Ctrip_budget_interface setting with value "true" is what switches the push on.
        SupplierStandIn.invoke("{\"er_trip_fieldmapping\": [" + mapping + "], " + bills + ", \"er_tripsync_setting\":"
                + " [{\"id\": 1, \"number\": \"Ctrip_budget_interface\", \"value\": \"true\"}]}", "C_BUDGET_T", "{}");
        JSONObject sent = JSON.parseObject(ctrip.received.get("/budget"));
        assertEquals("SQ-9", sent.getString("PreApprovalNo"));
        assertEquals(300, sent.getIntValue("Amount"));
    }

    /** The opened main account is stored as a supplier record and as the corporate account setting. */
    @Test
    void autoOpeningStoresTheAccountAndTheCorporateSetting() throws Exception {
        // The reply supplies the new account's AppKey, the CtripCorpID, and the AccountID of its
        // main account.
        ctrip.replies.put("/open", "{\"ErrorCode\": 0, \"AppKey\": \"AK-9\", \"CtripCorpID\": \"corp-9\","
                + " \"AccountList\": [{\"AccountID\": 4711}]}");
        // Entries 1 to 3 are query entries that fill the request from their defaults. Entries 4 to
        // 6 map the reply into a new er_biz_info row: AccountID goes to name, AppKey to appkey,
        // and the fixed XIECHENG_MAIN goes to number.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"CorpPushConfigList.[0].PushUrl\", \"defaultvalue\": \"u\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"jsonfield\": \"PlatformId\", \"defaultvalue\": \"P\"},"
                + " {\"id\": 3, \"maptype\": \"query\", \"jsonfield\": \"PlatformSN\", \"defaultvalue\": \"S\"},"
                + " {\"id\": 4, \"billfield\": \"name\", \"jsonfield\": \"AccountList.[0].AccountID\"},"
                + " {\"id\": 5, \"billfield\": \"appkey\", \"jsonfield\": \"AppKey\"},"
                + " {\"id\": 6, \"billfield\": \"number\", \"defaultvalue\": \"XIECHENG_MAIN\"}]";
        // The mapping runs in the pull direction. The existing XIECHENG row holds the platformsn
        // SN-1 that the new account row is expected to carry.
        String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_AUTOOPEN", "er_biz_info",
                PKG + "CtripTripAutoOpenedInvoke#execute", "pull", "/open", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"XIECHENG\", \"name\": \"Ctrip\", \"enable\": \"1\","
                + " \"platformsn\": \"SN-1\", \"platformid\": \"PID-1\"}],"
                + " \"bos_org\": [{\"id\": 100, \"number\": \"ROOT\", \"name\": \"Root\"}]}";

        SupplierStandIn.invoke(records, "C_AUTOOPEN", "{}");

        JSONObject sent = JSON.parseObject(ctrip.received.get("/open"));
        // Only index 0 of CorpPushConfigList is mapped, so an element at index 1 with ConfigType
        // "2" shows the connector adding a second push config itself.
        assertEquals("2", sent.getJSONArray("CorpPushConfigList").getJSONObject(1).getString("ConfigType"));
        DynamicObject account = MemoryStore.records("er_biz_info").stream()
                .filter(o -> "XIECHENG_MAIN".equals(o.getString("number"))).findFirst().get();
        assertEquals("AK-9", account.getString("appkey"));
        assertEquals("SN-1", account.getString("platformsn"));
        // CtripCorpID becomes the setting's number, and AccountID 4711 becomes mainaccountname in
        // its first entry row, as text.
        DynamicObject setting = MemoryStore.records("er_corpaccountsetting").get(0);
        assertEquals("corp-9", setting.getString("number"));
        assertEquals("4711", setting.getDynamicObjectCollection("entryentity").get(0).getString("mainaccountname"));
    }

    /** The pulled settlement bill's itinerary links reach the plane checking row and its order by ticket number. */
    @Test
    void invoicePullLinksTheItineraryToThePlaneOrder() throws Exception {
        ctrip.replies.put("/invoices", "{\"Status\": {\"Success\": true}, \"data\": [{\"billNo\": \"CB-1\"}]}");
        ctrip.replies.put("/t100.pdf", "%PDF-T");
        // The invoice file is served by the same server, so the invoice row's downloadurl resolves
        // to base() plus /t100.pdf.
        String file = ctrip.base() + "/t100.pdf";
        // Entry 1 sends billnum as AccountBillNo in the request. Entry 2 is marked iskey, so it
        // matches the reply's billNo to the existing checking bill CB-1.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"billnum\", \"jsonfield\": \"AccountBillNo\"},"
                + " {\"id\": 2, \"billfield\": \"billnum\", \"jsonfield\": \"data.[0].billNo\", \"iskey\": true}]";
        // Link chain: invoice row ticketno T100 leads to plane checking row 61, which has
        // checkingbillnum CB-1 and ticketnum T100. Row 61's ordernum O-1 then leads to plane order
        // 62.
        String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_INVOICE_T", "er_checkingbill",
                PKG + "CtripSyncInvoiceInvoke#execute", "pull", "/invoices", entries) + "],"
                + " \"er_checkingbill\": [{\"id\": 60, \"billnum\": \"CB-1\", \"invoiceentry\": [{\"id\": 1, \"invoiceno\": \"N1\","
                + " \"invoicetype\": \"1\", \"ticketno\": \"T100\", \"downloadurl\": \"" + file + "\"}]}],"
                + " \"er_planecheckingbill\": [{\"id\": 61, \"checkingbillnum\": \"CB-1\", \"ticketnum\": \"T100\", \"ordernum\": \"O-1\"}],"
                + " \"er_planebill\": [{\"id\": 62, \"ordernum\": \"O-1\"}]}";

        SupplierStandIn.invoke(records, "C_INVOICE_T", "{\"billnum\": \"CB-1\", \"itineraryVouchers\": [{\"ticketNo\": \"T100\","
                + " \"orderId\": \"O-1\", \"passengerName\": \"Ann\", \"arriveCity\": \"SH\"}]}");

        assertEquals("CB-1", JSON.parseObject(ctrip.received.get("/invoices")).getString("AccountBillNo"));
        DynamicObject checking = MemoryStore.find("er_planecheckingbill", 61L);
        assertEquals(file, checking.getString("downloadlink"));
        // The stored copy's path is URL-encoded, so its slashes appear as %2F under
        // er/tripinvoice/XIECHENG/.
        assertTrue(checking.getString("kddownloadlink").contains("/attachment/download.do?path=er%2Ftripinvoice%2FXIECHENG%2F"));
        // the link is only identified once the invoice cloud (not set up here) has checked the file
        assertEquals(0, checking.getInt("invoiceidentityflag"));
        assertFalse(checking.getString("identityerrormsg").isEmpty());
        assertEquals(file, MemoryStore.find("er_planebill", 62L).getString("downloadlink"));
        // The order number O-1, reached through the ticket, is written back onto the invoice row
        // as checkingbillno.
        assertEquals("O-1", MemoryStore.find("er_checkingbill", 60L).getDynamicObjectCollection("invoiceentry").get(0)
                .getString("checkingbillno"));
    }
}
