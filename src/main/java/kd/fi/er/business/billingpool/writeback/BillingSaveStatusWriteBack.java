/*
 * Keeps the relation entries of invoice pool records in step with one saved expense document, and
 * marks records for deletion in the needDelete map shared through SaveRelationInfo. On the forward
 * path, a loaded record drops its row for the document if its id is no longer among the downstream
 * billing ids; otherwise the row is added or refreshed. On the reverse path, every loaded record
 * drops the row. After these edits, records may be marked for deletion: on the reverse path,
 * expense-synced records left without relations, and source "9" records whose business item has
 * immediatereim set. Every record ends with calcRelBills on its updated entries, and callers read
 * needDelete afterwards.
 */
package kd.fi.er.business.billingpool.writeback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.service.SaveRelationInfo;

import org.apache.commons.collections4.CollectionUtils;

public class BillingSaveStatusWriteBack implements IBillingWriteBack {
    private static final Log log = LogFactory.getLog(BillingSaveStatusWriteBack.class);
    private SaveRelationInfo saveRelationInfo;

    public BillingSaveStatusWriteBack(SaveRelationInfo saveRelationInfo) {
        this.saveRelationInfo = saveRelationInfo;
    }

    @Override
    public void doWriteBack() {
        // The data entity is read as an array of pool records; the repeated cast has the same
        // effect as a single one.
        DynamicObject[] dataEntity = (DynamicObject[]) saveRelationInfo.getDataEntity();
        List<Long> downStreamBillingIds = saveRelationInfo.getSaveRelationArgs().getBillingIds();
        // The method does nothing only when both the loaded records and the id list are empty.
        if ((dataEntity == null || dataEntity.length == 0) && CollectionUtils.isEmpty(downStreamBillingIds)) {
            log.info("the billing database hasn't this bill data");
        } else {
            // tId identifies the saved document; relation rows are matched to it through
            // relbillid.
            Long tId = saveRelationInfo.getSaveRelationArgs().gettId();
            if (saveRelationInfo.isForward()) {
                for (DynamicObject billingPool : dataEntity) {
                    DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                    // A record whose key is not among the document's billing ids is no longer tied
                    // to the document, so its row is dropped.
                    if (!downStreamBillingIds.contains(billingPool.getPkValue())) {
                        // Only the first matching row is removed; the break also stops the loop
                        // before indexes shift after remove.
                        for (int index = 0; index < voucherEntity.size(); ++index) {
                            DynamicObject relation = voucherEntity.get(index);
                            Long relBillId = relation.getLong("relbillid");
                            if (tId.compareTo(relBillId) == 0) {
                                voucherEntity.remove(index);
                                break;
                            }
                        }
                        // Runs after the removal, so a record is only judged on the relations it
                        // has left.
                        tryMarkDeleteForLingjiPool(billingPool, voucherEntity);
                    } else {
                        // An existing row is refreshed in place, and a missing one is added, so
                        // each record keeps a single row per document.
                        boolean hasRelation = voucherEntity.stream().anyMatch((voucher) -> {
                            return tId == voucher.getLong("relbillid");
                        });
                        if (hasRelation) {
                            this.updateRelation(voucherEntity);
                        } else {
                            this.addRelation(voucherEntity);
                        }
                    }

                    // Recalculates from the entries as edited above, for both the detached and the
                    // still-linked records.
                    this.calcRelBills(billingPool, voucherEntity);
                }
            } else {
                for (DynamicObject billingPool : dataEntity) {
                    DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
                    // As on the forward path, only the first row that matches tId is removed.
                    for (int index = 0; index < voucherEntity.size(); ++index) {
                        DynamicObject relation = voucherEntity.get(index);
                        Long relBillId = relation.getLong("relbillid");
                        if (tId.compareTo(relBillId) == 0) {
                            voucherEntity.remove(index);
                            break;
                        }
                    }

                    if (voucherEntity == null || voucherEntity.isEmpty()) {
                        boolean isExpenseSync = billingPool.getBoolean("isexpensesync");
                        if (isExpenseSync) {
                            long id = billingPool.getLong("id");
                            // A zero id is never put into needDelete, on either rule.
                            if (id != 0L) {
                                this.saveRelationInfo.getNeedDelete().put(id, true);
                            }
                        }
                    }

                    long poolId = billingPool.getLong("id");
                    // Skips records already marked by the expense-sync rule above.
                    if (poolId != 0L && !this.saveRelationInfo.getNeedDelete().containsKey(poolId)) {
                        String invoiceFrom = billingPool.getString("invoicefrom");
                        DynamicObject bizitem = billingPool.getDynamicObject("bizitem");
                        boolean isImmediateReim = bizitem != null && bizitem.getBoolean("immediatereim");
                        boolean isMutilReimburse = billingPool.getBoolean("ismutilreimburse");
                        // Unlike the forward rule, this marks a single-reimbursement record even
                        // while other relations remain; a multi-reimbursement record is marked
                        // only once it has no relations. For example, multi false with two rows
                        // left is marked, while multi true with one row left is kept.
                        if ("9".equals(invoiceFrom) && isImmediateReim && (!isMutilReimburse || voucherEntity == null || voucherEntity.isEmpty())) {
                            this.saveRelationInfo.getNeedDelete().put(poolId, true);
                        }
                    }

                    this.calcRelBills(billingPool, voucherEntity);
                }
            }

        }
    }

    /**
     * Adds a row filled from the save arguments: the document id, entry id, entity type and bill
     * number.
     */
    private void addRelation(DynamicObjectCollection voucherEntity) {
        DynamicObject addNew = voucherEntity.addNew();
        addNew.set("relbillid", this.saveRelationInfo.getSaveRelationArgs().gettId());
        addNew.set("relentryid", this.saveRelationInfo.getSaveRelationArgs().gettEntryId());
        addNew.set("entityid", this.saveRelationInfo.getSaveRelationArgs().getEntityType());
        addNew.set("relbills", this.saveRelationInfo.getSaveRelationArgs().getBillNo());
    }

    /**
     * Rewrites every row whose relbillid equals the document id with the current entry id, entity
     * type and bill number; relbillid is set to the value it already has.
     */
    private void updateRelation(DynamicObjectCollection voucherEntity) {
        Long billId = this.saveRelationInfo.getSaveRelationArgs().gettId();

        for (DynamicObject relation : voucherEntity) {
            long relBillId = relation.getLong("relbillid");
            if (relBillId == billId.longValue()) {
                relation.set("relbillid", billId);
                relation.set("relentryid", this.saveRelationInfo.getSaveRelationArgs().gettEntryId());
                relation.set("entityid", this.saveRelationInfo.getSaveRelationArgs().getEntityType());
                relation.set("relbills", this.saveRelationInfo.getSaveRelationArgs().getBillNo());
            }
        }

    }

    /**
     * Forward-path deletion rule. Guard clauses return early for an id of 0, a record already
     * marked, a record that still has relations, a source other than "9", or a business item that
     * is missing or lacks immediatereim. Only a record that passes all of them is marked. Unlike
     * the reverse path, the multiple-reimbursement flag is not consulted.
     */
    private void tryMarkDeleteForLingjiPool(DynamicObject billingPool, DynamicObjectCollection voucherEntity) {
        long poolId = billingPool.getLong("id");
        if (poolId == 0L) {
            return;
        }
        if (this.saveRelationInfo.getNeedDelete().containsKey(poolId)) {
            return;
        }
        if (voucherEntity != null && !voucherEntity.isEmpty()) {
            return;
        }
        String invoiceFrom = billingPool.getString("invoicefrom");
        if (!"9".equals(invoiceFrom)) {
            return;
        }
        DynamicObject bizitem = billingPool.getDynamicObject("bizitem");
        boolean isImmediateReim = bizitem != null && bizitem.getBoolean("immediatereim");
        if (!isImmediateReim) {
            return;
        }
        this.saveRelationInfo.getNeedDelete().put(poolId, true);
    }
}
