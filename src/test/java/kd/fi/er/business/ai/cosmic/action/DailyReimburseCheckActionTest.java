/*
 * Runs three assistant actions for daily reimbursement bills through HostRunner: expense item
 * checking, file recognition, and supplementing a saved bill. Each test builds a JSON world of
 * records plus a context user and org, then sends one action request and reads the result map. The
 * second test chains two calls: the recognition result is passed as the invoiceJson parameter of
 * the check call. Each test starts from an empty MemoryStore, an empty Journal and a fresh
 * RequestContext.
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
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * The extracted expense rows get the daily reimbursement's expense items (unclear names come back to
 * choose), the invoices recognised in the uploaded files go with the checked bill; once all are clear, the
 * supplemented bill is submitted.
 */
class DailyReimburseCheckActionTest {

    @BeforeEach
    void reset() {
        // Clear the in-memory records and the journal before each test so that bills, attachments
        // and sent entries from one test cannot leak into the next.
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void exactNamesResolveAndAmbiguousOnesAreOffered() throws Exception {
        // Six expense items test the name matching. Items 1 and 2 both contain "Taxi". Items 3 to
        // 6 all contain "Meal" but differ in leaf flag and in relbill, which is "1", "1,2", empty
        // or absent.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                  "bos_org": [{"id": 100, "name": "Head office", "orgpattern": {"patterntype": "1"}},
                              {"id": 200, "name": "Sales", "parent": {"id": 100}}],
                  "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}],
                  "er_expenseitemedit": [
                    {"id": 1, "number": "E1", "name": "Taxi", "isleaf": true, "relbill": "1"},
                    {"id": 2, "number": "E2", "name": "Taxi at night", "isleaf": true, "relbill": "1,2"},
                    {"id": 3, "number": "E3", "name": "Meal lunch", "isleaf": true, "relbill": ""},
                    {"id": 4, "number": "E4", "name": "Meal dinner", "isleaf": true},
                    {"id": 5, "number": "E5", "name": "Meal on trips", "isleaf": true, "relbill": "2"},
                    {"id": 6, "number": "E6", "name": "Meals", "isleaf": false, "relbill": "1"}]}}
                """;
        JSONObject params = new JSONObject();
        // The prompt output is a JSON string inside a JSON parameter, and its existInvoice flag is
        // "1". It names two rows, one with the exact item name "Taxi" and one with the partial
        // name "Meal".
        params.put("promptoutput", "{\"existInvoice\": \"1\", \"expenseentryentity\": [{\"expenseitem\": \"Taxi\"}, {\"expenseitem\": \"Meal\"}]}");
        JSONObject input = new JSONObject();
        input.put("action", "checkReimburseInfo");
        input.put("params", params);
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicCheckReimburseInfoAction.class.getName(), JSON.parseObject(data), input);

        assertEquals("1", result.get("checkSuccess"));
        // The action returns expenseResult as text that starts with the "expenseResult:" prefix,
        // so the prefix is cut off before the rest is parsed.
        JSONObject expenseResult = JSON.parseObject(((String) result.get("expenseResult")).substring("expenseResult:".length()));
        // Only "Meal" is offered for choosing, and the longer "Taxi at night" does not count
        // against the exact match. The expected candidates are 3 (relbill empty) and 4 (no
        // relbill). "Meal on trips" has relbill "2" and "Meals" is not a leaf, and both are
        // expected to be left out.
        assertEquals(JSON.parseObject("{\"Meal\": [{\"name\": \"Meal lunch\", \"id\": 3}, {\"name\": \"Meal dinner\", \"id\": 4}]}"),
                sorted(expenseResult.getJSONObject("matchResult")));
        JSONObject billInfo = JSON.parseObject((String) result.get("aiBillInput")).getJSONObject("billInfo");
        // The exact name resolves straight away, so the first bill row carries item id 1 even
        // while the other row is still unresolved.
        assertEquals(1L, billInfo.getJSONArray("expenseentryentity").getJSONObject(0).getLongValue("expenseitemId"));
    }

    @Test
    void theInvoicesRecognisedInTheFilesGoWithTheCheckedBill() throws Exception {
        // Uploading stores the file under the bill entity, bill id 606 and the attachment panel.
        // The id it is given is read back on the next line, because the recognition request must
        // name the file by that id.
        AttachmentServiceHelper.upload("er_dailyreimbursebill", 606L, "attachmentpanel",
                List.of(Map.of("name", "taxi.pdf", "url", "/files/taxi.pdf")));
        Object fileId = AttachmentServiceHelper.getAttachments("er_dailyreimbursebill", 606L, "attachmentpanel").get(0).get("id");
        // The invoiceCloud array is the recognition reply the host hands back for taxi.pdf. The
        // config and provider records are present so recognition runs for this org.
        JSONObject data = JSON.parseObject("""
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                  "er_stdconfig": [{"id": 1, "key": "invoicecloud.xh", "value": "true"}],
                  "er_invoicecloudprovider": [{"id": 1, "enable": "1", "status": "C", "invoiceserviceentry": []}],
                  "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}],
                  "er_expenseitemedit": [{"id": 1, "number": "E1", "name": "Taxi", "isleaf": true, "relbill": "1"}]},
                 "invoiceCloud": [{"serialNo": "S1", "invoiceNo": "0001", "totalAmount": 35, "file": "taxi.pdf"}]}
                """);
        // The files parameter is itself a JSON array held in a string, hence the escaped quotes
        // around the id key.
        JSONObject input = JSON.parseObject("{\"action\": \"fileRecognition\", \"params\": {\"entityId\": \"er_dailyreimbursebill\","
                + " \"sessionId\": \"s6\", \"files\": \"[{\\\"id\\\": " + fileId + "}]\"}}");
        Map<?, ?> recognised = (Map<?, ?>) HostRunner.run(CosmicFileRecognitionAction.class.getName(), data, input);
        assertEquals("1", recognised.get("fileRecognition"));
        // The numeric totalAmount 35 of the recognised invoice comes back as the string "35".
        assertEquals("35", recognised.get("totalAmount"));

        JSONObject params = new JSONObject();
        params.put("promptoutput", "{\"existInvoice\": \"1\", \"expenseentryentity\": [{\"expenseitem\": \"Taxi\"}]}");
        // The raw recognition result is forwarded unchanged as invoiceJson, so the check sees
        // exactly what recognition produced.
        params.put("invoiceJson", recognised.get("result"));
        // invoiceJsonSim carries a quota remark keyed by serial number. The assertions below
        // expect it to end up on the S1 invoice inside the bill's invoiceJson.
        params.put("invoiceJsonSim", "{\"invoiceVOs\": [{\"serialNo\": \"S1\", \"quotaRemark\": \"late taxi\"}]}");
        input = new JSONObject();
        input.put("action", "checkReimburseInfo");
        input.put("params", params);
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicCheckReimburseInfoAction.class.getName(), data, input);

        assertEquals("1", result.get("checkSuccess"));
        JSONObject aiBillInput = JSON.parseObject((String) result.get("aiBillInput"));
        JSONObject invoice = JSON.parseObject(aiBillInput.getString("invoiceJson")).getJSONArray("invoiceVOs").getJSONObject(0);
        assertEquals("S1", invoice.getString("serialNo"));
        assertEquals("late taxi", invoice.getString("quotaRemark"));
        assertEquals(1L, aiBillInput.getJSONObject("billInfo").getJSONArray("expenseentryentity").getJSONObject(0).getLongValue("expenseitemId"));
    }

    @Test
    void aSupplementWithClearItemsSubmitsTheBill() throws Exception {
        // Bill 9 starts saved (status "A") with an empty description, so both the status change
        // and the new description can be seen in the store afterwards.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                  "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}],
                  "er_expenseitemedit": [{"id": 1, "number": "E1", "name": "Taxi", "isleaf": true, "relbill": "1"}],
                  "er_dailyreimbursebill": [{"id": 9, "billno": "RC-9", "billstatus": "A", "description": ""}]}}
                """;
        JSONObject params = new JSONObject();
        // This action reads its prompt under "promptOutput". Both rows name the exact item "Taxi",
        // with amounts 88 and 300.
        params.put("promptOutput", "{\"billJson\": {\"description\": \"Taxi to the client\","
                + " \"expenseentryentity\": [{\"expenseitem\": \"Taxi\", \"expenseamount\": \"88\"},"
                + " {\"expenseitem\": \"Taxi\", \"expenseamount\": \"300\"}]}}");
        params.put("billId", "9");
        params.put("entityId", "er_dailyreimbursebill");
        JSONObject input = new JSONObject();
        input.put("action", "supplementReimburseInfo");
        input.put("params", params);
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicSupplementReimburseInfoAction.class.getName(), JSON.parseObject(data), input);

        // The whole result map is given as the failure message, so a failing run shows why it
        // failed.
        assertEquals("1", result.get("success"), String.valueOf(result));
        // When every item resolves, no choice is left to offer and expenseResult is the empty
        // string.
        assertEquals("", result.get("expenseResult"));
        assertEquals("RC-9", JSON.parseObject((String) result.get("billInfo")).getString("billno"));
        // The amount is the row total, 88 + 300 = 388, formatted with two decimals as "388.00".
        assertEquals("388.00", JSON.parseObject((String) result.get("billInfo")).getString("amount"), "the rows' total");
        // Submitting moves the stored bill from status "A" to "B", and the prompt's description is
        // saved with it.
        assertEquals("B", MemoryStore.find("er_dailyreimbursebill", 9L).getString("billstatus"));
        assertEquals("Taxi to the client", MemoryStore.find("er_dailyreimbursebill", 9L).getString("description"));
    }

    /**
     * The order of the candidates is not fixed, so the "Meal" array is sorted by id in place and
     * equality can be compared with the expected 3, 4 order.
     */
    private static JSONObject sorted(JSONObject matchResult) {
        matchResult.getJSONArray("Meal").sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("id"), ((JSONObject) b).getLongValue("id")));
        return matchResult;
    }

    @Test
    void withoutQuotaRemarksTheRecognisedInvoicesGoWithTheCheckedBillAlike() throws Exception {
        JSONObject data = JSON.parseObject("""
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                  "bos_user": [{"id": 1001, "name": "Li Lei", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}],
                  "er_expenseitemedit": [{"id": 1, "number": "E1", "name": "Taxi", "isleaf": true, "relbill": "1"}]}}
                """);
        JSONObject params = new JSONObject();
        params.put("promptoutput", "{\"existInvoice\": \"1\", \"expenseentryentity\": [{\"expenseitem\": \"Taxi\"}]}");
        // Here the recognition result is given directly, with errorMsgs and the invoices nested
        // one level deeper under invoiceJson, and no invoiceJsonSim is supplied.
        params.put("invoiceJson", "{\"errorMsgs\": [], \"invoiceJson\": {\"invoiceVOs\": [{\"serialNo\": \"S1\"}]}}");
        JSONObject input = new JSONObject();
        input.put("action", "checkReimburseInfo");
        input.put("params", params);
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicCheckReimburseInfoAction.class.getName(), data, input);
        JSONObject invoices = JSON.parseObject(JSON.parseObject((String) result.get("aiBillInput")).getString("invoiceJson"));
        // Without quota remarks the invoices still reach aiBillInput, and the S1 serial number
        // survives the unwrapping.
        assertEquals("S1", invoices.getJSONArray("invoiceVOs").getJSONObject(0).getString("serialNo"));
    }
}
