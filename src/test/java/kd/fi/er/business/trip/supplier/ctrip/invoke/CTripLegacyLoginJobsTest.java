/*
 * Checks the older Ctrip PC login invoke and two Ctrip bindings that do nothing. The login test
 * seeds the store directly rather than through HostRunner, sets a request context for user 7, and
 * passes a FormView in the params. The invoke asks the loopback server for a ticket, builds a
 * signed triplogin address and sends an openUrl through the view. The second test runs the
 * auto-open and checking-image invokes and expects null results and nothing sent.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** Legacy Ctrip PC login (ticket from the stand-in, address opened in the view) and the two no-op bindings. */
class CTripLegacyLoginJobsTest {

    @Test
    void pcLoginFetchesTheTicketAndOpensTheSignedAddress() throws Exception {
        try (SupplierStandIn ctrip = new SupplierStandIn()) {
            ctrip.replies.put("/corpservice/authorize/getticket", "{\"Success\": true, \"Token\": \"tk-c\"}");
            // Clearing store and journal first keeps records and sent messages of earlier tests
            // out of the assertions.
            MemoryStore.clear();
            Journal.clear();
            // http.outbound.base points outbound calls at the loopback server; er_biz_info
            // supplies the enabled XIECHENG app key ck and secret cs.
            MemoryStore.load(JSON.parseObject("{\"er_stdconfig\": [{\"id\": 1, \"key\": \"http.outbound.base\", \"value\": \""
                    + ctrip.base() + "\"}], \"er_biz_info\": [{\"id\": 5, \"number\": \"XIECHENG\", \"enable\": \"1\","
                    + " \"appkey\": \"ck\", \"appsecurity\": \"cs\"}]}"));
            RequestContext context = new RequestContext();
            context.setCurrUserId(7L);
            // Installs the context for the current thread, as the host would before a call.
            RequestContext.set(context);
            FormView view = new FormView("er_tripreqbill", MemoryStore.fromJson("er_tripreqbill", new JSONObject()));
            Map<String, Object> param = new HashMap<>();
            param.put("isPC", true);
            param.put("businessType", "home");
            param.put("employeeNumber", "E1");
            param.put("applyBillNumber", "SQ-1");
            param.put("view", view);

            // The constructor map carries all inputs; execute is called with null and returns the
            // login address.
            String url = new CTripLoginInvoke(param).execute(null);

            assertEquals("ck", JSON.parseObject(ctrip.received.get("/corpservice/authorize/getticket")).getString("appKey"));
            // "paramsMap=" is ten characters, so +10 lands on the URL-encoded JSON that follows
            // it.
            JSONObject sent = JSON.parseObject(URLDecoder.decode(url.substring(url.indexOf("paramsMap=") + 10), UTF_8));
            assertTrue(url.contains("timeline/trip/corp/gen/triplogin.html?"), url);
            assertEquals("tk-c", sent.getString("Ticket"));
            // businessType home is sent as initPage Home.
            assertEquals("Home", sent.getString("initPage"));
            // The expected Signature is md5 over "ckE1SQ-10" joined with md5("cs"): app key ck,
            // employee E1, bill SQ-1, then a trailing 0.
            assertEquals(SupplierStandIn.md5("ckE1SQ-10" + SupplierStandIn.md5("cs")), sent.getString("Signature"));
            // The open request goes through the view and is recorded in the journal as an openUrl
            // message.
            assertTrue(JSON.toJSONString(Journal.snapshot().get("sent")).contains("openUrl"));
        }
    }

    @Test
    void autoOpeningAndCheckingImagesDoNothingForCtrip() throws Exception {
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": {}}");
        // The auto-open binding is entered through push, the image binding through execute with
        // bill number B-1.
        Object code = HostRunner.run(CTripAutoOpenedInvoke.class.getName(), data,
                JSON.parseObject("{\"method\": \"push\", \"args\": [{}]}"));
        Object images = HostRunner.run(CTripCheckingBillImageInvoke.class.getName(), data,
                JSON.parseObject("{\"method\": \"execute\", \"args\": [{\"billnum\": \"B-1\"}]}"));

        assertNull(code);
        assertNull(images);
        // Neither call sends anything to the client.
        assertEquals(List.of(), Journal.snapshot().get("sent"));
    }
}
