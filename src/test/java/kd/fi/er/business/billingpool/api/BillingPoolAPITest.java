/*
 * Drives BillingPoolAPI through HostRunner with an in-memory data set of one currency and one
 * billing-pool record, then reads the stored results back from MemoryStore. Each case names a
 * method and passes a single argument, which run wraps so the host calls that method with a list
 * of write-off requests. The cases check a submit write-off against balance, used amount, status,
 * voucher link and write-off record. They also check a save that moves the bill link from one pool
 * record to another, and a validation that refuses an amount above the balance without changing
 * the store.
 */
package kd.fi.er.business.billingpool.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

class BillingPoolAPITest {

    /**
     * Pool record 501 starts with a balance of 100 and nothing used, so a write-off of 60 fits and
     * one of 150 does not. Its invoice number INV1 is what the refusal message must name.
     */
    private static final String DATA = "{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
            + " \"records\": {\"bd_currency\": [{\"id\": 1, \"number\": \"CNY\"}],"
            + " \"er_billingpool\": [{\"id\": 501, \"billno\": \"BP-1\", \"invoiceno\": \"INV1\", \"billstatus\": \"E\","
            + " \"invoicecurrency\": {\"id\": 1}, \"totalamount\": 100, \"oribalanceamount\": 100, \"oriusedamount\": 0,"
            + " \"inoutamount\": 0, \"offsetamount\": 0, \"ismutilreimburse\": false, \"voucherentity\": []}]}}";

    /**
     * The argument is serialized and re-parsed inside a one-element array, so the host receives
     * args as [args]: one parameter holding the whole request list rather than the list spread
     * over several parameters.
     */
    private static Object run(String method, Object args) throws Exception {
        JSONObject input = new JSONObject();
        input.put("method", method);
        input.put("args", JSON.parseArray(JSON.toJSONString(new Object[]{args})));
        return HostRunner.run(BillingPoolAPI.class.getName(), JSON.parseObject(DATA), input);
    }

    /**
     * Builds one write-off request against pool 501 for bill BX-1, with header 9001 and entry
     * 9101; only the operation type and the amount differ between cases.
     */
    private static JSONObject arg(String operateType, int amount) {
        return JSON.parseObject("{\"billingid\": 501, \"tid\": 9001, \"tEntryid\": 9101, \"billno\": \"BX-1\","
                + " \"entityType\": \"er_dailyreimbursebill\", \"currency\": 1, \"accountOrg\": 100, \"creator\": 1001,"
                + " \"operateType\": \"" + operateType + "\", \"poolreimburseamount\": " + amount + "}");
    }

    @Test
    void submitWritesTheAmountOffThePoolAndLinksTheBill() throws Exception {
        run("execWriteOff", List.of(arg("submit", 60)));

        DynamicObject pool = MemoryStore.records("er_billingpool").get(0);
        // Balance 100 minus 60 leaves 40 and the used amount goes from 0 to 60; compareTo is used
        // so the scale of the stored BigDecimal does not matter. The status moves from E to J.
        assertEquals(0, new BigDecimal("40").compareTo(pool.getBigDecimal("oribalanceamount")));
        assertEquals(0, new BigDecimal("60").compareTo(pool.getBigDecimal("oriusedamount")));
        assertEquals("J", pool.getString("billstatus"));
        assertEquals(9001L, pool.getDynamicObjectCollection("voucherentity").get(0).getLong("relbillid"));
        assertEquals("BX-1", pool.getString("relbill"));
        List<DynamicObject> records = MemoryStore.records("er_billing_writeoff_rec");
        assertEquals(1, records.size());
        // The write-off record logs the consumption as a negative amount, -60 for a write-off of
        // 60.
        assertEquals(0, new BigDecimal("-60").compareTo(records.get(0).getBigDecimal("execAmount")));
    }

    @Test
    void saveMovesTheBillRelationToTheNewPoolRecord() throws Exception {
        // The shared data is parsed afresh, so the link and the second pool record added here stay
        // local to this case.
        JSONObject data = JSON.parseObject(DATA);
        JSONObject old = data.getJSONObject("records").getJSONArray("er_billingpool").getJSONObject(0);
        // Pool 501 already links header 9001, which is then saved against pool 502.
        old.put("voucherentity", JSON.parseArray("[{\"id\": 1, \"relbillid\": 9001, \"relbills\": \"BX-1\"}]"));
        data.getJSONObject("records").getJSONArray("er_billingpool").add(JSON.parseObject("{\"id\": 502, \"billno\": \"BP-2\","
                + " \"billstatus\": \"E\", \"voucherentity\": []}"));
        JSONObject input = new JSONObject();
        input.put("method", "execWriteOff");
        input.put("args", JSON.parseArray("[[{\"billingid\": 502, \"tid\": 9001, \"tEntryid\": 9102, \"billno\": \"BX-1\","
                + " \"entityType\": \"er_dailyreimbursebill\", \"operateType\": \"save\"}]]"));
        HostRunner.run(BillingPoolAPI.class.getName(), data, input);

        // After the save the old pool holds no links, and the new one holds the link and the bill
        // number.
        assertTrue(MemoryStore.find("er_billingpool", 501L).getDynamicObjectCollection("voucherentity").isEmpty());
        DynamicObject linked = MemoryStore.find("er_billingpool", 502L);
        assertEquals(9001L, linked.getDynamicObjectCollection("voucherentity").get(0).getLong("relbillid"));
        assertEquals("BX-1", linked.getString("relbill"));
    }

    @Test
    void anAmountAboveTheBalanceIsRefused() {
        Throwable e = assertThrows(Exception.class, () -> run("execWriteOffValidate", List.of(arg("submit", 150))));
        // The refusal may arrive wrapped in other exceptions, so the innermost cause is taken
        // before its message is read.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        assertTrue(e.getMessage().contains("INV1"), e.getMessage());
        // Validation leaves the balance at 100 and writes no write-off record.
        assertEquals(0, new BigDecimal("100").compareTo(MemoryStore.records("er_billingpool").get(0).getBigDecimal("oribalanceamount")));
        assertEquals(0, MemoryStore.records("er_billing_writeoff_rec").size());
    }
}
