/*
 * Runs three assistant page actions through HostRunner: file recognition over an uploaded
 * attachment, sending a message card to a session's page, and opening a bill from the assistant's
 * root page. Results are checked through the returned map and through the journal, which sent
 * filters by channel.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** The assistant actions that read files and talk to the assistant's page. */
class AssistantPageActionsTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    private static Map<?, ?> run(Class<?> action, String records, String input) throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": "
                + records + "}");
        return (Map<?, ?>) HostRunner.run(action.getName(), data, JSON.parseObject(input));
    }

    /** What went out through the channel, in order. */
    private static List<Object> sent(String channel) {
        // Keeps the what part of each journal entry on the given channel, in send order.
        List<Object> what = new ArrayList<>();
        for (Object entry : Journal.snapshot().get("sent")) {
            if (channel.equals(((Map<?, ?>) entry).get("channel"))) {
                what.add(((Map<?, ?>) entry).get("what"));
            }
        }
        return what;
    }

    @Test
    void fileRecognitionReportsTheFilesTheInvoiceCloudRecognisesNothingIn() throws Exception {
        // The upload registers the attachment so that its generated id can be passed to the action
        // in the files list.
        AttachmentServiceHelper.upload("er_dailyreimbursebill", 606L, "attachmentpanel",
                List.of(Map.of("name", "taxi.pdf", "url", "/files/taxi.pdf")));
        Object fileId = AttachmentServiceHelper.getAttachments("er_dailyreimbursebill", 606L, "attachmentpanel").get(0).get("id");
        // The provider is enabled with status C but has no invoice service entries, and the test
        // expects no invoice to be recognised in the file.
        String records = "{\"er_stdconfig\": [{\"id\": 1, \"key\": \"invoicecloud.xh\", \"value\": \"true\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": []}]}";
        Map<?, ?> result = run(CosmicFileRecognitionAction.class, records, "{\"action\": \"fileRecognition\", \"params\": {"
                + "\"entityId\": \"er_dailyreimbursebill\", \"sessionId\": \"s6\", \"files\": \"[{\\\"id\\\": " + fileId + "}]\"}}");
        // fileRecognition is "0" when nothing was recognised, and the map holds only that key and
        // result.
        assertEquals("0", result.get("fileRecognition"));
        JSONObject recognised = JSON.parseObject((String) result.get("result"));
        assertEquals("{}", recognised.getString("invoiceJson"));
        // Each failure names the file, followed by the reason given for it.
        assertEquals(List.of("taxi.pdf识别失败，原因是：the invoice cloud recognises no invoice in this file。"),
                recognised.getJSONArray("errorMsgs"));
        assertEquals(2, result.size());
    }

    @Test
    void sendMsgWrapsATipsCardForTheSessionsPage() throws Exception {
        // The page id is cached under ErAI followed by the session id, here s7.
        AppCache.get("er").put("ErAIs7", "page-7");
        Map<?, ?> result = run(CosmicReimburseSendMsgAction.class, "{}",
                "{\"action\": \"sendMsg\", \"params\": {\"status\": \"tipsCard\", \"message\": \"Two invoices read\", \"sessionId\": \"s7\"}}");
        assertEquals(Map.of(), result);
        // The message uses status as schemetype, wraps the text in a one-element list and adds an
        // empty payload; the exact string comparison also fixes key order and compact form.
        assertEquals(List.of(Map.of("pageId", "page-7",
                "message", "{\"schemetype\":\"tipsCard\",\"message\":[\"Two invoices read\"],\"payload\":{}}")), sent("msgjet"));
    }

    @Test
    void openBillShowsTheBillInTheRootPageAndPushesIt() throws Exception {
        // The root page is a FormView over an empty er_aiassistant model; its page id is passed in
        // as ROOT_PAGE_ID.
        FormView root = new FormView("er_aiassistant", MemoryStore.fromJson("er_aiassistant", new JSONObject()));
        Map<?, ?> result = run(CosmicOpenBillAction.class, "{}", "{\"action\": \"openBill\", \"params\": {"
                + "\"entityName\": \"er_tripreqbill\", \"billId\": \"5\", \"appId\": \"er\", \"ROOT_PAGE_ID\": \"" + root.getPageId() + "\"}}");
        assertEquals(Map.of(), result);
        Map<?, ?> shown = (Map<?, ?>) sent("view").get(0);
        assertEquals("showForm", shown.get("action"));
        assertEquals("er_tripreqbill", shown.get("formId"));
        assertEquals("EDIT", shown.get("status"));
        // pkId is the string billId "5" turned into a long.
        assertEquals(5L, shown.get("pkId"));
        Map<?, ?> pushed = (Map<?, ?>) sent("msgjet").get(0);
        assertEquals(root.getPageId(), pushed.get("pageId"));
        // The push to the root page carries a JSON array of actions, the first of which has a set
        // to showForm.
        assertEquals("showForm", JSON.parseArray((String) pushed.get("message")).getJSONObject(0).getString("a"));
    }
}
