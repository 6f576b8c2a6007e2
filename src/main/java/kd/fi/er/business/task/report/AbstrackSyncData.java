/*
 * Rebuilds the expense detail data (er_expensedata) of a reimbursement bill.
 */
package kd.fi.er.business.task.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报销单费用明细数据（er_expensedata）同步：每条费用明细一行，按单据整单重建。
 * 同步进度记录在 er_expensedata_sync_time（每个单据类型一行：billstatus A 同步中、B 已结束，total 总单数，syncing 已同步单数，中途失败时小于 total）。
 */
public abstract class AbstrackSyncData {

    /**
     * Each row is one expense entry of one bill, tagged with billtype and billid. Rows are always
     * removed per bill before that bill's new rows are saved, so a bill is rebuilt whole.
     */
    protected static final String DATA_ENTITY = "er_expensedata";

    /**
     * Holds one progress row per bill type. sync reuses that row on every run.
     */
    private static final String SYNC_TIME_ENTITY = "er_expensedata_sync_time";

    /**
     * This is the number of bills loaded per page. For example, 2500 matching bills run as pages
     * of 1000, 1000 and 500.
     */
    private static final long PAGE_SIZE = 1000L;

    /**
     * 已审核、待付款、已付款的单据参与统计
     */
    private static final String[] SYNC_STATUS = {"E", "F", "G"};

    /**
     * 单据类型（实体标识）
     */
    protected abstract String getBillType();

    /**
     * 单据的费用明细行
     */
    protected abstract List<DynamicObject> getExpenseEntries(DynamicObject bill);

    /**
     * 同步该类单据：beginDate 为空时全量重建，否则只同步 beginDate 之后修改过的单据
     */
    public void sync(Date beginDate) {
        String billType = getBillType();
        QFilter filter = new QFilter("billstatus", "in", SYNC_STATUS);
        // An incremental run only rebuilds bills modified since beginDate. A full run first
        // deletes every row of the bill type, so a bill that no longer matches the statuses keeps
        // no rows.
        if (beginDate != null) {
            filter.and(new QFilter("modifytime", ">=", beginDate));
        } else {
            DeleteServiceHelper.delete(DATA_ENTITY, new QFilter[]{new QFilter("billtype", "=", billType)});
        }
        QFilter[] filters = new QFilter[]{filter};
        // The total is counted with the same filters that syncData queries again. It therefore
        // matches the bills processed unless bills change between the two queries.
        int total = QueryServiceHelper.queryPrimaryKeys(billType, filters, null, -1).size();

        DynamicObject syncTime = BusinessDataServiceHelper.loadSingle(SYNC_TIME_ENTITY,
                "id,billtype,billstatus,total,syncing,begintime,endtime",
                new QFilter[]{new QFilter("billtype", "=", billType)});
        // With no progress row for the bill type yet, a new one is created. Later runs overwrite
        // it.
        if (syncTime == null) {
            syncTime = BusinessDataServiceHelper.newDynamicObject(SYNC_TIME_ENTITY);
            syncTime.set("billtype", billType);
        }
        // The row is saved as running, with syncing reset to 0, before any work starts. This lets
        // progress be read while the pages run.
        syncTime.set("billstatus", "A");
        syncTime.set("total", total);
        syncTime.set("syncing", 0);
        syncTime.set("begintime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{syncTime});

        // One counter is shared by every page, so the final save can report how far the run got.
        RefObject<AtomicInteger> counter = new RefObject<>(new AtomicInteger(0));
        try {
            syncData(billType, filters, PAGE_SIZE, syncTime, counter);
        } finally {
            syncTime.set("billstatus", "B");
            syncTime.set("syncing", counter.getValue().get());
            syncTime.set("endtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{syncTime});
        }
    }

    /**
     * 删除这些单据的明细数据
     */
    public void deleteOldDataByBillIds(List<Long> billIds) {
        // A null or empty list issues no delete.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(DATA_ENTITY, new QFilter[]{new QFilter("billid", "in", billIds)});
    }

    /**
     * 按页加载符合条件的单据，重建其明细数据；counter 累计已同步单数，syncTime 不为空时随之更新进度
     */
    public void syncData(String billType, QFilter[] filters, long pageSize, DynamicObject syncTime,
                         RefObject<AtomicInteger> counter) {
        // All matching ids are fetched up front and then sliced into pages. Only the bills of one
        // page are loaded at a time.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(billType, filters, "id", -1);
        // A page size below 1 is raised to 1, so the loop step can never be 0.
        int size = (int) Math.max(1L, pageSize);
        for (int start = 0; start < ids.size(); start += size) {
            // Each slice is [start, min(size, start+size)). With 2500 ids and size 1000, the
            // slices are 0–1000, 1000–2000 and 2000–2500.
            List<Object> pageIds = ids.subList(start, Math.min(ids.size(), start + size));
            DynamicObject[] bills = BusinessDataServiceHelper.load(pageIds.toArray(), EntityMetadataCache.getDataEntityType(billType));
            List<Long> billIds = new ArrayList<>(bills.length);
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject bill : bills) {
                billIds.add(bill.getLong("id"));
                for (DynamicObject entry : getExpenseEntries(bill)) {
                    rows.add(newRow(billType, bill, entry));
                }
            }
            // Old rows of this page's bills are deleted before the new rows are saved, so
            // re-running replaces rows instead of duplicating them. A bill with no expense entries
            // ends with no rows.
            deleteOldDataByBillIds(billIds);
            if (!rows.isEmpty()) {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
            // The counter grows by the bills actually loaded, which can be fewer than the page's
            // ids. Progress is saved after every page.
            int synced = counter.getValue().addAndGet(bills.length);
            if (syncTime != null) {
                syncTime.set("syncing", synced);
                SaveServiceHelper.save(new DynamicObject[]{syncTime});
            }
        }
    }

    /**
     * Head fields come from the bill and the entry fields from the expense row. Missing amounts
     * are stored as zero.
     */
    private DynamicObject newRow(String billType, DynamicObject bill, DynamicObject entry) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DATA_ENTITY);
        row.set("billtype", billType);
        row.set("billid", bill.getLong("id"));
        row.set("billno", bill.getString("billno"));
        row.set("billstatus", bill.getString("billstatus"));
        row.set("bizdate", bill.getDate("bizdate"));
        row.set("applier", bill.get("applier"));
        row.set("company", bill.get("company"));
        row.set("costcompany", bill.get("costcompany"));
        row.set("costdept", bill.get("costdept"));
        row.set("entryid", entry.getLong("id"));
        row.set("expenseitem", entry.get("expenseitem"));
        row.set("happendate", entry.getDate("happendate"));
        row.set("entrycurrency", entry.get("entrycurrency"));
        row.set("orientryamount", nz(entry.getBigDecimal("orientryamount")));
        row.set("entryamount", nz(entry.getBigDecimal("entryamount")));
        return row;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
