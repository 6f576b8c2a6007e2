/*
 * Sets an invoice pool record's bill status and relation entries after an expense document
 * operation, and decides whether the record should be deleted or given a target action. The
 * forward path sets the status from the operation type, ensures a relation row for the document
 * exists and recalculates. The reverse path removes the argument list's document ids from the
 * related set, then either requests deletion or sets J or E, and then applies the
 * immediate-reimbursement rule for source "9". Decisions go back through setNeedDelete and
 * setPoolTargetAction on the shared WriteOffBillingInfo. Mail invoice sync runs last, and on the
 * reverse path only while the record stays and no target action is set.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;
import kd.fi.er.business.mailinvoice.MailInvoiceReimburseStatusSyncService;

public class BillingStatusWriteBack implements IBillingWriteBack {
    private WriteOffBillingInfo writeOffInfo = null;

    public BillingStatusWriteBack(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    /**
     * name: doWriteBack
     * description: 回写状态
     *
     * @see IBillingWriteBack
     */
    @Override
    public void doWriteBack() {
        if (writeOffInfo.isForward()) {
            DynamicObject dataEntity = (DynamicObject) writeOffInfo.getDataEntity();
            // Submit sets J only when the record is not expense-synced; Boolean.TRUE.equals treats
            // a null flag as false. Other operation types leave the status as it is but still
            // update relations and sync.
            if ("submit".equals(writeOffInfo.getWriteOffArgs().getOperateType()) && !Boolean.TRUE.equals(
                    writeOffInfo.isExpensesync())) {
                dataEntity.set("billstatus", "J");
            } else if ("audit".equals(writeOffInfo.getWriteOffArgs().getOperateType())) {
                //审核-如果发票 是多次报销且发票已报销金额不等于总金额,更新状态为已占用。
                if (writeOffInfo.getWriteOffArgs().isMutilreimburse() && writeOffInfo.getUsedAmt().compareTo(writeOffInfo.getTotalAmt()) != 0) {
                    dataEntity.set("billstatus", "J");
                } else {
                    dataEntity.set("billstatus", "K");
                }
            }
            // The status is set before this point because syncMailInvoiceStatus sends the
            // billstatus stored on the record.
            updateRelation(dataEntity);
            syncMailInvoiceStatus(dataEntity);
        } else {
            DynamicObject dataEntity = (DynamicObject) writeOffInfo.getDataEntity();
            DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
            // Distinct related document ids as they stood before this operation.
            Set<Long> relBills = voucherentity.stream().map(v -> v.getLong("relbillid")).collect(Collectors.toSet());
            if (writeOffInfo.isExpensesync()) {
                List<BillingWrtieBackArgs> writeOffArgList = writeOffInfo.getWriteOffArgList();
                // Every id in the argument list is removed, not only the current one. For example,
                // relations {1,2} with args {2} leave {1}, so the status becomes J.
                writeOffArgList.stream().map(BillingWrtieBackArgs::getTid).collect(Collectors.toList()).forEach(relBills::remove);
                if (relBills.isEmpty()) {
                    writeOffInfo.setNeedDelete(true);
                } else {
                    // Only an invalid operation removes the relation row itself; other reverse
                    // operations keep it.
                    if ("invalid".equals(writeOffInfo.getWriteOffArgs().getOperateType())) {
                        removeRelation(dataEntity);
                    }
                    //普通发票该状态为已使用，临时发票该状态为已占用，修改为已占用即可
                    dataEntity.set("billstatus", "J");
                }
            } else {
                // This count still includes the current document: more than one related document
                // gives J, and one or none gives E.
                if (relBills.size() > 1) {
                    dataEntity.set("billstatus", "J");
                } else {
                    dataEntity.set("billstatus", "E");
                }
            }
            // Runs only while no earlier step has asked for deletion or set a target action, so
            // those decisions take precedence.
            if (!writeOffInfo.isNeedDelete() && writeOffInfo.getPoolTargetAction() == WriteOffBillingInfo.PoolTargetAction.NONE) {
                String invoiceFrom = dataEntity.getString("invoicefrom");
                DynamicObject bizitem = dataEntity.getDynamicObject("bizitem");
                boolean isImmediateReim = bizitem != null && bizitem.getBoolean("immediatereim");
                boolean isMutilReimburse = dataEntity.getBoolean("ismutilreimburse");
                if ("9".equals(invoiceFrom) && isImmediateReim) {
                    // Rebuilt from the current entries, so a row already removed by removeRelation
                    // for an invalid operation is not counted.
                    Set<Long> relBillsForCheck = new HashSet<>(voucherentity.stream().map(v -> v.getLong("relbillid")).collect(Collectors.toSet()));
                    writeOffInfo.getWriteOffArgList().stream().map(BillingWrtieBackArgs::getTid).forEach(relBillsForCheck::remove);
                    boolean onlyCurrentRelated = relBillsForCheck.isEmpty();
                    // A single-reimbursement record always qualifies; a multi-reimbursement one
                    // qualifies only when no other document remains related.
                    if (!isMutilReimburse || onlyCurrentRelated) {
                        String opType = writeOffInfo.getWriteOffArgs().getOperateType();
                        if ("invalid".equals(opType)) {
                            writeOffInfo.setPoolTargetAction(WriteOffBillingInfo.PoolTargetAction.INVALID);
                        } else if ("auditnotpass".equals(opType)) {
                            writeOffInfo.setPoolTargetAction(WriteOffBillingInfo.PoolTargetAction.UNAUDIT);
                        } else {
                            writeOffInfo.setNeedDelete(true);
                        }
                    }
                }
            }
            // Mail sync is skipped when the record is to be deleted or handed to a target action.
            if (!writeOffInfo.isNeedDelete() && writeOffInfo.getPoolTargetAction() == WriteOffBillingInfo.PoolTargetAction.NONE) {
                syncMailInvoiceStatus(dataEntity);
            }
        }
    }

    /**
     * Scans the rows until it finds the first whose relbillid matches any tid in the argument
     * list. On a match, only issmallreim is refreshed on that row; with no match, a full row is
     * added from the current arguments. The entries are then recalculated.
     */
    private void updateRelation(DynamicObject dataEntity) {
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        boolean exist = false;
        DynamicObject voucherInfos = null;
        // stop at the matching relation so it is the one updated below
        while (!exist && iterator.hasNext()) {
            voucherInfos = iterator.next();
            List<BillingWrtieBackArgs> writeOffArgList = writeOffInfo.getWriteOffArgList();
            for (BillingWrtieBackArgs writeBackArg : writeOffArgList) {
                if (writeBackArg.getTid().equals(voucherInfos.getLong("relbillid"))) {
                    exist = true;
                    break;
                }
            }
        }
        // On no match, voucherInfos holds the last row scanned, or null, and is not used.
        if (!exist) {
            DynamicObject addNew = voucherentity.addNew();
            addNew.set("relbillid", writeOffInfo.getWriteOffArgs().getTid());
            addNew.set("relentryid", writeOffInfo.getWriteOffArgs().gettEntryid());
            addNew.set("entityid", writeOffInfo.getWriteOffArgs().getEntityType());
            addNew.set("relbills", writeOffInfo.getWriteOffArgs().getBillno());
            addNew.set("issmallreim", writeOffInfo.getWriteOffArgs().isSmallReimburse());
        } else {
            voucherInfos.set("issmallreim", writeOffInfo.getWriteOffArgs().isSmallReimburse());
        }
        calcRelBills(dataEntity, voucherentity);
    }

    /**
     * Removes every row whose relbillid equals the current tid; iterator.remove lets the scan
     * continue past each removal. The entries are then recalculated.
     */
    private void removeRelation(DynamicObject dataEntity) {
        DynamicObjectCollection voucherentity = dataEntity.getDynamicObjectCollection("voucherentity");
        Iterator<DynamicObject> iterator = voucherentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject voucherInfos = iterator.next();
            if (writeOffInfo.getWriteOffArgs().getTid().equals(voucherInfos.getLong("relbillid"))) {
                iterator.remove();
            }
        }
        calcRelBills(dataEntity, voucherentity);
    }

    /**
     * Any failure is logged as a warning and swallowed, so a mail-sync error never aborts the
     * write-back.
     */
    private void syncMailInvoiceStatus(DynamicObject dataEntity) {
        try {
            Long billingPoolId = dataEntity.getLong("id");
            String billStatus = dataEntity.getString("billstatus");
            new MailInvoiceReimburseStatusSyncService().syncMailStatusByPool(billingPoolId, billStatus);
        } catch (Exception e) {
            LogFactory.getLog(BillingStatusWriteBack.class)
                    .warn("sync mail invoice status failed, billingPoolId={}", dataEntity.getLong("id"), e);
        }
    }
}
