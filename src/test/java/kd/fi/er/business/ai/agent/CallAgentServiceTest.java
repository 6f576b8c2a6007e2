/*
 * Runs CallAgentService through HostRunner with seeded records and scripted AI replies, then
 * checks what the agents leave behind. The first test runs one flight search and reads the plan
 * row back through SQL to check the card built from the AI's flight answer. The second runs a
 * hotel search that gets no scripted reply, followed by a suggestion, with tripThink on. It then
 * checks both the row statuses and the journal of sent messages. Each test starts from the emptied
 * store and journal that reset sets up.
 */
package kd.fi.er.business.ai.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The plan's agents run with think cards, and each agent's outcome (a flight card) is written to its plan row. */
class CallAgentServiceTest {

    /**
     * Runs before every test so that the records, sent messages and request context of one test
     * never leak into the next; the journal checks below count every sent entry and depend on
     * this.
     */
    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void theFlightTheSearchFoundIsTheCardOfItsPlanRow() throws Exception {
        // aiReplies is keyed by the gai_process id 88, the process seeded with the flight-search
        // number; its times and amounts feed every card value checked below.
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "gai_process": [{"id": 88, "number": "er_process_flight_search"}],
                  "bd_currency": [{"id": 1, "sign": "¥"}],
                  "er_tripreqbill": [{"id": 9, "billno": "CC-9"}],
                  "er_agent_recommendplan": [{"id": 3, "sessionid": "s3", "schemetype": "tripCard", "billid": 9, "entryentity": [
                     {"id": 33, "agentnumber": "flightGoSearch",
                      "agentvalue_tag": "{\\"date\\": \\"2025-05-01\\", \\"fromcity\\": \\"Shenzhen\\", \\"tocity\\": \\"Beijing\\"}"}]}]},
                 "aiReplies": {"88": {"flightInfo": {"flight_number": "CA1302", "departure_datetime": "2025-05-01 08:05",
                   "arrival_datetime": "2025-05-01 11:20", "departure_airport_name": "Bao'an", "departure_terminal": "T3",
                   "arrival_airport_name": "Capital", "arrival_terminal": "T2", "flight_duration_minutes": 195,
                   "total_amount": 800, "es_service_fee": 20}}}}
                """;
        // The args are the agent numbers to run and an options object whose $record entries name a
        // seeded bill and plan by entity and id.
        String input = """
                {"method": "callAgent", "args": [["flightGoSearch"], {"bill": {"$record": "er_tripreqbill", "id": 9},
                  "scheme": {"$record": "er_agent_recommendplan", "id": 3}}]}
                """;
        HostRunner.run(CallAgentService.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        // Reads the status and card of plan entry 33 back from the er route's table after the run.
        List<String> row = DB.query(DBRoute.of("er"), "select fentrystatus, fagentvalue_tag from t_er_recomplandetail where fentryid = 33",
                rs -> rs.next() ? List.of(rs.getString(1), rs.getString(2)) : List.of());
        // Status "1" marks a row whose agent finished with a result; the second test shows "2" for
        // a search that got none.
        assertEquals("1", row.get(0));
        JSONObject flight = JSON.parseObject(row.get(1));
        // begin takes the clock part of the departure time and joins the airport name to the
        // terminal: "2025-05-01 08:05" gives 08:05, and Bao'an plus T3 gives Bao'anT3.
        assertEquals(JSON.parseObject("{\"time\": \"08:05\", \"airport\": \"Bao'anT3\"}"), flight.getJSONObject("begin"));
        // 08:05 to 11:20 is 195 minutes, the same as flight_duration_minutes, written as 3 hours
        // 15 minutes.
        assertEquals("3h15m", flight.getString("takeTime"));
        assertEquals("CA1302", flight.getString("number"));
        assertEquals("2025-05-01", flight.getString("date"));
        // total_fee adds the service fee to the amount, 800 + 20 = 820, while price below shows
        // only total_amount behind the bd_currency sign.
        assertEquals(820, flight.getJSONObject("extra_info").getIntValue("total_fee"));
        assertEquals("¥800", flight.getString("price"));
    }

    @Test
    void aFailedSearchAndTheSuggestionAreRecorded() throws Exception {
        // No aiReplies are given, so hotel process 66 answers nothing and the hotel search fails;
        // appCache maps ErAIs3, the prefix followed by session s3, to the page the cards go to.
        String data = """
                {"context": {"user": {"id": 1001}}, "appCache": {"er": {"ErAIs3": "page-3"}}, "records": {
                  "gai_process": [{"id": 66, "number": "er_process_hotel_search"}],
                  "er_tripreqbill": [{"id": 9, "billno": "CC-9"}],
                  "er_agent_recommendplan": [{"id": 3, "sessionid": "s3", "schemetype": "1", "billid": 9, "entryentity": [
                     {"id": 31, "seq": 1, "agentnumber": "hotelSearch", "entrystatus": "0", "agentvalue_tag": "{\\"city\\": \\"Beijing\\"}"},
                     {"id": 32, "seq": 2, "agentnumber": "suggest", "entrystatus": "0"}]}]}}
                """;
        // tripThink turns on the think cards whose actions are collected from the journal below.
        String input = """
                {"method": "callAgent", "args": [["hotelSearch", "suggest"], {"tripThink": true,
                  "bill": {"$record": "er_tripreqbill", "id": 9}, "scheme": {"$record": "er_agent_recommendplan", "id": 3}}]}
                """;
        HostRunner.run(CallAgentService.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        // Keeps only rows whose fid is plan 3, ordered by seq, so the hotel row comes first and
        // the suggestion second.
        List<String> statuses = DB.query(DBRoute.of("er"), "select fid, fentrystatus from t_er_recomplandetail order by fseq",
                rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        if (rs.getLong(1) == 3L) {
                            list.add(rs.getString(2));
                        }
                    }
                    return list;
                });
        // The failed hotel search is marked "2", and the suggestion, which calls no process, is
        // marked "1".
        assertEquals(List.of("2", "1"), statuses);

        List<String> cards = new ArrayList<>();
        List<String> progress = new ArrayList<>();
        Map<?, ?> hotelCall = null;
        // Walks the journal in send order, collecting think-card actions and done/total pairs from
        // msgjet messages, and the payload of the single syncCall to the skill process.
        for (Object sent : Journal.snapshot().get("sent")) {
            Map<?, ?> entry = (Map<?, ?>) sent;
            Map<?, ?> what = (Map<?, ?>) entry.get("what");
            if ("msgjet".equals(entry.get("channel"))) {
                JSONObject message = JSON.parseObject((String) what.get("message"));
                if ("thinkcard".equals(message.getString("schemetype"))) {
                    JSONObject card = message.getJSONObject("message");
                    cards.add(card.getString("action"));
                    if (card.containsKey("done")) {
                        progress.add(card.get("done") + "/" + card.get("total"));
                    }
                }
            } else if ("ai/gai/GaiProcessService.syncCall".equals(entry.get("channel"))) {
                hotelCall = what;
            }
        }
        assertEquals(66L, ((Number) hotelCall.get("skillId")).longValue());
        // hotelInfo is the row's agentvalue_tag serialized again in compact form (the space after
        // the colon is gone), which is why a plain string comparison is used.
        assertEquals("{\"city\":\"Beijing\"}", ((Map<?, ?>) hotelCall.get("params")).get("hotelInfo"));
        // Top card reset; the hotel agent opens its bottom card and closes it; the suggestion has no thinking step
        // (its wrapper still closes an unopened bottom); a progress step after each agent (counting up); the final step.
        assertEquals(List.of("editTop", "editTop", "createBottom", "editBottom", "editTop", "editBottom", "editTop", "editTop"),
                cards);
        // The total is the two agent numbers passed in; the final step repeats 2/2 rather than
        // advancing.
        assertEquals(List.of("0/2", "1/2", "2/2", "2/2"), progress);
    }
}
