/*
 * Drives the mutation gateway's execute call through the host runner in two steps on one saved
 * application, id 5 in status A. A prepare request names the action, bill number and bill type,
 * and should answer NEED_CONFIRM with a pending operation id. A commit carrying only that id
 * should then submit the bill. The id links the two runs, so prepare must come first, and a second
 * commit with the same id should be refused.
 */
package kd.fi.er.business.ai.service.mutation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The two-step confirm gateway submits a saved daily application once the user confirms. */
class ExpenseApplyMutationServiceTest {

    private static final String DATA = """
            {"context": {"user": {"id": 1001}, "org": {"id": 100}},
             "records": {"er_dailyapplybill": [{"id": 5, "billno": "RCSQ-5", "billstatus": "A"}]}}
            """;

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        // Each test starts from an empty store and journal, so the seeded data and any pending
        // operation are its own.
        RequestContext.set(new RequestContext());
    }

    private static MutationResult run(String request) throws Exception {
        JSONObject input = JSON.parseObject("{\"method\": \"execute\", \"args\": [" + request + "]}");
        return (MutationResult) HostRunner.run(ExpenseApplyMutationService.class.getName(), JSON.parseObject(DATA), input);
    }

    @Test
    void prepareThenCommitSubmitsTheBill() throws Exception {
        MutationResult prepared = run("{\"mode\": \"prepare\", \"action\": \"submit\", \"billNo\": \"RCSQ-5\","
                + " \"billType\": \"er_dailyapplybill\"}");
        assertEquals("NEED_CONFIRM", prepared.getStatus());
        assertNotNull(prepared.getPendingOperationId());

        // The commit names no bill or action; everything it does must come from the pending id.
        MutationResult committed = run("{\"mode\": \"commit\", \"pendingOperationId\": \""
                + prepared.getPendingOperationId() + "\"}");
        assertEquals("SUCCESS", committed.getStatus(), String.valueOf(committed.getPublicView()));
        // The status is read back from the store and should be B after the commit.
        assertEquals("B", MemoryStore.find("er_dailyapplybill", 5L).getString("billstatus"));
        // The journal should show exactly two operations on bill 5, a save followed by a submit,
        // each with zero errors.
        assertEquals(JSON.parseArray("""
                [{"channel": "operation", "what": {"operation": "save", "entity": "er_dailyapplybill", "ids": [5], "errors": 0}},
                 {"channel": "operation", "what": {"operation": "submit", "entity": "er_dailyapplybill", "ids": [5], "errors": 0}}]
                """), JSON.parseArray(JSON.toJSONString(Journal.snapshot().get("sent"))));

        // Reusing the id after a successful commit gives PENDING_MISMATCH, so a pending operation
        // is committed only once.
        MutationResult again = run("{\"mode\": \"commit\", \"pendingOperationId\": \""
                + prepared.getPendingOperationId() + "\"}");
        assertEquals("PENDING_MISMATCH", again.getStatus());
    }
}
