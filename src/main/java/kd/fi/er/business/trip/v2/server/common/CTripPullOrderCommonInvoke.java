/*
 * Builds the order pull request with the same criteria staging and pruning as the checking
 * variant. The difference is that BatchNo is honored only when it is already in params, and
 * checkingbillnum is never mapped.
 */
package kd.fi.er.business.trip.v2.server.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;

public class CTripPullOrderCommonInvoke extends OrderCommonInvoke {
    /**
     * 重写此方法来拼装请求参数
     */
    @Override
    public JSONObject querycriteria() {
        boolean isOrder = false;
        boolean isDate = false;
        boolean isBatchNo = false;
        if (null != params.get("ordernum")) {
            isOrder = true;
            params.put("OrderID", params.get("ordernum"));
        }
        if (null != params.get("beginDate") && null != params.get("endDate")) {
            isDate = true;
            // 需要将日期转成yyyy-MM-dd，因为入参的日期是EEE MMM
            String dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            params.put("DateFrom", dateFromStr);
            params.put("DateTo", dateToStr);
        }
        // BatchNo must already be in params; unlike dates and ordernum, it is not derived from
        // another key.
        if (null != params.get("BatchNo")) {
            isBatchNo = true;
        }
        JSONObject requestJson = super.querycriteria();
        // Pruning is applied per flag, so ordernum alone keeps only OrderID among the three
        // criteria, while ordernum with BatchNo removes all of them.
        if (isOrder) {
            requestJson.remove("DateFrom");
            requestJson.remove("DateTo");
            requestJson.remove("BatchNo");
        }
        if (isDate) {
            requestJson.remove("BatchNo");
            requestJson.remove("OrderID");
        }
        if (isBatchNo) {
            requestJson.remove("DateFrom");
            requestJson.remove("DateTo");
            requestJson.remove("OrderID");
        }
        return requestJson;

    }
}
