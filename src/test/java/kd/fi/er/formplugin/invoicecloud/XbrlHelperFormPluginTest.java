/*
 * Runs XbrlHelperFormPlugin through HostRunner and checks the form record it returns. The data
 * document supplies the context user and the store records; the input document supplies the form
 * record and the events to fire in order. The first test fires only query. The second follows
 * query with the three invoice actions and reads their output from the form's text fields, the
 * journal's sent entries and the attachment file service.
 */
package kd.fi.er.formplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;

/**
 * The diagnostic form: query lists the bills of the number; the other actions show the bills' invoices from the
 * fi/er service erGetBizBillInfoImpl (a download of the selected bill's invoices, invoices by serial number).
 */
class XbrlHelperFormPluginTest {

    @Test
    void queryListsTheBillsOfTheNumberAndReplacesOldRows() throws Exception {
        // Two bills exist, but only BX-1 has the number that is queried.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {"
                + "\"er_dailyreimbursebill\": ["
                + " {\"id\": 7, \"billno\": \"BX-1\", \"applier\": {\"id\": 1001}, \"createtime\": \"2024-03-01 10:00:00\"},"
                + " {\"id\": 8, \"billno\": \"BX-2\", \"applier\": {\"id\": 1002}}]}}");
        // The entry row with billid 99 is there before the query, so a single row afterwards shows
        // the old rows were replaced.
        JSONObject input = JSON.parseObject("{\"formId\": \"er_xbrlhelper\", \"record\": {\"billtype\": \"er_dailyreimbursebill\","
                + " \"billno\": \"BX-1\", \"entryentity\": [{\"billid\": 99, \"billno1\": \"OLD\"}]},"
                + " \"events\": [{\"name\": \"itemClick\", \"args\": [\"query\"]}]}");
        DynamicObject form = (DynamicObject) HostRunner.run(XbrlHelperFormPlugin.class.getName(), data, input);
        DynamicObjectCollection rows = form.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        // The applier is read back as a plain user id.
        assertEquals(List.of(7L, "BX-1", 1001L), List.of(rows.get(0).getLong("billid"), rows.get(0).getString("billno1"),
                rows.get(0).getLong("applier")));
        // %tF formats as year-month-day, so only the date part of the create time is checked.
        assertEquals("2024-03-01", String.format("%tF", rows.get(0).getDate("createtime")));
    }

    @Test
    void invoiceActionsShowTheBillsInvoicesAsJson() throws Exception {
        // Bill 7 has invoices S1 and S2; the one item row links to invoice 71 through
        // invoiceheadentryid.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {\"er_dailyreimbursebill\": ["
                + " {\"id\": 7, \"billno\": \"BX-1\", \"invoiceentry\": [{\"id\": 71, \"serialno\": \"S1\", \"invoiceno\": \"N1\"},"
                + " {\"id\": 72, \"serialno\": \"S2\", \"invoiceno\": \"N2\"}],"
                + " \"invoiceitementry\": [{\"id\": 81, \"invoiceheadentryid\": 71, \"goodsname\": \"Taxi\"}]}]}}");
        // The text fields hold requests keyed by bill type and bill id: serials S1 and S9 in one
        // field, S2 in the other. Query runs first, so the bill rows exist when the other actions
        // fire.
        JSONObject input = JSON.parseObject("{\"formId\": \"er_xbrlhelper\", \"record\": {\"billtype\": \"er_dailyreimbursebill\","
                + " \"billno\": \"BX-1\", \"textareafield\": \"{\\\"er_dailyreimbursebill\\\": {\\\"7\\\": [\\\"S1\\\", \\\"S9\\\"]}}\","
                + " \"largetextfield\": \"{\\\"er_dailyreimbursebill\\\": {\\\"7\\\": [\\\"S2\\\"]}}\"},"
                + " \"events\": [{\"name\": \"itemClick\", \"args\": [\"query\"]}, {\"name\": \"itemClick\", \"args\": [\"getjsonnew\"]},"
                + " {\"name\": \"itemClick\", \"args\": [\"getseqnoandjsonnew\"]}, {\"name\": \"itemClick\", \"args\": [\"invoice\"]}]}");
        DynamicObject form = (DynamicObject) HostRunner.run(XbrlHelperFormPlugin.class.getName(), data, input);

        // After the actions, each text field holds a result keyed by serial number in place of its
        // request.
        JSONObject bySerial = JSON.parseObject(form.getString("textareafield"));
        // S9 matches no invoice, so S1 is the only key, and its item rows are nested under
        // "items".
        assertEquals(List.of("S1"), List.copyOf(bySerial.keySet()));
        assertEquals("Taxi", bySerial.getJSONObject("S1").getJSONArray("items").getJSONObject(0).getString("goodsname"));
        assertEquals("N2", JSON.parseObject(form.getString("largetextfield")).getJSONObject("S2").getString("invoiceno"));
        // The download shows up as a sent journal entry. The regex takes the URL's path= value up
        // to the closing quote, and URL-decoding it gives the attachment path to read.
        String url = JSON.toJSONString(Journal.snapshot().get("sent"));
        String path = URLDecoder.decode(url.replaceAll("(?s).*path=([^\"]*)\".*", "$1"), StandardCharsets.UTF_8);
        // The file is JSON keyed by bill id, listing the bill's invoices in row order.
        JSONObject download = JSON.parseObject(new String(FileServiceFactory.getAttachmentFileService().getInputStream(path)
                .readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(List.of("N1", "N2"), List.of(download.getJSONArray("7").getJSONObject(0).getString("invoiceno"),
                download.getJSONArray("7").getJSONObject(1).getString("invoiceno")));
    }
}
