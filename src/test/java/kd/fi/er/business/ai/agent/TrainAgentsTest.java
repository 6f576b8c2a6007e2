/*
 * Runs the train agents TrainGoSearchAgent and TrainBackBookAgent through HostRunner. execute
 * builds the parameters for the skill process and journals one syncCall; formatAgentValue turns
 * the process's train answer into the card stored on a plan row. PLAN holds a recommendation plan
 * for bill 9 with a go row that carries type, begin and price, and a back row that carries only
 * type. The search test reads the go row and the booking test reads the back row. The helpers wrap
 * records and call arguments into HostRunner's data and input shapes.
 */
package kd.fi.er.business.ai.agent;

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
import kd.fi.er.business.ai.agent.handle.TrainBackBookAgent;
import kd.fi.er.business.ai.agent.handle.TrainGoSearchAgent;

/** The train agents call their AI skill process with the trip's train and read back its answer. */
class TrainAgentsTest {

    /**
     * A fragment spliced into the records object; each agentvalue_tag is a JSON string held inside
     * JSON, hence the doubled escapes.
     */
    private static final String PLAN = """
            "er_agent_recommendplan": [{"id": 1, "billid": 9, "entryentity": [
               {"id": 11, "agentnumber": "trainGoSearch",
                "agentvalue_tag": "{\\"type\\": [\\"G1\\"], \\"begin\\": {\\"station\\": \\"Beijing\\"}, \\"price\\": \\"553\\"}"},
               {"id": 12, "agentnumber": "trainBackSearch", "agentvalue_tag": "{\\"type\\": [\\"G2\\"]}"}]}]
            """;

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * Builds data with user 1001 and the given records, and builds input from the method name plus
     * a raw argument list, so args must already be valid JSON values separated by commas.
     */
    private static Object run(Class<?> agent, String records, String method, String args) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        return HostRunner.run(agent.getName(), data, JSON.parseObject("{\"method\": \"" + method + "\", \"args\": [" + args + "]}"));
    }

    /**
     * Requires exactly one sent entry, on the syncCall channel, and returns its payload; if the
     * check fails, the message lists everything that was sent.
     */
    private static Map<?, ?> syncCall() {
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size(), String.valueOf(sent));
        Map<?, ?> entry = (Map<?, ?>) sent.get(0);
        assertEquals("ai/gai/GaiProcessService.syncCall", entry.get("channel"));
        return (Map<?, ?>) entry.get("what");
    }

    @Test
    void trainSearchByTheBillSendsThePlannedTrain() throws Exception {
        String records = "\"gai_process\": [{\"id\": 66, \"number\": \"er_process_train_search\"}],"
                + " \"er_tripreqbill\": [{\"id\": 9, \"billno\": \"CC-9\"}], " + PLAN;
        run(TrainGoSearchAgent.class, records, "execute", "{\"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 9},"
                + " \"scheme\": {\"$record\": \"er_agent_recommendplan\", \"id\": 1}}");

        Map<?, ?> call = syncCall();
        assertEquals(66L, ((Number) call.get("skillId")).longValue());
        Map<?, ?> params = (Map<?, ?>) call.get("params");
        // billId arrives as the string "9" even though the seeded id is a number.
        assertEquals("9", params.get("billId"));
        assertEquals("trainGoSearch", params.get("agentNumber"));
        // trainInfo keeps the go row's tag without its price: type and begin survive and "553" is
        // dropped; comparing parsed JSON ignores key order and spacing.
        assertEquals(JSON.parseObject("{\"type\": [\"G1\"], \"begin\": {\"station\": \"Beijing\"}}"),
                JSON.parseObject(JSON.toJSONString(params.get("trainInfo"))));
    }

    @Test
    void trainSearchAnswerBecomesTheTrainCard() throws Exception {
        // A JSON string escaped a third time, because it sits inside a Java string that holds the
        // JSON value of data.trainInfo.
        String train = "{\\\"FromTime\\\": \\\"08:15\\\", \\\"FromStation\\\": \\\"Beijing South\\\", \\\"ToTime\\\": \\\"13:40\\\","
                + " \\\"ToStation\\\": \\\"Shanghai\\\", \\\"FromTimeFull\\\": \\\"2025-05-01 08:15\\\", \\\"ToTimeFull\\\": \\\"2025-05-01 13:40\\\","
                + " \\\"SeatName\\\": \\\"Second\\\", \\\"TrainNumber\\\": \\\"G1\\\", \\\"SeatPrice\\\": 553.455}";
        // errCode "0" plus data.trainInfo is the answer shape; only bd_currency is seeded, to
        // supply the price sign.
        JSONObject card = (JSONObject) run(TrainGoSearchAgent.class, "\"bd_currency\": [{\"id\": 1, \"sign\": \"¥\"}]",
                "formatAgentValue", "{\"errCode\": \"0\", \"data\": {\"trainInfo\": \"" + train + "\"}}");

        // 08:15 to 13:40 is 325 minutes, shown as 5h25m; date is the day part of FromTimeFull;
        // type lists the seat name, then the train number; SeatPrice 553.455 shows as ¥553.46, two
        // decimals.
        assertEquals(JSON.parseObject("{\"begin\": {\"time\": \"08:15\", \"station\": \"Beijing South\"},"
                + " \"end\": {\"time\": \"13:40\", \"station\": \"Shanghai\"}, \"arrivalLocation\": \"Shanghai\", \"takeTime\": \"5h25m\","
                + " \"date\": \"2025-05-01\", \"type\": [\"Second\", \"G1\"], \"price\": \"¥553.46\"}"), JSON.parseObject(card.toJSONString()));
    }

    @Test
    void returnTrainBookingSendsTheSearchedReturnTrain() throws Exception {
        String records = "\"gai_process\": [{\"id\": 67, \"number\": \"er_process_train_booking\"}], " + PLAN;
        // No bill argument is passed here, yet billId "9" is still sent, matching the plan's
        // billid.
        run(TrainBackBookAgent.class, records, "execute", "{\"scheme\": {\"$record\": \"er_agent_recommendplan\", \"id\": 1}}");

        Map<?, ?> call = syncCall();
        assertEquals(67L, ((Number) call.get("skillId")).longValue());
        Map<?, ?> params = (Map<?, ?>) call.get("params");
        assertEquals("9", params.get("billId"));
        assertEquals("trainBackBook", params.get("agentNumber"));
        // The back row's tag is passed exactly as stored, spacing included, and the agent number
        // sent is trainBackBook even though the row read is trainBackSearch.
        assertEquals("{\"type\": [\"G2\"]}", params.get("trainInfo"));
    }
}
