/*
 * Runs the TONGCHENG login-address and employee-push connectors against one shared
 * SupplierStandIn, with /sso and /users replies set once for both tests. Both records strings
 * append the same supplier row, whose reservedfield3 serves as the signing key. Each test
 * recomputes the expected sign from the body the server received and compares it with that path's
 * query string.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Tongcheng login address and signed employee push. */
class DTGInvokeJobsTest {

    private static final String PKG = "kd.fi.er.business.trip.v2.server.dtgtrip.";
    /**
     * reservedfield3 is the key appended before the outer md5 in both signatures.
     */
    private static final String SUPPLIER = "\"er_biz_info\": [{\"id\": 5, \"number\": \"TONGCHENG\", \"enable\": \"1\","
            + " \"reservedfield3\": \"SECRET\"}]";
    private static SupplierStandIn tongcheng;

    @BeforeAll
    static void start() throws Exception {
        tongcheng = new SupplierStandIn();
        tongcheng.replies.put("/sso", "{\"errorCode\": \"0\", \"redirectUrl\": \"https://tc.example/home\"}");
        tongcheng.replies.put("/users", "{\"errorCode\": \"0\"}");
    }

    @AfterAll
    static void stop() {
        tongcheng.close();
    }

    @Test
    void loginSignsTheRequestWithTheEntrance() throws Exception {
        // param.userId has no billfield, so it takes the default E1.
        String entries = "[{\"id\": 1, \"jsonfield\": \"param.userId\", \"defaultvalue\": \"E1\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + tongcheng.mapping("TONGCHENG", "DTG_LOGIN_T", "er_triplogin",
                PKG + "DTGLoginInvoke#getLoginUrl", "push", "/sso", entries) + "], " + SUPPLIER + "}";

        // entranceParam from the parameters is expected inside the sent body's param object.
        List<?> results = (List<?>) SupplierStandIn.invoke(records, "DTG_LOGIN_T", "{\"entranceParam\": \"hotel\"}");

        assertEquals("https://tc.example/home", ((Map<?, ?>) results.get(0)).get("data"));
        JSONObject sent = JSON.parseObject(tongcheng.received.get("/sso"));
        assertEquals("hotel", sent.getJSONObject("param").getString("entranceParam"));
        // Login sign = md5(md5(body) + key), where the body is re-serialized from the parsed
        // request without sorting.
        assertEquals("sign=" + SupplierStandIn.md5(SupplierStandIn.md5(sent.toJSONString()) + "SECRET"),
                tongcheng.received.get("/sso?"));
    }

    @Test
    void employeesArePushedWithTheSignOfTheirSortedJson() throws Exception {
        String entries = "[{\"id\": 1, \"billfield\": \"number\", \"jsonfield\": \"users.[0].workNo\"},"
                + " {\"id\": 2, \"billfield\": \"name\", \"jsonfield\": \"users.[0].name\"}]";
        String records = "{\"er_trip_fieldmapping\": [" + tongcheng.mapping("TONGCHENG", "DTG_USER_T", "bos_user",
                PKG + "DTGTripSyncUserInvoke#execute", "push", "/users", entries) + "], " + SUPPLIER + ","
                + " \"bos_user\": [{\"id\": 11, \"number\": \"U1\", \"name\": \"Ann\"}]}";

        SupplierStandIn.invoke(records, "DTG_USER_T", "{}");

        JSONObject sent = JSON.parseObject(tongcheng.received.get("/users"));
        assertEquals("Ann", sent.getJSONArray("users").getJSONObject(0).getString("name"));
        // The employee push signs the key-sorted JSON: MapSortField orders the fields, and the
        // sign is md5 of that text's md5 plus the key.
        String canonical = JSON.toJSONString(sent, SerializerFeature.MapSortField);
        assertEquals("sign=" + SupplierStandIn.md5(SupplierStandIn.md5(canonical) + "SECRET"), tongcheng.received.get("/users?"));
    }
}
