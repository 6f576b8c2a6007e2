/*
 * Runs the ALI login-address and employee-sync connectors through SupplierStandIn.invoke against
 * one shared SupplierStandIn. Its replies map gives a canned body per path, and its received map
 * holds what each path got: the body under the path, and the query string under the path plus "?".
 * Every records string comes from supplierWith, which puts the ALI_TOKEN mapping beside the
 * connector's own mapping, so both connectors can take the corp token from the /token reply. The
 * tests never clear received, so each one asserts only on paths that it alone calls.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Ali-trip login address and employee sync, both carrying the app key and the cached corp token. */
class ALiTripInvokeJobsTest {

    /**
     * Prefix joined to "Class#method" to name the connector method that each mapping runs.
     */
    private static final String PKG = "kd.fi.er.business.trip.v2.server.alitrip.";
    private static SupplierStandIn ali;

    @BeforeAll
    static void start() throws Exception {
        ali = new SupplierStandIn();
        // The module.token value corp-tk in this reply is what later shows up as so_corp_token in
        // the /sso and /users query strings.
        ali.replies.put("/token", "{\"success\": true, \"module\": {\"token\": \"corp-tk\", \"expire\": 600000}}");
        ali.replies.put("/sso", "{\"code\": \"success\", \"data\": {\"url\": \"https://ali.example/sso?t=1\"}}");
        ali.replies.put("/users", "{\"success\": true}");
    }

    @AfterAll
    static void stop() {
        ali.close();
    }

    /** The ALI supplier, with the token mapping that ALiTripPlugin runs (function er_biz_info). */
    private static String supplierWith(String mapping, String more) {
        // Mapping ALI_TOKEN runs PushInvoke#execute over er_biz_info, and its one entry copies the
        // appkey column into app_key. With the er_biz_info row below, the token request therefore
        // carries ali-app.
        String token = ali.mapping("ALI", "ALI_TOKEN", "er_biz_info", "kd.fi.er.business.trip.v2.function.PushInvoke#execute",
                "push", "/token", "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"app_key\"}]");
        // The er_biz_info row numbered ALI with enable 1 is where the app key is read from. The
        // more argument is appended as raw JSON text, so callers pass it with its own leading
        // comma, or as an empty string.
        return "{\"er_trip_fieldmapping\": [" + token + ", " + mapping + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"ALI\", \"appkey\": \"ali-app\", \"enable\": \"1\"}]" + more + "}";
    }

    @Test
    void loginAddressComesFromTheSupplier() throws Exception {
        // The entry has no billfield, so its defaultvalue E1 is what ends up as user_id in the
        // /sso body.
        String entries = "[{\"id\": 1, \"jsonfield\": \"user_id\", \"defaultvalue\": \"E1\"}]";
        String records = supplierWith(ali.mapping("ALI", "ALI_LOGIN", "er_triplogin", PKG + "ALiTripLoginInvoke#getLoginUrl",
                "push", "/sso", entries), "");

        // invoke returns a list whose first element is a map holding the connector's result under
        // "data".
        List<?> results = (List<?>) SupplierStandIn.invoke(records, "ALI_LOGIN", "{}");

        assertEquals("https://ali.example/sso?t=1", ((Map<?, ?>) results.get(0)).get("data"));
        // The query string joins the supplier row's app key with the token from the /token reply.
        assertEquals("app_key=ali-app&so_corp_token=corp-tk", ali.received.get("/sso?"));
        assertEquals("E1", JSON.parseObject(ali.received.get("/sso")).getString("user_id"));
    }

    @Test
    void employeesArePushedWithTheirCorpListMerged() throws Exception {
        // Entries 2 to 4 all write into index 0 of thirdpart_corp_id_list.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"users.[0].user_id\"},"
                + " {\"id\": 2, \"billfield\": \"dept\", \"jsonfield\": \"thirdpart_corp_id_list.[0].thirdpart_corp_id\"},"
                + " {\"id\": 3, \"billfield\": \"rank\", \"jsonfield\": \"thirdpart_corp_id_list.[0].position_level\"},"
                + " {\"id\": 4, \"jsonfield\": \"thirdpart_corp_id_list.[0].leave_status\", \"defaultvalue\": \"0\"}]";
        String records = supplierWith(ali.mapping("ALI", "ALI_SyncUser", "bos_user", PKG + "ALiTripSyncUserInvoke#execute",
                "push", "/users", entries), ", \"bos_user\": [{\"id\": 11, \"number\": \"U1\", \"dept\": \"C1\", \"rank\": \"P5\"},"
                + " {\"id\": 12, \"number\": \"U2\", \"dept\": \"C1\", \"rank\": \"P5\"}]");

        // There are two bos_user rows, both in dept C1 with rank P5. The assertion of a single
        // corp entry below shows the per-user lists merged into one rather than repeated for each
        // user.
        SupplierStandIn.invoke(records, "ALI_SyncUser", "{}");

        assertEquals("app_key=ali-app&so_corp_token=corp-tk", ali.received.get("/users?"));
        JSONArray corps = JSON.parseObject(ali.received.get("/users")).getJSONArray("thirdpart_corp_id_list");
        assertEquals(1, corps.size());
        assertEquals("C1", corps.getJSONObject(0).getString("thirdpart_corp_id"));
        // Entry 4 has no billfield, so leave_status takes its defaultvalue "0".
        assertEquals("0", corps.getJSONObject(0).getString("leave_status"));
    }

    /** An employee's position level is the reimbursement level named for the company of the department the user row gives. */
    @Test
    void employeeIsPushedWithTheLevelOfItsDepartmentsCompany() throws Exception {
        // Entry 2 does not copy the department id into position_level. Instead, its plugin method
        // computes the value from that id.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"users.[0].user_id\"},"
                + " {\"id\": 2, \"billfield\": \"entryentity.dpt.id\", \"jsonfield\": \"users.[0].position_level\","
                + " \"plugin\": \"kd.fi.er.business.trip.v2.plugin.alitrip.ALiTripPlugin#getPositionLevelName\"}]";
        // Trace: user 7's entryentity department is 200, and org 200 has parent 300. Org 300
        // carries an orgpattern with patterntype 1. Reimbursement setting 7 has auditstatus C and
        // enable 1, and its rel row ties user 7 and company 300 to level L3.
        String records = supplierWith(ali.mapping("ALI", "ALI_SyncUser", "bos_user", PKG + "ALiTripSyncUserInvoke#execute",
                "push", "/users", entries), ", \"bos_user\": [{\"id\": 7, \"number\": \"U7\", \"entryentity\": [{\"id\": 71, \"dpt\": {\"id\": 200}}]}],"
                + " \"bos_org\": [{\"id\": 300, \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}}, {\"id\": 200, \"parent\": 300}],"
                + " \"er_reimbursesetting\": [{\"id\": 7, \"auditstatus\": \"C\", \"enable\": \"1\"}],"
                + " \"er_reimbursesetting_rel\": [{\"id\": 1, \"user\": {\"id\": 7}, \"company\": {\"id\": 300}, \"reimburselevel\": {\"id\": 3, \"name\": \"L3\"}}]");

        SupplierStandIn.invoke(records, "ALI_SyncUser", "{}");

        // Only the name of the rel row's reimburselevel, L3, satisfies this, so a break anywhere
        // in the department-to-company walk fails here.
        assertEquals("L3", JSON.parseObject(ali.received.get("/users")).getJSONArray("users").getJSONObject(0).getString("position_level"));
    }
}
