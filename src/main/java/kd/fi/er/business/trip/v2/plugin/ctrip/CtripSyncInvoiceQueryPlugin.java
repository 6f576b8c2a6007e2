/*
 * Builds Ctrip invoice query parameters. getBatchNo and getSubBatchNoList read the same
 * Ctrip_Billing_method setting and exclude each other. When the setting is "3", only the sub-batch
 * list is filled; otherwise only the batch number is. Both use the bill number with its prefix
 * removed by CtripSyncInvoiceUtil. getTicket runs the C_ticket field mapping through
 * TripCommonUtil.invoke and takes Ticket from the first record returned. On each failure it sets
 * logParam to status "B" with a message.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 携程发票查询参数插件
 */
public class CtripSyncInvoiceQueryPlugin {
    private static Log logger = LogFactory.getLog(CtripSyncInvoiceQueryPlugin.class);

    /**
     * 携程开票方式为“3”时不传批次号，否则以去前缀的单号作为批次号
     */
    public String getBatchNo(Map<String, Object> params, TripSyncLogParam logParam) {
        // 读取出行集成设置中的携程开票方式
        String tripsyncSettingByKey = TripSyncConfigUtil.getTripsyncSettingByKey("Ctrip_Billing_method");
        boolean isSingleBillingMode = "3".equals(tripsyncSettingByKey);
        // In every mode other than "3" the whole bill goes as one batch, so the batch number is
        // the bill number without its prefix.
        if (!isSingleBillingMode) {
            Map<String,Object> param = (Map<String, Object> )params.get("params");
            // The nested params map must be present; a billnum that is not a String gives null.
            Object billNumObj = param.get("billnum");
            if(billNumObj instanceof String) {
                String billNum = (String)billNumObj;
                return CtripSyncInvoiceUtil.dealBillNum(billNum);
            }
        }
        return null;
    }

    /**
     * 携程开票方式为“3”时，以去前缀的单号作为子批次号
     */
    public List<String> getSubBatchNoList(Map<String, Object> params, TripSyncLogParam logParam) {
        String tripsyncSettingByKey = TripSyncConfigUtil.getTripsyncSettingByKey("Ctrip_Billing_method");
        boolean isSingleBillingMode = "3".equals(tripsyncSettingByKey);
        if (isSingleBillingMode) {
            Map<String,Object> param = (Map<String, Object> )params.get("params");
            Object billNumObj = param.get("billnum");
            if(billNumObj instanceof String){
                String billNum = (String)billNumObj;
                String noPrefixBillNum = CtripSyncInvoiceUtil.dealBillNum(billNum);
                // A single-element list: the bill number without its prefix is the only sub-batch.
                return Collections.singletonList(noPrefixBillNum);
            }
        }
        return null;
    }

    /**
     * 获取ticket
     * @param params
     * @param logParam
     * @return
     */
    public String getTicket(Map<String, Object> params, TripSyncLogParam logParam) {
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(params, logParam);
        // Without a field mapping no request can be built, so status B and a message are recorded
        // and null is returned.
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            logParam.setStatus("B");
            logParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return null;
        }
        Map<String, Object> param = (Map<String, Object>) params.get("params");
        Map<String, Object> paramsMap = new HashMap<>();
        // parentFieldMap and parentBills are the keys that
        // CtripPlugin.returnAppKeyOrAppSecurityBySetting reads; the parent bill is the checking
        // bill found by billnum, with only settlemain loaded.
        paramsMap.put("parentFieldMap", param.get("fieldmap"));
        paramsMap.put("parentBills", QueryServiceHelper.queryOne("er_checkingbill", "settlemain", new QFilter[]{new QFilter("billnum", "=", param.get("billnum"))}));
        Object list = TripCommonUtil.invoke(Supplier.XIECHENG.getValue(), null, null, "C_ticket", paramsMap);
        // The result must be a list whose first element is a map with success set to true.
        if (!(list instanceof List)) {
            logger.info("商旅集成,接口,方案返回数据异常");
            logParam.setMessage(ResManager.loadKDString("商旅字段映射按编码C_ticket获取异常。", "CTripFieldMapping_0", "fi-er-business"));
            logParam.setStatus("B");
            return null;
        }
        List<Map<String, Object>> ls = (List) list;
        // An empty list is treated like a missing first element.
        Map<String, Object> result = ls.isEmpty() ? null : ls.get(0);
        if (null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)) {
            logParam.setMessage(ResManager.loadKDString("商旅字段映射按编码C_ticket获取异常。", "CTripFieldMapping_0", "fi-er-business"));
            logParam.setStatus("B");
            return null;
        }
        Object success = result.get("success");
        Object data = result.get("data");
        if (success instanceof Boolean && null != data) {
            // data is serialised with fastjson and parsed back as an array, so its first object
            // can be read whatever concrete type invoke returned.
            JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
            JSONObject json = jsona.getJSONObject(0);
            // An empty or absent Ticket returns "" and, unlike the other failures, leaves logParam
            // unchanged.
            if (null != json.getString("Ticket") && !json.getString("Ticket").isEmpty()) {
                return json.getString("Ticket");
            } else {
                logger.info("商旅字段映射按编码C_ticket获取ticket异常");
                return "";
            }
        }
        // Reached when the successful result carries no data.
        logParam.setMessage(ResManager.loadKDString("商旅字段映射按编码C_ticket获取异常。", "CTripFieldMapping_0", "fi-er-business"));
        logParam.setStatus("B");
        return null;
    }
}
