/*
 * Pushes one er_creditcard row through BtripCardInvoke#execute to a SupplierStandIn held in
 * try-with-resources, so the server closes when the test ends. The test then checks the body the
 * /cards path received and the first er_tripsynclog record in MemoryStore.
 */
package kd.fi.er.business.trip.v2.server.btrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** The B-trip card push sends the mapped cards and logs the round. */
class BtripCardInvokeTest {

    @Test
    void cardsArePushed() throws Exception {
        try (SupplierStandIn btrip = new SupplierStandIn()) {
            btrip.replies.put("/cards", "{\"success\": true}");
            // Both entries write into index 0 of cards. With a single card row, the pushed array
            // holds one element whose fields come from cardno and holder.
            String entries = "[{\"id\": 1, \"billfield\": \"cardno\", \"jsonfield\": \"cards.[0].no\"},"
                    + " {\"id\": 2, \"billfield\": \"holder\", \"jsonfield\": \"cards.[0].holder\"}]";
            String records = "{\"er_trip_fieldmapping\": [" + btrip.mapping("BTRIP", "B_CARD", "er_creditcard",
                    "kd.fi.er.business.trip.v2.server.btrip.BtripCardInvoke#execute", "push", "/cards", entries) + "],"
                    + " \"er_creditcard\": [{\"id\": 1, \"cardno\": \"6222\", \"holder\": \"Ann\"}]}";

            SupplierStandIn.invoke(records, "B_CARD", "{}");

            JSONObject sent = JSON.parseObject(btrip.received.get("/cards"));
            assertEquals("6222", sent.getJSONArray("cards").getJSONObject(0).getString("no"));
            // The connector writes the sync log into MemoryStore during invoke. After the success
            // true reply, status A is expected on it.
            DynamicObject log = MemoryStore.records("er_tripsynclog").get(0);
            assertEquals("A", log.getString("status"));
        }
    }
}
