/*
 * Prepares employee data for pushing to the ALI supplier. fieldmapping first filters the input
 * through SyncUserUtils.checkGrantUser and maps the remaining data with the inherited field
 * mapping. It then rebuilds thirdpart_corp_id_list without duplicate entries. Posting goes through
 * ALiTripPushCommonInvoke, which adds the app key and token.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 阿里商旅 人员相关
 * 已经继承ALiTripPushCommonInvoke，函数已经处理了appkey和token,所以推送函数直接调用前面函数即可
 */
@SdkDeprecated
public class ALiTripSyncUserInvoke extends ALiTripPushCommonInvoke {

    @Override
    public Object fieldmapping(Object datas) {
        String server = Supplier.ALI.name();
        Object grantData = SyncUserUtils.checkGrantUser(server, datas, tripSyncLogParam);
        // A null grant result means there is nothing to push, and null is passed on.
        if (grantData == null){
            return grantData;
        }
        Object mapped = super.fieldmapping(grantData);
        if(!(mapped instanceof JSONObject)){
            return mapped;
        }
        JSONObject json = (JSONObject) mapped;
        // 首先判断集合中是否存在相同数据，若存在则删除集合内数据再循环处理
        JSONArray oldThirdpartCorpIdList = json.getJSONArray("thirdpart_corp_id_list");
        if(oldThirdpartCorpIdList == null || oldThirdpartCorpIdList.isEmpty()) {
            return mapped;
        }
        json.remove("thirdpart_corp_id_list");
        HashSet<String> set = new HashSet<>();
        String leaveStatusStr = "";
        // Entries are deduplicated by their thirdpart_corp_id^position_level pair. The first
        // non-blank leave_status seen is later applied to every rebuilt entry.
        for (Object item : oldThirdpartCorpIdList) {
            if(!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject obj = (JSONObject) item;
            String str = obj.getString("thirdpart_corp_id") + "^" + obj.getString("position_level");
            set.add(str);
            if (StringUtils.isBlank(leaveStatusStr)) {
                leaveStatusStr = obj.getString("leave_status");
            }
        }
        // Example: items (A,1,x), (A,1,y), (-1,2,z) give a single entry A/1 with leave_status x,
        // because the -1 corp id is dropped. Output order follows HashSet iteration, not input
        // order.
        JSONArray newThirdpartCorpIdList = new JSONArray();
        for (String s : set) {
            JSONObject jsonObject = new JSONObject();
            String[] parts = s.split("\\^");
            if(parts.length > 0) {
                if("-1".equals(parts[0])) {
                    continue;
                }
                jsonObject.put("thirdpart_corp_id", parts[0]);
            } else {
                jsonObject.put("thirdpart_corp_id", "");
            }
            if(parts.length > 1) {
                jsonObject.put("position_level", parts[1]);
            } else {
                jsonObject.put("position_level", "");
            }
            jsonObject.put("leave_status", leaveStatusStr);
            newThirdpartCorpIdList.add(jsonObject);
        }
        json.put("thirdpart_corp_id_list", newThirdpartCorpIdList);
        return mapped;
    }
}
