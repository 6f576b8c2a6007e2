/*
 * Pushes a travel request to the GAODE supplier through GtripCommonInvoke, then keeps the local
 * mapping between the request bill and the supplier's record id in step. The parent's results are
 * scanned for the first successful one, and its data is read as the outside id. A status of 1 then
 * replaces the mapping for this bill, while a status of 0 deletes it once any push has succeeded.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class GtripSyncReqInvoke extends GtripCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncReqInvoke.class);


    @Override
    public Object execute(Map<String, Object> params) {
        List execute = (List) super.execute(params);
        Long outDataId = 0L;
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        Boolean syncSuccess = false;
        // Only the first result whose result flag is true is used. The loop breaks after it even
        // when its data is not a number, which leaves outDataId at 0 while syncSuccess stays true.
        for (Object o : execute) {
            JSONObject resultData = (JSONObject) o;
            if (!resultData.getBoolean("result")) {
                continue;
            }
            try {
                syncSuccess = true;
                outDataId = Long.parseLong(resultData.getString("data"));
            } catch (Exception e) {
                logger.error("GtripSyncReqInvoke outDataId转换报错");
            }
            break;
        }
        // The bill id comes from the id parameter and defaults to 0 when it is absent; a
        // non-numeric value makes parseLong throw.
        long innerdataid = Long.parseLong(String.valueOf(params.getOrDefault("id", "0")));//出差申请单单据id
        String status = (String) params.getOrDefault("status", "1");
        // A mapping is written only for status 1 with a nonzero parsed id, so a failed or
        // unparsable push leaves the existing mapping untouched.
        if ("1".equals(status) && null != outDataId && outDataId !=0) {
            DynamicObject fieldmap = (DynamicObject) params.get("fieldmap");
            String function = fieldmap.getDynamicObject("function").getString("number");
            TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(function, Supplier.GAODE.name());
            tripSyncDataMappingObj.setNumber((String) params.getOrDefault("billno", ""));
            tripSyncDataMappingObj.setInnerdataid(innerdataid);
            tripSyncDataMappingObj.setOutdataid(outDataId);
            dataMappingList.add(tripSyncDataMappingObj);
            // 删除原有的映射关系数据，保存新的映射关系数据
            TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
        } else if ("0".equals(status) && syncSuccess) {
            // For status 0, every GAODE mapping row of this bill is deleted, matched on server and
            // innerdataid rather than on the outside id.
            DeleteServiceHelper.delete("er_tripsync_datamapping",
                    new QFilter[]{
                            new QFilter("server", "=", Supplier.GAODE.getValue()),
                            new QFilter("innerdataid", "=", innerdataid)
                    });
        }
        return execute;
    }
}
