/*
 * Writes one bill's usage back onto an invoice pool record and records the write-off. doWriteBack
 * first fills a WriteOffBillingInfo from the pool record and the earlier write-off history, then
 * validates it. It then runs the amount and status write-backs over that shared info. Finally,
 * inside one transaction, it saves a new write-off record and either deletes or saves the pool
 * record as the info's flag dictates. Callers may inject a different dao through setBillingDao
 * before doWriteBack.
 */
package kd.fi.er.business.billingpool.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.billingpool.validate.WriteOffValidate;
import kd.fi.er.business.billingpool.writeback.BillingStatusWriteBack;
import kd.fi.er.business.billingpool.writeback.WriteOffWriteBack;
import kd.fi.er.business.dao.billing.IBillingPoolDao;
import kd.fi.er.business.dao.billing.imp.BillingPoolDaoImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据回写pool信息
 **/
public final class WriteOffBillingService extends AbstractBillingWriteBackService {
    private static final String ENTITYNAME = "er_billingpool";

    private IBillingPoolDao billingDao;

    private BillingWrtieBackArgs writeOffArgs;

    private WriteOffBillingInfo writeOffInfo;

    /**
     * Extension point whose implementations can append text to the pool field list before amounts
     * are written back.
     */
    private final PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy =
            PluginProxy.create(null, IBeforeHandleBillPoolParamPrepare.class,
                    "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);

    /**
     * Building the info here fixes the forward or reverse direction from the args' operate type
     * before any query runs.
     */
    public WriteOffBillingService(BillingWrtieBackArgs writeOffArgs) {
        this.writeOffArgs = writeOffArgs;
        initService();
    }

    private void initService() {
        this.writeOffInfo = new WriteOffBillingInfo(this.writeOffArgs);
        this.billingDao = new BillingPoolDaoImpl(ENTITYNAME);

    }

    /**
     * Validation needs the filled info, so the pool record is loaded here; doWriteBack calls this
     * as its first step.
     */
    public void validate() {
        fillWriteOffInfo();
        new WriteOffValidate(writeOffInfo).doValidate();
    }

    private void fillWriteOffInfo() {
        // This guard makes filling happen once: a later validate call reuses the loaded totals
        // instead of querying again.
        if (writeOffInfo.getTotalAmt() == null) {
            // History is the earlier write-off records for the same pool id and target entry. Each
            // execution amount is derived from their sum plus this call's amount.
            List<DynamicObject> histroyRecord = getHistroyRecord(writeOffArgs.getBillingid(), writeOffArgs.gettEntryid());
            // The reimbursed amount uses Lessen while the in-out and offset amounts use Add, so
            // they are signed oppositely relative to the args.
            writeOffInfo.setExecAmount(calcExecAmount(histroyRecord, writeOffArgs.getPoolreimburseamount(), "execAmount",
                    WriteBackType.Lessen));
            writeOffInfo.setExecInOutAmount(calcExecAmount(histroyRecord, writeOffArgs.getInoutamount(), "execinOutAmount",
                    WriteBackType.Add));
            writeOffInfo.setExecOffsetAmount(calcExecAmount(histroyRecord, writeOffArgs.getOffsetamount(), "execOffsetAmount",
                    WriteBackType.Add));
            writeOffInfo.setReasonfortransferout(calcStr(writeOffArgs.getReasonfortransferout(), WriteBackType.Cover));
            writeOffInfo.setNodeductionreason(calcStr(writeOffArgs.getNodeductionreason(), WriteBackType.Cover));
            writeOffInfo.setOffsetexpense(writeOffArgs.isOffset_invoice());

            // Only the first config returned for the accounting org is kept; when there is none,
            // the config model stays null.
            List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(writeOffArgs.getAccountOrg());
            if (!billingPoolConfigModels.isEmpty()) {
                writeOffInfo.setConfigModel(billingPoolConfigModels.get(0));
            }

            AtomicReference<String> selectProperties = new AtomicReference<>("invoiceno,billstatus,invoicecurrency,oribalanceamount,oriusedamount,totalamount,isexpensesync,ismutilreimburse,reasonfortransferout,inoutamount,offsetamount,offsetexpense,ismutilreimburse,relbill," +
                    "relbilltype,voucherentity.relentryid,voucherentity.relbillid,voucherentity.entityid," +
                    "voucherentity.entityid,relbills,issmallreim,nodeductionreason,invoicefrom,bizitem.immediatereim");
            // Each plugin's returned string is concatenated onto the field list with no separator
            // added. The AtomicReference lets the lambda update that list.
            beforeParamPreparePluginProxy.callReplace(p -> {
                Map<String, Object> extMap = this.writeOffArgs.getExtMap();
                selectProperties.set(selectProperties+ p.prepareSelectPropertiesBeforeAmountBack(extMap));
                return null;
            });
            DynamicObject billing = billingDao.queryOne(selectProperties.get(),
                    writeOffArgs.getBillingid());
            // A missing pool record aborts the write-back before anything is saved.
            if (billing == null) {
                throw new KDBizException("billingid not found");
            }
            writeOffInfo.setDataEntity(billing);
            writeOffInfo.setExpensesync(billing.getBoolean("isexpensesync"));
            writeOffInfo.setTotalAmt(billing.getBigDecimal("totalamount"));
            writeOffInfo.setBalanceAmt(billing.getBigDecimal("oribalanceamount"));
            writeOffInfo.setCurrency(ErCommonUtils.getPk(billing.get("invoicecurrency")));
        }
    }

    /**
     * Forward operations write the given text, and reverse operations clear it to an empty string.
     */
    private String calcStr(String reasonfortransferout, WriteBackType cover) {
        if (writeOffInfo.isForward()) {
            return reasonfortransferout;
        } else {
            return "";
        }
    }

    /**
     * 计算执行金额
     *
     * @param histroyRecord      历史回写明细
     * @param amount             回写金额
     * @param execAmountField    回写字段
     * @param writeBackType      回写类型
     * @return java.math.BigDecimal
     **/
    private BigDecimal calcExecAmount(List<DynamicObject> histroyRecord, BigDecimal amount, String execAmountField, WriteBackType writeBackType) {
        // Sums the field across the history, treating empty history as zero, and then negates the
        // sum. Forward Lessen returns -sum - amount, forward Add returns -sum + amount, and
        // reverse returns -sum for both. For example, history of 30 and 20 with an amount of 10
        // gives -60 for Lessen, -40 for Add and -50 when reversed. Any other type returns null,
        // and amount must be non-null on forward operations.
        BigDecimal execAmt = null;
        BigDecimal hasExcAmount = histroyRecord.stream().map(v -> v.getBigDecimal(execAmountField)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        if (WriteBackType.Lessen == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (writeOffInfo.isForward()) {
                execAmt = hasExcAmount.subtract(amount);
            } else {
                execAmt = hasExcAmount;
            }

        } else if (WriteBackType.Add == writeBackType) {
            hasExcAmount = hasExcAmount.negate();
            if (writeOffInfo.isForward()) {
                execAmt = hasExcAmount.add(amount);
            } else {
                execAmt = hasExcAmount;
            }
        }

        return execAmt;
    }

    @Override
    public void doWriteBack() {
        // Order matters: the write-backs read the amounts and pool entity that validate loads, and
        // the record built afterwards captures the computed execution amounts.
        validate();
        executeWriteBack();
        DynamicObject record = buildRecord();
        // The log entry is inserted before the transaction opens, under the BILLING_POOL_CREATE
        // type and keyed by the pool id.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.BILLING_POOL_CREATE,
                String.valueOf(writeOffInfo.getWriteOffArgs().getBillingid()), this.getClass().getSimpleName(), JSONObject.toJSONString(writeOffInfo.getLogInfo()));
        try (TXHandle h = TX.required()) {
            try {
                // The write-off record is saved in the same transaction as the pool change, so a
                // failure in either rolls back both.
                SaveServiceHelper.save(new DynamicObject[]{record});
                if (writeOffInfo.isNeedDelete()) {
                    // These option variables make the delete skip the right, data-permission and
                    // status checks.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ishasright", String.valueOf(true));
                    operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    operateOption.setVariableValue("er_skipCheckStatus", String.valueOf(true));
                    OperationResult operationResult =
                            OperationServiceHelper.executeOperate("delete", "er_billingpool",
                                    new Object[]{writeOffInfo.getWriteOffArgs().getBillingid()}, operateOption);
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        // Concatenates every error or validation message. When that is empty, the
                        // result's overall message is used instead, and the thrown exception
                        // triggers the rollback below.
                        String errorMsg = allErrorOrValidateInfo.stream().map(info -> info.getMessage()).collect(Collectors.joining());
                        if (StringUtils.isEmpty(errorMsg)) {
                            errorMsg = operationResult.getMessage();
                        }
                        throw new KDBizException(errorMsg);
                    }

                } else {
                    // When no deletion is flagged, the pool entity held in the info is saved back.
                    SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) writeOffInfo.getDataEntity()});
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the write-off record and the pool
                // change together.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * The record keeps both the raw amounts from the args and the derived execution amounts
     * computed during validate.
     */
    private DynamicObject buildRecord() {
        DynamicObject writeOffRecord =
                BusinessDataServiceHelper.newDynamicObject("er_billing_writeoff_rec");
        writeOffRecord.set("billingid", writeOffInfo.getWriteOffArgs().getBillingid());
        writeOffRecord.set("tEntryid", writeOffInfo.getWriteOffArgs().gettEntryid());
        writeOffRecord.set("tid", writeOffInfo.getWriteOffArgs().getTid());
        writeOffRecord.set("entitytype", writeOffInfo.getWriteOffArgs().getEntityType());
        writeOffRecord.set("operateType", writeOffInfo.getWriteOffArgs().getOperateType());
        writeOffRecord.set("creator", writeOffInfo.getWriteOffArgs().getCreator());
        writeOffRecord.set("billno", writeOffInfo.getWriteOffArgs().getBillno());
        writeOffRecord.set("currency", writeOffInfo.getWriteOffArgs().getCurrency());
        writeOffRecord.set("poolReimburseAmount", writeOffInfo.getWriteOffArgs().getPoolreimburseamount());
        writeOffRecord.set("inoutAmount", writeOffInfo.getWriteOffArgs().getInoutamount());
        writeOffRecord.set("offsetAmount", writeOffInfo.getWriteOffArgs().getOffsetamount());
        writeOffRecord.set("reasonForTransferout", writeOffInfo.getWriteOffArgs().getReasonfortransferout());
        writeOffRecord.set("execAmount", writeOffInfo.getExecAmount());
        writeOffRecord.set("execinoutamount", writeOffInfo.getExecInOutAmount());
        writeOffRecord.set("execoffsetamount", writeOffInfo.getExecOffsetAmount());
        return writeOffRecord;
    }

    private List<DynamicObject> getHistroyRecord(Long billingid, Long tentryid) {
        return billingDao.queryHistoryWriteOffRecord(billingid, tentryid);
    }

    /**
     * 设置票据池dao
     *
     * @param billingDao 票据池dao
     **/
    protected void setBillingDao(IBillingPoolDao billingDao) {
        this.billingDao = billingDao;
    }

    private void executeWriteBack() {
        new WriteOffWriteBack(writeOffInfo).doWriteBack();
        new BillingStatusWriteBack(writeOffInfo).doWriteBack();
    }

    /**
     * The int value is stored here but never read in this class.
     */
    enum WriteBackType {
        Add(0), Lessen(1), Cover(2);
        int value;

        WriteBackType(int value) {
            this.value = value;
        }

    }
}
