/*
 * Runs the bill edit plugin's afterCreateNewData event with custom parameters that mark an
 * AI-reimburse import of three selected invoices. It then checks the registered after-process
 * hook's effect through the journal and the view. The provider entry registers
 * IAfterProcessExtServiceImpl for the hook interface, and the default field mapping has no
 * entries.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.fi.er.formplugin.web.CoreBaseBillEdit;

/**
 * The provider's hook after an invoice import, called by the bill form's import of the picked invoices; one
 * general-type invoice among others gives one tip.
 */
class AfterProcessExtServiceTest {

    @Test
    void aGeneralTypeInvoiceAmongTheImportedOnesShowsOneTip() throws Exception {
        JSONObject data = JSON.parseObject("""
                {"context": {"user": {"id": 1001}}, "records": {
                 "er_invoicecloudprovider": [{"id": 1, "enable": "1", "status": "C", "invoiceserviceentry": [{"id": 12,
                     "servicename": "kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService",
                     "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.IAfterProcessExtServiceImpl"}]}],
                 "er_invoicefieldmapping": [{"id": 1, "entitykey": "default", "entryentity": []}]}}
                """);
        // One invoice of type 1 sits among two of type 11, and the tip is expected once, not once
        // per invoice.
        String invoices = "{\"invoiceVOs\": [{\"serialNo\": \"S1\", \"invoiceType\": \"1\", \"totalAmount\": 10},"
                + " {\"serialNo\": \"S2\", \"invoiceType\": \"11\", \"totalAmount\": 20},"
                + " {\"serialNo\": \"S3\", \"invoiceType\": \"11\", \"totalAmount\": 30}]}";
        JSONObject input = JSON.parseObject("{\"formId\": \"er_dailyreimbursebill\", \"events\": [{\"name\": \"afterCreateNewData\"}]}");
        // selectedInvoiceInfoBo goes in as a JSON string, not an object, and PACKAGE_SIGN names
        // the plugin class itself.
        input.put("customParams", Map.of("PACKAGE_SIGN", CoreBaseBillEdit.class.getName(), "fromAiReimburse", "true",
                "selectedInvoiceInfoBo", invoices));

        HostRunner.run(CoreBaseBillEdit.class.getName(), data, input);

        List<Object> shown = Journal.snapshot().get("sent");
        assertEquals(1, shown.size());
        assertEquals("The imported file contains an unexpected invoice type.", ((Map<?, ?>) ((Map<?, ?>) shown.get(0)).get("what")).get("content"));
        // All three invoices still become invoice rows, so the tip does not stop the import.
        assertEquals(3, HostRunner.lastView().getModel().getEntryRowCount("invoiceentry"));
    }
}
