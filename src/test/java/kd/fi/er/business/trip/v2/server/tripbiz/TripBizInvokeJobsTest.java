/*
 * Checks the login address, the employee push limited to granted users, the per-company push
 * values and the order pull, each against one SupplierStandIn. The login test calls
 * TripCommonUtil.invoke directly, with a store, request context and form view set up by hand. The
 * other tests go through SupplierStandIn.invoke. No replies are registered at start; each push or
 * pull test registers the path it uses.
 */
package kd.fi.er.business.trip.v2.server.tripbiz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** TripBiz login, employee push (granted users only) and order pull. */
class TripBizInvokeJobsTest {

    private static final String PKG = "kd.fi.er.business.trip.v2.server.tripbiz.";
    private static SupplierStandIn tripbiz;

    @BeforeAll
    static void start() throws Exception {
        tripbiz = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        tripbiz.close();
    }

    /** The login needs the page's view among the params, as the trip page passes it to TripCommonUtil.invoke. */
    @Test
    void loginAddressCarriesTheSignedRequestAndTheCallback() throws Exception {
        // AppSecurity only feeds the signature; the assertions below show it is not among the sent
        // parameters.
        String entries = "[{\"id\": 1, \"jsonfield\": \"AppKey\", \"defaultvalue\": \"K2\"},"
                + " {\"id\": 2, \"jsonfield\": \"EmployeeID\", \"defaultvalue\": \"E2\"},"
                + " {\"id\": 3, \"jsonfield\": \"ForCorp\", \"defaultvalue\": \"1\"},"
                + " {\"id\": 4, \"jsonfield\": \"AppSecurity\", \"defaultvalue\": \"SEC\"}]";
        // The store is cleared and loaded here because this test does not go through
        // SupplierStandIn.invoke.
        MemoryStore.clear();
        MemoryStore.load(JSON.parseObject("{\"er_trip_fieldmapping\": [" + tripbiz.mapping("TripBiz", "TB_LOGIN", "er_triplogin",
                PKG + "TripBizLoginInvoke#getLoginUrl", "push", "/sso/", entries) + "]}"));
        // The account id set on the thread's context shows up in the CallBack checked below.
        RequestContext context = new RequestContext();
        context.setCurrUserId(7L);
        context.setAccountId("acc-2");
        RequestContext.set(context);
        Map<String, Object> params = new HashMap<>();
        // The view's form id er_mainpage also becomes part of the CallBack.
        params.put("view", new FormView("er_mainpage", MemoryStore.fromJson("er_mainpage", new JSONObject())));
        params.put("InitPage", "Hotel");

        // Only the function number and the params are given; the supplier, entity and the
        // remaining argument are null.
        List<?> results = (List<?>) TripCommonUtil.invoke(null, null, null, "TB_LOGIN", params);

        String url = (String) ((Map<?, ?>) results.get(0)).get("data");
        // "paramsMap=" is ten characters long, so the rest of the address is the URL-encoded JSON
        // that was sent.
        JSONObject sent = JSON.parseObject(URLDecoder.decode(url.substring(url.indexOf("paramsMap=") + 10), UTF_8));
        assertTrue(url.contains("/sso/triplogin.html?"), url);
        // The signature is the MD5 of AppKey, EmployeeID and ForCorp joined as "K2"+"E2"+"1" =
        // "K2E21", followed by the MD5 of AppSecurity.
        assertEquals(SupplierStandIn.md5("K2E21"
                + SupplierStandIn.md5("SEC")), sent.getString("Signature"));
        assertEquals("Hotel", sent.getString("InitPage"));
        assertTrue(sent.getString("CallBack").endsWith("mobile.html?form=er_mainpage&accountId=acc-2"));
        assertFalse(sent.containsKey("AppSecurity"));
    }

    /** The AppKey comes from the supplier's settings through the plugin that reads the request built so far. */
    @Test
    void onlyGrantedEmployeesArePushed() throws Exception {
        tripbiz.replies.put("/employees", "{\"Result\": \"Success\"}");
        // EmployeeID comes from the user's number. AppKey has no default and is filled by the
        // plugin.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"EmployeeList.[0].EmployeeID\"},"
                + " {\"id\": 2, \"billfield\": \"appkey\", \"jsonfield\": \"AppKey\","
                + " \"plugin\": \"kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizPlugin#returnValueBySetting\"}]";
        // Only the supplier's own record has an appkey, so tb-app in the body must come from that
        // record. The grant names U2 alone, while two users exist.
        String records = "{\"er_trip_fieldmapping\": [" + tripbiz.mapping("TripBiz", "TB_USER", "bos_user",
                PKG + "TripBizUserInvoke#execute", "push", "/employees", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"TripBiz\", \"enable\": \"1\", \"authorizresyncuser\": \"1\", \"appkey\": \"tb-app\"},"
                + " {\"id\": 6, \"number\": \"XIECHENG\", \"enable\": \"1\"}],"
                + " \"er_trip_usergrant\": [{\"id\": 1, \"grantuserno\": \"U2\", \"grantservers\": \"TripBiz\", \"grant\": \"1\"}],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}, {\"id\": 12, \"number\": \"U2\"}]}";

        SupplierStandIn.invoke(records, "TB_USER", "{}");

        String body = tripbiz.received.get("/employees");
        assertEquals("U2", JSON.parseObject(body).getJSONArray("EmployeeList").getJSONObject(0).getString("EmployeeID"));
        assertEquals("tb-app", JSON.parseObject(body).getString("AppKey"));
        // U1 is a user but has no grant, so it must not appear anywhere in the body.
        assertFalse(body.contains("U1"), body);
    }

    /** With a setting per company, each value asked for the employee's department is its company's own. */
    @Test
    void multiCompanyPushSendsTheCompanysAppKeyAndCorpId() throws Exception {
        tripbiz.replies.put("/employees", "{\"Result\": \"Success\"}");
        String plugin = "\"plugin\": \"kd.fi.er.business.trip.v2.plugin.tripbiz.TripBizPlugin#returnValueBySetting\"";
        // AppKey and CorpID both go through the same plugin, which here draws on the company entry
        // instead of a top-level value.
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"EmployeeList.[0].EmployeeID\"},"
                + " {\"id\": 2, \"billfield\": \"appkey\", \"jsonfield\": \"AppKey\", " + plugin + "},"
                + " {\"id\": 3, \"billfield\": \"orationid\", \"jsonfield\": \"CorpID\", " + plugin + "}]";
        // multicompanyid is set and the account entry for org 100 holds K100 and C100. U1's main
        // (not part-time) job is in department 100, so U1's request should carry that entry's
        // values.
        String records = "{\"er_trip_fieldmapping\": [" + tripbiz.mapping("TripBiz", "TB_USER", "bos_user",
                PKG + "TripBizUserInvoke#execute", "push", "/employees", entries) + "],"
                + " \"er_biz_info\": [{\"id\": 5, \"number\": \"TripBiz\", \"enable\": \"1\", \"multicompanyid\": \"1\","
                + " \"accountuphold\": \"company\", \"accountupholdentity\": [{\"id\": 51, \"accountentity\": {\"id\": 100},"
                + " \"entryappkey\": \"K100\", \"entryorationid\": \"C100\"}]}, {\"id\": 6, \"number\": \"XIECHENG\", \"enable\": \"1\"}],"
                + " \"bos_org\": [{\"id\": 100, \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}}],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\", \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 100}, \"ispartjob\": false}]}]}";

        SupplierStandIn.invoke(records, "TB_USER", "{}");

        JSONObject body = JSON.parseObject(tripbiz.received.get("/employees"));
        assertEquals("K100", body.getString("AppKey"));
        assertEquals("C100", body.getString("CorpID"));
    }

    /** The traveller is the user the supplier names, through the plugin overload that takes the mapping context. */
    @Test
    void orderPullAsksForTheOrderAndStoresIt() throws Exception {
        // The order answer names employee U1 as the traveller.
        tripbiz.replies.put("/orders", "{\"code\": \"0\", \"list\": [{\"OrderID\": \"TB-1\", \"Amount\": 420, \"EmployeeID\": \"U1\"}]}");
        // Two query entries, OrderID and BatchNo; only OrderID gets a value in the sent body. The
        // traveller entry passes EmployeeID through UserPlugin#getUser.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"OrderID\", \"jsonfield\": \"OrderID\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"billfield\": \"BatchNo\", \"jsonfield\": \"BatchNo\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].OrderID\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"totalamount\", \"jsonfield\": \"list.[0].Amount\"},"
                + " {\"id\": 5, \"billfield\": \"traveler\", \"jsonfield\": \"list.[0].EmployeeID\","
                + " \"plugin\": \"kd.fi.er.business.trip.v2.plugin.UserPlugin#getUser\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + tripbiz.mapping("TripBiz", "TB_ORDER", "er_hotelbill",
                PKG + "TripBizPullOrderInvoke#execute", "pull", "/orders", entries) + "],"
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\"}]}";

        SupplierStandIn.invoke(records, "TB_ORDER", "{\"ordernum\": \"TB-1\"}");

        // BatchNo has no value and is absent from the body.
        assertEquals("{\"OrderID\":\"TB-1\"}", tripbiz.received.get("/orders"));
        DynamicObject order = MemoryStore.records("er_hotelbill").get(0);
        assertEquals("TB-1", order.getString("ordernum"));
        assertEquals(420, order.getBigDecimal("totalamount").intValue());
        // U1 is resolved to the bos_user record with id 11.
        assertEquals(11L, order.getDynamicObject("traveler").getPkValue());
    }
}
