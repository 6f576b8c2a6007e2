/*
 * Runs the travel preferences action through HostRunner with seeded records for user 1001 and a
 * hotel trip to 上海市. It checks the single reply entry, a JSON string whose personal, company and
 * history parts each carry a preference and a weight. The three weights come from one config
 * value. The company preference comes from another config key, and the history preference from the
 * user's hotel stays in the destination city.
 */
package kd.fi.er.business.ai.cosmic.action.trip.pref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The travel preferences of the assistant, run as the platform calls the action. */
class GetPreferencesActionTest {

    /**
     * Each test begins with an emptied store and journal and a new request context, so records
     * seeded by one test are not seen by the next.
     */
    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void weightedPersonalCompanyAndMostStayedHotelOfTheCity() throws Exception {
        LocalDate today = LocalDate.now();
        // The placeholders %1$s, %2$s and %3$s become the dates one, three and thirty months
        // before today. For user 1001 in 上海, Bund Inn has two stays, River Hotel one, and Old
        // Hotel one from thirty months back, so Bund Inn is the expected answer. The two stays of
        // user 1002 and the two in 北京 must not count. The value 0.6|0.1|0.3 maps in order to
        // personal, company and history.
        String records = """
                {"er_stdconfig": [{"id": 1, "key": "ai.h5.recommand.weight", "value": "0.6|0.1|0.3"},
                                  {"id": 2, "key": "ai.h5.perf", "value": "Economy hotels"}],
                 "er_personal_preference": [{"id": 1, "user": {"id": 1001}, "preference": " Window seat "},
                                            {"id": 2, "user": {"id": 1002}, "preference": "Aisle"}],
                 "er_hotelcheckingbill": [
                   {"id": 1, "sourcetravelerid": 1001, "cityname": "上海", "hotelname": "Bund Inn", "checkoutdate": "%1$s"},
                   {"id": 2, "sourcetravelerid": 1001, "cityname": "上海", "hotelname": "Bund Inn", "checkoutdate": "%2$s"},
                   {"id": 3, "sourcetravelerid": 1001, "cityname": "上海", "hotelname": "River Hotel", "checkoutdate": "%1$s"},
                   {"id": 4, "sourcetravelerid": 1001, "cityname": "上海", "hotelname": "Old Hotel", "checkoutdate": "%3$s"},
                   {"id": 5, "sourcetravelerid": 1001, "cityname": "北京", "hotelname": "Capital Hotel", "checkoutdate": "%1$s"},
                   {"id": 6, "sourcetravelerid": 1001, "cityname": "北京", "hotelname": "Capital Hotel", "checkoutdate": "%2$s"},
                   {"id": 7, "sourcetravelerid": 1002, "cityname": "上海", "hotelname": "Other's Hotel", "checkoutdate": "%1$s"},
                   {"id": 8, "sourcetravelerid": 1002, "cityname": "上海", "hotelname": "Other's Hotel", "checkoutdate": "%2$s"}]}
                """.formatted(today.minusMonths(1), today.minusMonths(3), today.minusMonths(30));
        // The context user 1001 selects the preference " Window seat ", which is expected back
        // without its outer spaces.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + "}");
        // tripInfo is itself a JSON string, and its destination 上海市 carries a city suffix that the
        // stay records, written as 上海, lack.
        JSONObject input = JSON.parseObject("{\"action\": \"tripPrefrences\", \"params\": {\"agentNo\": \"hotel\","
                + " \"tripInfo\": \"{\\\"to\\\": \\\"上海市\\\"}\"}}");
        Map<?, ?> result = (Map<?, ?>) HostRunner.run(GetPreferencesAction.class.getName(), data, input);
        // Both sides are parsed before comparing, so key order inside the returned string does not
        // matter.
        assertEquals(JSON.parseObject("""
                {"personal": {"preferences": "Window seat", "weight": 0.6},
                 "company": {"preferences": "Economy hotels", "weight": 0.1},
                 "history": {"preferences": "Bund Inn", "weight": 0.3}}"""),
                JSON.parseObject((String) result.get("prefrences")));
        // Besides "prefrences", spelled as the action returns it, the reply may hold no other key.
        assertEquals(1, result.size());
    }
}
