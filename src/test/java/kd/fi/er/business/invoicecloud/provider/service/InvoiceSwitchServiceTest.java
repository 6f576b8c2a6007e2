/*
 * Drives InvoiceSwitchService through HostRunner. Each call names a service method, a bill form
 * and record, and the method's arguments, and comes with a data object whose records seed the
 * configuration rows the switch reads. The er_stdconfig row keyed invoicecloud.switch picks the
 * new or the old path. On the new path, the er_invoicecloudprovider entries map service interfaces
 * to implementation classes. The built-in cloud test reuses one data object across all its calls
 * and rewrites its switch row in place, so later calls see that change. The outside-cloud test
 * rebuilds its records for each switch, around a loopback HTTP server whose single root context
 * answers every path.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.utils.ImageUtils;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * The switch facade that bills call, set to the new services, which the provider configuration names; with the
 * built-in invoice cloud it finds the cloud's invoices by serial number, recognises them in their files and lists a
 * bill's attachments, and answers a failed check; invoice
 * recognition on the outside cloud (on loopback) through the new and the old switch.
 */
class InvoiceSwitchServiceTest {

    @Test
    void newSwitchBuildsTheMiniProgramInvoicePageThroughTheConfiguredMobileService() throws Exception {
        // The provider entry maps the InvoiceExtServiceMob interface name to the std mobile
        // implementation class, so with the switch at new the mini-program request is expected to
        // reach that class.
        String records = "{\"er_stdconfig\": [{\"id\": 1, \"key\": \"invoicecloud.switch\", \"value\": \"new\"},"
                + " {\"id\": 2, \"key\": \"invoicecloud.miniProg.path_of_view\", \"value\": \"pages/view?x=1\"}],"
                + " \"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": {\"id\": 100}, \"enable\": true, \"clientid\": \"C1\", \"clientsecret\": \"S1\"}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": [{\"id\": 11,"
                + "  \"servicename\": \"" + InvoiceExtServiceMob.class.getName() + "\","
                + "  \"serviceclass\": \"kd.fi.er.business.invoicecloud.provider.service.std.InvoiceExtServiceMobImpl\"}]}]}";
        // The three args are 100, TAX1 and the serial list S1,S2. Org 100 is the one whose cloud
        // configuration carries client id C1, and the expected path carries C1.
        IframeParam page = (IframeParam) HostRunner.run(InvoiceSwitchService.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"getWeChatMiniProgramShowInvoiceIframeParam\", \"formId\": \"er_dailyreimbursebill\","
                        + " \"record\": {\"id\": 1, \"billno\": \"FY-1\"}, \"args\": [100, \"TAX1\", \"S1,S2\"]}"));
        String path = (String) page.getContent().get("path");
        // Worked example: the configured view path pages/view?x=1 already has a query, so the
        // expected path goes on with & and then serialno=S1,S2 (the list as passed, comma kept),
        // client_id=C1 and an open-ended ticketParam value. That open value is why only the prefix
        // is checked.
        assertTrue(path.startsWith("pages/view?x=1&serialno=S1,S2&client_id=C1&ticketParam="), path);
        assertEquals("viewInvoice", page.getContent().get("openType"));
        // The page URL must end with the checkback page keyed by the same pageId that the content
        // carries, which ties the page to its content.
        assertTrue(page.getUrl().endsWith("invoicecloud/checkback.html?pageId=" + page.getContent().get("pageId")));
    }

    @Test
    void theBuiltInCloudFindsItsInvoicesAndRecognisesThemInTheirFiles() throws Exception {
        // One data object serves every call below. The test expects the invoices to come from the
        // invoiceCloud array, where S1 carries a file and a bill id and S2 carries only amounts.
        JSONObject data = JSON.parseObject("""
                {"context": {"user": {"id": 1001}, "org": {"id": 100}}, "records": {
                  "er_stdconfig": [{"id": 1, "key": "invoicecloud.switch", "value": "new"}, {"id": 2, "key": "invoicecloud.xh", "value": "true"}],
                  "er_invoicecloudprovider": [{"id": 1, "enable": "1", "status": "C", "invoiceserviceentry": []}]},
                 "invoiceCloud": [{"serialNo": "S1", "invoiceNo": "0001", "totalAmount": 35, "file": "taxi.pdf", "billId": "9000000001"},
                                  {"serialNo": "S2", "invoiceNo": "0002", "totalAmount": 80}]}
                """);
        String bill = "\"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"billno\": \"FY-1\"}";
        // Asking for S2 and S9 is expected to return only S2, so a serial number with no invoice
        // is dropped rather than failing the call.
        List<?> found = (List<?>) HostRunner.run(InvoiceSwitchService.class.getName(), data, JSON.parseObject("{\"method\":"
                + " \"queryInvoicesBySerialNos\", " + bill + ", \"args\": [{\"serialNos\": [\"S2\", \"S9\"], \"billId\": \"1\"}]}"));
        assertEquals(1, found.size());
        assertEquals("0002", ((InvoiceVO) found.get(0)).getInvoiceNo());
        assertEquals(80, ((InvoiceVO) found.get(0)).getTotalAmount().intValue());

        // The download URL's path parameter decodes from %2Ff%2Ftaxi.pdf to /f/taxi.pdf. Its file
        // name taxi.pdf matches S1's file, so the recognised invoice is expected to be S1 and to
        // pass.
        Map<?, ?> recognised = (Map<?, ?>) HostRunner.run(InvoiceSwitchService.class.getName(), data, JSON.parseObject("{\"method\":"
                + " \"recognitionCheckInvoice\", " + bill + ", \"args\": [{\"fileDownUrl\": \"http://127.0.0.1/download.do?path=%2Ff%2Ftaxi.pdf\"}]}"));
        assertEquals(true, recognised.get("isPass"));
        assertEquals("S1", ((InvoiceVO) recognised.get("invoiceVo")).getSerialNo());

        // Bill id 9000000001 is the billId on S1, so S1's file taxi.pdf is expected as the first
        // attachment. The id goes in as a JSON number, while the invoice holds it as a string.
        List<?> attachments = (List<?>) HostRunner.run(InvoiceSwitchService.class.getName(), data, JSON.parseObject("{\"method\":"
                + " \"queryAttachments\", " + bill + ", \"args\": [{\"billId\": 9000000001, \"billNo\": \"FY-1\"}]}"));
        assertEquals("taxi.pdf", ((AttachVo) attachments.get(0)).getFileName());

        // An invoice that fails the check answers isPass false with its serial number, on both switches.
        for (String invoiceSwitch : new String[]{"new", "old"}) {
            // Row 0 of er_stdconfig is the switch row. It is changed in place, so this call and
            // every later one run on the switch just set.
            data.getJSONObject("records").getJSONArray("er_stdconfig").getJSONObject(0).put("value", invoiceSwitch);
            Map<?, ?> checked = (Map<?, ?>) HostRunner.run(InvoiceSwitchService.class.getName(), data, JSON.parseObject("{\"method\":"
                    + " \"validateInvoice\", " + bill + ", \"args\": [{\"serialNo\": \"S9\", \"entityName\": \"er_dailyreimbursebill\"}]}"));
            // The map must equal exactly these two entries, so an extra key would fail the check.
            // The switch name is the failure message.
            assertEquals(Map.of("isPass", false, "serialNo", "S9"), checked, invoiceSwitch);
        }
    }

    @Test
    void recognitionOnTheOutsideCloudReturnsTheInvoiceThroughBothSwitches() throws Exception {
        // Port 0 lets the system pick a free port, which the records below read back through
        // getAddress.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            // The user-key path answers with user key UK. Every other path answers with one
            // invoice, serial S9 and number 77, so recognition gets the same invoice whichever
            // path it calls.
            byte[] reply = (exchange.getRequestURI().getPath().equals("/api/userkey") ? "{\"errcode\": \"0000\", \"data\": {\"userKey\": \"UK\"}}"
                    : "{\"errcode\": \"0000\", \"description\": \"ok\", \"data\": [{\"serialNo\": \"S9\", \"invoiceNo\": \"77\"}]}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
        try {
            for (String invoiceSwitch : new String[]{"new", "old"}) {
                // http.outbound.base points at the loopback port while invoicecloud.domain_prod
                // keeps an outside host. The assertions rely on the cloud calls reaching the
                // loopback server, since only it returns invoice 77.
                String records = "{\"er_stdconfig\": [{\"id\": 1, \"key\": \"invoicecloud.switch\", \"value\": \"" + invoiceSwitch + "\"},"
                        + " {\"id\": 2, \"key\": \"http.outbound.base\", \"value\": \"http://127.0.0.1:" + cloud.getAddress().getPort() + "\"},"
                        + " {\"id\": 3, \"key\": \"invoicecloud.domain_prod\", \"value\": \"https://cloud.example\"}],"
                        + " \"er_bd_kdinvoicecloudcfg\": [{\"id\": 1, \"org\": {\"id\": 100}, \"enable\": true, \"clientid\": \"C1\", \"clientsecret\": \"S1\"}],"
                        + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": []}]}";
                // The outside path is taken with an empty service-entry list, and the args carry
                // the upload's URL, org 100 and the bill type.
                Map<?, ?> answer = (Map<?, ?>) HostRunner.run(InvoiceSwitchService.class.getName(),
                        JSON.parseObject("{\"context\": {\"user\": {\"id\": 1001}, \"org\": {\"id\": 100}}, \"records\": " + records + "}"),
                        JSON.parseObject("{\"method\": \"recognitionCheckInvoice\", \"formId\": \"er_dailyreimbursebill\", \"record\": {\"id\": 1, \"billno\": \"FY-1\"},"
                                + " \"args\": [{\"fileDownUrl\": \"https://files.example/a.pdf\", \"invoiceOrgId\": 100, \"billType\": \"er_dailyreimbursebill\"}]}"));
                assertEquals(Boolean.TRUE, answer.get("isPass"), invoiceSwitch);
                assertEquals("77", ((InvoiceVO) answer.get("invoiceVo")).getInvoiceNo(), invoiceSwitch);
            }
            // The same upload read as the serial number of the invoice found.
            assertEquals(Set.of("S9"), ImageUtils.fetchInvoiceData(Set.of("https://files.example/a.pdf"), 100L, "er_tripreimbursebill_1", "CL-1"));
        } finally {
            // Stopping in finally with no delay ends the server even when an assertion above
            // fails.
            cloud.stop(0);
        }
    }
}
