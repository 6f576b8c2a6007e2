/*
 * Pulls GAODE reconciliation bills through GtripPullCommonInvoke. Rows are merged before they are
 * saved, and a background task then resolves download addresses for the first saved bill.
 */
package kd.fi.er.business.trip.v2.server.gtrip.checkinvoice;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.gtrip.GtripPullCommonInvoke;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceCommonDealUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 高德拉取对账单
 */
@SdkDeprecated
public class GtripSyncInvoiceInvoke extends GtripPullCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncInvoiceInvoke.class);

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // 根据bookingOrderNo合并数据
        TripSyncInvoiceCommonDealUtil.mergeData((List<DynamicObject>) infos);
        // mergeData runs on the list before the parent save, so the rows merged by bookingOrderNo
        // are what get persisted; infos must be a List of DynamicObject or the cast fails.
        List<DynamicObject> list = super.saveInfos(infos);

        // The trace id is read here, on the calling thread, so the background task logs under the
        // same trace as this run.
        String traceid = tripSyncLogParam.getTraceid();

        // A null or empty save result starts no background work. Only the first saved bill goes to
        // dealInnerDownloadUrl, and the current RequestContext is handed to the task.
        if (CollectionUtils.isNotEmpty(list)) {
            // 开启异步线程
            ThreadService.execute(() -> {
                logger.info("高德发票处理后续 traceid：{}", traceid);
                // 对象存储接口处理返回内地地址下载
                DynamicObject checkingBill = list.get(0);
                TripSyncInvoiceCommonDealUtil.dealInnerDownloadUrl(checkingBill, Supplier.GAODE.name());
            }, TaskType.ER_TRIP_TASK, RequestContext.get());
        }

        return list;
    }

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }
}
