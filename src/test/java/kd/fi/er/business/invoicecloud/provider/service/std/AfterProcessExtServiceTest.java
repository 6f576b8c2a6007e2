package kd.fi.er.business.invoicecloud.provider.service.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

/**
 * J104: the hook after an invoice import, called with the page and the import's context (which no input can carry,
 * so the test builds them as the import does); one general-type invoice among others gives one tip.
 */
class AfterProcessExtServiceTest {

    @BeforeEach
    void reset() {
        MemoryStore.clear();
        Journal.clear();
        RequestContext.set(new RequestContext());
    }

    @Test
    void aGeneralTypeInvoiceAmongTheImportedOnesShowsOneTip() {
        FormView view = new FormView("er_dailyreimbursebill", MemoryStore.fromJson("er_dailyreimbursebill", JSON.parseObject("{\"id\": 1}")));
        InvoiceContext context = new InvoiceContext(view, null, null, null);
        for (String type : new String[] {"1", "11", "11"}) {
            InvoiceEntryBO invoice = new InvoiceEntryBO();
            invoice.setInvoiceType(type);
            context.getInvoiceEntryBOs().add(invoice);
        }

        new IAfterProcessExtServiceImpl().afterProcess(view, context);

        List<Object> shown = view.getActionResult();
        assertEquals(1, shown.size());
        assertTrue(JSON.toJSONString(shown).contains("unexpected invoice type"));
    }
}
