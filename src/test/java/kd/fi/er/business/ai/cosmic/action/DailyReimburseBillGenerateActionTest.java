/*
 * Drives CosmicDailyReimburseBillGenerateAction, which builds a daily reimbursement bill from AI
 * bill input, saves it into MemoryStore and logs the run. The params carry the entity id, the
 * session id and aiBillInput, a JSON array of JSON strings, each holding billInfo and optionally
 * invoiceJson. The first test fills the bill from billInfo alone. The second supplies invoices
 * along with the bill setting, invoice page setting, provider services, invoice types and merge
 * rule, so head values and rows come from the user, org and invoices. The third supplies invoices
 * without those settings and still gets a bill.
 */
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;

/** The assistant builds a daily reimbursement bill headlessly from its input, saves it and logs the run. */
class DailyReimburseBillGenerateActionTest {

    @Test
    void buildsAndSavesTheBillWithItsExpenseRowsAndLogsIt() throws Exception {
        // billInfo uses the bill's field names, with bizitem.number for the business item and
        // expenseitemId naming the seeded expense item 31; existInvoice is "0" and there is no
        // invoiceJson, so the expense rows come from expenseentryentity.
        JSONObject billInfo = JSON.parseObject("{\"bizitem.number\": \"expense\", \"existInvoice\": \"0\", \"description\": \"Suzhou client visit\","
                + " \"expenseentryentity\": [{\"expenseamount\": \"86.5\", \"happendate\": \"2025-04-10\", \"expenseitem\": \"Taxi\","
                + " \"expenseitemId\": \"31\"}]}");
        JSONObject billParam = new JSONObject();
        billParam.put("billInfo", billInfo);
        JSONObject params = new JSONObject();
        params.put("entityId", "er_dailyreimbursebill");
        params.put("sessionId", "S1");
        // aiBillInput is a JSON array of strings, and the array is itself passed as a string.
        params.put("aiBillInput", JSON.toJSONString(List.of("{}", billParam.toJSONString()))); // the last one counts
        JSONObject input = new JSONObject();
        input.put("action", "generate");
        input.put("params", params);
        // Seeds user U1 and expense item 31 so that the expenseitemId reference resolves.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": {\"bos_user\": [{\"id\": 1001, \"number\": \"U1\", \"name\": \"Ann\"}],"
                + " \"er_expenseitemedit\": [{\"id\": 31, \"number\": \"E31\", \"name\": \"Taxi\"}]}}");

        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicDailyReimburseBillGenerateAction.class.getName(), data, input);

        assertEquals("true", result.get("success"));
        assertEquals("", result.get("errorMsg"));
        List<DynamicObject> bills = MemoryStore.records("er_dailyreimbursebill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // billId is the new bill's primary key as a string.
        assertEquals(String.valueOf(bill.getPkValue()), result.get("billId"));
        assertEquals("Suzhou client visit", bill.getString("description"), "the AI reply's reason");
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        // compareTo is used rather than equals so that a different scale in the stored amount does
        // not fail the check.
        assertEquals(0, new BigDecimal("86.5").compareTo(row.getBigDecimal("expenseamount")));
        // The expense date 2025-04-10 is stored as 2025-04-30.
        assertEquals("2025-04-30", new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("happendate")), "month end of the expense date");
        assertEquals(bill.getPkValue().toString(), JSON.parseObject((String) result.get("billInfo")).getString("billId"));
        // The run log keeps session id S1 and the new bill's id.
        DynamicObject log = MemoryStore.records("er_intel_agent_record").get(0);
        assertEquals("S1", log.getString("sessionid"));
        assertEquals(bill.getPkValue().toString(), String.valueOf(log.get("billid")));
    }

    @Test
    void withInvoicesTheQuickReimbursementGivesTheUsersHeadValuesANumberAndOneRowPerInvoice() throws Exception {
        // Two invoices: type 1 for 35 and type 10 for 106, 141 in total.
        String invoices = "{\"invoiceVOs\": [{\"serialNo\": \"S1\", \"invoiceType\": \"1\", \"invoiceNo\": \"1\", \"invoiceDate\": \"2025-04-10\","
                + " \"totalAmount\": 35}, {\"serialNo\": \"S2\", \"invoiceType\": \"10\", \"invoiceNo\": \"2\", \"invoiceDate\": \"2025-04-12\","
                + " \"totalAmount\": 106}]}";
        // existInvoice is "1" and no expense rows are given, so the rows must come from
        // invoiceJson, which sits next to billInfo in billParam.
        JSONObject billParam = JSON.parseObject("{\"billInfo\": {\"bizitem.number\": \"expense\", \"existInvoice\": \"1\"}}");
        billParam.put("invoiceJson", invoices);
        JSONObject input = JSON.parseObject("{\"action\": \"generate\", \"params\": {\"entityId\": \"er_dailyreimbursebill\", \"sessionId\": \"S1\"}}");
        input.getJSONObject("params").put("aiBillInput", JSON.toJSONString(List.of(billParam.toJSONString())));
        String plugin = "kd.fi.er.formplugin.web.CoreBaseBillEdit"; // the quick-reimbursement setting names the bill's plugin
        // Org 100 has base currency 1 with precision 2, and the user's department is org 100; the
        // enabled bill setting turns fastreimburse on for group er_dailyreimbursebill and item
        // expense; the default invoice page setting for that item and group names the plugin.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + " \"bos_org\": [{\"id\": 100, \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}, \"basecurrency\": {\"id\": 1}}],"
                + " \"bd_currency\": [{\"id\": 1, \"amtprecision\": 2}],"
                + " \"bos_user\": [{\"id\": 1001, \"name\": \"Ann\", \"entryentity\": [{\"id\": 5, \"dpt\": {\"id\": 100}}]}],"
                + " \"er_bill_setting\": [{\"id\": 1, \"group\": {\"id\": 3, \"number\": \"er_dailyreimbursebill\"}, \"bizitem\": {\"id\": 7,"
                + "  \"number\": \"expense\"}, \"fastreimburse\": true, \"enable\": \"1\", \"createorg\": {\"id\": 100}}],"
                + " \"er_invoicepginfo\": [{\"id\": 9, \"clienttype\": \"0\", \"bizitem\": {\"id\": 7}, \"billgroup\": {\"id\": 3},"
                + "  \"isdefault\": true, \"enable\": \"1\", \"pluginpath\": \"" + plugin + "\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": [{\"id\": 11,"
                + "  \"servicename\": \"kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService\","
                + "  \"serviceclass\": \"kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceExtServiceImpl\"}, {\"id\": 12,"
                + "  \"servicename\": \"kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService\","
                + "  \"serviceclass\": \"kd.fi.er.business.invoicecloud.provider.service.std.IAfterCreateInvoiceInfoServiceImpl\"}]}],"
                + " \"er_invoicetype\": [{\"id\": 1, \"number\": \"1\", \"enable\": \"1\"}, {\"id\": 10, \"number\": \"10\", \"enable\": \"1\"},"
                + "  {\"id\": 11, \"number\": \"11\", \"enable\": \"1\"}],"
                + " \"er_invoicemergerule\": [{\"id\": 1, \"invoicetype\": \"11\", \"invoicetypef7\": {\"id\": 11, \"number\": \"11\"}, \"mergetype\": \"1\"}],"
                + " \"er_invoicefieldmapping\": [{\"id\": 1, \"entitykey\": \"default\", \"entryentity\": []}]},"
                + " \"fields\": {\"er_dailyreimbursebill\": {\"invoiceentry.istrans\": {\"type\": \"text\"}}}}"); // the hook's field

        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicDailyReimburseBillGenerateAction.class.getName(), data, input);

        assertEquals("true", result.get("success"));
        DynamicObject bill = MemoryStore.records("er_dailyreimbursebill").get(0);
        // Head values come from the context and records: applier is user 1001, company is org 100,
        // and currency is its base currency 1.
        assertEquals(1001L, bill.getDynamicObject("applier").getLong("id"));
        assertEquals(100L, bill.getDynamicObject("company").getLong("id"));
        assertEquals(1L, bill.getDynamicObject("currency").getLong("id"));
        // billno is the entity id, a dash and the primary key.
        assertEquals("er_dailyreimbursebill-" + bill.getPkValue(), bill.getString("billno"));
        assertEquals("A", bill.getString("billstatus"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentryentity");
        assertEquals(2, rows.size());
        // Each invoice gets its own expense row; only the sum is checked, 35 + 106 = 141.
        assertEquals(0, new BigDecimal("141").compareTo(rows.get(0).getBigDecimal("expenseamount").add(rows.get(1).getBigDecimal("expenseamount"))));
        // The head's amount is formatted with currency 1's precision of 2, giving 141.00.
        assertEquals("141.00", JSON.parseObject((String) result.get("billInfo")).getString("amount"), "the head's approved amount");
        DynamicObjectCollection invoiceRows = bill.getDynamicObjectCollection("invoiceentry");
        // Invoice rows keep the order of invoiceVOs.
        assertEquals("S1,S2", invoiceRows.get(0).getString("serialno") + "," + invoiceRows.get(1).getString("serialno"));
        assertEquals(0, new BigDecimal("106").compareTo(invoiceRows.get(1).getBigDecimal("totalamount")));
        assertEquals("1", invoiceRows.get(1).getString("istrans"), "the after-invoice hook marks the type-10 invoice");
    }

    @Test
    void withInvoicesButNoQuickReimbursementSettingTheBillIsStillMade() throws Exception {
        // Only user 1001 is seeded, so there is no bill setting, invoice page setting or provider.
        JSONObject billParam = JSON.parseObject("{\"billInfo\": {\"bizitem.number\": \"expense\", \"existInvoice\": \"1\","
                + " \"description\": \"Taxi to client\"}, \"invoiceJson\": \"{\\\"invoiceVOs\\\": [{\\\"serialNo\\\": \\\"S1\\\"}]}\"}");
        JSONObject input = JSON.parseObject("{\"action\": \"generate\", \"params\": {\"entityId\": \"er_dailyreimbursebill\", \"sessionId\": \"S1\"}}");
        input.getJSONObject("params").put("aiBillInput", JSON.toJSONString(List.of(billParam.toJSONString())));
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}},"
                + " \"records\": {\"bos_user\": [{\"id\": 1001, \"name\": \"Ann\"}]}}");

        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicDailyReimburseBillGenerateAction.class.getName(), data, input);

        assertEquals("true", result.get("success"));
        // The description from billInfo still reaches the saved bill.
        assertEquals("Taxi to client", MemoryStore.records("er_dailyreimbursebill").get(0).getString("description"));
    }
}
