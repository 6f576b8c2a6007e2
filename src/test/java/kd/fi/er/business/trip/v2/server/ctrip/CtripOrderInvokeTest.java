/*
 * Pulls one plane order through the C_PlaneOrder mapping, whose CtripOrderInvoke#execute runs the
 * inherited pull loop. The test then checks, in one pass, the returned data list, DateFrom in the
 * request, the saved er_planebill row, the sync log status and the mapping's lastsynctime. The
 * server lives only inside the try-with-resources block.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** The Ctrip order mapping runs the pull loop CtripOrderInvoke inherits from AbstractPullInvoke. */
class CtripOrderInvokeTest {

    @Test
    void ordersArePulledAndSaved() throws Exception {
        try (SupplierStandIn ctrip = new SupplierStandIn()) {
            ctrip.replies.put("/order", "{\"Status\": {\"Success\": true}, \"orders\": [{\"OrderId\": \"P-1\", \"Amount\": 880}]}");
            // Entry 1 is a query entry: the beginDate parameter is sent as DateFrom. Entry 2,
            // marked iskey, matches saved orders by ordernum, and entry 3 maps Amount onto
            // totalamount.
            String entries = "[{\"id\": 1, \"maptype\": \"query\", \"jsonfield\": \"DateFrom\", \"billfield\": \"beginDate\"},"
                    + " {\"id\": 2, \"billfield\": \"ordernum\", \"jsonfield\": \"orders.[0].OrderId\", \"iskey\": true},"
                    + " {\"id\": 3, \"billfield\": \"totalamount\", \"jsonfield\": \"orders.[0].Amount\"}]";
            String records = "{\"er_trip_fieldmapping\": [" + ctrip.mapping("XIECHENG", "C_PlaneOrder", "er_planebill",
                    "kd.fi.er.business.trip.v2.server.ctrip.CtripOrderInvoke#execute", "pull", "/order", entries) + "]}";

            Object results = SupplierStandIn.invoke(records, "C_PlaneOrder", "{\"beginDate\": \"2026-01-01\"}");

            // The reply holds one order, so the returned data list has exactly one element.
            assertEquals(1, ((List<?>) ((Map<?, ?>) ((List<?>) results).get(0)).get("data")).size());
            assertEquals("2026-01-01", JSON.parseObject(ctrip.received.get("/order")).getString("DateFrom"));
            DynamicObject order = MemoryStore.records("er_planebill").get(0);
            assertEquals("P-1", order.getString("ordernum"));
            // compareTo ignores scale, so 880 stored as 880.00 still counts as equal.
            assertEquals(0, new BigDecimal("880").compareTo(order.getBigDecimal("totalamount")));
            assertEquals("A", MemoryStore.records("er_tripsynclog").get(0).getString("status"));
            // After a pull, lastsynctime is expected to be set on the mapping record.
            assertNotNull(MemoryStore.records("er_trip_fieldmapping").get(0).get("lastsynctime"));
        }
    }
}
