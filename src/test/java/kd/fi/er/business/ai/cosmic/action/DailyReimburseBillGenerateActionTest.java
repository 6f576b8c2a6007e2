package kd.fi.er.business.ai.cosmic.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/** J4: the assistant builds a daily reimbursement bill headlessly from its input, saves it and logs the run. */
class DailyReimburseBillGenerateActionTest {

    @Test
    void buildsAndSavesTheBillWithItsExpenseRowsAndLogsIt() throws Exception {
        JSONObject billInfo = JSON.parseObject("{\"bizitem.number\": \"expense\", \"existInvoice\": \"0\","
                + " \"expenseentryentity\": [{\"expenseamount\": \"86.5\", \"happendate\": \"2025-04-10\", \"expenseitem\": \"Taxi\","
                + " \"expenseitemId\": \"31\"}]}");
        JSONObject billParam = new JSONObject();
        billParam.put("billInfo", billInfo);
        JSONObject params = new JSONObject();
        params.put("entityId", "er_dailyreimbursebill");
        params.put("sessionId", "S1");
        params.put("aiBillInput", JSON.toJSONString(List.of("{}", billParam.toJSONString()))); // the last one counts
        JSONObject input = new JSONObject();
        input.put("action", "generate");
        input.put("params", params);
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": {\"bos_user\": [{\"id\": 1001, \"number\": \"U1\", \"name\": \"Ann\"}],"
                + " \"er_expenseitemedit\": [{\"id\": 31, \"number\": \"E31\", \"name\": \"Taxi\"}]}}");

        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicDailyReimburseBillGenerateAction.class.getName(), data, input);

        assertEquals("true", result.get("success"));
        assertEquals("", result.get("errorMsg"));
        List<DynamicObject> bills = MemoryStore.records("er_dailyreimbursebill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(String.valueOf(bill.getPkValue()), result.get("billId"));
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        assertEquals(0, new BigDecimal("86.5").compareTo(row.getBigDecimal("expenseamount")));
        assertEquals("2025-04-30", new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("happendate")), "month end of the expense date");
        assertEquals(bill.getPkValue().toString(), JSON.parseObject((String) result.get("billInfo")).getString("billId"));
        DynamicObject log = MemoryStore.records("er_intel_agent_record").get(0);
        assertEquals("S1", log.getString("sessionid"));
        assertEquals(bill.getPkValue().toString(), String.valueOf(log.get("billid")));
    }
}
