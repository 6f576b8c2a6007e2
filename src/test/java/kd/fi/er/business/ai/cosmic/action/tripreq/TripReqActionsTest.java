/*
 * Calls each trip request action of the assistant through HostRunner with a context of user 1001
 * and org 100 plus records seeded per test. Each test then checks the reply map, the stored
 * er_tripreqbill or er_tripreqbill_inter bills, the log rows and the journal. The tests cover
 * listing trip types, turning a request into chat text, and forecasting a vehicle for each leg.
 * They also cover finding requests still open for reimbursement, and creating domestic and
 * international requests, including refused and empty input. The ORGS text is shared by the tests
 * that need the user's department and company.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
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

/** The trip request actions of the assistant, run as the platform calls them. */
class TripReqActionsTest {

    /** The user 1001 works in department 200 of company 100. */
    private static final String ORGS = """
            "bos_org": [{"id": 100, "name": "Head office", "orgpattern": {"patterntype": "1"}},
                        {"id": 200, "name": "Sales", "parent": {"id": 100}}],
            "bos_user": [{"id": 1001, "name": "Li", "entryentity": [{"id": 1, "dpt": {"id": 200}, "ispartjob": false}]}]
            """;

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
     * Builds the data from the fixed context of user 1001 and org 100 plus the given records. The
     * input JSON text is passed through unchanged, so each test spells out its own action and
     * params.
     */
    private static Map<?, ?> run(Class<?> action, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + records + "}}");
        return (Map<?, ?>) HostRunner.run(action.getName(), data, JSON.parseObject(input));
    }

    @Test
    void tripTypesOfTheUsersCompanyWithTheDefaultOne() throws Exception {
        // ORGS ends without a comma, so every block appended to it starts with one. Of the three
        // trip types, Domestic is the enabled default, Abroad is enabled, and Old is disabled.
        String records = ORGS + """
                , "er_triptype": [{"id": 1, "name": "Domestic", "enable": true, "default": true},
                                  {"id": 2, "name": "Abroad", "enable": true, "default": false},
                                  {"id": 3, "name": "Old", "enable": false, "default": false}]
                """;
        Map<?, ?> result = run(CosmicGetTripTypeAction.class, records, "{\"action\": \"getTripType\"}");
        // The disabled type is left out, the enabled names are joined with the full-width comma ，,
        // and the default's name is reported on its own.
        assertEquals(Map.of("defTripType", "Domestic", "triptypelist", "Domestic，Abroad"), result);
    }

    @Test
    void tripRequestAsTextWithRoutesDatesAndForecastAmounts() throws Exception {
        // The one leg carries currency 1, with sign ¥ and precision 2, and an amount of 1500,
        // which appears in the text as ¥1,500.00.
        String records = """
                "er_stdconfig": [{"id": 1, "key": "cosmic.reqforecast", "value": "3"}],
                "bd_currency": [{"id": 1, "sign": "¥", "amtprecision": 2}],
                "er_tripreqbill": [{"id": 5, "description": "Customer visit", "triptype": {"id": 1, "name": "Domestic"},
                    "tripentry": [{"id": 51, "from": {"id": 1, "name": "Shenzhen"}, "to": {"id": 2, "name": "Beijing"},
                                   "startdate": "2024-03-01", "enddate": "2024-03-03",
                                   "tripcurrency": {"id": 1}, "triporiaccappamount": 1500}]}]
                """;
        // cycleNumber 3 equals the cosmic.reqforecast value of 3, and the expected text ends with
        // the note that the amount was forecast by AI.
        Map<?, ?> result = run(CosmicGetTripReqBillTextAction.class, records,
                "{\"action\": \"getBillText\", \"params\": {\"billId\": \"5\", \"cycleNumber\": \"3\"}}");
        // Every line of the text ends with \r\n, including the last one.
        assertEquals("申请事由：Customer visit\r\n出差类型：Domestic\r\n行程1：\r\n出差城市：Shenzhen -> Beijing\r\n"
                + "行程日期：2024-03-01 -> 2024-03-03\r\n预计金额：¥1,500.00\r\n"
                + "其中，预计金额字段由苍穹AI根据历史报销记录结合系统配置预估生成。\r\n请告知我您的下一步动作，编辑、提交。\r\n",
                result.get("billText"));
    }

    @Test
    void internationalTripRequestAsTextSumsTheForecastByKind() throws Exception {
        // Leg 61 has three expense rows: 3000 on an attribute-2 item, and 2000 and 200 on the same
        // attribute-5 item.
        String records = """
                "bd_currency": [{"id": 1, "sign": "¥", "amtprecision": 2}],
                "er_tripreqbill_inter": [{"id": 6, "description": "Fair", "triptype": {"id": 2, "name": "Abroad"},
                    "currency": {"id": 1}, "amount": 5200,
                    "tripentry": [{"id": 61, "from": {"id": 1, "name": "Shanghai"}, "to": {"id": 3, "name": "Tokyo"},
                                   "startdate": "2024-05-06", "enddate": "2024-05-09",
                                   "entryentity": [{"id": 611, "expenseitem": {"id": 21, "attribute": "2"}, "orientryamount": 3000},
                                                   {"id": 612, "expenseitem": {"id": 22, "attribute": "5"}, "orientryamount": 2000},
                                                   {"id": 613, "expenseitem": {"id": 22, "attribute": "5"}, "orientryamount": 200}]}]}]
                """;
        Map<?, ?> result = run(CosmicGetTripReqInterBillTextAction.class, records,
                "{\"action\": \"getBillText\", \"params\": {\"billId\": \"6\"}}");
        String text = (String) result.get("billText");
        // Rows are grouped by attribute. Attribute 2 gives 机票 ¥3,000.00, and attribute 5 gives 住宿
        // as 2000 + 200 = ¥2,200.00. 合计 is their sum of 5200, and the total line equals the head
        // amount, also 5200.
        assertTrue(text.startsWith("申请事由：Fair\r\n出差类型：Abroad\r\n行程1：\r\n出差城市：Shanghai -> Tokyo\r\n"
                + "行程日期：2024-05-06 -> 2024-05-09\r\n预测差旅费：\r\n机票：¥3,000.00\r\n住宿：¥2,200.00\r\n合计：¥5,200.00\r\n"
                + "本次出行总金额：¥5,200.00\r\n"), text);
        // startsWith and endsWith leave the middle of the text unchecked.
        assertTrue(text.endsWith("请告知我您的下一步动作，编辑、提交、新增其他行程信息。\r\n"), text);
    }

    @Test
    void forecastVehiclePerTripFromOwnThenCompanyHistory() throws Exception {
        String recent = LocalDate.now().minusDays(20).toString();
        // User 1001 has a plane order for 深圳 to 北京, and user 1002 of company 100 has a train order
        // for 上海 to 武汉 dated twenty days ago. Request 7 has legs for both routes plus a third leg
        // with no destination. The leg cities carry the 市 suffix that the orders lack.
        String records = """
                "er_stdconfig": [{"id": 1, "key": "cosmic.reqforecast", "value": "1"}],
                "er_planebill": [{"id": 1, "sourcetravelerid": 1001, "fromcityname": "深圳", "tocityname": "北京", "orderstatus": "40000"}],
                "er_trainbill": [{"id": 2, "passeger": 1002, "company": {"id": 100}, "happenddate": "%s",
                                  "departcity": "上海", "arrivecity": "武汉", "orderstatus": "1"}],
                "er_tripreqbill": [{"id": 7, "company": {"id": 100}, "tripentry": [
                    {"id": 71, "from": {"id": 1, "name": "深圳市"}, "to": {"id": 2, "name": "北京市"}},
                    {"id": 72, "from": {"id": 3, "name": "上海市"}, "to": {"id": 4, "name": "武汉市"}},
                    {"id": 73, "from": {"id": 3, "name": "上海市"}}]}]
                """.formatted(recent);
        Map<?, ?> result = run(CosmicForecastVehicleAction.class, records,
                "{\"action\": \"forecastVehicle\", \"params\": {\"billId\": \"7\"}}");
        // The texts name their source: the user's own history for the first leg and same-company
        // history for the second. The third leg is called incomplete. Lines are joined with \n,
        // not \r\n.
        assertEquals("根据本人历史从深圳到北京的行程记录，智能匹配交通工具为飞机。\n"
                + "根据同公司用户历史从上海到武汉的行程记录，智能匹配交通工具为火车。\n"
                + "行程3的信息不完整无法有效推荐。", result.get("resultStr"));
        List<DynamicObject> rows = MemoryStore.find("er_tripreqbill", 7L).getDynamicObjectCollection("tripentry");
        // The expected vehicles per leg are 1, 2 and 1: the leg matched to a plane stores 1 and
        // the leg matched to a train stores 2.
        assertEquals(List.of("1", "2", "1"), rows.stream().map(r -> r.getString("vehicles")).toList());
        // Exactly one save is expected, of bill 7.
        assertEquals(List.of(Map.of("entity", "er_tripreqbill", "id", 7L)), Journal.snapshot().get("saved"));
    }

    @Test
    void severalReimbursableRequestsArePushedAsACheckboxCard() throws Exception {
        // The cache maps ErAIs- plus the session id s-1 to the page id that the card must be sent
        // to.
        AppCache.get("er").put("ErAIs-1", "assistant-page");
        // Of requests 11 to 15, only 11 and 12 are expected as options. Request 14 has a link
        // record to reimbursement 900, and request 15 belongs to user 1002.
        String records = ORGS + """
                , "botp_link": [{"id": 1, "sbillentity": "er_tripreqbill", "sbillid": 14,
                                 "tbillentity": "er_tripreimbursebill", "tbillid": 900}],
                "er_tripreqbill": [
                  {"id": 11, "billno": "SQ-11", "billstatus": "E", "applier": {"id": 1001}, "isloan": false,
                   "description": "Visit", "rstartdate": "2024-03-02", "renddate": "2024-03-05",
                   "tripentry": [{"id": 111, "from": {"id": 1, "name": "Shenzhen"}, "to": {"id": 2, "name": "Beijing"}},
                                 {"id": 112, "from": {"id": 2, "name": "Beijing"}, "to": {"id": 3, "name": "Tianjin"}}]},
                  {"id": 12, "billno": "SQ-12", "billstatus": "G", "applier": {"id": 1001}, "isloan": true,
                   "description": "Fair", "rstartdate": "2024-04-01", "renddate": "2024-04-02",
                   "tripentry": [{"id": 121, "from": {"id": 1, "name": "Shenzhen"}, "to": {"id": 4, "name": "Wuhan"},
                                  "oriaccbalanceamount": 150}]},
                  {"id": 13, "billno": "SQ-13", "billstatus": "E", "applier": {"id": 1001}, "isloan": true,
                   "tripentry": [{"id": 131, "oriaccbalanceamount": 150}]},
                  {"id": 14, "billno": "SQ-14", "billstatus": "G", "applier": {"id": 1001}, "isloan": false,
                   "tripentry": [{"id": 141}]},
                  {"id": 15, "billno": "SQ-15", "billstatus": "E", "applier": {"id": 1002}, "isloan": false,
                   "tripentry": [{"id": 151}]}]
                """;
        Map<?, ?> result = run(CosmicQueryAvailableReqBillAction.class, records,
                "{\"action\": \"queryReqBill\", \"params\": {\"sessionid\": \"s-1\"}}");
        // With more than one request left, the reply holds neither billids nor errorMsg, and the
        // choice goes out as a card.
        assertTrue(!result.containsKey("billids") && !result.containsKey("errorMsg"), result.toString());
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size());
        Map<?, ?> what = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals("assistant-page", what.get("pageId"));
        JSONObject card = JSON.parseObject((String) what.get("message"));
        assertEquals("checkboxCard", card.getString("schemetype"));
        List<JSONObject> options = card.getJSONObject("message").getJSONObject("checkbox").getJSONArray("option")
                .toJavaList(JSONObject.class);
        // The option ids are sorted before comparing, so their order in the card does not matter.
        assertEquals(List.of("11", "12"), options.stream().map(o -> o.getString("id")).sorted().toList());
        JSONObject first = options.stream().filter(o -> "11".equals(o.getString("id"))).findFirst().orElseThrow();
        // The legs Shenzhen→Beijing and Beijing→Tianjin become one chain that names Beijing once,
        // and 03-02 to 03-05 is shown as 3 days.
        assertEquals(JSON.parseArray("[{\"name\": \"城市\", \"value\": \"Shenzhen->Beijing->Tianjin\"},"
                + "{\"name\": \"时间\", \"value\": \"2024-03-02->2024-03-05 （3天）\"}, {\"name\": \"事由\", \"value\": \"Visit\"}]"),
                first.getJSONArray("content"));
        assertEquals("#/form/er_tripreqbill_mob?pkId=11", first.getString("formUrl"));
        assertEquals("出差申请单", first.getString("formName"));
    }

    @Test
    void createsATripRequestFromTheChatData() throws Exception {
        // The names 深圳 and 北京 from the chat must resolve to 深圳市 as city 1 and 北京市 as city 2. Bill
        // 4 is an earlier request for the same route.
        String records = """
                "bd_admindivision": [{"id": 1, "name": "深圳市", "iscity": true}, {"id": 2, "name": "北京市", "iscity": true}],
                "er_tripreqbill": [{"id": 4, "billno": "SQ-4", "description": "Earlier trip", "tripentry": [
                    {"id": 41, "from": {"id": 1}, "to": {"id": 2}, "startdate": "2024-01-02", "enddate": "2024-01-03"}]}]
                """;
        // tripentry is a JSON string inside params, and gaiChatSessionId s-9 is expected to reach
        // the log row.
        String input = """
                {"action": "createTripReqBill", "params": {"description": "拜访客户", "gaiChatSessionId": "s-9", "skillId": "k1",
                 "tripentry": "[{\\"from\\": \\"深圳\\", \\"to\\": \\"北京\\", \\"startdate\\": \\"2024-06-03\\", \\"enddate\\": \\"2024-06-05\\"}]"}}
                """;
        Map<?, ?> result = run(CosmicCreateTripReqBillAction.class, records, input);
        String billId = (String) result.get("billId");
        DynamicObject bill = MemoryStore.find("er_tripreqbill", billId);
        assertEquals("拜访客户", bill.getString("description"));
        // The origin of a bill created from the chat is expected to be 4.
        assertEquals(4, bill.getInt("origin"));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        // From 2024-06-03 to 2024-06-05, both end days are counted, giving a tripday of 3.
        assertEquals(List.of(1L, 2L, 3L), List.of(trip.getLong("from.id"), trip.getLong("to.id"), trip.getLong("tripday")));
        // Both links must carry app=tra and the new id; since contains is used, the host part is
        // not checked.
        assertTrue(((String) result.get("appBillUrl")).contains("/form/er_tripreqbill_mob?app=tra&pkId=" + billId), result.toString());
        assertTrue(((String) result.get("pcCosmicOpenUrl")).contains("formId=er_tripreqbill&app=tra&pkId=" + billId), result.toString());
        DynamicObject log = MemoryStore.records("er_intel_agent_record").get(0);
        assertEquals(List.of(billId, "s-9", "er_tripreqbill"),
                List.of(log.getString("billid"), log.getString("sessionid"), log.getString("billtype")));
    }

    @Test
    void aNewTripRequestsLegsHoldTheApplierAsATravellerRowAndTheReasonIsKept() throws Exception {
        // ORGS supplies the applier's department, and no session id is passed.
        String records = ORGS + """
                , "bd_admindivision": [{"id": 1, "name": "深圳市", "iscity": true}, {"id": 2, "name": "北京市", "iscity": true}]
                """;
        String input = """
                {"action": "createTripReqBill", "params": {"description": "拜访客户", "tripentry":
                 "[{\\"from\\": \\"深圳\\", \\"to\\": \\"北京\\", \\"startdate\\": \\"2024-06-03\\", \\"enddate\\": \\"2024-06-05\\"}]"}}
                """;
        Map<?, ?> result = run(CosmicCreateTripReqBillAction.class, records, input);
        DynamicObject bill = MemoryStore.find("er_tripreqbill", result.get("billId"));
        assertEquals("拜访客户", bill.getString("description"));
        DynamicObject leg = bill.getDynamicObjectCollection("tripentry").get(0);
        // The travellers rows hold only the applier 1001, who is the context user.
        assertEquals(List.of(1001L), leg.getDynamicObjectCollection("travelers").stream()
                .map(r -> r.getLong("fbasedataid.id")).toList());
    }

    @Test
    void aSubmittedTripRequestWithAnUndatedLegIsRefused() throws Exception {
        // The submit operation is asked for with a leg that has no enddate.
        String input = """
                {"action": "createTripReqBill", "params": {"opKey": "submit", "tripentry":
                 "[{\\"from\\": \\"深圳\\", \\"to\\": \\"北京\\", \\"startdate\\": \\"2024-06-03\\"}]"}}
                """;
        Map<?, ?> result = run(CosmicCreateTripReqBillAction.class, "\"bd_admindivision\": [{\"id\": 1, \"name\": \"深圳市\","
                + " \"iscity\": true}, {\"id\": 2, \"name\": \"北京市\", \"iscity\": true}]", input);
        // The reply is only the error that names enddate, and no request is stored.
        assertEquals(Map.of("errorMsg", "Please fill in \"enddate\"."), result);
        assertEquals(List.of(), MemoryStore.records("er_tripreqbill"));
    }

    @Test
    void anInternationalRequestGetsTheUsersDefaultsAndEachLegItsOwnForecast() throws Exception {
        // replace adds base currency 1 to company 100 in ORGS. Items 21 (attribute 2) and 23
        // (attribute 4) are enabled. Card-grid bill 9 of user 1001, dated 20 days ago, holds 1500
        // on item 21 for Shanghai→Tokyo and 553 on item 23 for Tokyo→Osaka.
        String records = ORGS.replace("\"patterntype\": \"1\"}", "\"patterntype\": \"1\"}, \"basecurrency\": {\"id\": 1}") + """
                , "bd_currency": [{"id": 1, "amtprecision": 2}],
                "er_triptype": [{"id": 2, "default": true, "enable": true}],
                "bd_admindivision": [{"id": 1, "name": "Shanghai", "iscity": true}, {"id": 3, "name": "Tokyo", "iscity": true},
                                     {"id": 4, "name": "Osaka", "iscity": true}],
                "er_tripexpenseitem": [{"id": 21, "attribute": "2", "enable": true}, {"id": 23, "attribute": "4", "enable": true}],
                "er_tripreimburse_cardgrid": [{"id": 9, "applier": {"id": 1001}, "bizdate": "%s", "tripentry": [
                    {"id": 91, "from": {"id": 1}, "to": {"id": 3}, "entryentity": [{"id": 911, "expenseitem": {"id": 21, "attribute": "2"}, "entryamount": 1500}]},
                    {"id": 92, "from": {"id": 3}, "to": {"id": 4}, "entryentity": [{"id": 921, "expenseitem": {"id": 23, "attribute": "4"}, "entryamount": 553}]}]}]
                """.formatted(LocalDate.now().minusDays(20));
        String input = """
                {"action": "createTripReqBill", "params": {"description": "Fair", "tripentry":
                 "[{\\"from\\": \\"Shanghai\\", \\"to\\": \\"Tokyo\\", \\"vehicle\\": \\"1\\"}, {\\"from\\": \\"Tokyo\\", \\"to\\": \\"Osaka\\", \\"vehicle\\": \\"2\\"}]"}}
                """;
        Map<?, ?> result = run(CosmicCreateTripReqInterBillAction.class, records, input);
        DynamicObject bill = MemoryStore.find("er_tripreqbill_inter", result.get("billId"));
        // The head values are expected as cost department 200 and cost company 100 from the user's
        // job row, currency 1 from the company, and trip type 2 as the default.
        assertEquals(List.of(200L, 100L, 1L, 2L), List.of(bill.getLong("costdept.id"), bill.getLong("costcompany.id"),
                bill.getLong("currency.id"), bill.getLong("triptype.id")));
        List<DynamicObject> legs = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject leg : legs) {
            assertEquals(List.of(200L, 100L, 1L), List.of(leg.getLong("entrycostdept.id"), leg.getLong("entrycostcompany.id"),
                    leg.getLong("tripcurrency.id")));
        }
        // Each leg is expected to hold two expense rows, and the history amount lands on the row
        // of the item used for that route. Shanghai→Tokyo reads 1500 and null, and Tokyo→Osaka
        // reads null and 553.
        assertEquals(Arrays.asList(1500, null), legs.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.get("orientryamount") == null ? null : r.getBigDecimal("orientryamount").intValue()).toList());
        assertEquals(Arrays.asList(null, 553), legs.get(1).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.get("orientryamount") == null ? null : r.getBigDecimal("orientryamount").intValue()).toList());

        // only the action's own session parameters: no bill information, nothing saved
        Map<?, ?> empty = run(CosmicCreateTripReqInterBillAction.class, records, "{\"action\": \"createTripReqBill\", \"params\":"
                + " {\"gaiChatSessionId\": \"s-9\", \"skillId\": \"k1\", \"cycleNumber\": \"2\"}}");
        // The error text is the whole reply, with no other key.
        assertEquals(Map.of("errorMsg", "未获取到单据信息。"), empty);
        assertEquals(List.of(), Journal.snapshot().get("saved"));
    }

    @Test
    void anL5PreviewListsEveryLegOfTheTripRequest() throws Exception {
        String records = """
                "er_tripreqbill": [{"id": 8, "description": "Tour", "triptype": {"id": 1, "name": "Domestic"}, "tripentry": [
                    {"id": 81, "from": {"id": 1, "name": "Shenzhen"}, "to": {"id": 2, "name": "Beijing"}},
                    {"id": 82, "from": {"id": 2, "name": "Beijing"}, "to": {"id": 3, "name": "Tianjin"}}]}]
                """;
        Map<?, ?> result = run(CosmicGetTripReqBillTextAction.class, records,
                "{\"action\": \"getBillText\", \"params\": {\"billId\": \"8\", \"level\": \"L5\"}}");
        // The level L5 text must include the second leg, numbered 行程2.
        assertTrue(((String) result.get("billText")).contains("行程2：\r\n出差城市：Beijing -> Tianjin\r\n"), result.toString());
    }

    @Test
    void withOneRequestLeftToReimburseItsNumberIsNamed() throws Exception {
        // Request 22 is linked to reimbursement 900, so only request 21 remains open.
        String records = ORGS + """
                , "botp_link": [{"id": 1, "sbillentity": "er_tripreqbill", "sbillid": 22,
                                 "tbillentity": "er_tripreimbursebill", "tbillid": 900}],
                "er_tripreqbill": [
                  {"id": 21, "billno": "SQ-21", "billstatus": "E", "applier": {"id": 1001}, "isloan": false, "tripentry": [{"id": 211}]},
                  {"id": 22, "billno": "SQ-22", "billstatus": "E", "applier": {"id": 1001}, "isloan": false, "tripentry": [{"id": 221}]}]
                """;
        Map<?, ?> result = run(CosmicQueryAvailableReqBillAction.class, records,
                "{\"action\": \"queryReqBill\", \"params\": {\"sessionid\": \"s-1\"}}");
        // With one request left, the reply names its number and lists its id under billids as a
        // compact JSON string.
        assertEquals(Map.of("billNo", "SQ-21", "billids", "[{\"id\":\"21\"}]"), result);
    }
}
