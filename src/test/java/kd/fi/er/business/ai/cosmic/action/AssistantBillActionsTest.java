/*
 * Runs three assistant bill actions through HostRunner with seeded records, user 1001 and org 100:
 * the user check that reports a missing default, the daily reimbursement submit, and the
 * multi-bill submit. Each action returns a map. The submit tests also read the stored bill status
 * back from MemoryStore, and the batch test reads the journal of saved records.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The assistant actions that check the user's defaults and submit bills. */
class AssistantBillActionsTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    private static Map<?, ?> run(Class<?> action, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": "
                + records + "}");
        return (Map<?, ?>) HostRunner.run(action.getName(), data, JSON.parseObject(input));
    }

    /**
     * Reads the billstatus of the stored record after the action has run.
     */
    private static Object status(String entity, long id) {
        return MemoryStore.find(entity, id).getString("billstatus");
    }

    @Test
    void userCheckReportsTheFirstGapAfterTheCostCenter() throws Exception {
        // The user works in department 11 under org 10, and an enabled cost center links 11 to org
        // 10; org 10 is given no basecurrency.
        String records = "{"
                + "\"bos_org\": [{\"id\": 10, \"number\": \"C10\", \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}},"
                + "  {\"id\": 11, \"number\": \"D11\", \"parent\": {\"id\": 10}}],"
                + "\"bos_user\": [{\"id\": 1001, \"entryentity\": [{\"dpt\": {\"id\": 11}, \"ispartjob\": false,"
                + "  \"position\": \"Clerk\"}]}],"
                + "\"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 10}, \"costorgusemode\": \"1\"}],"
                + "\"bos_costcenter\": [{\"id\": 62, \"department\": {\"id\": 11}, \"accountorg\": {\"id\": 10}, \"enable\": \"1\"}]}";
        Map<?, ?> result = run(CosmicCheckCurrentUserInfoAction.class, records,
                "{\"action\": \"checkUser\", \"params\": {\"entityId\": \"er_dailyreimbursebill\"}}");
        // The result holds only an error message, the one about org 10's empty base currency.
        assertEquals(Map.of("errorMsg", "本位币为空，请联系管理员设置。"), result);
    }

    @Test
    void submitOfADailyReimbursementReturnsItsInfo() throws Exception {
        String records = "{\"er_dailyreimbursebill\": [{\"id\": 1, \"billno\": \"FYBX-01\", \"billstatus\": \"A\","
                + " \"description\": \"Taxi\", \"applier\": {\"id\": 1001, \"name\": \"Li\"},"
                + " \"currency\": {\"id\": 1, \"sign\": \"¥\", \"amtprecision\": 2}, \"approveamount\": 80,"
                + " \"bizitem\": {\"id\": 3, \"name\": \"Travel costs\"}}]}";
        Map<?, ?> result = run(CosmicDailyReimburseBillSubmitAction.class, records,
                "{\"action\": \"submit\", \"params\": {\"billId\": \"1\", \"entityId\": \"er_dailyreimbursebill\"}}");
        // success is the string "true", not a boolean, and errorMsg is empty when the submit
        // succeeds.
        assertEquals("true", result.get("success"));
        assertEquals("", result.get("errorMsg"));
        JSONObject bill = JSON.parseObject((String) result.get("billInfo"));
        assertEquals("FYBX-01", bill.getString("billno"));
        // Submit moves the status from A to B, both in the returned info and in the store;
        // formName is the business item's name.
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("Travel costs", bill.getString("formName"));
        assertEquals("B", status("er_dailyreimbursebill", 1L));
    }

    @Test
    void submitOfSeveralBillsReportsWhichPassed() throws Exception {
        String records = "{\"er_tripreqbill\": [{\"id\": 1, \"billno\": \"SQ-1\", \"billstatus\": \"A\"},"
                + " {\"id\": 2, \"billno\": \"SQ-2\", \"billstatus\": \"C\"}]}";
        // billId lists several ids separated by commas.
        Map<?, ?> result = run(CosmicSubmitBillAction.class, records,
                "{\"action\": \"submitBill\", \"params\": {\"entityName\": \"er_tripreqbill\", \"billId\": \"1,2\"}}");
        // Only the ids that passed come back; bill 2, in status C, is refused and its reason
        // becomes errorMsg.
        assertEquals("1", result.get("billId"));
        assertEquals("submit is not allowed in bill status C", result.get("errorMsg"));
        assertEquals("B", status("er_tripreqbill", 1L));
        // Only the accepted bill is saved.
        assertEquals(List.of(Map.of("entity", "er_tripreqbill", "id", 1L)), Journal.snapshot().get("saved"));
    }
}
