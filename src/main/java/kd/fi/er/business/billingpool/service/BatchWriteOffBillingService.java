/*
 * Writes bills back to billing pool records in one batch, all or nothing.
 */
package kd.fi.er.business.billingpool.service;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

/**
 * 批量回写票据池：先逐条校验全部参数，再在一个事务内逐条回写，任一失败整体回滚
 */
public class BatchWriteOffBillingService extends AbstractBillingWriteBackService {

    /**
     * The argument sets to write back, kept in the caller's order; a null or empty list makes
     * doWriteBack return without opening a transaction.
     */
    private final List<BillingWrtieBackArgs> argsList;

    public BatchWriteOffBillingService(List<BillingWrtieBackArgs> argsList) {
        this.argsList = argsList;
    }

    @Override
    public void doWriteBack() {
        if (argsList == null || argsList.isEmpty()) {
            return;
        }
        // Every entry is checked before the transaction opens, so a check that throws stops the
        // batch before any entry is written.
        for (BillingWrtieBackArgs args : argsList) {
            args.checkValid();
        }
        // All write-offs share one transaction, and any runtime exception from one of them marks
        // the whole transaction for rollback before it is rethrown, so the earlier entries are
        // undone too.
        try (TXHandle h = TX.required()) {
            try {
                for (BillingWrtieBackArgs args : argsList) {
                    new WriteOffBillingService(args).doWriteBack();
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
