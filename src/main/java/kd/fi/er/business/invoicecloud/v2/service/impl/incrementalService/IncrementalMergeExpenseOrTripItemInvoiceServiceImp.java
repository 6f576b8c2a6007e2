/*
 * Merges the imported invoices into the expense (or trip) row the user picked instead of making
 * new rows: the row is read into an ExpenseEntryBO (changeVOToBO), every imported invoice line is
 * linked to it, and the lines' amounts, tax, deductible tax and invoice numbers are added to what
 * the row already holds. The merged entry goes into the context for the entry-creating step.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

import org.apache.commons.lang3.StringUtils;

public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp extends MergeInvoiceService {

    private boolean tripItem;
    private Long invoiceCurrencyId;

    /**
     * The model is kept by the base class. The step works on the invoiceContext's selected rows
     * and invoice lines, which must be filled before process runs.
     */
    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext, IDataModel model) {
        super(invoiceContext);
        setModel(model);
    }

    /**
     * Only the first selected row is merged into. It is returned with the imported lines' sums
     * added and is appended to the context's expense entries. It is not written back to the bill
     * here.
     */
    @Override
    public void process() {
        // The result is registered before the emptiness check, so the warning below is still
        // recorded when nothing is merged.
        ipr = new InvoiceProcessResult();
        ipr.setServiceName(getClass().getName());
        invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        List<DynamicObject> selected = invoiceContext.getSelectItem();
        List<InvoiceItemEntryBO> items = invoiceContext.getInvoiceItemEntryBOs();
        if (selected.isEmpty() || items.isEmpty()) {
            ipr.getProcessResult().add(new InvoiceProcessMessage("no selected row or no invoice line, nothing merged", "warn"));
            return;
        }
        // Any selected rows after the first are ignored.
        ExpenseEntryBO entry = changeVOToBO(selected.get(0));
        ItemEnum itemEnum = tripItem ? ItemEnum.TRIP_ITEM : ItemEnum.EXPENSE_ITEM;
        for (InvoiceItemEntryBO item : items) {
            item.setExpenseEntryBO(entry);
            // A row with no expense item, either null or 0, leaves each line's own expense item id
            // in place.
            if (entry.getExpenseItemId() != null && entry.getExpenseItemId() != 0L) {
                item.setExpenseItemId(entry.getExpenseItemId());
            }
            // A kind set earlier on a line is kept; only lines without one get this step's kind.
            if (item.getItemEnum() == null) {
                item.setItemEnum(itemEnum);
            }
        }
        // An invoice with several lines appears once here, so its number, code and count are not
        // repeated.
        List<InvoiceEntryBO> invoices = items.stream().map(InvoiceItemEntryBO::getInvoiceEntryBO).distinct().collect(Collectors.toList());

        // The new lines' figures are gathered in a separate entry first, so they can be added to
        // the row's figures with nz, where a missing figure counts as zero.
        ExpenseEntryBO added = new ExpenseEntryBO();
        added.setExpenseItemId(entry.getExpenseItemId());
        setAmount(invoices, items, added);
        setOffset(items, added);

        entry.setTotalAmount(nz(entry.getTotalAmount()).add(nz(added.getTotalAmount())));
        entry.setTaxAmount(nz(entry.getTaxAmount()).add(nz(added.getTaxAmount())));
        // The figure without tax is derived from the merged totals, not summed. For example, a row
        // of 100 with tax 6 plus lines of 212 with tax 12 gives 312 - 18 = 294.
        entry.setNotIncludeTaxAmount(entry.getTotalAmount().subtract(entry.getTaxAmount()));
        entry.setOffsetAmount(nz(entry.getOffsetAmount()).add(nz(added.getOffsetAmount())));
        // The tax that is not deducted is the merged tax minus the merged deductible tax. For
        // example, tax 18 with 10 deductible gives 8.
        entry.setItemInOutAmount(entry.getTaxAmount().subtract(entry.getOffsetAmount()));
        entry.setInvoiceIsOffset(Boolean.TRUE.equals(entry.getInvoiceIsOffset()) || Boolean.TRUE.equals(added.getInvoiceIsOffset()));
        entry.setIsOffset(entry.getIsOffset() || added.getIsOffset());
        // Existing numbers keep their order, new ones are appended, and duplicates are dropped.
        // For example, "A,B" plus invoices B and C gives "A,B,C".
        entry.setInvoiceNoUnion(join(entry.getInvoiceNoUnion(), invoices.stream().map(InvoiceEntryBO::getInvoiceNo)));
        entry.setInvoiceCodeUnion(join(entry.getInvoiceCodeUnion(), invoices.stream().map(InvoiceEntryBO::getInvoiceCode)));
        entry.setInvoiceItemEntryVOs(items);
        // The row keeps its own currency unless a non-zero invoice currency was set on this step.
        if (invoiceCurrencyId != null && invoiceCurrencyId != 0L) {
            entry.setEntryCurrencyId(invoiceCurrencyId);
        }
        invoiceContext.getExpenseEntryBOs().add(entry);
        ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("entry[%s] merged %d invoices, total=%s, tax=%s",
                entry.getEntryId(), invoices.size(), entry.getTotalAmount(), entry.getTaxAmount()), "result"));
    }

    /**
     * The expense row as it is on the bill: key, expense item, date, amounts (the tax rate is kept
     * as a fraction, 6 becomes 0.06), deduction and invoice numbers.
     */
    public ExpenseEntryBO changeVOToBO(DynamicObject row) {
        ExpenseEntryBO bo = new ExpenseEntryBO();
        // The row's tax rate field holds a percentage. Dividing by 100 always ends, so no scale or
        // rounding is needed: 13 becomes 0.13.
        bo.setEntryId(ErCommonUtils.getPk(row));
        DynamicObject expenseItem = (DynamicObject) value(row, "expenseitem");
        if (expenseItem != null) {
            bo.setExpenseItemId(ErCommonUtils.getPk(expenseItem));
            Boolean itemOffset = getItemOffset(expenseItem);
            bo.setExpenseItemIsOffset(itemOffset != null && itemOffset);
        }
        bo.setHappenDate((Date) value(row, "happendate"));
        bo.setTotalAmount((BigDecimal) value(row, "orientryamount"));
        bo.setTaxAmount((BigDecimal) value(row, "taxamount"));
        BigDecimal taxRate = (BigDecimal) value(row, "taxrate");
        if (taxRate != null) {
            bo.setTaxRate(taxRate.divide(BigDecimal.valueOf(100)));
        }
        bo.setOffsetAmount((BigDecimal) value(row, "deductibletax"));
        bo.setItemInOutAmount((BigDecimal) value(row, "iteminoutamount"));
        Object offset = value(row, "offset");
        // A missing or non-Boolean offset field reads as false.
        bo.setIsOffset(offset instanceof Boolean && (Boolean) offset);
        bo.setInvoiceNoUnion((String) value(row, "invoiceno_entry"));
        bo.setInvoiceCodeUnion((String) value(row, "invoicelink"));
        // The comment field is preferred; remark is read only when comment is empty or absent.
        Object remark = value(row, "comment") != null ? value(row, "comment") : value(row, "remark");
        bo.setRemark(remark == null ? null : remark.toString());
        DynamicObject currency = (DynamicObject) value(row, "entrycurrency");
        if (currency != null) {
            bo.setEntryCurrencyId(ErCommonUtils.getPk(currency));
        }
        return bo;
    }

    /**
     * Whether tax of the item may be deducted (the item's offset field); null when the item has
     * no such field.
     */
    protected Boolean getItemOffset(DynamicObject expenseItem) {
        // The kind follows tripItem, which picks both the field name that is read and the entity
        // that is loaded.
        ItemEnum itemEnum = tripItem ? ItemEnum.TRIP_ITEM : ItemEnum.EXPENSE_ITEM;
        DynamicObject item = expenseItem;
        // A reference loaded without the offset field is reloaded in full from the cache by its
        // key. That is why the field is checked twice.
        if (item.getDynamicObjectType().getProperty(itemEnum.getOffsetName()) == null) {
            item = BusinessDataServiceHelper.loadSingleFromCache(expenseItem.getPkValue(), itemEnum.getEntityName());
        }
        if (item == null || item.getDynamicObjectType().getProperty(itemEnum.getOffsetName()) == null) {
            return null;
        }
        return item.getBoolean(itemEnum.getOffsetName());
    }

    public boolean isTripItem() {
        return tripItem;
    }

    /**
     * This must be set before process or changeVOToBO runs, because both pick the item kind from
     * it.
     */
    public void setTripItem(boolean tripItem) {
        this.tripItem = tripItem;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    /**
     * A row type without the field reads as null here instead of calling get on an unknown
     * property.
     */
    private static Object value(DynamicObject row, String name) {
        return row.getDynamicObjectType().getProperty(name) != null ? row.get(name) : null;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static String join(String existing, Stream<String> more) {
        Set<String> all = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(existing)) {
            all.addAll(Arrays.asList(existing.split(",")));
        }
        more.filter(StringUtils::isNotBlank).forEach(all::add);
        return String.join(",", all);
    }
}
