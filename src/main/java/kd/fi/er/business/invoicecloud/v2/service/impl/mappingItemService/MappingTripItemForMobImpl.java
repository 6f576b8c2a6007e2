/*
 * Maps every invoice item in the context to the expense item chosen on the selected row and marks
 * each as a trip item. A result record is registered under the class name before anything else, so
 * even the early return leaves a warning in it. When the selected row has no expense item, the
 * invoice items keep whatever mapping they already had.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

public class MappingTripItemForMobImpl extends MappingItemServiceI {

    private DynamicObject currItem;

    public MappingTripItemForMobImpl(InvoiceContext invoiceContext, DynamicObject selectedItem) {
        super(invoiceContext);
        this.currItem = selectedItem;
    }

    @Override
    public void process() {
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        ipr.setServiceName(getClass().getName());
        invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        DynamicObject item = (DynamicObject) currItem.get("expenseitem");
        if (item == null) {
            ipr.getProcessResult().add(
                    new InvoiceProcessMessage("expenseitem is null, skip mapping", "warn"));
            return;
        }

        // Every entry gets the same id regardless of its goods or type, and each assignment is
        // logged as a result message.
        invoiceItemEntryBOs.stream().forEach(entry -> {
            entry.setExpenseItemId(item.getLong("id"));
            entry.setItemEnum(ItemEnum.TRIP_ITEM);
            ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("item[%s] mapped to expenseItemId=%s, itemEnum=%s", entry.getEntryId(), item.getLong("id"), ItemEnum.TRIP_ITEM), "result"));
        });
    }
}
