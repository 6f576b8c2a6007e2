/*
 * Updates the reimbursement status of mail-scan invoice file entries tied to one billing pool
 * record, then recomputes the process status of each affected mail record. syncMailStatusByPool
 * loads the pool amounts and turns them into a file status through resolveFileReimburseStatus. It
 * then loads every er_mail_invoice_scan record that has an entry for that pool and changes only
 * the entries that point at that pool. calcMailProcessStatus looks at all pooled entries of a
 * changed record, including those tied to other pools, and only records with a real change are
 * saved.
 */
package kd.fi.er.business.mailinvoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 邮箱搜票来源发票-报销状态回写服务
 * <p>
 * 按【剩余入池金额】回写 er_mail_invoice_scan.invoicefileentry.reimbursestatus：
 * <ul>
 *   <li>剩余入池金额 = 0                     → 已报销（2）</li>
 *   <li>0 < 剩余入池金额 &lt; 价税合计    → 部分报销（1）</li>
 *   <li>剩余入池金额 = 价税合计            → 未报销（0）</li>
 * </ul>
 */
public class MailInvoiceReimburseStatusSyncService {

    private static final Log log = LogFactory.getLog(MailInvoiceReimburseStatusSyncService.class);

    /**
     * 回写指定入池对应的邮箱搜票来源发票的报销状态
     *
     * @param billingPoolId 入池记录ID
     * @param billStatus    单据状态，仅用于日志
     */
    public void syncMailStatusByPool(Long billingPoolId, String billStatus) {
        // Zero is treated like null, as a missing pool id.
        if (billingPoolId == null || billingPoolId == 0L) {
            return;
        }

        DynamicObject pool = BusinessDataServiceHelper.loadSingle(
                billingPoolId,
                "er_billingpool",
                "id,oribalanceamount,totalamount");
        if (pool == null) {
            return;
        }

        String fileReimburseStatus = resolveFileReimburseStatus(pool);
        // Null means one of the amounts was missing, so nothing is written.
        if (fileReimburseStatus == null) {
            return;
        }

        // 查询持有该入池ID的邮箱搜票记录
        DynamicObject[] mailRecords = BusinessDataServiceHelper.load(
                "er_mail_invoice_scan",
                "id,processstatus,invoicefileentry.id,invoicefileentry.billingpoolid,invoicefileentry.reimbursestatus",
                new QFilter[]{
                        new QFilter("invoicefileentry.billingpoolid", "=", billingPoolId)
                });

        if (mailRecords == null || mailRecords.length == 0) {
            return;
        }

        // 按主单id分组
        Map<Long, DynamicObject> recordMap = new HashMap<>(mailRecords.length);
        // Keyed by header id, so a mail record returned more than once is handled once; the last
        // copy loaded wins.
        for (DynamicObject record : mailRecords) {
            recordMap.put(record.getLong("id"), record);
        }

        List<DynamicObject> dirtyRecords = new ArrayList<>();
        for (DynamicObject record : recordMap.values()) {
            boolean recordDirty = false;
            DynamicObjectCollection fileEntries = record.getDynamicObjectCollection("invoicefileentry");
            for (DynamicObject entry : fileEntries) {
                Long entryPoolId = entry.getLong("billingpoolid");
                // A mail record can hold entries for several pools; only entries for this pool are
                // changed here.
                if (!billingPoolId.equals(entryPoolId)) {
                    continue;
                }
                String currentStatus = entry.getString("reimbursestatus");
                // Entries already at the target status are left alone, so repeating the call with
                // unchanged amounts saves nothing.
                if (!fileReimburseStatus.equals(currentStatus)) {
                    entry.set("reimbursestatus", fileReimburseStatus);
                    entry.set("updatetime", new java.util.Date());
                    recordDirty = true;
                }
            }
            if (recordDirty) {
                // 重新统计主单处理状态（全部已报销→5，部分→4，未报销→3）
                String newProcessStatus = calcMailProcessStatus(fileEntries);
                // Recomputed only for records with a changed entry, so a record whose process
                // status is already out of step stays that way until one of its entries changes.
                if (newProcessStatus != null) {
                    String currentProcessStatus = record.getString("processstatus");
                    if (!newProcessStatus.equals(currentProcessStatus)) {
                        record.set("processstatus", newProcessStatus);
                    }
                }
                dirtyRecords.add(record);
            }
        }

        if (dirtyRecords.isEmpty()) {
            return;
        }

        // A single save call covers all changed records.
        SaveServiceHelper.save(dirtyRecords.toArray(new DynamicObject[0]));
        log.debug("syncMailStatusByPool done: billingPoolId={}, billStatus={}, updated {} mail records",
                billingPoolId, billStatus, dirtyRecords.size());
    }

    /**
     * 根据入池头「剩余入池金额」与「价税合计」计算一张发票文件的报销状态
     *
     * @param pool 入池头记录
     * @return 0=未报销 / 1=部分报销 / 2=已报销，若金额缺失返回null（跳过回写）
     */
    String resolveFileReimburseStatus(DynamicObject pool) {
        BigDecimal remainAmount = pool.getBigDecimal("oribalanceamount");
        BigDecimal totalAmount = pool.getBigDecimal("totalamount");
        if (remainAmount == null || totalAmount == null) {
            return null;
        }
        // Example with a total of 100: remaining 0 gives 2, remaining 40 gives 1 and remaining 100
        // gives 0. A remaining amount above the total also gives 0.
        if (remainAmount.compareTo(BigDecimal.ZERO) == 0) {
            return "2";
        }
        if (remainAmount.compareTo(totalAmount) < 0) {
            return "1";
        }
        return "0";
    }

    /**
     * 根据一张邮件下所有发票文件的报销状态集合，计算邮箱搜票记录的处理状态
     *
     * <ul>
     *   <li>状态5（已全部报销）：所有有入池关联的文件均已报销(2)</li>
     *   <li>状态4（部分报销）：有入池但并非全部已报销</li>
     *   <li>状态3（未报销）：有入池但所有文件均未报销(0)</li>
     *   <li>无入池关联：返回null（不修改）</li>
     * </ul>
     */
    String calcMailProcessStatus(DynamicObjectCollection fileEntries) {
        int totalWithPool = 0;
        int reimbursedCount = 0;
        int partialCount = 0;
        for (DynamicObject entry : fileEntries) {
            Long poolId = entry.getLong("billingpoolid");
            // Entries with no pool, null or zero, are ignored and count toward no status.
            if (poolId == null || poolId == 0L) {
                continue;
            }
            totalWithPool++;
            String reimStatus = entry.getString("reimbursestatus");
            if ("2".equals(reimStatus)) {
                reimbursedCount++;
            } else if ("1".equals(reimStatus)) {
                partialCount++;
            }
        }
        if (totalWithPool == 0) {
            return null;
        }
        // Example: pooled entries 2,2,2 give 5; 2,2,0 or 1,0 give 4; 0,0 give 3. An entry with any
        // other or empty status counts only in the total, so it acts like 0.
        if (reimbursedCount == totalWithPool) {
            return "5";
        }
        if (reimbursedCount > 0 || partialCount > 0) {
            return "4";
        }
        return "3";
    }
}
