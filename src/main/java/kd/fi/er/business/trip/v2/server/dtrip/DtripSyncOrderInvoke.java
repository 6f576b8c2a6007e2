/*
 * Pulls order records through OrderCommonInvoke. The query criteria change, the request signing
 * and the last_id caching work the same way as in the checking pull. After the parent saves the
 * pulled orders, saveInfos does one more step for plane bills. It finds incoming orders with a
 * given order status, loads the stored records that share their parentordernum, sets a ticket
 * status on them and saves them in a transaction. saveInfos always returns an empty list,
 * whichever branch it takes.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class DtripSyncOrderInvoke extends OrderCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        // A non-blank reqnum replaces the start_date/end_date range with an out_requisition_id
        // filter.
        if (null != params.get("reqnum") && !params.get("reqnum").toString().trim().isEmpty()) {
            querycriteria.put("out_requisition_id", params.get("reqnum"));
            querycriteria.remove("start_date");
            querycriteria.remove("end_date");
        }
        return querycriteria;
    }

    @Override
    public Object batpull(final Object t) {
        // 请求参数中的sign字段携带签名密钥，替换为按该密钥生成的签名
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        // The request's sign field carries the signing key. It is removed, and the remaining
        // fields are signed with it.
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil.genSign(signMap, signkey));
        Object re = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        if (null == re) {
            return re;
        }
        // Set by the parent pull. When the message contains NotData, the response is returned and
        // no last_id is cached.
        if (tripSyncLogParam.getMessage().contains("NotData")) {
            return re;
        }
        DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
        // Fallback cached as last_id when the response has no data object or no last_id key.
        String last_id = "9999";
        if (null != fieldmapping) {
            String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid() + params.get("bill_id") + params.get("operationtype");
            if (!(re instanceof JSONObject)) {
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return re;
            }
            JSONObject ob = (JSONObject)re;
            if (!ob.containsKey("data") || ob.get("data") == null) {
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return re;
            }
            JSONObject data = ob.getJSONObject("data");
            if (!data.containsKey("last_id")) {
                ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
                return re;
            }
            // This final write uses data.last_id.
            last_id = data.getString("last_id");
            ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        }
        return re;

    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        // The parent save always runs before the checks below. Its result is discarded.
        super.saveInfos(infos);
        if (!(infos instanceof List)) {
            return new ArrayList();
        }
        DynamicObject fieldMapping = (DynamicObject)params.get("fieldmap");
        if (fieldMapping == null) {
            return new ArrayList();
        }
        DynamicObject function = fieldMapping.getDynamicObject("function");
        if (function == null) {
            return new ArrayList();
        }
        String formId = function.getString("number");
        // Only er_planebill gets past this check. So orderStatus becomes "50202" and ticketStatus
        // becomes "REFOUND" in the branch below.
        if (!StringUtils.equalsAny(formId, "er_planebill")) {
            return new ArrayList();
        }
        String orderStatus;
        String ticketStatus = "";
        if ("er_planebill".equals(formId)) {
            orderStatus = "50202";
            ticketStatus = "REFOUND";
        } else if ("er_hotelbill".equals(formId)) {
            orderStatus = "10";
        } else {
            orderStatus = "";
        }
        if (StringUtils.isEmpty(orderStatus)) {
            return new ArrayList();
        }
        List<DynamicObject> list = (List<DynamicObject>)infos;
        // Collects parentordernum from incoming orders whose orderstatus equals orderStatus. For
        // example, two orders with parent numbers P1 and P2, where only P1's order has that
        // status, give [P1].
        List<String> refundList = list.stream().filter(obj -> orderStatus.equals(obj.getString("orderstatus")))
            .map(obj -> obj.getString("parentordernum")).collect(Collectors.toList());
        if (refundList.isEmpty()) {
            return new ArrayList();
        }
        // Loads the stored records of formId whose parentordernum is in the collected list. Only
        // the orderstatus and ticketstatus fields are fetched.
        DynamicObject[] load =
            BusinessDataServiceHelper.load(formId, "orderstatus,ticketstatus", new QFilter[] {new QFilter("parentordernum", "in", refundList)});
        if (load == null || load.length == 0) {
            return new ArrayList();
        }
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("ticketStatus", ticketStatus);
        }
        // Runs the save in a required transaction. If the save fails, the transaction is marked
        // for rollback and the error is rethrown. The outer catch wraps every exception, including
        // that one, in another RuntimeException.
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(load);
            } catch (Exception e1) {
                txHandle.markRollback();
                throw new RuntimeException(e1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new ArrayList();
    }
}
