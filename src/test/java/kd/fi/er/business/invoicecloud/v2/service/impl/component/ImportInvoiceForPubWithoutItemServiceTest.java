/*
 * Runs the without-expense-row import service end to end on a public reimbursement bill held in
 * memory, then inspects the rows and context it leaves. Each test builds a fresh view from BILL,
 * hands one InvoiceVO to an InvoiceContext and calls process once. BILL starts with one offset
 * invoice row and one linked line row. Setup loads the field mapping, the invoice types and a
 * provider whose service entries name the before and after hook classes, so process runs against
 * those records.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.TaxPaidProofItem;

/**
 * The invoice import pipeline of a public reimbursement bill without expense rows: the picked invoice replaces the
 * bill's invoice rows and gets one invoice line row, the invoice-row hooks of the provider settings running around
 * each row; the steps leave their results in the context.
 */
class ImportInvoiceForPubWithoutItemServiceTest {

    /**
     * The old invoice row (id 5, serial OLD) and its line row (id 6, linked by invoiceheadentryid
     * 5) are both flagged as offset. The assertions check that the new rows are not, so these
     * flags must not carry over.
     */
    private static final String BILL = "{\"id\": 1, \"billno\": \"DG-1\", \"isredoffset\": false,"
            + " \"invoiceentry\": [{\"id\": 5, \"seq\": 1, \"serialno\": \"OLD\", \"invoiceno\": \"0\", \"invoicecode\": \"0\","
            + "   \"invoicetype\": \"1\", \"totalamount\": 1.00, \"taxamount_invoice\": 0.00, \"makeoutcompname\": \"x\","
            + "   \"istrans\": \"0\", \"offset_invoice\": true}],"
            + " \"invoiceitementry\": [{\"id\": 6, \"invoiceheadentryid\": 5, \"goodsname\": \"x\", \"excludeamount\": 1.00,"
            + "   \"invoiceitemtaxamout\": 0.00, \"invoiceitemoffset\": true,"
            + "   \"deviceinfo\": \"\"}],"
            + " \"invoiceandexpense\": []}";

    @BeforeEach
    void setUp() {
        // Store, journal and request context are reset so each test starts from the same provider,
        // mapping and type records.
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
        // Common package prefix of the hook interfaces and their std implementations named in the
        // provider's service entries.
        String hooks = "kd.fi.er.business.invoicecloud.provider.service.";
        // The mapping pairs the bill field totalamount with the invoice's totalAmount, and type 10
        // is loaded with isoffset set.
        MemoryStore.load(JSON.parseObject("{\"er_invoicefieldmapping\": [{\"id\": 1, \"entitykey\": \"default\","
                + " \"entryentity\": [{\"id\": 2, \"metafield\": \"totalamount\", \"codefield\": \"totalAmount\"}]}],"
                + " \"er_invoicetype\": [{\"id\": 10, \"number\": \"10\", \"enable\": \"1\", \"isoffset\": true}],"
                + " \"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": \"1\", \"status\": \"C\", \"invoiceserviceentry\": ["
                + "  {\"id\": 11, \"servicename\": \"" + hooks + "IBeforeCreateInvoiceInfoService\","
                + "   \"serviceclass\": \"" + hooks + "std.BeforeCreateInvoiceEntryServiceImpl\"},"
                + "  {\"id\": 12, \"servicename\": \"" + hooks + "IAfterCreateInvoiceInfoService\","
                + "   \"serviceclass\": \"" + hooks + "std.IAfterCreateInvoiceInfoServiceImpl\"}]}]}"));
    }

    @Test
    void replacesTheInvoiceRowsWithThePickedInvoice() {
        // fromJson builds the bill entity from BILL; the service writes into this view's model,
        // which the assertions then read.
        FormView view = new FormView("er_publicreimbursebill", MemoryStore.fromJson("er_publicreimbursebill", JSON.parseObject(BILL)));
        InvoiceVO invoice = new InvoiceVO();
        invoice.setSerialNo("S1");
        invoice.setInvoiceType("10");
        invoice.setInvoiceCode("044001");
        invoice.setInvoiceNo("12345678");
        invoice.setTotalAmount(new BigDecimal("106.00"));
        invoice.setTaxAmount(new BigDecimal("6.00"));
        invoice.setSalerName("Shop");
        InvoiceItemVO line = new InvoiceItemVO();
        line.setGoodsName("fruit and traffic computer");
        line.setDetailAmount(new BigDecimal("100.00"));
        // One line of 100.00 against an invoice total of 106.00 and a tax of 6.00.
        invoice.setItems(new ArrayList<>(List.of(line)));
        List<InvoiceVO> invoices = new ArrayList<>();
        invoices.add(invoice);
        InvoiceContext context = new InvoiceContext(view, null, invoices, null);

        // The last argument, 1L, equals the id of the bill in BILL.
        new ImportInvoiceForPubWithoutItemService(context, view, view.getModel(), 1L).process();

        DynamicObjectCollection rows = view.getModel().getEntryEntity("invoiceentry");
        // Only one row remains and it carries the picked invoice, so the row with serial OLD was
        // replaced rather than kept.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("S1", row.getString("serialno"));
        assertEquals("12345678", row.getString("invoiceno"));
        assertEquals(0, new BigDecimal("106.00").compareTo(row.getBigDecimal("totalamount")));
        DynamicObjectCollection lines = view.getModel().getEntryEntity("invoiceitementry");
        // The newest line row is taken from the end of the collection and must point at the new
        // invoice row's id.
        DynamicObject itemRow = lines.get(lines.size() - 1);
        assertEquals(row.getLong("id"), itemRow.getLong("invoiceheadentryid"));
        assertFalse(row.getBoolean("offset_invoice"));
        assertFalse(itemRow.getBoolean("invoiceitemoffset"));
        // istrans goes from the bill's 0 to 1 on the imported row.
        assertEquals("1", row.getString("istrans"));
        // deviceinfo holds the goods name, then a second part that is null, each followed by a
        // semicolon.
        assertEquals("fruit and traffic computer;null;", itemRow.getString("deviceinfo"));
        // Every step result in the context is an InvoiceProcessResult, and the row-creating step
        // files its result under its own class name.
        assertTrue(context.getInvoiceResult().values().stream().allMatch(r -> r instanceof InvoiceProcessResult));
        assertTrue(context.getInvoiceResult().containsKey(CreateInvoiceEntryServiceImpl.class.getName()));
    }

    @Test
    void givesEachTaxPaidProofItemItsOwnAmount() {
        // Type 19 is added on top of the setup records, without the isoffset flag of type 10.
        MemoryStore.load(JSON.parseObject("{\"er_invoicetype\": [{\"id\": 19, \"number\": \"19\", \"enable\": \"1\"}]}"));
        FormView view = new FormView("er_publicreimbursebill", MemoryStore.fromJson("er_publicreimbursebill", JSON.parseObject(BILL)));
        InvoiceVO invoice = new InvoiceVO();
        invoice.setSerialNo("P1");
        invoice.setInvoiceType("19");
        invoice.setTotalAmount(new BigDecimal("100"));
        List<TaxPaidProofItem> proofItems = new ArrayList<>();
        // Two proof items of 30 and 70 add up to the invoice total of 100.
        for (String paid : List.of("30", "70")) {
            TaxPaidProofItem proofItem = new TaxPaidProofItem();
            proofItem.setName("stamp duty");
            proofItem.setActualPaidAmount(new BigDecimal(paid));
            proofItems.add(proofItem);
        }
        invoice.setTaxPaidProofItems(proofItems);
        InvoiceContext context = new InvoiceContext(view, null, new ArrayList<>(List.of(invoice)), null);

        new ImportInvoiceForPubWithoutItemService(context, view, view.getModel(), 1L).process();

        // The invoice is given no items; after process its items hold 30 then 70, the actual paid
        // amounts of the proof items in order.
        assertEquals(0, new BigDecimal("30").compareTo(invoice.getItems().get(0).getDetailAmount()));
        assertEquals(0, new BigDecimal("70").compareTo(invoice.getItems().get(1).getDetailAmount()));
        // With 30 + 70 = 100 the items add up to the total, and the invoice reports them as equal.
        assertTrue(invoice.isInvoiceItemEqual());
    }
}
