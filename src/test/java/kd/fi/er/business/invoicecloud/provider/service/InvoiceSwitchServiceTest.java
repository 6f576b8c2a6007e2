package kd.fi.er.business.invoicecloud.provider.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;

/** J112: the switch facade that bills call, set to the new services, which the provider configuration names. */
class InvoiceSwitchServiceTest {

    @Test
    void newSwitchBuildsTheMiniProgramInvoicePageThroughTheConfiguredMobileService() throws Exception {
        String records = "{\"er_stdconfig\": [{\"id\": 1, \"key\": \"invoicecloud.switch\", \"value\": \"new\"},"
                + " {\"id\": 2, \"key\": \"invoicecloud.miniProg.path_of_view\", \"value\": \"pages/view?x=1\"}],"
                + " \"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": {\"id\": 100}, \"enable\": true, \"clientid\": \"C1\", \"clientsecret\": \"S1\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": [{\"id\": 11,"
                + "  \"servicename\": \"" + InvoiceExtServiceMob.class.getName() + "\","
                + "  \"serviceclass\": \"kd.fi.er.business.invoicecloud.provider.service.std.InvoiceExtServiceMobImpl\"}]}]}";
        IframeParam page = (IframeParam) HostRunner.run(InvoiceSwitchService.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"getWeChatMiniProgramShowInvoiceIframeParam\", \"formId\": \"er_dailyreimbursebill\","
                        + " \"record\": {\"id\": 1, \"billno\": \"FY-1\"}, \"args\": [100, \"TAX1\", \"S1,S2\"]}"));
        String path = (String) page.getContent().get("path");
        assertTrue(path.startsWith("pages/view?x=1&serialno=S1,S2&client_id=C1&ticketParam="), path);
        assertEquals("viewInvoice", page.getContent().get("openType"));
        assertTrue(page.getUrl().endsWith("invoicecloud/checkback.html?pageId=" + page.getContent().get("pageId")));
    }
}
