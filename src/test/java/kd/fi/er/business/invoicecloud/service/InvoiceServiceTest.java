/*
 * Calls showImportInvoicePageInPC with empty records and checks the single form in the journal's
 * sent list: the PC invoice-cloud page, its close callback and the custom parameters for the
 * import.
 */
package kd.fi.er.business.invoicecloud.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;

/** The invoice-cloud service of the settings (here the outside cloud) opens the PC import page. */
class InvoiceServiceTest {

    @Test
    void outsideServiceOpensTheImportPageWithTheRequestAndCallback() throws Exception {
        HostRunner.run(InvoiceService.class.getName(), JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}}, \"records\": {}}"),
                JSON.parseObject("{\"method\": \"showImportInvoicePageInPC\", \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1},"
                        + " \"args\": [{\"billId\": \"1\", \"serialNo\": \"S1\", \"currentPluginClassName\": \"a.Plugin\", \"fireKey\": \"import\"}]}"));
        List<Object> sent = Journal.snapshot().get("sent");
        assertEquals(1, sent.size());
        Map<?, ?> form = (Map<?, ?>) ((Map<?, ?>) sent.get(0)).get("what");
        assertEquals("er_invoicecloudpage_pc", form.get("formId"));
        // The callback joins currentPluginClassName and fireKey with #, so a.Plugin and import
        // give a.Plugin#import.
        assertEquals("a.Plugin#import", form.get("closeCallBack"));
        Map<?, ?> custom = (Map<?, ?>) form.get("customParams");
        assertEquals("selectInvoice", custom.get("actionType"));
        // The request parameter is a JSON string, not an object, and it carries the serial number
        // S1 from the args.
        assertEquals("S1", JSON.parseObject((String) custom.get("importInvoiceIframeUrlReqParam")).getString("serialNo"));
    }
}
