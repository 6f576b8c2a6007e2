/*
 * Pulls invoice data from the supplier one page at a time through the parent pull flow, keeping
 * per-thread page counters keyed by the "billnum" parameter. querycriteria decides which page
 * comes next and returns null once the stored total is reached. batpull turns page_size into an
 * integer, calls the parent, and records total_page_num from the first response of a trace.
 * saveInfos merges and saves the rows, then processes the first saved bill on a background thread.
 */
package kd.fi.er.business.trip.v2.server.dtrip.checkinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.dtrip.DtripPullCommonInvoke;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceCommonDealUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripSyncInvoiceInvoke extends DtripPullCommonInvoke {

    /**
     * Each pulling thread keeps its own counters here, under the keys billnum + "cycle_page_num"
     * and billnum + "total_page_num", so two threads paging at once do not share page state.
     */
    private static final ThreadLocal<TraceCache<String, Integer>> threadLocal = ThreadLocal.withInitial(TraceCache::new);

    private static final Log logger = LogFactory.getLog(DtripSyncInvoiceInvoke.class);

    @Override
    public Object batpull(Object t) {
        // A null request skips all page handling and goes straight to the parent.
        if(Objects.isNull(t)){
            return super.batpull(t);
        }
        Map<String,Object> signMap = JSON.parseObject(t.toString(), Map.class);
        Object o = signMap.get("param_json");
        if(o instanceof JSONObject){
            JSONObject paramJson = (JSONObject) o;
            // page_size is turned into an Integer: "20" becomes 20, and a missing value becomes 0.
            // A non-numeric value throws NumberFormatException.
            paramJson.put("page_size",Integer.parseInt(paramJson.getOrDefault("page_size","0").toString()));
        }
        // param_json is written back as JSON text rather than as a nested object before the map is
        // passed to the parent.
        signMap.put("param_json",JSON.toJSONString(o));
        // 当前实例日志跟踪判断
        Object billNumObject = params.get("billnum");
        String totalPageNumKey = billNumObject + "total_page_num";
        Object batpull = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        // A null parent result is parsed from an empty string, so backJson may be null, and the
        // guard below only reads it when it is not.
        JSONObject backJson = JSON.parseObject(null == batpull ? "" : batpull.toString());
        // 如果当前是本次重跑则不需要再取总页数
        TraceCache<String, Integer> traceCache = threadLocal.get();
        // The total is stored only once per trace, from the first response after querycriteria
        // resets the cache. Later pages of the same run keep that first value.
        if (backJson != null && traceCache.isCurrentTrace() && !traceCache.containKey(totalPageNumKey)) {
            JSONObject data = backJson.getJSONObject("data");

            // When a response has no data or no page_Info, no total is stored, and querycriteria
            // returns null on its next paging call.
            if (data == null || data.isEmpty()) {
                return backJson;
            }
            JSONObject dataJson = data.getJSONObject("page_Info");
            if (dataJson == null) {
                return backJson;
            }
            // 为本次重跑不存在则保存总页数
            Integer totalPageNum = dataJson.getInteger("total_page_num");
            traceCache.put(totalPageNumKey, totalPageNum);
        }
        return backJson;
    }
    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        Map<String,Object> signMap = JSON.parseObject(querycriteria.toString(), Map.class);
        TraceCache<String, Integer> traceCache = threadLocal.get();
        Object billNumObject = params.get("billnum");
        String cyclePageNumKey = billNumObject + "cycle_page_num";
        // 当前实例判断需不需要重跑
        if(traceCache.isCurrentTrace() && traceCache.containKey(cyclePageNumKey)){
            String totalPageNumKey = billNumObject + "total_page_num";
            // 当前轮次循环页数
            Integer previousCyclePageNum = traceCache.get(cyclePageNumKey);
            Integer totalPageNum = traceCache.get(totalPageNumKey);
            // 本次重跑时缓存数据不正常
            if(previousCyclePageNum == null || totalPageNum == null){
                return null;
            }
            if(previousCyclePageNum >= totalPageNum){
                return null;
            }
            int currentCyclePageNum = previousCyclePageNum + 1;
            setPageNum(signMap,currentCyclePageNum);
            // 储存当轮循环页数
            traceCache.put(cyclePageNumKey, currentCyclePageNum);
        }else{
        // 本次重跑则初始化
            traceCache.clearAndSetTraceId();
            setPageNum(signMap,1);
            traceCache.put(cyclePageNumKey, 1);
        }
        return JSONObject.parseObject(JSONObject.toJSONString(signMap));
    }

    /**
     * Changes param_json in place, so it must already be a JSONObject or the cast throws. When the
     * map has no param_json, the number goes into a new object that is never put back.
     */
    private static void setPageNum(Map<String, Object> signMap, int nextCyclePageNum) {
        Object paramJson = signMap.getOrDefault("param_json", new JSONObject());
        JSONObject queryJson = (JSONObject) paramJson;
        queryJson.put("page_num", nextCyclePageNum);
    }
    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // 合并数据
        TripSyncInvoiceCommonDealUtil.mergeData((List)infos);
        List<DynamicObject> list = super.saveInfos(infos);
        String traceid = tripSyncLogParam.getTraceid();
        if(CollectionUtils.isNotEmpty(list)){
            // The follow-up runs on the ER trip task pool with the current request context, and
            // list is returned without waiting for it.
            ThreadService.execute(() -> {
                logger.info("滴滴发票处理后续 traceid：{}", traceid);
                DynamicObject checkingBill = list.get(0);
                // 发票信息保存
                TripSyncInvoiceCommonDealUtil.dealInnerDownloadUrl(checkingBill, Supplier.DIDI.name());
                // 机酒保存
                String billnum = "";
                Object billNumObject = params.get("billnum");
                if (billNumObject instanceof String) {
                    billnum = (String) billNumObject;
                }
                // Without a String billnum the plane and train steps are skipped, although the
                // download URLs have already been handled.
                if(billnum.isEmpty()){
                    return;
                }
                // 机票信息
                TripSyncInvoiceCommonDealUtil.saveUrlToPlaneBill((Map) params.get("ePlaneInvoice"), checkingBill, billnum);
                // 火车票凭证处理
                TripSyncInvoiceCommonDealUtil.processTrainVouchers((Map) params.get("eTrainVouchers"), checkingBill);

            }, TaskType.ER_TRIP_TASK, RequestContext.get());
        }
        return list;
    }


}
