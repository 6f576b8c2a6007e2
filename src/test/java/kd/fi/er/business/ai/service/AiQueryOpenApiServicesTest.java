/*
 * Drives the assistant's query services through HostRunner against in-memory records. In each
 * test, run splices a JSON records fragment under a fixed context of user 1001 and org 100, calls
 * one service method by name with positional arguments, and the test compares what comes back.
 * Services that read the current user or org therefore see 1001 and 100. Before each test, reset
 * empties MemoryStore and Journal and installs a fresh RequestContext, so no records or sends
 * carry over between tests. The tests cover applier search, process nodes, config lookup, expense
 * apply configuration and habit memory built from past reimbursements.
 */
package kd.fi.er.business.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The assistant's query open API services, run as the platform calls them. */
class AiQueryOpenApiServicesTest {

    /** Company 100 holds departments 200 and 300; users 1001 and 1004 work in 200, 1002 in 300. */
    private static final String ORGS = """
            "bos_org": [{"id": 100, "name": "Head office", "orgpattern": {"patterntype": "1"}},
                        {"id": 200, "name": "Sales", "parent": {"id": 100}},
                        {"id": 300, "name": "Service", "parent": {"id": 100}}],
            "bos_user": [
              {"id": 1001, "name": "Li Lei", "number": "U1", "phone": "131", "entryentity": [{"id": 1, "dpt": {"id": 200, "name": "Sales"}, "ispartjob": false}]},
              {"id": 1002, "name": "Li Ming", "number": "U2", "entryentity": [{"id": 2, "dpt": {"id": 300, "name": "Service"}, "ispartjob": false}]},
              {"id": 1003, "name": "Zhang San", "number": "U3", "entryentity": [{"id": 3, "dpt": {"id": 200, "name": "Sales"}, "ispartjob": false}]},
              {"id": 1004, "name": "Li Si", "number": "U4", "entryentity": [{"id": 4, "dpt": {"id": 200, "name": "Sales"}, "ispartjob": true}]}]
            """;

    @BeforeEach
    void reset() {
        // MemoryStore and Journal are reached through static calls, so they outlive a single test;
        // clearing them here keeps one test's records and sends out of the next.
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * Splices records inside the braces of the records object, so it must be a comma-separated
     * list of "entity": [...] members with no outer braces. The args keep their order in the JSON
     * array, and HostRunner receives the class name rather than the class.
     */
    private static Object run(Class<?> service, String records, String method, Object... args) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + records + "}}");
        JSONObject input = new JSONObject();
        input.put("method", method);
        // Arrays.asList keeps null entries, so queryAppliers below receives three positional
        // arguments, the last two null.
        input.put("args", new JSONArray(Arrays.asList(args)));
        return HostRunner.run(service.getName(), data, input);
    }

    @Test
    void appliersOfMyDepartmentMatchingTheKeyword() throws Exception {
        // ORGS has no trailing comma, so this concatenation adds one before the org 100 system
        // parameter, which sets applierselectrange to 2.
        String records = ORGS + ", \"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 100}, \"applierselectrange\": \"2\"}]";
        // Three users have Li in their names, but only 1001 and 1004 are expected. Both sit in
        // department 200, where the current user 1001 works; 1002 is in 300, and Zhang San does
        // not match the keyword.
        List<?> result = (List<?>) run(CommonQueryService.class, records, "queryAppliers", "li", null, null);
        // Both sides are reparsed. WriteMapNullValue keeps the null phone and position as keys so
        // they match the literal nulls. Ids are expected as strings, and 1004's isPartJob is true
        // from ispartjob.
        assertEquals(JSON.parseArray("""
                [{"id": "1001", "name": "Li Lei", "number": "U1", "phone": "131", "departments": [
                   {"deptId": "200", "deptName": "Sales", "isPartJob": false, "position": null, "companyId": "100"}]},
                 {"id": "1004", "name": "Li Si", "number": "U4", "phone": null, "departments": [
                   {"deptId": "200", "deptName": "Sales", "isPartJob": true, "position": null, "companyId": "100"}]}]
                """), JSON.parseArray(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue)));
    }

    @Test
    void processInfoGivesTheCurrentAndNextOpenNode() throws Exception {
        // Nodes 1 to 3 belong to bill 6: Submit is executed, Manager and Finance are not. Node 4
        // belongs to bill 7 and must be ignored.
        String records = """
                "er_tripreqbill_inter": [{"id": 6, "billno": "GJSQ-6", "billstatus": "B"}],
                "wf_processnode": [{"id": 1, "billid": "6", "nodename": "Submit", "assigneename": "Li Lei", "executed": true},
                                   {"id": 2, "billid": "6", "nodename": "Manager", "assigneename": "Zhao", "executed": false},
                                   {"id": 3, "billid": "6", "nodename": "Finance", "assigneename": "Qian", "executed": false},
                                   {"id": 4, "billid": "7", "nodename": "Other", "assigneename": "Sun", "executed": false}]
                """;
        // The bill id goes in as the number 6 but is expected back as the string "6".
        Map<?, ?> result = (Map<?, ?>) run(CommonQueryService.class, records, "queryProcessInfo", "er_tripreqbill_inter", 6);
        // Current is the first unexecuted node of bill 6 (Manager) and next is the one after it
        // (Finance). Map equality ignores the result's map class.
        assertEquals(Map.of("success", true, "billId", "6", "billNo", "GJSQ-6",
                "currentNode", Map.of("nodeName", "Manager", "assigneeName", "Zhao"),
                "nextNode", Map.of("nodeName", "Finance", "assigneeName", "Qian")), result);
    }

    @Test
    void configByKey() throws Exception {
        String records = "\"er_stdconfig\": [{\"id\": 1, \"key\": \"ai.h5.perf\", \"value\": \"Economy hotels\"}]";
        // The value of the er_stdconfig row whose key matches is returned as a plain string.
        assertEquals("Economy hotels", run(ConfigOpenApiService.class, records, "queryByKey", "ai.h5.perf"));
    }

    @Test
    void expenseApplyTypesWithCommonDimensionAndRequiredFields() throws Exception {
        // The scope separates expense and meeting with a full-width comma. Only expense matches an
        // er_standard_type number, and the bill setting for er_dailyapplybill is enabled for that
        // type 7. That setting marks costdept required, and marks remark required but hidden.
        String records = ORGS + """
                , "er_sysparam": [{"id": 1, "org": {"id": 100}, "expenseapplyscope": "expense，meeting"}],
                "er_standard_type": [{"id": 7, "number": "expense", "name": "Daily expense",
                    "dimension": [{"id": 1, "fbasedataid": {"id": 1, "number": "project", "name": "Project"}}]}],
                "er_bill_setting": [{"id": 1, "group": {"id": 1, "number": "er_dailyapplybill"}, "enable": "1", "bizitem": {"id": 7},
                    "entryentity": [{"id": 1, "entitykey": "head", "fieldkey": "costdept", "fieldcaption": "Cost department", "ismustinput": true},
                                    {"id": 2, "entitykey": "head", "fieldkey": "remark", "ismustinput": true, "ishidden": true}]}],
                "er_dailyapplybill": [{"id": 1, "description": "Earlier apply", "costdept": {"id": 200}, "remark": "r", "project": {"id": 1},
                    "expenseentryentity": [{"id": 11, "expenseitem": {"id": 3}, "expenseamount": 12.5, "happendate": "2024-01-02"}]}]
                """;
        Map<?, ?> result = (Map<?, ?>) run(ExpenseApplyConfigOpenApiService.class, records, "queryExpenseApplyConfig", 1001);
        assertEquals(true, result.get("success"));
        List<?> applyTypes = (List<?>) result.get("applyTypes");
        assertEquals(1, applyTypes.size(), "the scope meeting has no business item");
        Map<?, ?> applyType = (Map<?, ?>) applyTypes.get(0);
        assertEquals("Daily expense", applyType.get("name"));
        assertEquals("expense", applyType.get("bizitem"));
        List<Map<?, ?>> fields = ((List<?>) applyType.get("fields")).stream().<Map<?, ?>>map(f -> (Map<?, ?>) f).toList();
        // Expected order: description, then the three entry fields, then the dimension field
        // project from type 7, then the configured costdept. Remark is absent although required,
        // because it is hidden.
        assertEquals(List.of("description", "expenseitem", "expenseamount", "happendate", "project", "costdept"),
                fields.stream().map(f -> f.get("fieldKey")).toList());
        // Locations run parallel to the keys above: description is on the head, the three expense
        // fields are on the entry, and project and costdept are on the head.
        assertEquals(List.of("head", "entry", "entry", "entry", "head", "head"), fields.stream().map(f -> f.get("location")).toList());
        // Map.of equality means the field map may hold exactly these five keys. The name Project
        // comes from the dimension's fbasedataid.
        assertEquals(Map.of("fieldKey", "project", "name", "Project", "inputType", "basedata", "location", "head", "required", true),
                fields.get(4));
        // The name is taken from the setting's fieldcaption and required from ismustinput.
        assertEquals(Map.of("fieldKey", "costdept", "name", "Cost department", "inputType", "basedata", "location", "head",
                "required", true), fields.get(5));
        // Index 2 is expenseamount, expected as a decimal input.
        assertEquals("decimal", fields.get(2).get("inputType"));
    }

    @Test
    void habitMemoryListsTheBusinessItemsOfLastYearsReimbursements() throws Exception {
        // recent lies within the last year and old lies outside it, which is how bill 3 drops out.
        String recent = LocalDate.now().minusMonths(2).toString();
        String old = LocalDate.now().minusYears(2).toString();
        // Expected are Meals (item 31, bill 1, status E) and Taxi (item 34, nested in trip bill 5,
        // status F). Item 32 maps to type 9 with enable 0. Item 33 appears only on bill 2 (status
        // A), bill 3 (old) and bill 4 (user 1002), so Unused must not appear.
        String records = """
                "er_dailyreimbursebill": [
                  {"id": 1, "applier": {"id": 1001}, "billstatus": "E", "bizdate": "%1$s",
                   "expenseentryentity": [{"id": 11, "expenseitem": {"id": 31}}, {"id": 12, "expenseitem": {"id": 32}}]},
                  {"id": 2, "applier": {"id": 1001}, "billstatus": "A", "bizdate": "%1$s", "expenseentryentity": [{"id": 21, "expenseitem": {"id": 33}}]},
                  {"id": 3, "applier": {"id": 1001}, "billstatus": "G", "bizdate": "%2$s", "expenseentryentity": [{"id": 31, "expenseitem": {"id": 33}}]},
                  {"id": 4, "applier": {"id": 1002}, "billstatus": "G", "bizdate": "%1$s", "expenseentryentity": [{"id": 41, "expenseitem": {"id": 33}}]}],
                "er_tripreimburse_cardgrid": [{"id": 5, "applier": {"id": 1001}, "billstatus": "F", "bizdate": "%1$s",
                   "tripentry": [{"id": 51, "entryentity": [{"id": 511, "expenseitem": {"id": 34}}]}]}],
                "er_standard_type": [
                  {"id": 7, "number": "BX01", "name": "Meals", "status": "C", "enable": "1", "entryentity": [{"id": 71, "expenseitem": {"id": 31}}]},
                  {"id": 8, "number": "BX02", "name": "Taxi", "status": "C", "enable": "1", "entryentity": [{"id": 81, "expenseitem": {"id": 34}}]},
                  {"id": 9, "number": "BX03", "name": "Disabled", "status": "C", "enable": "0", "entryentity": [{"id": 91, "expenseitem": {"id": 32}}]},
                  {"id": 10, "number": "BX04", "name": "Unused", "status": "C", "enable": "1", "entryentity": [{"id": 101, "expenseitem": {"id": 33}}]}]
                """.formatted(recent, old);
        // The service returns a JSON string; both sides are parsed, so whitespace and key order do
        // not matter, but the array order Meals then Taxi does.
        String json = (String) run(HistoryReimburseBizitemService.class, records, "queryUserHabitMemoryAsJson", 1001);
        assertEquals(JSON.parseObject("""
                {"user_habit_memory": {"submitter_id": "1001", "frequent_combinations": [
                  {"biz_item": "Meals", "biz_item_number": "BX01", "biz_item_id": "7"},
                  {"biz_item": "Taxi", "biz_item_number": "BX02", "biz_item_id": "8"}]}}"""), JSON.parseObject(json));
    }
}
