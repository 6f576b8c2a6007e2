/*
 * Builds save-time write-back arguments that carry only identifiers: bill number, entity type,
 * operation type, bill key and creator, plus each invoice entry's key and billing-pool id. Unlike
 * DefaultWriteBackWrapper, it does not filter on ispool and copies no amounts or flags.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 保存写回入参构造器
 */
public class SaveWriteBackWrapper implements ArgsWrapper {

    private final String supportType;

    public SaveWriteBackWrapper(String supportType) {
        this.supportType = supportType;
    }

    @Override
    public boolean isSupport(String type) {
        return supportType.equalsIgnoreCase(type);
    }

    @Override
    public List<BillingWrtieBackArgs> wrap(DynamicObject dataEntity, DynamicObject oldDataEntity, Collection<DynamicObject> invoiceEntry) {
        List<BillingWrtieBackArgs> argsList = new ArrayList<>();
        // A null or empty entry collection still yields one bill-level argument with no entry key
        // or billing id. The bill itself is therefore always present in the result.
        if (CollectionUtils.isEmpty(invoiceEntry)) {
            BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
            arg.setBillno(dataEntity.getString("billno"))
                    .setEntityType(dataEntity.getDataEntityType().getName())
                    .setOperateType(supportType)
                    .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                    .setCreator(RequestContext.get().getCurrUserId());
            argsList.add(arg);
        } else {
            // Otherwise there is one argument per entry, pooled or not. For example, two entries
            // give two arguments that share the same bill key.
            for (DynamicObject invoiceEntity : invoiceEntry) {
                BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
                arg.setBillno(dataEntity.getString("billno"))
                        .setEntityType(dataEntity.getDataEntityType().getName())
                        .setOperateType(supportType)
                        .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                        .settEntryid(ErCommonUtils.getPk(invoiceEntity.getPkValue()))
                        .setBillingid(invoiceEntity.getLong("billingpoolid"))
                        .setCreator(RequestContext.get().getCurrUserId());
                argsList.add(arg);
            }
        }
        return argsList;
    }
}
