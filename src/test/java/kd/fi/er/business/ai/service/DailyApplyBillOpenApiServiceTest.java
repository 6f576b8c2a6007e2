/*
 * Pushes a daily application to a daily reimbursement through the service's pushToReimburse call,
 * then checks the answer map and the bill it stored. Two applications are seeded: id 5 in status E
 * with one expense row of 80, and id 6 in status B. The first push should succeed. The second
 * should be refused with a message naming the status.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/**
 * An audited daily application is pushed to a new daily reimbursement with its expense rows and a write-off row of
 * the application; an unaudited one is refused.
 */
class DailyApplyBillOpenApiServiceTest {

    private static final String DATA = """
            {"context": {"user": {"id": 1001}}, "records": {"er_dailyapplybill": [
              {"id": 5, "billno": "SQ-5", "billstatus": "E", "description": "Client visit",
               "expenseentryentity": [{"id": 51, "expenseitem": {"id": 7}, "expenseamount": 80}]},
              {"id": 6, "billno": "SQ-6", "billstatus": "B"}]}}
            """;

    /**
     * Clearing the in-memory store, the journal and the request context before each test keeps
     * bills saved by one run out of the next.
     */
    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    private static Map<?, ?> push(long id) throws Exception {
        return (Map<?, ?>) HostRunner.run(DailyApplyBillOpenApiService.class.getName(), JSON.parseObject(DATA),
                JSON.parseObject("{\"method\": \"pushToReimburse\", \"args\": [" + id + "]}"));
    }

    @Test
    void anAuditedApplicationBecomesAReimbursement() throws Exception {
        Map<?, ?> result = push(5);
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        assertEquals("SQ-5", result.get("applyBillNo"));
        // The answer carries the new bill's id as a string, so it is turned into a Long before the
        // store lookup.
        DynamicObject reim = MemoryStore.find("er_dailyreimbursebill", Long.valueOf((String) result.get("reimBillId")));
        assertEquals("Client visit", reim.getString("description"));
        assertEquals(80L, reim.getDynamicObjectCollection("expenseentryentity").get(0).getLong("expenseamount"));
        // The bill number in the answer must be the one the stored reimbursement got.
        assertEquals(reim.getString("billno"), result.get("reimBillNo"));
        DynamicObject writeOff = reim.getDynamicObjectCollection("writeoffapply").get(0);
        // The write-off row links back to the application by both its bill number and its id.
        assertEquals(List.of("SQ-5", 5L), List.of(writeOff.get("applybillno"), writeOff.get("sourceapplybillid")));

        // Application 6 is pushed in the same test after the first push succeeded, so its refusal
        // rests only on its status B.
        Map<?, ?> refused = push(6);
        assertEquals(Boolean.FALSE, refused.get("success"));
        assertEquals("apply bill status does not allow push, current status: B", refused.get("message"));
    }
}
