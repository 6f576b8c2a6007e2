/*
 * Checks that one invoice record's reimbursement request is acceptable before the write-off is
 * applied, throwing a KDBizException that names the invoice number at the first rule it breaks. It
 * reads the pool record, the request arguments and the precomputed balance, executed and total
 * amounts from the shared WriteOffBillingInfo, and it writes nothing back. The rules run in a
 * fixed order: the requested amount must not be zero, then come the limits on switching the
 * multiple-reimbursement flag, then a bound on the new balance. The direction of that bound
 * depends on the sign of the total and on whether the write-off is forward or reversing.
 */
package kd.fi.er.business.billingpool.validate;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.collections4.CollectionUtils;

public class WriteOffValidate implements IBillingValidate {
    private static Log logger = LogFactory.getLog(WriteOffValidate.class);
    /**
     * Holds the prepared amounts and arguments for the invoice being checked; the caller supplies
     * it and this class only reads it.
     */
    private WriteOffBillingInfo writeOffInfo;

    public WriteOffValidate(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    /**
     * name: doValidate
     * description: 金额校验
     *
     */
    @Override
    public void doValidate() {
        Object dataEntityObj = writeOffInfo.getDataEntity();
        // If the data entity is not a DynamicObject, every check is skipped and validation passes
        // without error.
        if (dataEntityObj instanceof DynamicObject) {
            DynamicObject dataEntity = (DynamicObject) dataEntityObj;

            BillingWrtieBackArgs writeOffArgs = writeOffInfo.getWriteOffArgs();
            // A currency mismatch between the pool record and the request is only logged; it never
            // stops validation.
            if (!Objects.equals(writeOffInfo.getCurrency(), writeOffArgs.getCurrency())) {
                logger.info("writeOffInfo.getCurrency(): {}, writeOffInfo.getWriteOffArgs().getCurrency():{}",
                        writeOffInfo.getCurrency(), writeOffArgs.getCurrency());
            }
            // compareTo is used rather than equals, so a zero of any scale, such as 0.00, is also
            // rejected.
            if (BigDecimal.ZERO.compareTo(writeOffArgs.getPoolreimburseamount()) == 0) {
                //fp，本次报销金额不能为0
                throw new KDBizException(
                        ResManager.loadKDString("发票(%s)请填写本次报销金额。", "billingpool_amountzerovalidate", "fi-er-business",
                                dataEntity.get("invoiceno")));
            }
            BigDecimal balanceAmt = writeOffInfo.getBalanceAmt();
            BigDecimal execAmount = writeOffInfo.getExecAmount();
            BigDecimal totalAmt = writeOffInfo.getTotalAmt();

            // A zero total counts as positive, so a zero-total invoice gets the bounds of a
            // positive one.
            boolean positive = false;
            if (totalAmt.compareTo(BigDecimal.ZERO) >= 0) {
                positive = true;
            }
            // The pool flag is the value stored on the invoice; the bill flag is the value
            // requested by the document.
            boolean isMutilReim_pool = dataEntity.getBoolean("ismutilreimburse");
            boolean isMutilReim_bill = writeOffArgs.isMutilreimburse();
            String billStatus = dataEntity.getString("billstatus");

            // 发票的多次报销属性从true改变为false时
            if (isMutilReim_pool != isMutilReim_bill && isMutilReim_pool) {
                // Only the true-to-false switch looks at linked documents: one link or none allows
                // it, unless the status is K.
                DynamicObjectCollection relCols = dataEntity.getDynamicObjectCollection("voucherentity");
                //已关联多张单据或发票状态为已销账时多次报销属性不允许修改
                if ((CollectionUtils.isNotEmpty(relCols) && relCols.size() > 1)
                        || ErBillStatusEnum.getEnum(billStatus) == ErBillStatusEnum.K) {
                    throw new KDBizException(ResManager.loadKDString("发票（%1$s）的多次报销属性不允许修改。", "EM-D-772260", "fi-er-business", dataEntity.get("invoiceno")));
                }
            }

            // 发票的多次报销属性从false改变为true时
            if (isMutilReim_pool != isMutilReim_bill && !isMutilReim_pool) {
                //发票状态为已销账时多次报销属性不允许修改
                if ((ErBillStatusEnum.getEnum(billStatus) == ErBillStatusEnum.K)) {
                    // A false-to-true switch is refused only for status K; the number of linked
                    // documents does not matter here.
                    throw new KDBizException(ResManager.loadKDString("发票（%1$s）的多次报销属性不允许修改。", "EM-D-772260", "fi-er-business", dataEntity.get("invoiceno")));
                }
            }

            /**
             * 负向发票可报销金额=发票总金额-发票已报销金额，报销金额不能大于可报销金额;
             */
            if (writeOffInfo.isForward()) {
                // When the request allows excess reimbursement, the amount bound is skipped in
                // both directions.
                if (!writeOffArgs.isExcessreim()) {
                    // Forward: balance plus exec must keep the sign of the total. For example,
                    // with total 100 and balance 30, an exec of -50 gives -20 and is rejected,
                    // while an exec of -30 gives 0 and passes.
                    if ((positive && balanceAmt.add(execAmount).compareTo(BigDecimal.ZERO) < 0) || (!positive
                            && balanceAmt.add(execAmount).compareTo(BigDecimal.ZERO) > 0)) {
                        logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                        throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额。", "billingpool_validate", "fi-er-business", dataEntity.get("invoiceno")));
                    }
                }
            } else {
                if (!writeOffArgs.isExcessreim()) {
                    // Reverse: balance plus exec must not pass the total. For example, with total
                    // 100 and balance 80, an exec of 30 gives 110 and is rejected, while an exec
                    // of 20 gives exactly 100 and passes.
                    if ((positive && balanceAmt.add(execAmount).compareTo(totalAmt) > 0) || (!positive
                            && balanceAmt.add(execAmount).compareTo(totalAmt) < 0)) {
                        logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                        throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额。", "billingpool_validate", "fi-er-business", dataEntity.get("invoiceno")));
                    }
                }
            }
        }
    }
}
