/*
 * Base push for these supplier calls. batpush re-signs every request body. handleErrorLog, after
 * the inherited handling, walks the collected sync logs and saves mapping rows that link local
 * records to supplier values. Org-structure logs map out_budget_id to the id the supplier
 * returned, and trip-request logs record an approval id. Some error responses are switched to
 * success first, so they get mapped too.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DtripPushCommonInvoke extends PushInvoke {

    @Override
    public Object execute(Map<String, Object> params){
        return super.execute(params);
    }

    @Override
    public Object batpush(Object data) {
        //用请求中的sign作为密钥重新计算签名，然后调用推送接口
        Map<String, Object> signMap = JSON.parseObject(data.toString(), Map.class);
        // Same re-signing as the other invokers: the old sign value becomes the key, and an empty
        // string is used when it is missing.
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
        return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public void handleErrorLog() {
        // The inherited handling runs first. The loop below then reads tripSyncLogParamList and
        // may change a log's status from "B" to "A".
        super.handleErrorLog();
        //处理成功的日志在数据关系映射表中回写id
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        // One set, shared by both log kinds, holds out_budget_id strings and approval ids. A value
        // seen again later in the same batch adds no second mapping row.
        Set<String> existOrgList = new HashSet<>();
        for (TripSyncLogParam tripSyncLogParam : tripSyncLogParamList) {
            if (tripSyncLogParam.getFunctionnumber().equals("bos_org_structure")) {
                //错误信息含10001或10003时视为成功
                if ("B".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata() && (tripSyncLogParam.getResponsedata().toString().contains("| 10001 |") || tripSyncLogParam.getResponsedata().toString().contains("| 10003 |"))) {
                    JSONObject json = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    if (null != json.get("errmsg") && (json.getString("errmsg").contains("| 10001 |") || json.getString("errmsg").contains("| 10003 |"))) {
                        tripSyncLogParam.setStatus("A");
                    }
                }
                // Covers logs that were "A" from the start and ones just switched. A switched log
                // whose response has no "data" produces no mapping row.
                if ("A".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata()) {
                    JSONObject responsedata = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    JSONObject requestdata = JSON.parseObject(tripSyncLogParam.getRequestdata().toString());
                    if (null != responsedata.get("data")) {
                        // The supplier's data.id becomes outdataid and the request's out_budget_id
                        // becomes innerdataid. The mapping is filed under "bos_org", although the
                        // log's function is bos_org_structure.
                        Long id = responsedata.getJSONObject("data").getLong("id");
                        TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_org", Supplier.DIDI.name());
                        tripSyncDataMappingObj.setNumber(tripSyncLogParam.getBillno());
                        tripSyncDataMappingObj.setInnerdataid(requestdata.getLong("out_budget_id"));
                        tripSyncDataMappingObj.setOutDataNumber("");
                        tripSyncDataMappingObj.setOutdataid(id);
                        // Only the first log for each out_budget_id is saved in a batch.
                        if (!existOrgList.contains(requestdata.getString("out_budget_id"))) {
                            existOrgList.add(requestdata.getString("out_budget_id"));
                            dataMappingList.add(tripSyncDataMappingObj);
                        }
                    }
                }
            }
            if (tripSyncLogParam.getFunctionnumber().equals("er_tripreqbill_inter")) {
                String approval_id = null;
                //错误码50506时从错误信息中取出审批单号
                if ("B".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata() && tripSyncLogParam.getResponsedata().toString().contains("50506")) {
                    JSONObject json = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    if (null != json.get("errno") && json.getString("errno").contains("50506")) {
                        tripSyncLogParam.setStatus("A");
                        String errmsg = json.getString("errmsg");
                        StringBuilder sb = new StringBuilder();
                        for (char c : errmsg.toCharArray()) {
                            if (Character.isDigit(c)) {
                                sb.append(c);
                            }
                        }
                        approval_id = sb.toString();
                    }
                }
                // Switched logs now also have status "A", so when their response carries "data",
                // its approval_id replaces the digits taken from the error message.
                if ("A".equals(tripSyncLogParam.getStatus()) && null != tripSyncLogParam.getResponsedata()) {
                    JSONObject responsedata = JSON.parseObject(tripSyncLogParam.getResponsedata().toString());
                    if (null != responsedata.get("data")) {
                        approval_id = responsedata.getJSONObject("data").getString("approval_id");
                    }
                }
                //同一审批单号只记录一次
                if (null != approval_id) {
                    // Records the approval id as outDataNumber under the log's billno, with no
                    // inner or outer ids.
                    TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("er_tripreqbill_inter", Supplier.DIDI.name());
                    tripSyncDataMappingObj.setNumber(tripSyncLogParam.getBillno());
                    tripSyncDataMappingObj.setInnerdataid(null);
                    tripSyncDataMappingObj.setOutDataNumber(approval_id);
                    tripSyncDataMappingObj.setOutdataid(null);
                    if (!existOrgList.contains(approval_id)) {
                        existOrgList.add(approval_id);
                        dataMappingList.add(tripSyncDataMappingObj);
                    }
                }
            }
        }
        // All rows are saved in one call, and only when at least one was built.
        if (!dataMappingList.isEmpty()) {
            TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
        }
    }
}
