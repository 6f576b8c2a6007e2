/*
 * Builds one write-back argument for each invoice entry flagged ispool. Amounts, currency and
 * flags come from the entry, while bill number, entity type, key, small-reimbursement flag and
 * cost company come from the bill. Extension plugins then fill an extension map from the bill.
 * Entries without the flag produce nothing, so a non-empty collection can still give an empty
 * list. SupplementWriteBackWrapper reaches this class through the factory for both its submit and
 * its delete arguments.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 默认写回入参构造器
 */
public class DefaultWriteBackWrapper implements ArgsWrapper {

    /**
     * Operation type written onto every argument as its operate type, and matched
     * case-insensitively by isSupport.
     */
    private final String supportType;

    public DefaultWriteBackWrapper(String supportType) {
        this.supportType = supportType;
    }

    @Override
    public boolean isSupport(String type) {
        return supportType.equalsIgnoreCase(type);
    }

    @Override
    public List<BillingWrtieBackArgs> wrap(DynamicObject dataEntity, DynamicObject oldDataEntity, Collection<DynamicObject> invoiceEntry) {
        List<BillingWrtieBackArgs> argsList = new ArrayList<>(invoiceEntry.size());
        for (DynamicObject invoiceEntity : invoiceEntry) {
            // Only pool invoices are written back. For example, three entries of which one has
            // ispool true yield a one-element list.
            if (!invoiceEntity.getBoolean("ispool")) {
                continue;
            }
            BillingWrtieBackArgs arg = new BillingWrtieBackArgs();
            // The creator is the current request user, not the bill's creator. The account org is
            // the key of the bill's costcompany, cast to Long.
            arg.setBillingid(invoiceEntity.getLong("billingpoolid"))
                    .setCurrency(ErCommonUtils.getPk(invoiceEntity.get("invoicecurrency")))
                    .setPoolreimburseamount(invoiceEntity.getBigDecimal("poolreimburseamount"))
                    .setOffsetamount(invoiceEntity.getBigDecimal("offsetamount"))
                    .setInoutamount(invoiceEntity.getBigDecimal("inoutamount"))
                    .setBillno(dataEntity.getString("billno"))
                    .setEntityType(dataEntity.getDataEntityType().getName())
                    .setOperateType(supportType)
                    .setTid(ErCommonUtils.getPk(dataEntity.getPkValue()))
                    .settEntryid(ErCommonUtils.getPk(invoiceEntity.getPkValue()))
                    .setCreator(RequestContext.get().getCurrUserId())
                    .setOffset_invoice(invoiceEntity.getBoolean("offset_invoice"))
                    .setMutilreimburse(invoiceEntity.getBoolean("ismutilreimburse"))
                    .setSmallReimburse(dataEntity.getBoolean("issmallreim"))
                    .setExcessreim(invoiceEntity.getBoolean("isexcessreim"))
                    .setAccountOrg((Long) dataEntity.getDynamicObject("costcompany").getPkValue())
                    .setReasonfortransferout(invoiceEntity.getString("reasonfortransferout"))
                    .setNodeductionreason(invoiceEntity.getString("nodeductionreason"));

            // Runs once for each pool invoice, and every time the plugin is handed the whole bill
            // rather than the invoice entry.
            beforeParamPreparePluginProxy.callReplace(plugin -> {
                // 扩展参数，只取开票的主表信息
                Map<String, Object> extMap = arg.getExtMap();
                // The map is created only when absent, so values already on the argument are kept
                // and the plugin writes into the same map instance the argument holds.
                if (null == extMap) {
                    extMap = new HashMap<>();
                    arg.setExtMap(extMap);
                }
                plugin.prepareExtParamBeforeAmountBack(dataEntity, extMap);
                return null;
            });
            argsList.add(arg);
        }
        return argsList;
    }
}
