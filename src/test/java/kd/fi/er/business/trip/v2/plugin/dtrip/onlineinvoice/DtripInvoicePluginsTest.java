/*
 * Calls DtripSyncInvoiceFieldMappingPlugin and DTripInvoiceNodeDeal through HostRunner with whole
 * argument arrays, against a plane checking bill with no invoices. The settle type returned by the
 * first call is the one the second call keeps nodes by. The filled bill comes back under
 * dynamicObject in the first map of the returned list.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip.onlineinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;
import kd.fi.er.business.trip.v2.plugin.dtrip.checkinvoice.DtripSyncInvoiceFieldMappingPlugin;

/** The DiDi online-invoice sync, as its field mappings call the plugin and the invoice node handler. */
class DtripInvoicePluginsTest {

    private static Object run(Class<?> plugin, String method, String args) throws Exception {
        // The bill starts with an empty invoice entry, so the row count equals the number of rows
        // the handler adds.
        String records = "{\"er_planecheckingbill\": [{\"id\": 2, \"invoiceentry\": []}]}";
        return HostRunner.run(plugin.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"" + method + "\", \"args\": " + args + "}"));
    }

    @Test
    void planeInvoicesOfThePlaneSettleTypeBecomeInvoiceRows() throws Exception {
        // operationtype 2 gives settle type 202.
        assertEquals(202, run(DtripSyncInvoiceFieldMappingPlugin.class, "getSettleType",
                "[{\"params\": {\"operationtype\": \"2\"}}, {\"traceid\": \"t1\"}]"));
        // Node N1 has settle type 202 and is kept; node N2 has 201 and is dropped.
        List<?> given = (List<?>) run(DTripInvoiceNodeDeal.class, "dTripInvoiceNodeDeal",
                "[{\"params\": {\"operationtype\": \"2\"}, \"dynamicObject\": {\"$record\": \"er_planecheckingbill\", \"id\": 2}},"
                + " [{\"settle_type\": 202, \"invoice_type\": \"3\", \"invoice_number\": \"N1\", \"invoice_amount\": \"100.50\"},"
                + "  {\"settle_type\": 201, \"invoice_type\": \"4\", \"invoice_number\": \"N2\"}]]");
        DynamicObject bill = (DynamicObject) ((Map<?, ?>) given.get(0)).get("dynamicObject");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("invoiceentry");
        assertEquals(1, rows.size());
        // The node's invoice_type 3 becomes invoicetype 2.
        assertEquals("2", rows.get(0).getString("invoicetype"));
        assertEquals("N1", rows.get(0).getString("invoiceno"));
        // assertEquals on BigDecimal checks scale too, so the amount string 100.50 must keep its
        // two decimals in the row.
        assertEquals(new BigDecimal("100.50"), rows.get(0).getBigDecimal("totalamount"));
    }
}
