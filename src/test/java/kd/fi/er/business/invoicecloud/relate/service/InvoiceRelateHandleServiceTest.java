/*
 * Builds a FormView on an in-memory daily bill before each test and calls
 * InvoiceRelateHandleService directly with sets of selected expense and invoice row ids. It then
 * reads the bill back from the view's model and checks the action result. The bill has two expense
 * rows in currency 1, invoice rows in currencies 1 and 2, and one existing link from invoice 22 to
 * expense 12. That layout shows whether a new link is appended or nothing changes.
 */
package kd.fi.er.business.invoicecloud.relate.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

/**
 * Relating invoice rows to expense rows by hand on a daily reimbursement bill, through the handler that the
 * bill's mapping type picks. No platform entry creates the service itself, so the test makes the view the way the
 * host runner does and calls the service on it.
 */
class InvoiceRelateHandleServiceTest {

    /**
     * Expense rows start with empty invoice number, link and type fields and itemfrom 0, and
     * invoice rows start with ismapexpense 0, so each change below is visible.
     */
    private static final String BILL = "{\"id\": 1, \"billno\": \"FY-1\","
            + " \"expenseentryentity\": ["
            + "  {\"id\": 11, \"entrycurrency\": {\"id\": 1}, \"expenseitem\": {\"id\": 501}, \"invoiceno_entry\": \"\","
            + "   \"invoicelink\": \"\", \"invoicetypeitem\": \"\", \"itemfrom\": \"0\", \"is_special_invoice\": false},"
            + "  {\"id\": 12, \"entrycurrency\": {\"id\": 1}, \"expenseitem\": {\"id\": 502}, \"invoiceno_entry\": \"\","
            + "   \"invoicelink\": \"\", \"invoicetypeitem\": \"\", \"itemfrom\": \"0\", \"is_special_invoice\": false}],"
            + " \"invoiceentry\": ["
            + "  {\"id\": 21, \"serialno\": \"S1\", \"invoiceno\": \"INV1\", \"invoicecode\": \"C1\", \"invoicetype\": \"1\","
            + "   \"invoicecurrency\": {\"id\": 1}, \"ismapexpense\": \"0\"},"
            + "  {\"id\": 22, \"serialno\": \"S2\", \"invoiceno\": \"INV2\", \"invoicecode\": \"C2\", \"invoicetype\": \"1\","
            + "   \"invoicecurrency\": {\"id\": 2}, \"ismapexpense\": \"0\"}],"
            + " \"invoiceandexpense\": [{\"id\": 31, \"invoiceentryid\": 22, \"expenseentryid\": 12, \"invoiceexpserialno\": \"S2\"}]}";

    private FormView view;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
        // A new view per test means a link added by one test does not carry over to the next.
        view = new FormView("er_dailyreimbursebill", MemoryStore.fromJson("er_dailyreimbursebill", JSON.parseObject(BILL)));
    }

    @Test
    void relatesTheSelectedInvoiceAndWritesItsNumberOntoTheExpenseRow() {
        // Expense row 11 with invoice row 21, both in currency 1.
        new InvoiceRelateHandleService(view, Set.of(11L), Set.of(21L)).handle();

        DynamicObject bill = view.getModel().getDataEntity(true);
        DynamicObjectCollection links = bill.getDynamicObjectCollection("invoiceandexpense");
        assertEquals(2, links.size());
        // The new link is appended after the existing one for invoice 22, so it sits at index 1.
        DynamicObject link = links.get(1);
        assertEquals(11L, link.getLong("expenseentryid"));
        assertEquals(21L, link.getLong("invoiceentryid"));
        assertEquals("S1", link.getString("invoiceexpserialno"));
        DynamicObject expense = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        assertEquals("INV1", expense.getString("invoiceno_entry"));
        // invoiceno_entry takes the invoice number INV1 and invoicelink takes the invoice code C1.
        // itemfrom becomes 1 and the invoice row is marked mapped.
        assertEquals("C1", expense.getString("invoicelink"));
        assertEquals("1", expense.getString("itemfrom"));
        assertEquals("1", bill.getDynamicObjectCollection("invoiceentry").get(0).getString("ismapexpense"));
        assertTrue(JSON.toJSONString(view.getActionResult()).contains("关联成功。"));
    }

    @Test
    void refusesInvoicesOfAnotherCurrencyAndKeepsTheLinks() {
        // Invoice 22 is in currency 2 against expense currency 1. The whole request is refused, so
        // invoice 21 is not linked either.
        new InvoiceRelateHandleService(view, Set.of(11L), Set.of(21L, 22L)).handle();

        DynamicObject bill = view.getModel().getDataEntity(true);
        // The link count stays at the one seeded link, and expense row 11 keeps its empty invoice
        // number.
        assertEquals(1, bill.getDynamicObjectCollection("invoiceandexpense").size());
        assertEquals("", bill.getDynamicObjectCollection("expenseentryentity").get(0).getString("invoiceno_entry"));
        assertTrue(JSON.toJSONString(view.getActionResult()).contains("币别不一致"));
    }
}
