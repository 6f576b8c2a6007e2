/*
 * Syncs MT trip users through MTtripPushCommonInvoke, passing the pulled data through
 * SyncUserUtils.checkGrantUser before the parent field mapping; a null result from the check ends
 * mapping with null.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 美团点单 拉取用户信息
 *
 */
@SdkDeprecated
public class MTTripSyncUserInvoke extends MTtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object fieldmapping(Object datas) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // The server's own number, not a fixed supplier name, identifies the service for the grant
        // check.
        DynamicObject server = fieldmapping.getDynamicObject("server");

        // 判断是否授权用户
        Object grantData = SyncUserUtils.checkGrantUser(server.getString("number"), datas, tripSyncLogParam);
        if (grantData == null) {//未授权用户无需同步
            return grantData;
        }
        return super.fieldmapping(grantData);
    }

}
