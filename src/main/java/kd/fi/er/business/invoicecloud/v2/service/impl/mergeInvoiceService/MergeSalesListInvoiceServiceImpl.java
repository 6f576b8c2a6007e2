/*
 * Merges the invoices whose sales list is too long to merge line by line (the context's sales-list
 * invoices): each invoice gives one expense entry per expense item its lines map to, built the same
 * way as the rule-based merge builds its entries, and the entries go into the context.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class MergeSalesListInvoiceServiceImpl extends MergeInvoiceServiceImpl {

    public MergeSalesListInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model) {
        super(invoiceContext, entityNameForExpenseItem, model);
    }

    @Override
    public void process() {
        InvoiceProcessResult result = new InvoiceProcessResult();
        result.setServiceName(getClass().getName());
        invoiceContext.getInvoiceResult().put(getClass().getName(), result);
        List<ExpenseEntryBO> entries = new ArrayList<>();
        for (InvoiceEntryBO invoice : invoiceContext.getSalesListInvoiceEntryBos()) {
            List<InvoiceItemEntryBO> items = invoice.getInvoiceItemEntryBOs();
            if (items == null || items.isEmpty()) {
                continue;
            }
            Map<List<Long>, List<InvoiceItemEntryBO>> byItem = new LinkedHashMap<>();
            for (InvoiceItemEntryBO item : items) {
                byItem.computeIfAbsent(Arrays.asList(item.getExpenseItemId(), item.getExpenseItemIdExt()),
                        k -> new ArrayList<>()).add(item);
            }
            for (List<InvoiceItemEntryBO> group : byItem.values()) {
                entries.add(expenseEntryBO(group));
            }
            result.getProcessResult().add(new InvoiceProcessMessage(String.format("sales list invoice[%s]: %d items -> %d entries",
                    invoice.getSerialNo(), items.size(), byItem.size()), "info"));
        }
        invoiceContext.getExpenseEntryBOs().addAll(entries);
    }
}
