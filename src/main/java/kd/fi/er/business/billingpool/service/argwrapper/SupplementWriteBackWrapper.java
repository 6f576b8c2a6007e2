/*
 * Builds arguments for saving invoices on an existing bill by comparing the pool invoices of the
 * old and current bill by serial number. Current entries are wrapped as a submit. Pooled old
 * entries whose serial numbers are gone are wrapped as sup_delete. Both kinds are built by
 * wrappers obtained from the factory, and submit arguments come before delete arguments in the
 * result.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;

/**
 * 补单入参构造器
 */
public class SupplementWriteBackWrapper implements ArgsWrapper {

    private final String supportType;

    public SupplementWriteBackWrapper(String supportType) {
        this.supportType = supportType;
    }

    @Override
    public boolean isSupport(String type) {
        return supportType.equalsIgnoreCase(type);
    }

    @Override
    public List<BillingWrtieBackArgs> wrap(DynamicObject dataEntity, DynamicObject oldDataEntity, Collection<DynamicObject> invoiceEntry) {
        List<BillingWrtieBackArgs> argsList = new ArrayList<>();
        // Only pooled old entries count, both for the old serial-number set and as delete
        // candidates below.
        List<DynamicObject> invoiceEntry_old = oldDataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(inv -> inv.getBoolean("ispool")).collect(Collectors.toList());
        Set<String> serialNos_old = invoiceEntry_old.stream().map(inv -> inv.getString("serialno")).collect(Collectors.toSet());
        Set<String> serialNos_cur = invoiceEntry.stream().filter(inv -> inv.getBoolean("ispool")).map(inv -> inv.getString("serialno")).collect(Collectors.toSet());
        // Serial numbers present in the old bill but not the current one. For example, old {A, B}
        // and current {B, C} give {A}, so B and C are submitted and A is deleted.
        Set<String> delSerialNos = SetUtils.difference(serialNos_old, serialNos_cur).toSet();
        if (CollectionUtils.isNotEmpty(invoiceEntry)) {
            // Neither submit nor sup_delete is registered, so the factory returns a
            // DefaultWriteBackWrapper, which skips non-pool entries itself.
            ArgsWrapper argsWrapper = WriteBackArgsWrapperFactory.getArgsWrapper("submit");
            argsList.addAll(argsWrapper.wrap(dataEntity, oldDataEntity, invoiceEntry));
        }
        List<DynamicObject> delInvoice = invoiceEntry_old.stream().filter(inv -> delSerialNos.contains(inv.getString("serialno"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(delInvoice)) {
            ArgsWrapper argsWrapper = WriteBackArgsWrapperFactory.getArgsWrapper("sup_delete");
            // Delete arguments are built from the old entries, so their amounts and billing ids
            // are the stored ones. Bill-level fields such as the bill number still come from the
            // current dataEntity.
            argsList.addAll(argsWrapper.wrap(dataEntity, oldDataEntity, delInvoice));
        }
        return argsList;
    }
}
