/*
 * Feeds two invoice VOs through CopyInvoiceVOToInvoiceEntryBOServiceImpl and checks the entry and
 * item BOs it writes into the InvoiceContext. setUp empties MemoryStore and Journal, sets a fresh
 * RequestContext and loads the invoice type numbered 10, so the air ticket's type name can be
 * found. The results are read back by position, so the order of the VO list matters.
 */
package kd.fi.er.business.invoicecloud.normalize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/** The VO-to-BO step of an invoice import: each invoice goes through the normalizer of its type. */
class InvoiceNormalizerTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
        // Only type 10 is stored; the type-30 invoice has no type record.
        MemoryStore.load(JSON.parseObject("{\"er_invoicetype\": [{\"id\": 7, \"number\": \"10\", \"name\": \"航空运输电子客票行程单\", \"enable\": \"1\"}]}"));
    }

    @Test
    void airTicketAndProformaInvoicesBecomeEntriesWithTheirOwnAmountRules() {
        List<InvoiceVO> vos = JSON.parseArray("["
                + "{\"serialNo\": \"S1\", \"invoiceType\": \"10\", \"invoiceNo\": \"N1\", \"totalAmount\": 1100, \"taxAmount\": 80,"
                + " \"airportConstructionFee\": 50, \"otherTotalTaxAmount\": 10, \"insurancePremium\": 20, \"airTime\": \"2025-01-18 17:55\","
                + " \"trip\": \"深圳-长春\", \"passengerName\": \"张三\", \"salerName\": \"南航\", \"items\": [{\"goodsName\": \"机票\", \"detailAmount\": 1020, \"taxAmount\": 80}]},"
                + "{\"serialNo\": \"S2\", \"invoiceType\": \"30\", \"currencyId\": 9, \"totalAmount\": 106, \"totalTaxAmount\": 6, \"invoiceAmount\": 100,"
                + " \"items\": [{\"goodsName\": \"服务\", \"netPrice\": 100, \"taxAmount\": 6}]}]", InvoiceVO.class);
        FormView view = new FormView("er_dailyreimbursebill",
                MemoryStore.fromJson("er_dailyreimbursebill", JSON.parseObject("{\"id\": 1, \"invoiceentry\": []}")));
        InvoiceContext context = new InvoiceContext(view, null, vos, null);

        new CopyInvoiceVOToInvoiceEntryBOServiceImpl(context, "").process();

        InvoiceEntryBO air = context.getInvoiceEntryBOs().get(0);
        assertEquals("航空运输电子客票行程单", air.getInvoiceTypeName());
        // The entry's fee is 80 although the VO sends 50, so the normalizer does not copy that
        // field unchanged.
        assertEquals(0, new BigDecimal("80").compareTo(air.getAirportConstructionFee()));
        // From is the part of the trip text before the dash.
        assertEquals("深圳", air.getFrom());
        assertEquals("2025-01-18 17:55", air.getAirTime());
        // The air ticket entry's goods name is empty, even though its item names goods.
        assertEquals("", air.getInvoiceGoodsName());
        // The air ticket VO has no currencyId, and its entry's currency comes out as 1.
        assertEquals(Long.valueOf(1L), air.getInvoiceCurrencyId());
        // Index 1 is the second item overall: the air ticket gives one item at index 0, and the
        // type-30 invoice gives the other.
        InvoiceItemEntryBO item = context.getInvoiceItemEntryBOs().get(1);
        assertEquals("S2", item.getInvoiceItemSerialNo());
        // 106 equals the item's net price of 100 plus its tax of 6.
        assertEquals(0, new BigDecimal("106").compareTo(item.getTotalAmount()));
        // The item takes currency 9 from its invoice's currencyId.
        assertEquals(Long.valueOf(9L), item.getInvoiceCurrency_item());
        assertEquals(2, context.getInvoiceItemEntryBOs().size());
    }
}
