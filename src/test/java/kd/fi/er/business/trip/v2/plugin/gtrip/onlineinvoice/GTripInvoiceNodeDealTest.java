/*
 * Runs gTripInvoiceNodeDeal of GTripInvoiceNodeDeal through HostRunner with a vehicle checking
 * bill that has no invoices and two invoice nodes. It then reads the invoice rows of the bill
 * returned in the first map under dynamicObject.
 */
package kd.fi.er.business.trip.v2.plugin.gtrip.onlineinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.HostRunner;

/** The Gaode online-invoice node, copied into the checking bill's invoice rows for the requested invoice. */
class GTripInvoiceNodeDealTest {

    @Test
    void onlyTheRequestedInvoiceBecomesARowWithItsPdfAddress() throws Exception {
        // An empty invoice entry at the start means every row read back was added by the handler.
        String records = "{\"er_vehiclecheckingbill\": [{\"id\": 2, \"invoiceentry\": []}]}";
        // params.invoiceId is the number 7 while the nodes carry it as the string "7", so the
        // match has to work across the two types; node 8 is not requested.
        List<?> given = (List<?>) HostRunner.run(GTripInvoiceNodeDeal.class.getName(), JSON.parseObject("{\"records\": " + records + "}"),
                JSON.parseObject("{\"method\": \"gTripInvoiceNodeDeal\", \"args\": [{\"params\": {\"invoiceId\": 7},"
                        + " \"dynamicObject\": {\"$record\": \"er_vehiclecheckingbill\", \"id\": 2}},"
                        + " [{\"invoiceId\": \"7\", \"invoiceNo\": \"N7\", \"sellerName\": \"Gaode\","
                        + "   \"enterpriseInvoiceUrl\": {\"pdfDownLoadUrl\": \"http://127.0.0.1/7.pdf\"}},"
                        + "  {\"invoiceId\": \"8\", \"invoiceNo\": \"N8\"}]]}"));
        DynamicObject bill = (DynamicObject) ((Map<?, ?>) given.get(0)).get("dynamicObject");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("invoiceentry");
        // Only node 7 becomes a row.
        assertEquals(1, rows.size());
        assertEquals("N7", rows.get(0).getString("invoiceno"));
        // sellerName fills makeoutcompname.
        assertEquals("Gaode", rows.get(0).getString("makeoutcompname"));
        // The download URL is read from the nested enterpriseInvoiceUrl object.
        assertEquals("http://127.0.0.1/7.pdf", rows.get(0).getString("downloadurl"));
    }
}
