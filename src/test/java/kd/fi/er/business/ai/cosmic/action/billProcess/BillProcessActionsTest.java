/*
 * Checks the two bill progress actions, which answer the chat and also send a checkbox card to the
 * assistant page. The BILLS records give three daily reimbursement bills (two of them the user's)
 * and two workflow nodes of bill 2. reset maps chat session chat-1 to page page-1 in the "er" app
 * cache. card() then reads the only card sent through the msgjet channel and checks that it went
 * to that page.
 */
package kd.fi.er.business.ai.cosmic.action.billProcess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

/** The assistant actions that show the progress of the user's bills as cards in the chat. */
class BillProcessActionsTest {

    /**
     * Bill 1 is saved (status "A"). Bills 2 and 3 are submitted ("B"), and bill 3 belongs to
     * another applier (1002). Bill 2 has one executed node and one open node.
     */
    private static final String BILLS = "\"er_dailyreimbursebill\": ["
            + " {\"id\": 1, \"billno\": \"FYBX-01\", \"billstatus\": \"A\", \"applier\": {\"id\": 1001}, \"description\": \"Taxi\","
            + "  \"bizdate\": \"2024-05-06\", \"createtime\": \"2024-05-06 10:00:00\"},"
            + " {\"id\": 2, \"billno\": \"FYBX-02\", \"billstatus\": \"B\", \"applier\": {\"id\": 1001}, \"description\": \"Hotel\","
            + "  \"bizdate\": \"2024-05-08\", \"createtime\": \"2024-05-08 10:00:00\"},"
            + " {\"id\": 3, \"billno\": \"FYBX-03\", \"billstatus\": \"B\", \"applier\": {\"id\": 1002}, \"description\": \"Other's\","
            + "  \"bizdate\": \"2024-05-09\", \"createtime\": \"2024-05-09 10:00:00\"}],"
            + "\"wf_processnode\": ["
            + " {\"id\": 1, \"billid\": \"2\", \"nodename\": \"Submit\", \"assigneeid\": 1001, \"assigneename\": \"Li\", \"executed\": true},"
            + " {\"id\": 2, \"billid\": \"2\", \"nodename\": \"Manager\", \"assigneeid\": 1005, \"assigneename\": \"Wang\", \"executed\": false}]";

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
        // The key "ErAIchat-" plus the chat session id gives the page the card must be sent to.
        // card() expects page-1.
        AppCache.get("er").put("ErAIchat-1", "page-1");
    }

    private static Map<?, ?> run(Class<?> action, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": {"
                + BILLS + "}}");
        return (Map<?, ?>) HostRunner.run(action.getName(), data, JSON.parseObject(input));
    }

    /** The card sent to the assistant page page-1. */
    private static JSONObject card() {
        // Gathers what was sent on the msgjet channel from the journal's "sent" entries and
        // ignores any other channel.
        List<Object> sent = new ArrayList<>();
        for (Object entry : Journal.snapshot().get("sent")) {
            if ("msgjet".equals(((Map<?, ?>) entry).get("channel"))) {
                sent.add(((Map<?, ?>) entry).get("what"));
            }
        }
        // Exactly one card is expected per action run, so a second send or a missing send fails
        // here.
        assertEquals(1, sent.size());
        assertEquals("page-1", ((Map<?, ?>) sent.get(0)).get("pageId"));
        // The message is a JSON string whose schemetype must be checkboxCard. Its inner "message"
        // object is what the tests inspect.
        JSONObject content = JSON.parseObject((String) ((Map<?, ?>) sent.get(0)).get("message"));
        assertEquals("checkboxCard", content.getString("schemetype"));
        return content.getJSONObject("message");
    }

    @Test
    void billProcessListsMyBillsWithTheirOpenNodes() throws Exception {
        Map<?, ?> result = run(CosmicGetBillProcessAciton.class, "{\"action\": \"getBillProcessAciton\", \"params\": {"
                + "\"chatSessionId\": \"chat-1\", \"query_param\": \"{\\\"entity\\\": \\\"er_dailyreimbursebill\\\", \\\"applier\\\": \\\"Li\\\"}\"}}");
        // The chat answer itself is an empty JSON object in process_msg, and the bills reach the
        // user through the card.
        assertEquals(Map.of("process_msg", "{}"), result);
        JSONObject message = card();
        assertEquals("提交", message.getJSONObject("confirm").getString("text"), "a saved bill can be submitted");
        JSONArray options = message.getJSONObject("checkbox").getJSONArray("option");
        // Bill 3 of user 1002 is dropped. FYBX-02 (created on the 8th) comes before FYBX-01
        // (created on the 6th).
        assertEquals(2, options.size(), "only my bills, newest first");
        assertEquals("FYBX-02", options.getJSONObject(0).getString("formNo"));
        // The submitted bill 2 is disabled in the checkbox, and the saved bill 1 stays selectable.
        assertEquals(true, options.getJSONObject(0).getBoolean("disabled"));
        assertEquals("#/form/er_dailyreimbursebill_mob?pkId=2", options.getJSONObject(0).getString("formUrl"));
        JSONArray content = options.getJSONObject(0).getJSONArray("content");
        // Bill 2's content has five entries. Entries 3 and 4 show its open node (Manager) and that
        // node's assignee (Wang), not the executed Submit node.
        assertEquals("当前节点", content.getJSONObject(3).getString("name"));
        assertEquals("Manager", content.getJSONObject(3).getString("value"));
        assertEquals("Wang", content.getJSONObject(4).getString("value"));
        assertEquals("FYBX-01", options.getJSONObject(1).getString("formNo"));
        assertEquals(false, options.getJSONObject(1).getBoolean("disabled"));
        // Bill 1 has no workflow nodes, so its content stops at three entries.
        assertEquals(3, options.getJSONObject(1).getJSONArray("content").size(), "no open nodes");
    }

    @Test
    void billProcessDetailShowsEveryNodeOfTheBill() throws Exception {
        Map<?, ?> result = run(CosmicGetBillProcessDetailAciton.class, "{\"action\": \"getBillProcessDetailAciton\", \"params\": {"
                + "\"chatSessionId\": \"chat-1\", \"entity\": \"er_dailyreimbursebill\", \"billno\": \"FYBX-02\"}}");
        // The chat answer lists the bill number and both workflow nodes of FYBX-02.
        JSONObject detail = JSON.parseObject((String) result.get("detail_msg"));
        assertEquals("FYBX-02", detail.getString("billno"));
        assertEquals(2, detail.getJSONArray("processDetail").size());
        JSONObject message = card();
        assertNull(message.get("confirm"), "a submitted bill cannot be submitted again");
        JSONObject option = message.getJSONObject("checkbox").getJSONArray("option").getJSONObject(0);
        JSONArray content = option.getJSONArray("content");
        // The status is shown as green "submitted" text for billstatus "B", followed by the bill's
        // bizdate.
        assertEquals("<span style=\"color: green\">已提交</span>", content.getJSONObject(0).getString("value"));
        assertEquals("2024-05-08", content.getJSONObject(1).getString("value"));
        // Each node is written as name -> assignee -> executed or not executed. Lines end with
        // ";\n" except the last, which ends with "\n".
        assertEquals("Submit -> Li -> 已执行;\nManager -> Wang -> 未执行\n", content.getJSONObject(2).getString("value"));
    }

    @Test
    void aSavedBillWithoutWorkflowRecordsGetsItsCardWithTheSubmitButton() throws Exception {
        run(CosmicGetBillProcessDetailAciton.class, "{\"action\": \"getBillProcessDetailAciton\", \"params\": {"
                + "\"chatSessionId\": \"chat-1\", \"entity\": \"er_dailyreimbursebill\", \"billno\": \"FYBX-01\"}}");
        // Bill 1 is saved and has no workflow nodes, and it still gets a card with the submit
        // button.
        assertEquals("提交", card().getJSONObject("confirm").getString("text"));
    }
}
