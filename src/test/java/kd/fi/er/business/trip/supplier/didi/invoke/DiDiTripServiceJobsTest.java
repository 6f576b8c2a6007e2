/*
 * Runs DiDi jobs against a loopback server that is started before and closed after each test, so
 * received holds only the current test's requests. startDiDi registers the authorize and
 * budget-centre add replies for every test, and tests add the rest. run seeds each host call with
 * http.outbound.base aimed at that server, an enabled DIDI er_biz_info and user E1 (id 1001). The
 * tests cover a request push through TripCommonUtil.reqPush, the booking entry through openURL,
 * and org pushes driven through the TripSyncPushSelPlugin dialog, where the plugin record's
 * orgInvoke class decides whether anything is sent.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.iscadmin.TripSyncPushSelPlugin;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Jobs that reach DiDi through DiDiTripService (loaded by TripServiceFactory), against a loopback DiDi. */
class DiDiTripServiceJobsTest {

    private SupplierStandIn didi;

    @BeforeEach
    void startDiDi() throws Exception {
        didi = new SupplierStandIn();
        didi.replies.put("/river/Auth/authorize", "{\"errno\": 0, \"data\": {\"access_token\": \"TOKEN\", \"expires_in\": 7200}}");
        didi.replies.put("/river/BudgetCenter/add", "{\"errno\": 0, \"data\": {\"id\": \"777\"}}");
    }

    @AfterEach
    void stopDiDi() {
        didi.close();
    }

    private Object run(Class<?> type, String records, String input) throws Exception {
        return HostRunner.run(type.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": {\"er_stdconfig\": [{\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \"" + didi.base() + "\"}],"
                + " \"er_biz_info\": [{\"id\": 9, \"number\": \"DIDI\", \"enable\": \"1\", \"appkey\": \"K\", \"appsecurity\": \"S\","
                + " \"orationid\": \"C1\", \"reservedfield1\": \"SIGN\", \"lastsyncorgtamp\": \"2026-01-01 00:00:00\"}],"
                + " \"bos_user\": [{\"id\": 1001, \"number\": \"E1\"}], " + records + "}}"), JSON.parseObject(input));
    }

    /** The push dialog for DIDI with the plugin record's orgInvoke class, pushing the org (or user) selected. */
    private void pushFromDialog(String orgInvoke, String opcode) throws Exception {
        // The selection list is named after opcode plus "s", holding org 300 for "org" and user
        // 1001 otherwise; the events create the form data and then click btnok.
        run(TripSyncPushSelPlugin.class, "\"er_biz_info_plugin\": [{\"id\": 1, \"number\": \"DIDI\", \"entryentity\": [{\"id\": 1,"
                + " \"function\": \"orgInvoke\", \"enable\": true, \"classpath\": \"" + orgInvoke + "\"}]}],"
                + " \"bos_org\": [{\"id\": 300, \"name\": \"Sales\", \"number\": \"S\"}], \"bos_org_structure\": [{\"id\": 1,"
                + " \"view\": {\"id\": 1}, \"org\": {\"id\": 300}, \"fullname\": \"HQ_Sales\", \"level\": 2}]",
                "{\"formId\": \"er_tripsynctool\", \"customParams\": {\"number\": \"DIDI\", \"opcode\": \"" + opcode + "\"},"
                + " \"record\": {\"" + opcode + "s\": [{\"id\": 1, \"fbasedataid\": {\"id\": " + ("org".equals(opcode) ? 300 : 1001)
                + "}}]}, \"events\": [{\"name\": \"afterCreateNewData\"}, {\"name\": \"click\", \"args\": [\"btnok\"]}]}");
    }

    @Test
    void requestPushCreatesTheDiDiApprovalAndKeepsItsId() throws Exception {
        // Regulation R1 of approval type 2 is what the create request must carry.
        didi.replies.put("/river/Regulation/get", "{\"errno\": 0, \"data\": [{\"approval_type\": \"2\", \"regulation_id\": \"R1\"}]}");
        didi.replies.put("/river/Approval/create", "{\"errno\": 0, \"data\": {\"approval_id\": \"555\"}}");
        // reqPush gets bill number, bill id as text, supplier and sync status "1".
        run(TripCommonUtil.class, "\"er_tripreqbill\": [{\"id\": 7, \"billno\": \"REQ-7\", \"description\": \"visit\","
                + " \"applier\": {\"id\": 1001}, \"tripentry\": [{\"id\": 71, \"from\": {\"id\": 1, \"name\": \"Beijing\"},"
                + " \"to\": {\"id\": 2, \"name\": \"Shanghai\"}, \"startdate\": \"2026-01-05\", \"enddate\": \"2026-01-07\"}]}]",
                "{\"method\": \"reqPush\", \"args\": [\"REQ-7\", \"7\", \"DIDI\", \"1\"]}");

        assertEquals("R1", JSON.parseObject(didi.received.get("/river/Approval/create")).getString("regulation_id"));
        DynamicObject mapping = MemoryStore.records("er_tripsync_datamapping").get(0);
        assertEquals("REQ-7", mapping.getString("number"));
        // The approval id "555" from the create reply is stored as the number 555 against REQ-7.
        assertEquals(555L, mapping.getLong("outdataid"));
    }

    @Test
    void bookingEntryOpensTheDiDiLoginWithItsEncryptString() throws Exception {
        // encrypt_str is a full address to which the login appends its query parameters.
        didi.replies.put("/river/Login/getLoginEncryptStr", "{\"errno\": 0, \"data\": {\"encrypt_str\": \"https://didi/h5?enc=X1\"}}");
        run(TripCommonUtil.class, "\"bos_user\": []", "{\"formId\": \"er_tripreqbill\", \"record\": {}, \"method\": \"openURL\","
                + " \"args\": [\"DIDI\", \"home\", {\"isPC\": true, \"number\": \"E1\"}]}");

        Map<?, ?> opened = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals("openUrl", opened.get("action"));
        // Expected address: encrypt_str plus &client_id=K (the app key) and &jumpPage=trip.
        assertEquals("https://didi/h5?enc=X1&client_id=K&jumpPage=trip", opened.get("url"));
        // The request is looked up under the path with a trailing "?"; the recorded text must hold
        // access_token TOKEN, employee_number E1 and app_type 3.
        String query = didi.received.get("/river/Login/getLoginEncryptStr?");
        assertTrue(query.contains("access_token=TOKEN") && query.contains("employee_number=E1") && query.contains("app_type=3"), query);
    }

    @Test
    void orgPushOfTheDialogAddsTheOrgAsBudgetCentre() throws Exception {
        pushFromDialog(DiDiTripOrgInvoke.class.getName(), "org");

        // out_budget_id carries the local org id 300 as text.
        assertEquals("300", JSON.parseObject(didi.received.get("/river/BudgetCenter/add")).getString("out_budget_id"));
        DynamicObject mapping = MemoryStore.records("er_tripsync_datamapping").get(0);
        assertEquals(300L, mapping.getLong("innerdataid"));
        assertEquals(777L, mapping.getLong("outdataid"));
    }

    @Test
    void withoutAnInvokeClassNothingIsSent() throws Exception {
        // the plugin record's class decides, and a class that is not there does not sync
        pushFromDialog("no.such.OrgInvoke", "org");
        // DiDi has no user push of its own
        pushFromDialog(DiDiTripOrgInvoke.class.getName(), "user");

        // Neither push reaches the budget-centre add.
        assertNull(didi.received.get("/river/BudgetCenter/add"));
        // received is empty, so neither run made any call, the authorize call included.
        assertEquals(0, didi.received.size());
    }
}
