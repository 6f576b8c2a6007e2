/*
 * Pushes users through the shared push flow. First it filters the data against the grant list
 * configured for the field mapping's server number, which is read from the inherited params map.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:
 * 人员信息同步
 */
@SdkDeprecated
public class QTripSyncUserInvoke extends QtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object fieldmapping(Object datas) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        //是否只同步指定的用户名单
        Object grantData = SyncUserUtils.checkGrantUser(server.getString("number"), datas, tripSyncLogParam);
        // A null result from the grant check stops the push: mapping is skipped and null is
        // returned.
        if (grantData == null) {
            return grantData;
        }
        return super.fieldmapping(grantData);
    }

}
