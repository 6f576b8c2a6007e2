/*
 * Sends a plane-order push to TripSyncOpenApi with a sign built from a chosen secret and checks
 * what gets saved. push signs the data, method and service pairs with the given secret, and of the
 * two secrets used only s3cret equals supplier XIECHENG's appsecurity. The OpenApi_PlaneOrder
 * mapping for er_planebill maps ordernum as the key and amount to totalamount from
 * tripSync.data.[0].
 */
package kd.fi.er.business.trip.openapi.Handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.openapi.TripSyncOpenApi;

/** A supplier's pushed orders reach the method's OpenApi mapping, which checks the sign and saves them. */
class TripOrderAndCheckingHandlerTest {

    private static final String RECORDS = """
            {"er_biz_info": [{"id": 5, "number": "XIECHENG", "name": "Ctrip", "appsecurity": "s3cret", "enable": "1"}],
             "er_trip_fieldmapping": [{"id": 1, "number": "OpenApi_PlaneOrder", "name": "OpenApi_PlaneOrder",
               "function": {"id": "er_planebill", "number": "er_planebill"}, "enable": "1", "porttype": "pull",
               "classforname": "kd.fi.er.business.trip.v2.function.PullInvoke#receive",
               "fieldmapentry": [{"id": 1, "billfield": "ordernum", "jsonfield": "tripSync.data.[0].ordernum", "iskey": true},
                {"id": 2, "billfield": "totalamount", "jsonfield": "tripSync.data.[0].amount"}]}]}
            """;

    private static ApiResult push(String secret) throws Exception {
        JSONArray orders = JSON.parseArray("[{\"ordernum\": \"P-7\", \"amount\": 640}]");
        JSONObject params = new JSONObject();
        params.put("service", "XIECHENG");
        params.put("method", "er_planebill");
        params.put("data", orders);
        // The data part of the sign is the JSONArray's text, the same value the params carry.
        params.put("sign", DigestUtils.md5Hex("data=" + orders + "&method=er_planebill&service=XIECHENG" + secret));
        JSONObject input = new JSONObject();
        input.put("params", params);
        return (ApiResult) HostRunner.run(TripSyncOpenApi.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + RECORDS + "}"), input);
    }

    @Test
    void signedOrdersAreSaved() throws Exception {
        ApiResult result = push("s3cret");

        assertTrue(result.getSuccess(), result.getMessage());
        assertEquals("200", result.getErrorCode());
        DynamicObject order = MemoryStore.records("er_planebill").get(0);
        assertEquals("P-7", order.getString("ordernum"));
        // The 640 pushed as amount is compared by value against the saved totalamount.
        assertEquals(0, new BigDecimal("640").compareTo(order.getBigDecimal("totalamount")));
    }

    @Test
    void aWrongSignSavesNothing() throws Exception {
        // guess differs from appsecurity, so the sign does not match.
        ApiResult result = push("guess");

        assertFalse(result.getSuccess());
        // No order is saved, and a sync log record with status B is written.
        assertTrue(MemoryStore.records("er_planebill").isEmpty());
        assertEquals("B", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
    }
}
