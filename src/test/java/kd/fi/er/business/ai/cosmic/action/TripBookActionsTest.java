/*
 * Checks two steps that come before booking against a trip request. One is refusing a leg that the
 * agent's plan shows as already booked. The other is building the booking page links for a user on
 * the business whitelist. A shared helper wraps the given records with a fixed context (user 1001,
 * org 100) and runs one action class on a parsed input string.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The assistant actions before a trip request is booked. */
class TripBookActionsTest {

    @BeforeEach
    void reset() {
        // Start each test with an empty store and journal and a new request context, so no records
        // from earlier tests are seen.
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * The records are spliced in as raw JSON text, so callers must pass a complete JSON object for
     * the "records" key.
     */
    private static Map<?, ?> run(Class<?> action, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": "
                + records + "}");
        return (Map<?, ?>) HostRunner.run(action.getName(), data, JSON.parseObject(input));
    }

    @Test
    void aRequestTheAgentBookedAlreadyIsRefused() throws Exception {
        // Plan 1 belongs to bill 7 and marks flightGoBook as booked. Plan 2 belongs to bill 8 and
        // has a booked hotel. Only bill 7's plan should decide the answer.
        String records = "{\"er_agent_recommendplan\": [{\"id\": 1, \"billid\": 7, \"orderentry\": [{\"agententryid\": 31}],"
                + " \"entryentity\": [{\"id\": 21, \"agentnumber\": \"hotelBook\", \"isbook\": false},"
                + "  {\"id\": 22, \"agentnumber\": \"flightGoBook\", \"isbook\": true}]},"
                + " {\"id\": 2, \"billid\": 8, \"entryentity\": [{\"id\": 23, \"agentnumber\": \"hotelBook\", \"isbook\": true}]}]}";
        Map<?, ?> result = run(CosmicCheckTripBookedAction.class, records,
                "{\"action\": \"checkTripBooked\", \"params\": {\"billId\": \"7\", \"agentNumber\": \"flightGoBook\"}}");
        // The refusal is the whole result: error code 1000001 and a message saying the request has
        // already booked its outbound flight and cannot book it again.
        assertEquals(Map.of("errorCode", "1000001", "errorMsg", "申请单已预订去程机票，不支持再次预订。"), result);
    }

    @Test
    void tripBookGivesTheBookingPageForAWhitelistedUser() throws Exception {
        // User 1001 sits in department 11, whose parent 10 is the company-pattern org with the
        // trip reservation parameter. The whitelist record enables the user. The trip entry lists
        // vehicles ",1,2,".
        String records = "{\"er_biz_info\": [{\"id\": 1, \"number\": \"DIDI\", \"enable\": \"1\"}],"
                + " \"er_tripreqbill\": [{\"id\": 7, \"applier\": {\"id\": 1001}, \"tripentry\": [{\"id\": 71, \"vehicles\": \",1,2,\"}]}],"
                + " \"bos_org\": [{\"id\": 10, \"orgpattern\": {\"id\": 1, \"patterntype\": \"1\"}}, {\"id\": 11, \"parent\": {\"id\": 10}}],"
                + " \"bos_user\": [{\"id\": 1001, \"entryentity\": [{\"dpt\": {\"id\": 11}, \"ispartjob\": false}]}],"
                + " \"er_sysparam\": [{\"id\": 1, \"org\": {\"id\": 10}, \"tripreservecontroltype\": \"1\"}],"
                + " \"er_businesswhitelist\": [{\"id\": 1, \"user\": {\"id\": 1001}, \"enble\": true}]}";
        Map<?, ?> result = run(CosmicTripBookAction.class, records, "{\"action\": \"tripBook\", \"params\": {"
                + "\"billId\": \"7\", \"ROOT_PAGE_ID\": \"root-1\", \"clientType\": \"pc\"}}");
        String pcUrl = (String) result.get("billIFrameUrl");
        assertTrue(pcUrl.startsWith("http://127.0.0.1:8080/ier/index.html?formId=er_cosmictripbookchoose&app=tra&"), pcUrl);
        assertTrue(((String) result.get("appBillIFrameUrl")).startsWith(
                "http://127.0.0.1:8080/ier/mobile.html?form=er_cosmictripbookchoose&app=tra&"));
        // customParams is the URL-encoded query value after "customParams=", a 13-character key.
        // It is cut at the next "&" and then decoded.
        String custom = URLDecoder.decode(pcUrl.substring(pcUrl.indexOf("customParams=") + 13).split("&")[0], StandardCharsets.UTF_8);
        // The custom parameters carry the root page id, the bill id, the client type and the
        // vehicle "plane" chosen for this trip.
        assertEquals(Map.of("cosmicRootPageId", "root-1", "billId", "7", "vehicle", "plane", "clientType", "pc"),
                JSON.parseObject(custom));
        // Only the two iframe URLs come back, one for PC and one for mobile, with no other keys.
        assertEquals(2, result.size());
    }
}
