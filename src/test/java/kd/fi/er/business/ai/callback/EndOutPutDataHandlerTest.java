/*
 * Feeds EndOutPutDataHandler the end-of-flow output of a hotel search for plan 1, then checks the
 * plan row, the think card and, once every row is done, the recommendation card. DATA leaves the
 * flight row's status as a %s format slot. Formatted with "0", the plan still has a row pending
 * and only the think card is updated. Formatted with "1", the hotel result completes the plan and
 * the tripCard goes to the page.
 */
package kd.fi.er.business.ai.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The end-of-flow callback of a hotel search stores the hotel card on its plan row and fills its think card. */
class EndOutPutDataHandlerTest {

    /** Plan 1 of session s1 (its page and the hotel agent's think card in the app cache); the flight row as given. */
    private static final String DATA = """
            {"context": {"user": {"id": 1001}},
             "appCache": {"er": {"ErAIs1": "page-1", "thinkcards1hotelSearch": "card-7"}},
             "records": {
              "bd_currency": [{"id": 1, "sign": "¥"}],
              "er_agent_recommendplan": [{"id": 1, "sessionid": "s1", "schemetype": "tripCard", "billid": 9, "entryentity": [
                 {"id": 11, "seq": 1, "agentnumber": "hotelSearch", "entrystatus": "0"},
                 {"id": 12, "seq": 2, "agentnumber": "flightGoSearch", "entrystatus": "%s", "agentvalue_tag": "{\\"no\\": \\"CA1\\"}"}]}]}}
            """;
    /**
     * agentNo and planId select the row to update, reason becomes the think card's text, and
     * hotelInfo is a JSON string inside JSON.
     */
    private static final String INPUT = """
            {"method": "handleMsg", "args": [{"output": {"agentNo": "hotelSearch", "planId": 1, "scence": "trip",
              "reason": "close to the venue", "errCode": "0",
              "data": {"hotelInfo": "{\\"hotel_name\\": \\"Lake Inn\\", \\"hotel_id\\": \\"H1\\", \\"total_amount\\": 320}"}}}]}
            """;

    @BeforeEach
    void reset() {
        RequestContext.set(new RequestContext());
    }

    /** The message sent to the assistant page, as JSON, by its scheme type. */
    private static JSONObject sent(String schemeType) {
        // Returns the first match in send order, or null if no message with that scheme type went
        // to page-1.
        for (Object entry : Journal.snapshot().get("sent")) {
            Map<?, ?> what = (Map<?, ?>) ((Map<?, ?>) entry).get("what");
            JSONObject message = JSON.parseObject((String) what.get("message"));
            if ("page-1".equals(what.get("pageId")) && schemeType.equals(message.getString("schemetype"))) {
                return message;
            }
        }
        return null;
    }

    @Test
    void hotelSearchCallbackUpdatesItsPlanRow() throws Exception {
        Object answer = HostRunner.run(EndOutPutDataHandler.class.getName(), JSON.parseObject(DATA.formatted("0")),
                JSON.parseObject(INPUT));
        // The handler answers with an empty string rather than a result object.
        assertEquals("", answer);

        List<DynamicObject> rows = MemoryStore.find("er_agent_recommendplan", 1L).getDynamicObjectCollection("entryentity");
        // The hotel card renames hotel_name to name and keeps hotel_id under extra_info.
        JSONObject hotel = JSON.parseObject(rows.get(0).getString("agentvalue_tag"));
        assertEquals("1", rows.get(0).getString("entrystatus"));
        assertEquals("Lake Inn", hotel.getString("name"));
        assertEquals("H1", hotel.getJSONObject("extra_info").getString("hotel_id"));
        // The flight row keeps its seeded status, so only the hotelSearch row is changed.
        assertEquals("0", rows.get(1).getString("entrystatus"));

        assertEquals(1, Journal.snapshot().get("sent").size(), String.valueOf(Journal.snapshot().get("sent")));
        // The card id comes from the cache key formed by thinkcard, session s1 and the agent
        // number; progress 50 means one of the plan's two rows is finished.
        assertEquals(JSON.parseObject("{\"action\": \"editBottom\", \"id\": \"card-7\", \"content\": \"close to the venue\", \"progress\": 50}"),
                sent("thinkcard").getJSONObject("message"));
    }

    @Test
    void theLastAgentsCallbackSendsTheRecommendationCardWithEveryResult() throws Exception {
        HostRunner.run(EndOutPutDataHandler.class.getName(), JSON.parseObject(DATA.formatted("1")), JSON.parseObject(INPUT));

        JSONObject card = sent("tripCard");
        // schemaId is the plan id as a string; the message holds each row's result keyed by agent
        // number, with the flight row's tag parsed as it was stored.
        assertEquals("1", card.getJSONObject("payload").getString("schemaId"));
        assertEquals("Lake Inn", card.getJSONObject("message").getJSONObject("hotelSearch").getString("name"));
        assertEquals(JSON.parseObject("{\"no\": \"CA1\"}"), card.getJSONObject("message").getJSONObject("flightGoSearch"));
    }
}
