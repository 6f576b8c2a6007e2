/*
 * User push for the TONGCHENG supplier. fieldmapping first filters users through
 * SyncUserUtils.checkGrantUser, then the inherited push signs and posts them. Afterwards execute
 * checks every log entry. Only when none has failed does it record the earliest sync time as the
 * people sync timestamp, scoped to one organization when one is given.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class DTGTripSyncUserInvoke extends DTGCommonInvoke {

    private static final Log logger = LogFactory.getLog(DTGTripSyncUserInvoke.class);

    @Override
    public Object batpush(Object o) {
        return super.batpush(o);
    }

    @Override
    public Object fieldmapping(Object datas) {
        if (datas == null) {
            return datas;
        }
        // 经过校验后的数据
        String serverName = Supplier.TONGCHENG.name();
        Object data = SyncUserUtils.checkGrantUser(serverName, datas, tripSyncLogParam);
        // When the grant check leaves nothing, null is returned and the inherited mapping is
        // skipped.
        if (data == null) {
            return data;
        }
        return super.fieldmapping(data);
    }

    @Override
    public Object execute(Map<String, Object> params) {
        List<JSONObject> execute = (List<JSONObject>) super.execute(params);
        Date syncTime = null;
        // 判断数据是否存在失败的
        for (TripSyncLogParam syncLogParam : this.tripSyncLogParamList) {
            // Any entry with status B ends execute at once and leaves the stored timestamp
            // unchanged.
            if ("B".equals(syncLogParam.getStatus())) {
                logger.info("字段映射,updateLastsyncTamp----存在失败不更新时间戳");
                return execute;
            }
            // 取最早的同步时间
            if (null == syncTime || null != syncLogParam.getSynctime() && syncLogParam.getSynctime().before(syncTime)) {
                syncTime = syncLogParam.getSynctime();
            }
        }
        // With entryentity.dpt.id in params, the timestamp is updated for that organization only.
        // Otherwise lastsyncpeopletamp is assigned on the er_biz_info record numbered by the
        // supplier value.
        if (params.containsKey("entryentity.dpt.id") && syncTime != null) {
            Long orgId = (Long) params.get("entryentity.dpt.id");
            TripCommonUtil.updateLastsyncPeopleTampByOrg(Supplier.TONGCHENG.getValue(), orgId, syncTime);
        } else {
            if (syncTime != null) {
                DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp", new QFilter[]{
                        new QFilter("number", "=", Supplier.TONGCHENG.getValue())});
                server.set("lastsyncpeopletamp", syncTime);
                SaveServiceHelper.update(new DynamicObject[]{server});
            }
        }
        return execute;
    }

    @Override
    public String httpPost(String url, Object o) {
        // Serializes without circular-reference markers and with formatted dates, then reparses
        // with field order kept before posting.
        return HttpRetryServiceHelper.httpPost(url, JSON.parseObject(
                JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect,
                        SerializerFeature.WriteDateUseDateFormat), Feature.OrderedField));
    }
}
