/*
 * Calls TripAINotifyHandler.doHandleAINotify with a signed ORDER_SUCCESS notice for order ORD-1
 * from service ctrip and checks the chat history it writes. The recommend plan links order entry
 * 41 to agent entry 31 of session s-5, whose agentvalue_tag holds the hotel name.
 */
package kd.fi.er.business.trip.openapi.Handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** A supplier's signed ticket notification updates the hotel card of the chat session that booked it. */
class TripAINotifyHandlerTest {

    @BeforeEach
    void reset() {
        // Empties the store and journal and sets a fresh RequestContext, so no records or messages
        // carry over between tests.
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void signedTicketIssuedNotificationIsKeptForTheChatSession() throws Exception {
        String records = """
                {"er_biz_info": [{"id": 1, "number": "ctrip", "appsecurity": "s3cret"}],
                 "er_agent_recommendplan": [{"id": 1, "sessionid": "s-5",
                   "entryentity": [{"id": 31, "agentnumber": "hotelBook", "agentvalue_tag": "{\\"hotel\\": \\"Bund Inn\\"}"}],
                   "orderentry": [{"id": 41, "ordernum": "ORD-1", "agententryid": 31}]}]}
                """;
        String orders = "[{\"ordernum\": \"ORD-1\", \"notifytype\": \"ORDER_SUCCESS\"}]";
        // The sign is the MD5 hex of the data, method and service pairs in alphabetical order
        // joined by &, followed by the ctrip record's appsecurity s3cret.
        String sign = DigestUtils.md5Hex("data=" + orders + "&method=orderNotify&service=ctrip" + "s3cret");
        JSONObject params = new JSONObject();
        params.put("method", "orderNotify");
        params.put("service", "ctrip");
        params.put("data", orders);
        params.put("sign", sign);
        JSONObject input = new JSONObject();
        input.put("method", "doHandleAINotify");
        // args is the argument list of the named method: one params object.
        input.put("args", List.of(params));
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": " + records + "}");

        ApiResult result = (ApiResult) HostRunner.run(TripAINotifyHandler.class.getName(), data, input);

        assertTrue(result.getSuccess(), result.getMessage());
        assertEquals("200", result.getErrorCode());
        DynamicObject history = MemoryStore.records("er_ai_chathistory").get(0);
        assertEquals("s-5", history.getString("sessionid"));
        // Both sides are parsed, so key order does not matter. The hotel comes from
        // agentvalue_tag, the status from ORDER_SUCCESS and order_id from ORD-1.
        assertEquals(JSON.parseObject("""
                {"hotelSearch": {"hotel": "Bund Inn", "status": "success"}, "title": "酒店订单已出票。",
                 "order_id": "ORD-1"}"""), JSON.parseObject(history.getString("message")));
        // The payload names session s-5 as schemaId.
        assertEquals(Map.of("schemaId", "s-5"), JSON.parseObject(history.getString("payload")));
    }
}
