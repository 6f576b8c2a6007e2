/*
 * Builds a daily reimbursement bill view from the BILL template and runs
 * TaxDistributionHandleService for expense rows 11 and 12 and invoice row 21. Only the invoice
 * total changes between tests. The expense rows start at 100.00 and 200.00 with zero tax. The
 * invoice carries 30.00 of tax at rate 10 and is linked to both rows.
 */
package kd.fi.er.business.tax.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;

/**
 * Distributing the tax of the selected invoice over the linked expense rows of a daily reimbursement bill,
 * with the default share type (bill amount equals invoice amount). The service is made on the view as the form
 * plugin would.
 */
class TaxDistributionHandleServiceTest {

    /**
     * %s is the invoice total; the tests pass 300.00, equal to the sum of the expenses, and
     * 250.00, below it.
     */
    private static final String BILL = "{\"id\": 1, \"billno\": \"FY-1\","
            + " \"expenseentryentity\": ["
            + "  {\"id\": 11, \"expenseamount\": 100.00, \"taxrate\": 0.00, \"taxamount\": 0.00, \"approvetax\": 0.00, \"notaxamount\": 0.00},"
            + "  {\"id\": 12, \"expenseamount\": 200.00, \"taxrate\": 0.00, \"taxamount\": 0.00, \"approvetax\": 0.00, \"notaxamount\": 0.00}],"
            + " \"invoiceentry\": [{\"id\": 21, \"serialno\": \"S1\", \"totalamount\": %s, \"taxamount_invoice\": 30.00,"
            + "   \"alltaxrate\": \"10\"}],"
            + " \"invoiceandexpense\": [{\"id\": 31, \"invoiceentryid\": 21, \"expenseentryid\": 11},"
            + "   {\"id\": 32, \"invoiceentryid\": 21, \"expenseentryid\": 12}]}";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * String.format fills the invoice total into BILL before the bill entity is built.
     */
    private static FormView view(String invoiceTotal) {
        return new FormView("er_dailyreimbursebill",
                MemoryStore.fromJson("er_dailyreimbursebill", JSON.parseObject(String.format(BILL, invoiceTotal))));
    }

    @Test
    void sharesTheInvoiceTaxByAmount() {
        FormView view = view("300.00");
        new TaxDistributionHandleService(view, Set.of(11L, 12L), Set.of(21L)).handle();

        DynamicObject row1 = view.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(0);
        DynamicObject row2 = view.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(1);
        // The 30 of tax is split by amount: 30 × 100/300 = 10 for row 11 and 30 × 200/300 = 20 for
        // row 12.
        assertEquals(0, new BigDecimal("10").compareTo(row1.getBigDecimal("taxamount")));
        // Row 11's amount without tax is 100 − 10 = 90.
        assertEquals(0, new BigDecimal("90").compareTo(row1.getBigDecimal("notaxamount")));
        assertEquals(0, new BigDecimal("20").compareTo(row2.getBigDecimal("taxamount")));
        // Each row takes the invoice's rate of 10.
        assertEquals(0, new BigDecimal("10").compareTo(row2.getBigDecimal("taxrate")));
    }

    @Test
    void stopsWhenTheExpensesExceedTheInvoice() {
        FormView view = view("250.00");
        // The expenses of 300 exceed the invoice total of 250, so no split is made.
        new TaxDistributionHandleService(view, Set.of(11L, 12L), Set.of(21L)).handle();

        DynamicObject row1 = view.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(0);
        // Row 11 keeps its starting tax of zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(row1.getBigDecimal("taxamount")));
        // The view's action result holds the message saying that no tax distribution is done.
        assertTrue(JSON.toJSONString(view.getActionResult()).contains("不进行税额分摊"));
    }
}
