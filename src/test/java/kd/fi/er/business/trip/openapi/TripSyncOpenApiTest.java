/*
 * Calls TripSyncOpenApi with invoice pushes and with an unknown method, over one fixed set of
 * records for supplier XIECHENG. call wraps params under params and runs the API as user 7. The
 * er_biz_info_plugin entry ties invoiceReceiveInvoke to CtripSyncInvoiceInvoke. The C_Invoice
 * mapping maps billnum from bills.[0].billNo as the key and fills invoicenode through a field
 * mapping plugin.
 */
package kd.fi.er.business.trip.openapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.HostRunner;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.v2.server.SupplierStandIn;

/** The travel web API routes a supplier's pushed invoices to the supplier's invoice sync, and refuses unknown methods. */
class TripSyncOpenApiTest {

    /**
     * C_Checking shares function er_checkingbill but names a different class from the plugin
     * entry, while C_Invoice names the same class; the passing test relies on C_Invoice being the
     * mapping applied. Checking bill CB-1 already holds invoice INV-0 with an empty downloadurl.
     */
    private static final String RECORDS = """
            {"er_biz_info": [{"id": 5, "number": "XIECHENG", "appsecurity": "s3cret", "enable": "1"}],
             "er_biz_info_plugin": [{"id": 1, "number": "XIECHENG", "entryentity": [{"id": 1,
               "function": "invoiceReceiveInvoke", "enable": true,
               "classpath": "kd.fi.er.business.trip.v2.server.ctrip.CtripSyncInvoiceInvoke#execute"}]}],
             "er_trip_fieldmapping": [
              {"id": 1, "number": "C_Checking", "server": {"id": 5, "number": "XIECHENG", "enable": true},
               "function": {"id": "er_checkingbill", "number": "er_checkingbill"}, "enable": "1", "porttype": "pull",
               "classforname": "no.such.CheckingInvoke#execute"},
              {"id": 2, "number": "C_Invoice", "server": {"id": 5, "number": "XIECHENG", "enable": true},
               "function": {"id": "er_checkingbill", "number": "er_checkingbill"}, "enable": "1", "porttype": "pull",
               "classforname": "kd.fi.er.business.trip.v2.server.ctrip.CtripSyncInvoiceInvoke#execute",
               "fieldmapentry": [{"id": 1, "billfield": "billnum", "jsonfield": "bills.[0].billNo", "iskey": true},
                {"id": 2, "billfield": "invoicenode", "jsonfield": "invoiceNode",
                 "plugin": "kd.fi.er.business.trip.v2.plugin.ctrip.CtripSyncInvoiceFieldMappingPlugin#getInvoiceNode"}]}],
             "er_checkingbill": [{"id": 900, "billnum": "CB-1",
               "invoiceentry": [{"id": 1, "invoiceno": "INV-0", "downloadurl": ""}]}]}
            """;

    private static Object call(JSONObject params) throws Exception {
        JSONObject input = new JSONObject();
        input.put("params", params);
        return HostRunner.run(TripSyncOpenApi.class.getName(),
                JSON.parseObject("{\"context\": {\"user\": {\"id\": 7}}, \"records\": " + RECORDS + "}"), input);
    }

    /** The invoice file is fetched from the supplier (played on loopback) and kept in the file service. */
    @Test
    void pushedInvoicesAreAddedToTheirCheckingBill() throws Exception {
        // files is closed by try-with-resources after the check, and its replies map answers
        // /inv-1.pdf with the text %PDF-1.
        try (SupplierStandIn files = new SupplierStandIn()) {
            files.replies.put("/inv-1.pdf", "%PDF-1");
            // The file address is the base plus the path, so the stored downloadurl can be
            // compared exactly.
            pushedInvoicesAreAddedToTheirCheckingBill(files.base() + "/inv-1.pdf");
        }
    }

    private void pushedInvoicesAreAddedToTheirCheckingBill(String file) throws Exception {
        // operationtype "2" is present here, and the failing test leaves it out.
        // invoiceFileAddress is the url the invoice file is fetched from.
        String invoices = "[{\"billnum\": \"CB-1\", \"operationtype\": \"2\", \"bills\": [{\"billNo\": \"CB-1\"}],"
                + " \"invoiceNode\": [{\"invoiceNumber\": \"INV-1\", \"invoiceCode\": \"C1\", \"invoiceAmount\": 120.5,"
                + " \"productTypeList\": [\"机票\"], \"invoiceType\": \"电子普票\","
                + " \"invoiceFileAddress\": \"" + file + "\"}]}]";
        JSONObject params = new JSONObject();
        params.put("service", "XIECHENG");
        params.put("method", "invoiceReceiveInvoke");
        params.put("data", invoices);
        params.put("sign", DigestUtils.md5Hex("data=" + invoices + "&method=invoiceReceiveInvoke&service=XIECHENG" + "s3cret"));

        ApiResult result = (ApiResult) call(params);

        assertTrue(result.getSuccess(), result.getMessage());
        assertEquals("200", result.getErrorCode());
        List<DynamicObject> bills = MemoryStore.records("er_checkingbill");
        // There is still one checking bill, so the push adds to CB-1 rather than creating another
        // bill.
        assertEquals(1, bills.size());
        List<DynamicObject> entries = bills.get(0).getDynamicObjectCollection("invoiceentry");
        // INV-0 is kept and INV-1 is added, and sorting removes any dependence on entry order.
        assertEquals(List.of("INV-0", "INV-1"), entries.stream().map(e -> e.getString("invoiceno")).sorted().collect(Collectors.toList()));
        DynamicObject received = entries.stream().filter(e -> "INV-1".equals(e.getString("invoiceno"))).findFirst().get();
        // downloadurl keeps the supplier address exactly as pushed.
        assertEquals(file, received.getString("downloadurl"));
        String inner = received.getString("innerdownloadurl");
        // The inner url points at the attachment download path under er/tripinvoice/XIECHENG/,
        // with each slash encoded as %2F.
        assertTrue(inner.contains("/attachment/download.do?path=er%2Ftripinvoice%2FXIECHENG%2F"), inner);
        // Reading the inner url back from the attachment file service returns the fetched bytes,
        // which shows the file was stored.
        assertEquals("%PDF-1", new String(FileServiceFactory.getAttachmentFileService().getInputStream(inner).readAllBytes(), UTF_8));
    }

    /** Without operationtype the invoice-node mapping fails and logs B: the push is answered as failed with the log's message. */
    @Test
    void aPushWhoseMappingFailsIsAnsweredAsFailed() throws Exception {
        // Same bill and sign scheme, but with no operationtype and no file address.
        String invoices = "[{\"billnum\": \"CB-1\", \"bills\": [{\"billNo\": \"CB-1\"}],"
                + " \"invoiceNode\": [{\"invoiceNumber\": \"INV-1\", \"productTypeList\": [\"机票\"]}]}]";
        JSONObject params = JSON.parseObject("{\"service\": \"XIECHENG\", \"method\": \"invoiceReceiveInvoke\"}");
        params.put("data", invoices);
        params.put("sign", DigestUtils.md5Hex("data=" + invoices + "&method=invoiceReceiveInvoke&service=XIECHENG" + "s3cret"));

        ApiResult result = (ApiResult) call(params);

        assertFalse(result.getSuccess());
        // The message carries the exception name raised in the failed mapping.
        assertTrue(result.getMessage().contains("NumberFormatException"), result.getMessage());
    }

    @Test
    void anUnknownMethodIsRefused() throws Exception {
        // No sign is given, and er_unknown is not a method the records configure.
        JSONObject params = JSON.parseObject("{\"service\": \"XIECHENG\", \"method\": \"er_unknown\", \"data\": \"[]\"}");

        ApiResult result = (ApiResult) call(params);

        assertFalse(result.getSuccess());
        // The call is refused with error code 500 and a message naming the method.
        assertEquals("500", result.getErrorCode());
        assertTrue(result.getMessage().contains("er_unknown"), result.getMessage());
    }
}
