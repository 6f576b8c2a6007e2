/*
 * Runs three CHENGXI connectors against one shared SupplierStandIn: a login address built from a
 * signed parameter map, an organisation push, and a checking-bill pull. Each test builds its own
 * er_trip_fieldmapping record and invokes it by number with a JSON parameter string. The first
 * test only inspects the returned URL. The other two check the received body and, for the pull,
 * the row stored in MemoryStore.
 */
package kd.fi.er.business.trip.v2.server.cxtrip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** CHENGXI login, organisation push and checking pull. */
class CXTripInvokeJobsTest {

    private static final String PKG = "kd.fi.er.business.trip.v2.server.cxtrip.";
    private static SupplierStandIn chengxi;

    @BeforeAll
    static void start() throws Exception {
        chengxi = new SupplierStandIn();
    }

    @AfterAll
    static void stop() {
        chengxi.close();
    }

    @Test
    void loginAddressCarriesTheSignedRequestAndTheTripRequest() throws Exception {
        // All four entries use defaults. AppSecurity feeds only the signature and must not appear
        // in the sent map.
        String entries = "[{\"id\": 1, \"jsonfield\": \"appKey\", \"defaultvalue\": \"K1\"},"
                + " {\"id\": 2, \"jsonfield\": \"employeeID\", \"defaultvalue\": \"E1\"},"
                + " {\"id\": 3, \"jsonfield\": \"forCorp\", \"defaultvalue\": \"0\"},"
                + " {\"id\": 4, \"jsonfield\": \"AppSecurity\", \"defaultvalue\": \"SEC\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + chengxi.mapping("CHENGXI", "CX_LOGIN", "er_triplogin",
                PKG + "CXTripLoginInvoke#getLoginUrl", "push", "/sso/", entries) + "]}";

        // TA is the trip request number. InitPage and accountId reach the sent map as initPage and
        // orgID.
        List<?> results = (List<?>) SupplierStandIn.invoke(records, "CX_LOGIN",
                "{\"TA\": \"SQ-1\", \"InitPage\": \"Flight\", \"accountId\": \"acc-1\"}");

        String url = (String) ((Map<?, ?>) results.get(0)).get("data");
        assertTrue(url.contains("/sso/triplogin.html?paramsMap="), url);
        // paramsMap holds URL-encoded JSON, and the offset 10 skips the text "paramsMap=".
        JSONObject sent = JSON.parseObject(URLDecoder.decode(url.substring(url.indexOf("paramsMap=") + 10), UTF_8));
        // Signature = md5(appKey + employeeID + TA + forCorp + md5(AppSecurity)); here the joined
        // part is K1, E1, SQ-1 and 0.
        assertEquals(SupplierStandIn.md5("K1E1SQ-10" + SupplierStandIn.md5("SEC")), sent.getString("signature"));
        assertEquals("SQ-1", sent.getString("TA"));
        assertEquals("acc-1", sent.getString("orgID"));
        assertEquals("Flight", sent.getString("initPage"));
        assertTrue(!sent.containsKey("AppSecurity") && sent.getString("action").startsWith("https://"));
    }

    @Test
    void organisationsArePushedParentsFirst() throws Exception {
        chengxi.replies.put("/orgs", "{\"code\": \"0\"}");
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"orgs.[0].code\"}]";
        // Rows are listed child first: D2 at level 2 under parent 1, then ROOT at level 1 under
        // parent 0.
        String records = "{\"er_trip_fieldmapping\": [" + chengxi.mapping("CHENGXI", "CX_ORG", "bos_org",
                PKG + "CXTripSyncOrgInvoke#execute", "push", "/orgs", entries) + "],"
                + " \"bos_org\": [{\"id\": 3, \"number\": \"D2\", \"level\": 2, \"parent\": 1},"
                + " {\"id\": 1, \"number\": \"ROOT\", \"level\": 1, \"parent\": 0}]}";

        SupplierStandIn.invoke(records, "CX_ORG", "{\"isScheduledTask\": false}");

        JSONObject sent = JSON.parseObject(chengxi.received.get("/orgs"));
        // ROOT comes first even though it is listed second, so the connector reorders the rows
        // with parents ahead of children.
        assertEquals("ROOT", sent.getJSONArray("orgs").getJSONObject(0).getString("code"));
        assertEquals("D2", sent.getJSONArray("orgs").getJSONObject(1).getString("code"));
    }

    @Test
    void checkingPullAsksForTheBatchAndStoresItsRows() throws Exception {
        chengxi.replies.put("/checking", "{\"code\": \"0\", \"list\": [{\"OrderID\": \"O-1\", \"Amount\": 99}]}");
        // There are two query entries, BatchNo and OrderID, but only BatchNo gets a value from the
        // parameters.
        String entries = "[{\"id\": 1, \"maptype\": \"query\", \"billfield\": \"BatchNo\", \"jsonfield\": \"BatchNo\"},"
                + " {\"id\": 2, \"maptype\": \"query\", \"billfield\": \"OrderID\", \"jsonfield\": \"OrderID\"},"
                + " {\"id\": 3, \"billfield\": \"ordernum\", \"jsonfield\": \"list.[0].OrderID\", \"iskey\": true},"
                + " {\"id\": 4, \"billfield\": \"totalamount\", \"jsonfield\": \"list.[0].Amount\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + chengxi.mapping("CHENGXI", "CX_CHECK", "er_planecheckingbill",
                PKG + "CXTripPullCheckingOrderInvoke#execute", "pull", "/checking", entries) + "]}";

        SupplierStandIn.invoke(records, "CX_CHECK", "{\"checkingbillnum\": \"B-7\"}");

        // This compares the exact body: checkingbillnum B-7 becomes BatchNo, and OrderID, having
        // no value, is left out of the request.
        assertEquals("{\"BatchNo\":\"B-7\"}", chengxi.received.get("/checking"));
        DynamicObject row = MemoryStore.records("er_planecheckingbill").get(0);
        assertEquals("O-1", row.getString("ordernum"));
        // No entry maps checkingbillnum, yet the stored row carries the batch number there.
        assertEquals("B-7", row.getString("checkingbillnum"));
    }
}
