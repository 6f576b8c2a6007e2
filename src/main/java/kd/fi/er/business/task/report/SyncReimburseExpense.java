/*
 * Keeps reimbursement-bill detail data in step with its bills. Each supported bill type maps to a
 * syncer in a shared registry. Full or incremental syncs submit one background task per registered
 * syncer. After a bill operation, a single background task either deletes the affected bills' data
 * or re-syncs it inside a transaction. Progress and pending-task checks read rows of
 * er_expensedata_sync_time.
 */
package kd.fi.er.business.task.report;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 同步报销单明细数据
 */
public class SyncReimburseExpense {

    private static Log logger = LogFactory.getLog(SyncReimburseExpense.class);

    /**
     * Registry of bill type to syncer; its key set also filters the progress query, so a type
     * added here is counted in syncedTasksPercent.
     */
    public static Map<String, AbstrackSyncData> billSyncDataMap = new ConcurrentHashMap<>(4);

    static {
        billSyncDataMap.putIfAbsent("er_dailyreimbursebill", new DailyreimbursebillSyncData());
        billSyncDataMap.putIfAbsent("er_publicreimbursebill", new PublicreimbursebillSyncData());
        billSyncDataMap.putIfAbsent("er_tripreimbursebill", new TripreimbursebillSyncData());
    }

    public static void syncUpdated(Date inputBeginDate) {
        sync(inputBeginDate);
    }

    public static void syncAll() {
        // Passes a null begin date down the same path as syncUpdated; each syncer's sync decides
        // how null is handled.
        sync(null);
    }

    private static void sync(Date inputBeginDate) {
        for (Map.Entry<String, AbstrackSyncData> entry : billSyncDataMap.entrySet()) {
            try {
                // Each syncer runs in its own task; a failure to submit one is logged and the loop
                // still schedules the remaining bill types.
                ThreadService.execute(() -> entry.getValue().sync(inputBeginDate), TaskType.ER_REPORT_QUERY, RequestContext.get());
            } catch (Exception ex1) {
                logger.error(ex1);
            }
        }
    }

    /**
     * 报销单操作后在异步线程中同步或删除明细数据
     */
    public static void syncAfterOperation(String operate, String billType, DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Read on the calling thread, because the lambda runs later on a pool thread.
        String accountId = RequestContext.get().getAccountId();
        ThreadService.execute(() -> {
            try (TXHandle txHandle = TX.required()) {
                try {
                    // Looks up by the account id first and falls back to the bill type; if neither
                    // key is registered the task ends without touching data.
                    AbstrackSyncData syncData = billSyncDataMap.get(accountId);
                    if (syncData == null) {
                        syncData = billSyncDataMap.get(billType);
                    }
                    if (syncData == null) {
                        return;
                    }
                    List<Long> billIds = Arrays.stream(dynamicObjects).map(dynamicObject -> ErCommonUtils.getPk(dynamicObject.getPkValue())).collect(Collectors.toList());
                    if ("delete".equals(operate)) {
                        syncData.deleteOldDataByBillIds(billIds);
                    } else {
                        QFilter qFilter = new QFilter("id", "in", billIds.toArray(new Long[0]));
                        // Re-syncs only the operated bills through an id "in" filter, with 10000L,
                        // null and a fresh zero counter as the remaining arguments.
                        syncData.syncData(billType, new QFilter[]{qFilter}, 10000L, null, new RefObject<>(new AtomicInteger(0)));
                    }
                } catch (Exception e1) {
                    // Marks the transaction for rollback so partly written detail data is
                    // discarded before the error is rethrown.
                    txHandle.markRollback();
                    throw new RuntimeException(e1);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, TaskType.ER_REPORT_QUERY, RequestContext.get());
    }

    /**
     * 同步任务完成进度
     */
    public static Integer syncedTasksPercent() {
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "er_expensedata_sync_time",
                "syncing, total",
                new QFilter[]{new QFilter("billtype", "in", billSyncDataMap.keySet())}
        );
        if (collection != null && collection.size() != 0) {
            int syncing = collection.stream().mapToInt(e -> e.getInt("syncing")).sum();
            int total = collection.stream().mapToInt(e -> e.getInt("total")).sum();
            // Also covers the case where both sums are 0, which would otherwise divide by zero.
            if (syncing == total) {
                return 100;
            }
            float f = 1f;
            // The float factor avoids integer division: syncing 30 and total 120 give 30 * 1f /
            // 120 * 100 = 25.
            return (int) (syncing * f / total * 100);
        }
        return 0;
    }

    public static boolean existSyncTask() {
        // True when any sync-time row has billstatus "A".
        QFilter[] qFilters = new QFilter[]{new QFilter("billstatus", "=", "A")};
        DynamicObjectCollection collection = QueryServiceHelper.query("er_expensedata_sync_time",
                "id", qFilters);
        return collection.size() > 0;
    }
}
