package kd.fi.er.business.ai.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** J39: the end-of-flow callback of a hotel search stores the hotel card on its plan row and fills its think card. */
class EndOutPutDataHandlerTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
        DB.execute(DBRoute.of("er"), "delete from t_er_recomplandetail");
        DB.executeBatch(DBRoute.of("er"), "insert into t_er_recomplandetail (fid, fentryid, fseq, fagentnumber, fentrystatus, fisbook)"
                + " values (?, ?, ?, ?, ?, ?)", List.of(new Object[] {1, 11, 1, "hotelSearch", "0", "false"},
                new Object[] {1, 12, 2, "flightGoSearch", "0", "false"}));
        AppCache.get("er").put("ErAIs1", "page-1");
        AppCache.get("er").put("thinkcards1hotelSearch", "card-7");
    }

    @Test
    void hotelSearchCallbackUpdatesItsPlanRow() throws Exception {
        String data = """
                {"context": {"user": {"id": 1001}}, "records": {
                  "bd_currency": [{"id": 1, "sign": "¥"}],
                  "er_agent_recommendplan": [{"id": 1, "sessionid": "s1", "billid": 9, "entryentity": [
                     {"id": 11, "agentnumber": "hotelSearch"}, {"id": 12, "agentnumber": "flightGoSearch"}]}]}}
                """;
        String input = """
                {"method": "handleMsg", "args": [{"output": {"agentNo": "hotelSearch", "planId": 1, "scence": "trip",
                  "reason": "close to the venue", "errCode": "0",
                  "data": {"hotelInfo": "{\\"hotel_name\\": \\"Lake Inn\\", \\"hotel_id\\": \\"H1\\", \\"total_amount\\": 320}"}}}]}
                """;
        Object answer = HostRunner.run(EndOutPutDataHandler.class.getName(), JSON.parseObject(data), JSON.parseObject(input));
        assertEquals("", answer);

        List<Map<String, Object>> rows = DB.query(DBRoute.of("er"),
                "select fagentnumber, fagentvalue_tag, fentrystatus from t_er_recomplandetail order by fseq", rs -> {
                    List<Map<String, Object>> list = new java.util.ArrayList<>();
                    while (rs.next()) {
                        list.add(Map.of("agent", rs.getString(1), "value", String.valueOf(rs.getString(2)), "status", rs.getString(3)));
                    }
                    return list;
                });
        JSONObject hotel = JSON.parseObject((String) rows.get(0).get("value"));
        assertEquals("1", rows.get(0).get("status"));
        assertEquals("Lake Inn", hotel.getString("name"));
        assertEquals("H1", hotel.getJSONObject("extra_info").getString("hotel_id"));
        assertEquals("0", rows.get(1).get("status"));

        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size(), String.valueOf(sent));
        Map<?, ?> msg = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals("page-1", msg.get("pageId"));
        JSONObject card = JSON.parseObject((String) msg.get("message"));
        assertEquals("thinkcard", card.getString("schemetype"));
        assertEquals(JSON.parseObject("{\"action\": \"editBottom\", \"id\": \"card-7\", \"content\": \"close to the venue\", \"progress\": 50}"),
                card.getJSONObject("message"));
    }
}
