package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * The invoice import pipeline of a public reimbursement bill without expense rows: the picked invoice replaces the
 * bill's invoice rows and gets one invoice line row; the steps leave their results in the context.
 */
class ImportInvoiceForPubWithoutItemServiceTest {

    private static final String BILL = "{\"id\": 1, \"billno\": \"DG-1\", \"isredoffset\": false,"
            + " \"invoiceentry\": [{\"id\": 5, \"seq\": 1, \"serialno\": \"OLD\", \"invoiceno\": \"0\", \"invoicecode\": \"0\","
            + "   \"invoicetype\": \"1\", \"totalamount\": 1.00, \"taxamount_invoice\": 0.00, \"makeoutcompname\": \"x\"}],"
            + " \"invoiceitementry\": [{\"id\": 6, \"invoiceheadentryid\": 5, \"goodsname\": \"x\", \"excludeamount\": 1.00,"
            + "   \"invoiceitemtaxamout\": 0.00}],"
            + " \"invoiceandexpense\": []}";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
        MemoryStore.load(JSON.parseObject("{\"er_invoicefieldmapping\": [{\"id\": 1, \"entitykey\": \"default\","
                + " \"entryentity\": [{\"id\": 2, \"metafield\": \"totalamount\", \"codefield\": \"totalAmount\"}]}]}"));
    }

    @Test
    void replacesTheInvoiceRowsWithThePickedInvoice() {
        FormView view = new FormView("er_publicreimbursebill", MemoryStore.fromJson("er_publicreimbursebill", JSON.parseObject(BILL)));
        InvoiceVO invoice = new InvoiceVO();
        invoice.setSerialNo("S1");
        invoice.setInvoiceType("1");
        invoice.setInvoiceCode("044001");
        invoice.setInvoiceNo("12345678");
        invoice.setTotalAmount(new BigDecimal("106.00"));
        invoice.setTaxAmount(new BigDecimal("6.00"));
        invoice.setSalerName("Shop");
        List<InvoiceVO> invoices = new ArrayList<>();
        invoices.add(invoice);
        InvoiceContext context = new InvoiceContext(view, null, invoices, null);

        new ImportInvoiceForPubWithoutItemService(context, view, view.getModel(), 1L).process();

        DynamicObjectCollection rows = view.getModel().getEntryEntity("invoiceentry");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("S1", row.getString("serialno"));
        assertEquals("12345678", row.getString("invoiceno"));
        assertEquals(0, new BigDecimal("106.00").compareTo(row.getBigDecimal("totalamount")));
        DynamicObjectCollection lines = view.getModel().getEntryEntity("invoiceitementry");
        DynamicObject line = lines.get(lines.size() - 1);
        assertEquals(row.getLong("id"), line.getLong("invoiceheadentryid"));
        assertTrue(context.getInvoiceResult().values().stream().allMatch(r -> r instanceof InvoiceProcessResult));
        assertTrue(context.getInvoiceResult().containsKey(CreateInvoiceEntryServiceImpl.class.getName()));
    }
}
