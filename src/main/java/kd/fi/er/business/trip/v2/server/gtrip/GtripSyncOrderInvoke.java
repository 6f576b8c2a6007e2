/*
 * Pulls order records for the GAODE supplier through the shared order pipeline of
 * OrderCommonInvoke, changing only a few of its steps. querycriteria narrows the query to one
 * order when an ordernum parameter is present. filterdata turns JSON fields that arrive as text
 * into real objects before handing the response on. batpull signs the outgoing request before
 * delegating, and httpPost swaps the parent transport for a retrying POST whose result map is
 * serialized back to a JSON string for the rest of the pipeline.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 高德订单同步接口类
 *
 */
@SdkDeprecated
public class GtripSyncOrderInvoke extends OrderCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncOrderInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        // A null or whitespace-only ordernum leaves the parent criteria unchanged, so the range
        // query built by the parent for the scheduled task is sent as it is.
        if (null == params.get("ordernum") || params.get("ordernum").toString().trim().isEmpty()) {
            //走定时任务查询逻辑
        } else {
            //走查单个数据逻辑， 订单号和开始时间，结束时间互斥，不能同时传
            querycriteria.put("amapOrderId", params.get("ordernum"));
            // The order id and the time window are exclusive in the request, so the range keys and
            // the status filter are removed; otherwise both would be sent together.
            querycriteria.remove("startTime");
            querycriteria.remove("endTime");
            querycriteria.remove("orderStatus");
        }
        return querycriteria;
    }

    @Override
    protected Object filterdata(Object data) {
        if (null == data) {
            logger.info("GtripSyncOrderInvoke infos is null");
            return null;
        }
        // The response must be a JSONObject, since any other type fails this cast.
        JSONObject jsonData = (JSONObject) data;
        JSONArray orderArray = jsonData.getJSONArray("orders");
        if (null == orderArray) {
            logger.info("GtripSyncOrderInvoke orderArray is null");
            return null;
        }
        // Each order is changed in place, so the data passed to the parent below already carries
        // the parsed values.
        for (Object o : orderArray) {
            JSONObject order = (JSONObject) o;
            String applyRecord = order.getString("applyRecord");//出差申请单单号
            // Blank strings are left as they are; a non-blank value that is not valid JSON makes
            // the parse throw out of filterdata for the whole batch.
            if (StringUtils.isNotBlank(applyRecord)) {
                JSONObject applyRecordO = JSON.parseObject(applyRecord);
                //出差申请单探画到
                order.put("applyRecord", applyRecordO);
            }
            //feeDetail
            String originalFeeDetail = order.getString("originalFeeDetail");
            // The fee, refund and regulation fields each hold array text; for example a feeDetail
            // of "[{...}]" becomes a JSONArray with one object.
            if (StringUtils.isNotBlank(originalFeeDetail)) {
                JSONArray originalFeeDetailS = JSON.parseArray(originalFeeDetail);
                order.put("originalFeeDetail", originalFeeDetailS);
            }
            String feeDetail = order.getString("feeDetail");
            if (StringUtils.isNotBlank(feeDetail)) {
                JSONArray feeDetailS = JSON.parseArray(feeDetail);
                order.put("feeDetail", feeDetailS);
            }
            String refundItems = order.getString("refundItems");
            if (StringUtils.isNotBlank(refundItems)) {
                JSONArray refundItemsS = JSON.parseArray(refundItems);
                order.put("refundItems", refundItemsS);
            }
            String regulationContent = order.getString("regulationContent");
            if (StringUtils.isNotBlank(regulationContent)) {
                JSONArray regulationContentS = JSON.parseArray(regulationContent);
                order.put("regulationContent", regulationContentS);
            }
        }
        return super.filterdata(data);
    }

    @Override
    protected Object fieldmapping(Object data) {
        return super.fieldmapping(data);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        return super.saveInfos(infos);
    }

    @Override
    public Object batpull(Object t) {
        // The payload is read again as a plain map so the signature can be computed over its
        // entries; the value under sign is used as the key for genSign and is then overwritten by
        // the computed signature.
        Map<String, Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        // The signed map goes through JSON text and back into a JSONObject before the parent pull
        // receives it.
        Object batpush = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        return batpush;
    }

    @Override
    public String httpPost(String url, Object o) {
        // getPostParams shapes the body, and 30000 is passed to the retrying helper; the helper's
        // result map is serialized so callers still receive a string.
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
