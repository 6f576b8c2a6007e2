package kd.fi.er.business.trip.v2.server.ttrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** J183: the T-trip token is fetched once and then served from the cache kept per appkey. */
class TtripTokenInvokeTest {

    private static Object token(String records) throws Exception {
        List<?> data = (List<?>) ((Map<?, ?>) ((List<?>) SupplierStandIn.invoke(records, "T_TOKEN", "{}")).get(0)).get("data");
        return JSON.parseObject(JSON.toJSONString(data.get(0))).getJSONObject("data").getString("token");
    }

    @Test
    void tokenIsCachedForItsLifetime() throws Exception {
        try (SupplierStandIn ttrip = new SupplierStandIn()) {
            ttrip.replies.put("/token", "{\"code\": 0, \"data\": {\"token\": \"tk-1\", \"expires_in\": \"3600\"}}");
            String entries = "[{\"id\": 1, \"billfield\": \"appkey\", \"jsonfield\": \"appKey\"}]";
            String records = "{\"er_trip_fieldmapping\": [" + ttrip.mapping("CHAILVYIHAO", "T_TOKEN", "er_biz_info",
                    "kd.fi.er.business.trip.v2.server.ttrip.TtripTokenInvoke#execute", "push", "/token", entries) + "],"
                    + " \"er_biz_info\": [{\"id\": 5, \"number\": \"CHAILVYIHAO\", \"appkey\": \"ttrip-app\", \"enable\": \"1\"}]}";

            assertEquals("tk-1", token(records));
            assertEquals("ttrip-app", JSON.parseObject(ttrip.received.remove("/token")).getString("appKey"));
            assertEquals("tk-1", token(records));
            assertTrue(ttrip.received.isEmpty());
        }
    }
}
