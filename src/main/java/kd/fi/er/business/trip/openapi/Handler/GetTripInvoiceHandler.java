/*
 * Receives the invoices a travel supplier pushes (method invoiceReceiveInvoke). After the open
 * service sign check, each element of data is one supplier invoice answer for one checking bill
 * (billnum, operationtype, and the supplier's invoice nodes; operationtype is the business-type code
 * as a whole number, e.g. "1" for hotel, which the invoice-node mapping InvoiceNodeDeal parses, so
 * without it the mapping fails). It is handed as input_data
 * to the supplier's invoice field mapping, the one whose plugin (classforname) the supplier's plugin
 * record names for the function invoiceReceiveInvoke (e.g. CtripSyncInvoiceInvoke#execute), so the
 * supplier's own invoice sync maps, merges and saves it without pulling.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.utils.OpenApiSyncUtils;

import org.apache.commons.lang3.StringUtils;

public class GetTripInvoiceHandler {
    private static Log logger = LogFactory.getLog(GetTripInvoiceHandler.class);

    public ApiResult doHandleInvoice(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        // 开放服务鉴权; building the sign string drops sign from the map it gets, so it gets a copy
        OpenApiSyncUtils.verifySign(new HashMap<>(params), result);
        if (!result.getSuccess()) {
            result.setErrorCode("500");
            return result;
        }
        String service = (String) params.get("service");
        String receiver = TripCommonUtil.getTripServicePluginDetailInfo(service).get(TripCommonUtil.invoiceReceiveInvoke);
        if (StringUtils.isBlank(receiver)) {
            return fail(result, String.format(ResManager.loadKDString("商旅集成，服务商%s未配置发票接收插件。",
                    "GetTripInvoiceHandler_0", "fi-er-business"), service));
        }
        Object data = params.get("data");
        JSONArray invoices = data instanceof String ? JSON.parseArray((String) data) : (JSONArray) JSON.toJSON(data);
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String billnum = invoice.getString("billnum");
            if (StringUtils.isBlank(billnum)) {
                return fail(result, String.format(ResManager.loadKDString("商旅集成，缺少必填项:%s。", "TripSyncOpenApi_0",
                        "fi-er-business"), "billnum"));
            }
            Map<String, Object> map = new HashMap<>(8);
            map.put("input_data", invoice);
            map.put("billnum", billnum);
            if (invoice.get("operationtype") != null) {
                map.put("operationtype", invoice.getString("operationtype"));
            }
            map.put("notDeedLock", Boolean.TRUE);
            map.put("extraFilters", new QFilter[]{new QFilter("classforname", "=", receiver)});
            Date start = new Date();
            String error = getError(TripCommonUtil.invoke(service, null, null, null, map), start);
            if (error != null) {
                errors.add(billnum + ": " + error);
            }
        }
        if (!errors.isEmpty()) {
            return fail(result, String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03",
                    "fi-er-business"), 1, service, String.join("; ", errors)));
        }
        result.setSuccess(true);
        result.setErrorCode("200");
        result.setMessage(ResManager.loadKDString("推送成功。", "TripOrderAndCheckingHandler_1", "fi-er-business"));
        logger.info("商旅集成," + service + ":商旅服务商推送发票成功。");
        return result;
    }

    /** The mapping's failure message (or that of a failed sync log of this push since start), or null when it ran and kept the pushed invoices. */
    private String getError(Object list, Date start) {
        Map<?, ?> first = list instanceof List && !((List<?>) list).isEmpty() ? (Map<?, ?>) ((List<?>) list).get(0) : null;
        if (first != null && !Boolean.TRUE.equals(first.get("success"))) {
            return String.valueOf(first.get("msg"));
        }
        DynamicObject failed = QueryServiceHelper.queryOne("er_tripsynclog", "message", new QFilter[]{
            new QFilter("traceid", "=", RequestContext.get().getTraceId()), new QFilter("status", "=", "B"),
            new QFilter("synctime", ">=", start)});
        if (failed != null) {
            return failed.getString("message");
        }
        Object kept = first == null ? null : first.get("data");
        if (!(kept instanceof List) || ((List<?>) kept).isEmpty()) {
            return ResManager.loadKDString("未接收到发票数据，详见同步日志。", "GetTripInvoiceHandler_1", "fi-er-business");
        }
        return null;
    }

    private ApiResult fail(ApiResult result, String message) {
        result.setSuccess(false);
        result.setErrorCode("500");
        result.setMessage(message);
        return result;
    }
}
