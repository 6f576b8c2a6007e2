/*
 * Drives the trip reimbursement actions and the bill form plugin through HostRunner with records
 * seeded per test. Each test checks the reply map, the stored bills, the agent log rows in
 * er_intel_agent_record and the entries the Journal lists as sent. The generate action runs once
 * against an existing bill id and once with no bill id. The push action runs against a domestic
 * request, an international request and a request of bill kind 1. The form plugin gets an
 * afterCreateNewData event carrying hotel orders and one selected invoice.
 */
package kd.fi.er.business.ai.cosmic.action.tripreim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.formplugin.web.CoreBaseBillEdit;

/** The assistant's actions that make trip reimbursement bills and the bill form's import of picked invoices, run as the platform calls them. */
class TripReimActionsTest {

    /**
     * Clears the store and journal and installs a new request context, so each test sees only the
     * records it seeds.
     */
    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * Wraps the records text in an object under "records", adds a context of user 1001 and org
     * 100, and sends the params under the action name "generate". The records text must be a
     * comma-separated list of entity arrays without outer braces.
     */
    private static Map<?, ?> run(Class<?> action, String records, JSONObject params) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + records + "}}");
        JSONObject input = new JSONObject();
        input.put("action", "generate");
        input.put("params", params);
        return (Map<?, ?>) HostRunner.run(action.getName(), data, input);
    }

    @Test
    void invoicesOfTheChatCompleteAnExistingInternationalReimbursement() throws Exception {
        // An empty invoice list is placed in the er app cache under the key for session s-3. The
        // last assertion expects that entry to be gone after the action.
        AppCache.get("er").put("er_reimburse_ai_invoices" + "s-3", "[]");
        // Org 100 is a company with department 200 under it, and the bill setting ties the
        // card-grid group to the InterTravel business item. Bill 20 already exists with an empty
        // description and trips to 东京, 东京 and 大阪.
        String records = """
                "bos_org": [{"id": 100, "orgpattern": {"patterntype": "1"}}, {"id": 200, "parent": {"id": 100}}],
                "bos_user": [{"id": 1001, "name": "Li", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}],
                "er_bill_setting": [{"id": 1, "group": {"id": 5, "number": "er_tripreimburse_cardgrid", "controlfield": "bizitem"},
                    "bizitem": {"id": 7, "number": "InterTravel"}, "fastreimburse": true, "enable": "1", "createorg": {"id": 100}}],
                "er_tripreimburse_cardgrid": [{"id": 20, "billno": "GJBX-20", "description": "",
                    "tripentry": [{"id": 201, "to": {"id": 3, "name": "东京"}}, {"id": 202, "to": {"id": 3, "name": "东京"}},
                                  {"id": 203, "to": {"id": 4, "name": "大阪"}}]}]
                """;
        JSONObject params = new JSONObject();
        // invoicejson is a JSON array of strings, and each string is itself a JSON document. Here
        // the one invoice list it carries is empty.
        params.put("invoicejson", JSON.toJSONString(List.of("{\"invoiceJson\": {\"invoiceVOs\": []}}")));
        params.put("entityId", "er_tripreimburse_cardgrid");
        // Because a billId is given, the action fills bill 20 rather than creating a new one, as
        // the later lookup of id 20 shows.
        params.put("billId", "20");
        params.put("bizItemNumber", "InterTravel");
        params.put("sessionId", "s-3");

        Map<?, ?> result = run(CosmicInterTripReimburseBillGenerateAction.class, records, params);

        // errorMsg is passed as the failure message, so a failed run shows the action's own
        // reason.
        assertEquals("true", result.get("success"), String.valueOf(result.get("errorMsg")));
        assertEquals("20", result.get("billId"));
        // The destinations 东京, 东京 and 大阪 become 东京、大阪: the repeat is dropped, the order is kept,
        // and the names are joined with 、.
        assertEquals("报销出差东京、大阪的差旅费用", MemoryStore.find("er_tripreimburse_cardgrid", 20L).getString("description"));
        JSONObject info = JSON.parseArray((String) result.get("reimBillInfos")).getJSONObject(0);
        assertEquals("GJBX-20", info.getString("reimBillno"));
        // The link opens the card grid's approval form, not the form named by entityId.
        assertEquals("#/form/er_tripreimburse_approval?pkId=20", info.getString("reimUrl"));
        DynamicObject log = MemoryStore.records("er_intel_agent_record").get(0);
        // The log row's billid, billno, sessionid and billtype are compared in that order with the
        // bill id, its number, the session and the entity.
        assertEquals(List.of("20", "GJBX-20", "s-3", "er_tripreimburse_cardgrid"), List.of(log.getString("billid"),
                log.getString("billno"), log.getString("sessionid"), log.getString("billtype")));
        // Reads back the cache key filled at the start; null means the action removed it.
        assertNull(AppCache.get("er").get("er_reimburse_ai_invoices" + "s-3", String.class));
    }

    @Test
    void pushesTheChosenTripRequestToANewReimbursement() throws Exception {
        // Request 11 has status E, applier 1001 and one leg to Shanghai. That leg has one expense
        // row of 553 on item 4, whose attribute is 4. No currency record is seeded.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                 "er_tripexpenseitem": [{"id": 4, "attribute": "4"}],
                 "er_tripreqbill": [{"id": 11, "billno": "SQ-11", "billstatus": "E", "description": "Visit", "applier": {"id": 1001},
                    "tripentry": [{"id": 111, "to": {"id": 2, "name": "Shanghai"}, "startdate": "2025-05-01", "enddate": "2025-05-03",
                        "entryentity": [{"id": 1111, "expenseitem": {"id": 4}, "orientryamount": 553}]}]}]}}
                """;
        // billids is a JSON string that lists the chosen requests as objects with string ids, and
        // sessionid is written in lower case here.
        String input = "{\"action\": \"generate\", \"params\": {\"billids\": \"[{\\\"id\\\": \\\"11\\\"}]\", \"sessionid\": \"s-1\"}}";
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicPushTripReimAction.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        assertEquals("11", result.get("successIds"));
        DynamicObject reim = MemoryStore.records("er_tripreimbursebill").get(0);
        String reimId = String.valueOf(reim.getPkValue());
        assertEquals(reimId, result.get("billIds"));
        // The new bill takes over the request's description Visit and is expected in status A.
        assertEquals(List.of("Visit", "A"), List.of(reim.getString("description"), reim.getString("billstatus")));
        JSONObject info = JSON.parseArray((String) result.get("reimBillInfos")).getJSONObject(0);
        assertEquals("#/form/er_tripreimbursebill_mob?pkId=" + reimId, info.getString("reimUrl"));
        assertEquals(JSON.parseArray("[{\"reqBillno\": \"SQ-11\", \"reqUrl\": \"#/form/er_tripreqbill_mob?pkId=11\"}]"),
                info.getJSONArray("reqLink"));
        JSONObject trip = info.getJSONArray("tripentry").getJSONObject(0);
        // The 553 on the attribute-4 item shows as trainAmount, and as the only amount it is also
        // the sumAmount. With no currency seeded, both carry two decimals and no symbol.
        assertEquals(List.of("Shanghai", "553.00", "553.00"), List.of(trip.getString("to"), trip.getString("trainAmount"), trip.getString("sumAmount")));
        assertEquals("SQ-11", result.get("applybillnos"));
        DynamicObject log = MemoryStore.records("er_intel_agent_record").get(0);
        // The log's billno is expected to be the entity name, a hyphen and the new id, for example
        // er_tripreimbursebill-5 for an id of 5.
        assertEquals(List.of(reimId, "er_tripreimbursebill-" + reimId, "s-1", "er_tripreimbursebill"), List.of(
                log.getString("billid"), log.getString("billno"), log.getString("sessionid"), log.getString("billtype")));
        List<Object> sent = Journal.snapshot().get("sent");
        // The first sent entry goes out on the push channel.
        assertEquals("push", ((Map<?, ?>) sent.get(0)).get("channel"));
    }

    @Test
    void anInternationalRequestIsPushedToACardGridReimbursementWithItsCardAndNumber() throws Exception {
        // International request 31 of entity er_tripreqbill_inter has one leg to Tokyo with one
        // expense row of 1500 on an attribute-2 item.
        String records = """
                "er_tripexpenseitem": [{"id": 21, "attribute": "2"}],
                "er_tripreqbill_inter": [{"id": 31, "billno": "GJSQ-31", "billstatus": "E", "description": "Fair", "applier": {"id": 1001},
                    "tripentry": [{"id": 311, "to": {"id": 3, "name": "Tokyo"}, "startdate": "2025-05-01", "enddate": "2025-05-04",
                        "entryentity": [{"id": 3111, "expenseitem": {"id": 21}, "orientryamount": 1500}]}]}]
                """;
        // entityId names the request entity; no session id is passed in this test.
        JSONObject params = JSON.parseObject("{\"billids\": \"[{\\\"id\\\": \\\"31\\\"}]\", \"entityId\": \"er_tripreqbill_inter\"}");
        Map<?, ?> result = run(CosmicPushTripReimAction.class, records, params);

        // The payload of the first sent entry names the target entity and the created ids, and the
        // reply's billIds must equal the first of those ids.
        Map<?, ?> push = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        assertEquals("er_tripreimburse_cardgrid", push.get("target"));
        assertEquals(String.valueOf(((List<?>) push.get("targetIds")).get(0)), result.get("billIds"));
        assertEquals("GJSQ-31", result.get("applybillnos"));
        JSONObject info = JSON.parseArray((String) result.get("reimBillInfos")).getJSONObject(0);
        assertEquals("GJSQ-31", info.getJSONArray("reqLink").getJSONObject(0).getString("reqBillno"));
        JSONObject trip = info.getJSONArray("tripentry").getJSONObject(0);
        // The amount 1500 is formatted with a thousands separator as 1,500.00.
        assertEquals(List.of("Tokyo", "1,500.00"), List.of(trip.getString("to"), trip.getString("sumAmount")));
    }

    @Test
    void aRequestOfBillKindOneIsSetUpInTheGridFormOfItsReimbursement() throws Exception {
        // Request 12 has bill kind 1 and no legs at all.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}},
                 "records": {"er_tripreqbill": [{"id": 12, "billno": "SQ-12", "billstatus": "E", "billkind": "1", "description": "Fair"}]}}
                """;
        String input = "{\"action\": \"generate\", \"params\": {\"billids\": \"[{\\\"id\\\": \\\"12\\\"}]\", \"sessionid\": \"s-2\"}}";
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicPushTripReimAction.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        String reimId = String.valueOf(MemoryStore.records("er_tripreimbursebill").get(0).getPkValue());
        assertEquals(reimId, result.get("billIds"));
        JSONObject info = JSON.parseArray((String) result.get("reimBillInfos")).getJSONObject(0);
        // For bill kind 1, the link points to the grid mobile form er_tripreim_grid_mb rather than
        // er_tripreimbursebill_mob.
        assertEquals("#/form/er_tripreim_grid_mb?pkId=" + reimId, info.getString("reimUrl"));
        // The second sent entry is expected to be a save of the new reimbursement, reported with 0
        // errors.
        Map<?, ?> saveInGrid = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(1)).get("what");
        assertEquals(List.of("save", "er_tripreimbursebill", 0), List.of(saveInGrid.get("operation"), saveInGrid.get("entity"), saveInGrid.get("errors")));
    }

    @Test
    void aNewReimbursementGetsTheUsersHeadValuesAndATripPerTripOfThePickedInvoices() throws Exception {
        // Org 100 has base currency 1, with precision 2 and sign ¥. User Ann sits in department
        // 100, and T01 is set as the other-charges item, with attribute 4 and a tax rate of 9. The
        // invoice records, page plugin and cloud provider let invoice type 9 be read as travel,
        // and the three cities resolve trip ends by name. Bill 1 already holds invoice S0, yet the
        // new bill's first invoice row is expected to be S1.
        String data = """
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                 "bos_org": [{"id": 100, "orgpattern": {"id": 1, "patterntype": "1"}, "basecurrency": {"id": 1}}],
                 "bd_currency": [{"id": 1, "amtprecision": 2, "sign": "¥"}],
                 "bos_user": [{"id": 1001, "name": "Ann", "entryentity": [{"id": 5, "dpt": {"id": 100}}]}],
                 "er_stdconfig": [{"id": 3, "key": "invoicecloud.othercharges", "value": "T01"}],
                 "er_tripexpenseitem": [{"id": 501, "number": "T01", "attribute": "4", "taxrate": 9}],
                 "er_bill_setting": [{"id": 1, "group": {"id": 4, "number": "er_tripreimbursebill"}, "bizitem": {"id": 8, "number": "DomesticTravel"},
                     "fastreimburse": true, "enable": "1", "createorg": {"id": 100}}],
                 "er_invoicepginfo": [{"id": 9, "clienttype": "0", "bizitem": {"id": 8}, "billgroup": {"id": 4}, "isdefault": true, "enable": "1",
                     "pluginpath": "kd.fi.er.formplugin.web.CoreBaseBillEdit"}],
                 "er_invoicecloudprovider": [{"id": 1, "enable": "1", "status": "C", "invoiceserviceentry": [{"id": 11,
                     "servicename": "kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService",
                     "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceExtServiceImpl"}]}],
                 "er_invoicetype": [{"id": 9, "number": "9", "enable": "1", "istravel": true}, {"id": 11, "number": "11", "enable": "1"}],
                 "er_invoicemergerule": [{"id": 1, "invoicetype": "11", "invoicetypef7": {"id": 11, "number": "11"}, "mergetype": "1"}],
                 "er_invoicefieldmapping": [{"id": 1, "entitykey": "default", "entryentity": []}],
                 "bd_admindivision": [{"id": 11, "name": "Beijing", "iscity": true}, {"id": 12, "name": "Shanghai", "iscity": true},
                     {"id": 13, "name": "Guangzhou", "iscity": true}],
                 "er_tripreimbursebill": [{"id": 1, "tripentry": [{"id": 11, "entryentity": [{"id": 111, "entryamount": 0, "orientryamount": 0}]}],
                     "invoiceentry": [{"id": 21, "serialno": "S0"}]}]}}
                """;
        // Two type-9 invoices are picked: S1 for 553 on Beijing-Shanghai, and S2 for 600 on
        // Beijing-Guangzhou on a later date.
        String invoice = "{\"invoiceJson\": {\"invoiceVOs\": [{\"serialNo\": \"S1\", \"invoiceType\": \"9\", \"invoiceDate\": \"2025-05-01\","
                + " \"totalAmount\": 553, \"trip\": \"Beijing-Shanghai\", \"passengerName\": \"Ann\"}, {\"serialNo\": \"S2\", \"invoiceType\": \"9\","
                + " \"invoiceDate\": \"2025-05-10\", \"totalAmount\": 600, \"trip\": \"Beijing-Guangzhou\", \"passengerName\": \"Ann\"}]}}";
        // No billId is given, so a new bill is expected and is looked up by the id returned in the
        // reply.
        JSONObject input = JSON.parseObject("{\"action\": \"generate\", \"params\": {\"entityId\": \"er_tripreimbursebill\", \"sessionId\": \"s-4\"}}");
        // The invoice JSON is wrapped as the single string of a JSON array, the same shape used
        // for invoicejson in the first test.
        input.getJSONObject("params").put("invoicejson", JSON.toJSONString(List.of(invoice)));

        Map<?, ?> result = (Map<?, ?>) HostRunner.run(CosmicInterTripReimburseBillGenerateAction.class.getName(), JSON.parseObject(data), input);

        assertEquals("true", result.get("success"), String.valueOf(result.get("errorMsg")));
        DynamicObject bill = MemoryStore.find("er_tripreimbursebill", Long.valueOf((String) result.get("billId")));
        assertEquals(1001L, bill.getDynamicObject("applier").getLong("id"));
        assertEquals(1L, bill.getDynamicObject("currency").getLong("id"));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        // The first trip comes from S1, whose route Beijing-Shanghai gives a from city of Beijing
        // and a to city of Shanghai.
        assertEquals(List.of("Beijing", "Shanghai"), List.of(trip.getDynamicObject("from").getString("name"), trip.getDynamicObject("to").getString("name")));
        assertEquals(553, trip.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entryamount").intValue());
        // The first trip's row amount of 553 is carried up into both tripamount and tripappamount.
        assertEquals(List.of(553, 553), List.of(trip.getBigDecimal("tripamount").intValue(), trip.getBigDecimal("tripappamount").intValue()));
        DynamicObject second = bill.getDynamicObjectCollection("tripentry").get(1);
        // Each invoice yields its own trip, so the second trip holds 600. The tax totals of both
        // trips are expected to be 0.
        assertEquals(List.of(0, 600, 0), List.of(trip.getBigDecimal("taxamounttotalori").intValue(), second.getBigDecimal("tripamount").intValue(),
                second.getBigDecimal("taxamounttotalori").intValue()), "the cards' totals follow their rows' amount and tax");
        // With the currency's sign seeded, the summary amount reads ¥553.00, unlike the bare
        // 553.00 of the push test.
        assertEquals("¥553.00", JSON.parseArray((String) result.get("reimBillInfos")).getJSONObject(0).getJSONArray("tripentry")
                .getJSONObject(0).getString("sumAmount"));
        assertEquals("S1", bill.getDynamicObjectCollection("invoiceentry").get(0).getString("serialno"));
    }

    @Test
    void aHotelOrderWithoutBegintimeIsSkippedWhileTheOthersBecomeTrips() throws Exception {
        // Only invoice and city records are seeded, and the context has a user but no org.
        JSONObject data = JSON.parseObject("""
                {"context": {"user": {"id": 1001}}, "records": {
                 "er_invoicecloudprovider": [{"id": 1, "enable": "1", "status": "C", "invoiceserviceentry": [{"id": 11,
                     "servicename": "kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService",
                     "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceExtServiceImpl"}]}],
                 "er_invoicetype": [{"id": 9, "number": "9", "enable": "1", "istravel": true}],
                 "er_invoicefieldmapping": [{"id": 1, "entitykey": "default", "entryentity": []}],
                 "bd_admindivision": [{"id": 11, "name": "Beijing", "iscity": true}, {"id": 12, "name": "Shanghai", "iscity": true}]}}
                """);
        // Two hotel orders are given: H1 has both begin and end times, while H2 has only an end
        // time.
        JSONObject input = JSON.parseObject("""
                {"formId": "er_tripreimbursebill", "events": [{"name": "afterCreateNewData"}], "record": {"orderentry": [
                 {"id": 31, "ordernumber": "H1", "parentordernum": "P1", "operationtype": "1", "orderstatusstr": "已离店", "toplace": "Shanghai",
                  "begintime": "2025-05-01", "endtime": "2025-05-03"},
                 {"id": 32, "ordernumber": "H2", "parentordernum": "P2", "operationtype": "1", "orderstatusstr": "已离店", "toplace": "Shanghai", "endtime": "2025-05-04"}]}}
                """);
        // The customParams mark the call as an AI reimbursement, name the plugin class, and hand
        // over one selected invoice, S1 on Beijing-Shanghai.
        input.put("customParams", Map.of("PACKAGE_SIGN", CoreBaseBillEdit.class.getName(), "fromAiReimburse", "true",
                "selectedInvoiceInfoBo", "{\"invoiceVOs\": [{\"serialNo\": \"S1\", \"invoiceType\": \"9\", \"invoiceDate\": \"2025-05-01\","
                        + " \"totalAmount\": 553, \"trip\": \"Beijing-Shanghai\", \"passengerName\": \"Ann\"}]}"));

        // This run returns the bill data the plugin built, not a reply map.
        DynamicObject bill = (DynamicObject) HostRunner.run(CoreBaseBillEdit.class.getName(), data, input);

        assertEquals(2, bill.getDynamicObjectCollection("tripentry").size(), "the invoice's trip and the stay of H1");
    }
}
