/*
 * Builds the reconciliation pull request from OrderID, DateFrom/DateTo or BatchNo criteria, and
 * can set the settlement company on pulled checking records. querycriteria stages these values in
 * params before asking the parent for the request JSON. It then removes the keys of every
 * criterion other than the ones supplied.
 */
package kd.fi.er.business.trip.v2.server.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;

public class CTripPullCheckingOrderCommonInvoke extends CheckingCommonInvoke {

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
        if (null != params.get("BatchNo") || null != params.get("checkingbillnum")) {
            isBatchNo = true;
            // 处理批次号
            params.put("BatchNo", params.get("checkingbillnum") == null ? params.getOrDefault("BatchNo","") : params.getOrDefault("checkingbillnum","") );
        }
        JSONObject requestJson = callParentQuerycriteria();
        // Each criterion present removes the other criteria's keys, so several given together
        // cancel out. For example, ordernum plus dates removes OrderID, DateFrom, DateTo and
        // BatchNo.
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

    public JSONObject callParentQuerycriteria(){
        return super.querycriteria();
    }

    @Override
    public void collectionByCompany(DynamicObject check, DynamicObject fchecking){
        int companyValue = TripSyncConfigUtil.getIntValue("Ctrip_company_display",1, Arrays.asList(0,1));
        if (companyValue == 0){
            Long company = fchecking.getLong("company_id");
            check.set("settlemain", company);
            check.set("settlemain_id", company);
        }
    }
}
