/*
 * Runs each trip plan agent through HostRunner against seeded records and reads from the Journal
 * the single message it sends on the GaiProcessService.syncCall channel. The skill id comes from
 * the gai_process record whose number matches the agent. The parameters come from the agent's row
 * in the er_agent_recommendplan record. A fresh store, journal and request context before each
 * test keep each test's sent list to its own call.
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
import kd.fi.er.business.ai.agent.handle.DefaultAgent;
import kd.fi.er.business.ai.agent.handle.FlightGoBookAgent;
import kd.fi.er.business.ai.agent.handle.FlightGoSearchAgent;
import kd.fi.er.business.ai.agent.handle.HotelBookAgent;

/** Trip plan agents call their AI skill process with the parameters the plan gives. */
class AgentsTest {

    /**
     * Without clearing, messages left from an earlier test would break the one-message check in
     * syncCall.
     */
    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * Wraps the records into a data object with user 1001 and org 100, calls execute with the
     * given JSON arguments, and returns the payload of the single sent message.
     */
    private static Map<?, ?> syncCall(Class<?> agent, String records, String params) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + records + "}}");
        HostRunner.run(agent.getName(), data, JSON.parseObject("{\"method\": \"execute\", \"args\": [" + params + "]}"));
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size(), String.valueOf(sent));
        Map<?, ?> entry = (Map<?, ?>) sent.get(0);
        assertEquals("ai/gai/GaiProcessService.syncCall", entry.get("channel"));
        return (Map<?, ?>) entry.get("what");
    }

    @Test
    void hotelBookingSendsTheSearchedHotelWithItsExtraInfoFlattened() throws Exception {
        String records = """
                "gai_process": [{"id": 77, "number": "er_process_hotel_booking"}],
                "er_agent_recommendplan": [{"id": 1, "billid": 9, "entryentity": [
                   {"id": 11, "agentnumber": "flightGoSearch", "agentvalue_tag": "{}"},
                   {"id": 12, "agentnumber": "hotelSearch",
                    "agentvalue_tag": "{\\"name\\": \\"Lake Inn\\", \\"extra_info\\": {\\"hotel_id\\": \\"H1\\", \\"name\\": \\"Lake\\"}}"}]}]
                """;
        Map<?, ?> call = syncCall(HotelBookAgent.class, records,
                "{\"scheme\": {\"$record\": \"er_agent_recommendplan\", \"id\": 1}}");
        // 77 is the id of the gai_process record numbered er_process_hotel_booking.
        assertEquals(77L, ((Number) call.get("skillId")).longValue());
        Map<?, ?> params = (Map<?, ?>) call.get("params");
        // The plan's numeric billid 9 is sent as the string "9".
        assertEquals("9", params.get("billId"));
        // The plan holds a flightGoSearch row and a hotelSearch row; the booking agent sends its
        // own number, not that of the row it reads.
        assertEquals("hotelBook", params.get("agentNumber"));
        JSONObject hotel = JSON.parseObject((String) params.get("hotelInfo"));
        assertEquals("H1", hotel.getString("hotel_id"));
        // The extra_info name "Lake" replaces the top-level "Lake Inn", so flattened fields win
        // over fields of the same key.
        assertEquals("Lake", hotel.getString("name"));
    }

    @Test
    void flightSearchSendsTheDateAndCitiesOfThePlannedLeg() throws Exception {
        String records = """
                "gai_process": [{"id": 88, "number": "er_process_flight_search"}],
                "er_tripreqbill": [{"id": 9, "billno": "CC-9"}],
                "er_agent_recommendplan": [{"id": 1, "billid": 9, "entryentity": [
                   {"id": 11, "agentnumber": "flightGoSearch",
                    "agentvalue_tag": "{\\"date\\": \\"2025-05-01\\", \\"fromcity\\": \\"Shenzhen\\", \\"tocity\\": \\"Beijing\\"}"}]}]
                """;
        Map<?, ?> call = syncCall(FlightGoSearchAgent.class, records, "{\"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 9},"
                + " \"scheme\": {\"$record\": \"er_agent_recommendplan\", \"id\": 1}}");
        assertEquals(88L, ((Number) call.get("skillId")).longValue());
        assertEquals("", call.get("userInput")); // read before preparation sets "time"
        Map<?, ?> params = (Map<?, ?>) call.get("params");
        assertEquals("9", params.get("billId"));
        assertEquals("flightGoSearch", params.get("agentNumber"));
        // The plan row's fromcity and tocity are sent as from and to; the date passes through as
        // it is.
        assertEquals(JSON.parseObject("{\"date\": \"2025-05-01\", \"from\": \"Shenzhen\", \"to\": \"Beijing\"}"),
                JSON.parseObject((String) params.get("flightInfo")));
    }

    @Test
    void flightBookingSendsTheSearchedFlightWithItsExtraInfoFlattened() throws Exception {
        String records = """
                "gai_process": [{"id": 89, "number": "er_process_flight_booking"}],
                "er_agent_recommendplan": [{"id": 1, "billid": 9, "entryentity": [
                   {"id": 11, "agentnumber": "flightGoSearch",
                    "agentvalue_tag": "{\\"number\\": \\"CA1\\", \\"extra_info\\": {\\"sale_price\\": \\"800\\"}}"}]}]
                """;
        Map<?, ?> call = syncCall(FlightGoBookAgent.class, records, "{\"scheme\": {\"$record\": \"er_agent_recommendplan\", \"id\": 1}}");
        assertEquals(89L, ((Number) call.get("skillId")).longValue());
        Map<?, ?> params = (Map<?, ?>) call.get("params");
        assertEquals("flightGoBook", params.get("agentNumber"));
        // The flattened copy keeps extra_info as well, so sale_price appears both at the top level
        // and inside it.
        assertEquals(JSON.parseObject("{\"number\": \"CA1\", \"sale_price\": \"800\", \"extra_info\": {\"sale_price\": \"800\"}}"),
                JSON.parseObject((String) params.get("flightInfo")));
    }

    @Test
    void aConfiguredAgentUsesTheSkillOfItsNumber() throws Exception {
        String records = """
                "er_stdconfig": [{"id": 1, "key": "visaAgent_SKillId", "value": "555"}]
                """;
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {" + records + "}}");
        // The factory receives the agent number visaAgent and reads its skill from the
        // er_stdconfig key made of that number followed by _SKillId.
        Object answer = HostRunner.run(AgentServiceFactory.class.getName(), data,
                JSON.parseObject("{\"method\": \"createService\", \"args\": [\"visaAgent\"]}"));
        // A number without its own agent class yields a DefaultAgent.
        assertEquals(DefaultAgent.class, answer.getClass());
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("userInput", "visa for Japan");
        ((DefaultAgent) answer).execute(params);
        Map<?, ?> call = (Map<?, ?>) ((Map<?, ?>) Journal.snapshot().get("sent").get(0)).get("what");
        // 555 comes from the string value of the config record.
        assertEquals(555L, ((Number) call.get("skillId")).longValue());
        assertEquals("visa for Japan", call.get("userInput"));
    }
}
