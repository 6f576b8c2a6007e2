/*
 * Applies one write-off's amounts and flags to the invoice pool record, then lets extension
 * plugins process the request's extension map against the updated record. The new balance is
 * stored back into WriteOffBillingInfo first, so later readers of getBalanceAmt see the value
 * after the write-off.
 */
package kd.fi.er.business.billingpool.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;
import kd.sdk.fi.er.extpoint.invoicecloud.IAfterHandleBillPool;

public class WriteOffWriteBack implements IBillingWriteBack {
    private WriteOffBillingInfo writeOffInfo = null;

    public WriteOffWriteBack(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    /**
     * Keys under which write-off arguments are passed; this class does not reference them itself.
     */
    public static class Constants {
        public static final String BILLINGID = "billingid";
        public static final String TENTRYID = "tEntryid";
        public static final String TID = "tid";
        public static final String ENTITYTYPE = "entitytype";
        public static final String OPERATETYPE = "operateType";
        public static final String CREATOR = "creator";
        public static final String BILLNO = "billno";
        public static final String CURRENCY = "currency";
        public static final String POOLREIMBURSEAMOUNT = "poolReimburseAmount";
        public static final String EXECAMOUNT = "execAmount";
        public static final String INOUTAMOUNT = "inoutAmount";
        public static final String OFFSETAMOUNT = "offsetAmount";
        public static final String EXECINOUTAMOUNT = "execinoutamount";
        public static final String EXECOFFSETAMOUNT = "execoffsetamount";
        public static final String REASONFORTRANSFEROUT = "reasonForTransferout";
    }

    /**
     * Proxy for the plugins registered at this extension point; callReplace below hands the call
     * to them.
     */
    protected PluginProxy<IAfterHandleBillPool> afterHandleBillPoolPluginProxy = PluginProxy.create(null,
            IAfterHandleBillPool.class, "FI_ER_INVOICE_AFTERHANLEBILLINGPOOL", null);

    /**
     * name: doWriteBack
     * description: 回写信息
     *
     * @see IBillingWriteBack
     */
    @Override
    public void doWriteBack() {
        // The executed amount is signed: for example, a balance of 100 with an exec of -30 becomes
        // 70, and that result is then written to oribalanceamount.
        writeOffInfo.setBalanceAmt(writeOffInfo.getBalanceAmt().add(writeOffInfo.getExecAmount()));
        DynamicObject billingpool = (DynamicObject) writeOffInfo.getDataEntity();
        billingpool.set("oribalanceamount", writeOffInfo.getBalanceAmt());
        // The used amount is copied as given; unlike the balance, it is not recomputed here.
        billingpool.set("oriusedamount", writeOffInfo.getUsedAmt());
        // The in-out and offset amounts accumulate: the executed part is added to the stored value
        // rather than replacing it.
        billingpool.set("inoutamount", billingpool.getBigDecimal("inoutamount").add(writeOffInfo.getExecInOutAmount()));
        billingpool.set("offsetamount", billingpool.getBigDecimal("offsetamount").add(writeOffInfo.getExecOffsetAmount()));
        billingpool.set("reasonfortransferout", writeOffInfo.getReasonfortransferout());
        billingpool.set("nodeductionreason", writeOffInfo.getNodeductionreason());
        billingpool.set("offsetexpense", writeOffInfo.isOffsetexpense());
        // The record takes the document's multiple-reimbursement setting, the same switch that
        // validation checks before this runs.
        billingpool.set("ismutilreimburse", writeOffInfo.getWriteOffArgs().isMutilreimburse());

        // The lambda returns null because callReplace expects a result; plugins may change the
        // record further.
        afterHandleBillPoolPluginProxy.callReplace(plugin -> {
            plugin.handleExtMapAfterAmountBack(writeOffInfo.getWriteOffArgs().getExtMap(), billingpool);
            return null;
        });
    }
}
