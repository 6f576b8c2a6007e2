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

/** J37: the plan's agents run with think cards, and each agent's outcome is written to its plan row. */
class CallAgentServiceTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void aFailedSearchAndTheSuggestionAreRecorded() throws Exception {
        String data = """
                {"context": {"user": {"id": 1001}}, "appCache": {"er": {"ErAIs3": "page-3"}}, "records": {
                  "gai_process": [{"id": 66, "number": "er_process_hotel_search"}],
                  "er_tripreqbill": [{"id": 9, "billno": "CC-9"}],
                  "er_agent_recommendplan": [{"id": 3, "sessionid": "s3", "schemetype": "1", "billid": 9, "entryentity": [
                     {"id": 31, "seq": 1, "agentnumber": "hotelSearch", "entrystatus": "0", "agentvalue_tag": "{\\"city\\": \\"Beijing\\"}"},
                     {"id": 32, "seq": 2, "agentnumber": "suggest", "entrystatus": "0"}]}]}}
                """;
        String input = """
                {"method": "callAgent", "args": [["hotelSearch", "suggest"], {"tripThink": true,
                  "bill": {"$record": "er_tripreqbill", "id": 9}, "scheme": {"$record": "er_agent_recommendplan", "id": 3}}]}
                """;
        HostRunner.run(CallAgentService.class.getName(), JSON.parseObject(data), JSON.parseObject(input));

        List<String> statuses = DB.query(DBRoute.of("er"), "select fentrystatus from t_er_recomplandetail where fid = 3 order by fseq",
                rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
        assertEquals(List.of("2", "1"), statuses);

        List<String> cards = new ArrayList<>();
        Map<?, ?> hotelCall = null;
        for (Object sent : Journal.snapshot().get("sent")) {
            Map<?, ?> entry = (Map<?, ?>) sent;
            Map<?, ?> what = (Map<?, ?>) entry.get("what");
            if ("msgjet".equals(entry.get("channel"))) {
                JSONObject message = JSON.parseObject((String) what.get("message"));
                if ("thinkcard".equals(message.getString("schemetype"))) {
                    cards.add(message.getJSONObject("message").getString("action"));
                }
            } else if ("ai/gai/GaiProcessService.syncCall".equals(entry.get("channel"))) {
                hotelCall = what;
            }
        }
        assertEquals(66L, ((Number) hotelCall.get("skillId")).longValue());
        assertEquals("{\"city\":\"Beijing\"}", ((Map<?, ?>) hotelCall.get("params")).get("hotelInfo"));
        // Top card reset; the hotel agent opens its bottom card and closes it; the suggestion has no thinking step
        // (its wrapper still closes an unopened bottom); a progress step after each agent; the final step.
        assertEquals(List.of("editTop", "editTop", "createBottom", "editBottom", "editTop", "editBottom", "editTop", "editTop"),
                cards);
    }
}
