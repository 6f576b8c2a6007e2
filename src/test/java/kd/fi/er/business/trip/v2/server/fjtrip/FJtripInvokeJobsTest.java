/*
 * Runs FanJia invoke jobs against a SupplierStandIn whose token, login and train query replies are
 * set once for all tests, with no per-test reset. The token job posts form pairs with Basic auth
 * built from the supplier's appkey and appsecurity, and serves repeat calls from a cache. The
 * login and booking mappings carry TOKEN_ENTRY, whose plugin takes its token from the FJ_TOKEN
 * mapping built by tokenMapping. Those mappings then send that token as Bearer auth. Captures are
 * read under the path for the body and under path#auth for the Authorization header.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.er.business.trip.v2.server.SupplierStandIn;
import kd.fi.er.business.utils.ErCommonUtils;

/** FanJia access token (Basic auth, cached), login address and booking call (Bearer token from the token mapping). */
class FJtripInvokeJobsTest {

    private static final String PKG = "kd.fi.er.business.trip.v2.server.fjtrip.";
    /**
     * appkey and appsecurity feed the Basic credentials, and reservedfield1 feeds the username
     * pair.
     */
    private static final String SUPPLIER = "\"er_biz_info\": [{\"id\": 5, \"number\": \"FANJIA\", \"enable\": \"1\","
            + " \"appkey\": \"fj-app\", \"appsecurity\": \"fj-secret\", \"reservedfield1\": \"admin\"}]";
    /**
     * The entry's value comes from the plugin, which returns the cached token, rather than from a
     * bill field.
     */
    private static final String TOKEN_ENTRY = "{\"id\": 1, \"jsonfield\": \"access_token\","
            + " \"plugin\": \"kd.fi.er.business.trip.v2.plugin.fjtrip.FJtripPlugin#getCacheToken\"}";
    private static SupplierStandIn fanjia;

    @BeforeAll
    static void start() throws Exception {
        fanjia = new SupplierStandIn();
        fanjia.replies.put("/oauth/token", "{\"access_token\": \"fj-tk\", \"expires_in\": 1800}");
        fanjia.replies.put("/sso", "{\"code\": 0, \"data\": \"https://fj.example/sso?c=1\"}");
        fanjia.replies.put("/train/query", "{\"code\": 0, \"data\": [{\"trainNo\": \"G1\"}]}");
    }

    @AfterAll
    static void stop() {
        fanjia.close();
    }

    /** The token mapping the login and booking mappings get their token from. */
    private static String tokenMapping() {
        return fanjia.mapping("FANJIA", "FJ_TOKEN", "er_biz_info", PKG + "FJtripAccessTokenInvoke#execute", "push", "/oauth/token",
                "[{\"id\": 1, \"jsonfield\": \"grant_type\", \"defaultvalue\": \"client_credentials\"}]");
    }

    /**
     * Unwraps the first result map's data entry, as the invoke results are shaped.
     */
    private static Object data(Object results) {
        return ((Map<?, ?>) ((List<?>) results).get(0)).get("data");
    }

    @Test
    void accessTokenIsFetchedWithBasicAuthAndCached() throws Exception {
        String entries = "[{\"id\": 1, \"jsonfield\": \"grant_type\", \"defaultvalue\": \"client_credentials\"},"
                + " {\"id\": 2, \"billfield\": \"reservedfield1\", \"jsonfield\": \"username\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + fanjia.mapping("FANJIA", "FJ_TOKEN_T", "er_biz_info",
                PKG + "FJtripAccessTokenInvoke#execute", "push", "/oauth/token", entries) + "], " + SUPPLIER + "}";

        List<?> first = (List<?>) data(SupplierStandIn.invoke(records, "FJ_TOKEN_T", "{}"));
        // The expected header is exactly the prefix as written followed by base64 of
        // appkey:appsecurity.
        assertEquals("Basic  " + Base64.getEncoder().encodeToString("fj-app:fj-secret".getBytes(UTF_8)),
                fanjia.received.remove("/oauth/token#auth"));
        // The body is form pairs in entry order: the default grant type, then username from
        // reservedfield1.
        assertEquals("grant_type=client_credentials&username=admin", fanjia.received.remove("/oauth/token"));
        // Both captures were removed above, so any request made by this second run would show up
        // again.
        List<?> second = (List<?>) data(SupplierStandIn.invoke(records, "FJ_TOKEN_T", "{}"));

        assertEquals("fj-tk", JSON.parseObject(JSON.toJSONString(first.get(0))).getString("access_token"));
        assertEquals("fj-tk", JSON.parseObject(JSON.toJSONString(second.get(0))).getString("access_token"));
        assertTrue(!fanjia.received.containsKey("/oauth/token"));
    }

    /** The token mapping's own check answers a mapping without a supplier with an empty list instead of throwing. */
    @Test
    void tokenMappingWithoutSupplierGivesAnEmptyList() throws Exception {
        // Removing server leaves the token mapping without a supplier endpoint, the case its own
        // check handles.
        JSONObject mapping = JSON.parseObject(tokenMapping());
        mapping.remove("server");

        Object token = data(SupplierStandIn.invoke("{\"er_trip_fieldmapping\": [" + mapping + "], " + SUPPLIER + "}", "FJ_TOKEN", "{}"));

        // The check yields an empty list as data instead of an exception.
        assertEquals(List.of(), token);
    }

    @Test
    void loginAddressIsAskedForWithTheBearerToken() throws Exception {
        String entries = "[" + TOKEN_ENTRY + ", {\"id\": 2, \"jsonfield\": \"employeeNo\", \"defaultvalue\": \"E1\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + fanjia.mapping("FANJIA", "FJ_LOGIN_T", "er_triplogin",
                PKG + "FJtripLoginInvoke#getLoginUrl", "push", "/sso", entries) + ", " + tokenMapping() + "], " + SUPPLIER + "}";

        Object url = data(SupplierStandIn.invoke(records, "FJ_LOGIN_T", "{}"));

        // For the login call the job's data is the address string from the reply's data field.
        assertEquals("https://fj.example/sso?c=1", url);
        assertEquals("Bearer fj-tk", fanjia.received.get("/sso#auth"));
        // The body holds only employeeNo; the token entry goes to the header, not the body.
        assertEquals("{\"employeeNo\":\"E1\"}", fanjia.received.get("/sso"));
    }

    @Test
    void bookingCallRunsOnceWithTheBearerToken() throws Exception {
        String entries = "[" + TOKEN_ENTRY + ", {\"id\": 2, \"jsonfield\": \"fromStation\", \"defaultvalue\": \"BJP\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + fanjia.mapping("FANJIA", "FJ_TRAIN_T", "er_triplogin",
                PKG + "FJtripDistributionInvoke#execute", "push", "/train/query", entries) + ", " + tokenMapping() + "], " + SUPPLIER + "}";

        // pageIndex is passed as a parameter but does not appear in the sent body asserted at the
        // end.
        List<?> answers = (List<?>) data(SupplierStandIn.invoke(records, "FJ_TRAIN_T", "{\"pageIndex\": 1}"));

        assertEquals(1, answers.size());
        assertEquals("G1", JSON.parseObject(JSON.toJSONString(answers.get(0))).getJSONArray("data").getJSONObject(0).getString("trainNo"));
        assertEquals("Bearer fj-tk", fanjia.received.get("/train/query#auth"));
        // a booking call keeps a token per user (7, the run's user)
        assertTrue(ErCommonUtils.getKeyValueFromAppCache("FJ_TOKEN_KEY_fj-app_7", String.class).contains("fj-tk"));
        // As with login, the token entry is kept out of the JSON body.
        assertEquals("{\"fromStation\":\"BJP\"}", fanjia.received.get("/train/query"));
    }

    /** Train submit: a refusal whose business error has no title is reported with the reply's message. */
    @Test
    void refusedSubmitWithoutErrorTitleReportsTheMessage() throws Exception {
        // ResultCode "0" marks a refusal; the business error carries a code but no title.
        fanjia.replies.put("/train/submit", "{\"ResultCode\": \"0\", \"Msg\": \"seat sold out\", \"Data\": {\"BusinessError\": {\"ErrorCode\": \"7\"}}}");
        String entries = "[" + TOKEN_ENTRY + ", {\"id\": 2, \"jsonfield\": \"TrainNo\", \"defaultvalue\": \"G1\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + fanjia.mapping("FANJIA", "FJ_SUBMIT_T", "er_triplogin",
                PKG + "FJtripDistributionInvoke#execute", "push", "/train/submit", entries) + ", " + tokenMapping() + "], " + SUPPLIER + "}";

        // getFieldMapResult is called directly with the parameters and the mapping number, so the
        // error map it builds is returned instead of being logged.
        Object result = kd.bos.host.HostRunner.run(PKG + "utils.FJtripDistributionUtils",
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"getFieldMapResult\", \"args\": [{\"pageIndex\": 1}, \"FJ_SUBMIT_T\"]}"));

        // With no title in the business error, errorMsg falls back to the reply's Msg.
        assertEquals("seat sold out", ((Map<?, ?>) result).get("errorMsg"));
    }
}
