/*
 * Calls CtripPlugin, CtripSyncInvoiceQueryPlugin and InvoiceNodeDeal through HostRunner with whole
 * argument arrays, so a test can pass a second argument other than a trace object. The invoice
 * test sends two invoice nodes to a plane checking bill with an empty invoice entry. It then reads
 * the rows back from the bill held in the returned map's dynamicObject.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.fi.er.business.trip.v2.plugin.ctrip.onlineinvoice.InvoiceNodeDeal;

/** The Ctrip values and the Ctrip online-invoice sync, as the field mappings call them. */
class CtripPluginsTest {

    /**
     * appsecurity sec feeds the budget sign; approveamount 100.50 keeps two decimals, and the sign
     * string depends on that text.
     */
    private static final String RECORDS = "{\"er_biz_info\": [{\"id\": 9, \"number\": \"XIECHENG\", \"appsecurity\": \"sec\"}],"
            + " \"er_tripreqbill\": [{\"id\": 1, \"billno\": \"SQ-1\", \"approveamount\": 100.50}],"
            + " \"er_planecheckingbill\": [{\"id\": 2, \"invoiceentry\": []}]}";

    /**
     * args is the whole JSON argument array, so the caller supplies both arguments itself.
     */
    private static Object run(Class<?> plugin, String method, String args) throws Exception {
        return HostRunner.run(plugin.getName(), JSON.parseObject("{\"records\": " + RECORDS + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": " + args + "}"));
    }

    @Test
    void budgetSignHashesBillAmountAndTheHashedSecret() throws Exception {
        // SHA-1 hex of the bill number, the literal 543, the amount as 100.50 and the SHA-1 hex of
        // the secret, concatenated in that order.
        String expected = DigestUtils.sha1Hex("SQ-1" + "543" + "100.50" + DigestUtils.sha1Hex("sec"));
        assertEquals(expected, run(CtripPlugin.class, "createBudgetSign",
                "[{\"bill\": {\"$record\": \"er_tripreqbill\", \"id\": 1}}, {\"traceid\": \"t1\"}]"));
        // The status is returned as given in params.
        assertEquals("3", run(CtripPlugin.class, "getStatusByParams", "[{\"params\": {\"status\": \"3\"}}, {}]"));
    }

    @Test
    void invoiceQueryTakesTheBatchFromTheBillAndPlaneInvoicesBecomeRows() throws Exception {
        // The batch number is the part of billnum after the underscore.
        assertEquals("123", run(CtripSyncInvoiceQueryPlugin.class, "getBatchNo", "[{\"params\": {\"billnum\": \"CTRIP_123\"}}, {}]"));
        // operationtype 2 asks for plane invoices; only the first node has the matching product
        // type, and the second node, with another product type, is dropped.
        List<?> given = (List<?>) run(InvoiceNodeDeal.class, "invoiceNodeDeal",
                "[{\"params\": {\"operationtype\": \"2\"}, \"dynamicObject\": {\"$record\": \"er_planecheckingbill\", \"id\": 2}},"
                + " [{\"productTypeList\": [\"机票\"], \"invoiceType\": \"增值税专用发票\", \"invoiceNumber\": \"N1\", \"invoiceAmount\": 88.00,"
                + "   \"invoiceFileAddress\": [\"\", \"http://127.0.0.1/1.pdf\"]},"
                + "  {\"productTypeList\": [\"酒店\"], \"invoiceNumber\": \"N2\"}]]");
        // The handler returns a list whose first map holds the filled bill under dynamicObject.
        DynamicObject bill = (DynamicObject) ((Map<?, ?>) given.get(0)).get("dynamicObject");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("invoiceentry");
        assertEquals(1, rows.size());
        // The node's invoice type is turned into invoicetype code 8.
        assertEquals("8", rows.get(0).getString("invoicetype"));
        assertEquals("N1", rows.get(0).getString("invoiceno"));
        // 88.00 is compared with compareTo, so a difference in scale doesn't matter.
        assertEquals(0, new BigDecimal("88").compareTo(rows.get(0).getBigDecimal("totalamount")));
        // The first non-empty file address becomes the download URL; the empty first entry is
        // skipped.
        assertEquals("http://127.0.0.1/1.pdf", rows.get(0).getString("downloadurl"));
    }
}
