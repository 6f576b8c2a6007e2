/*
 * Syncs users to the GAODE supplier, filtering the pulled data through
 * SyncUserUtils.checkGrantUser before the parent field mapping. When the check returns null,
 * mapping stops and null is returned.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 高德用户同步接口类
 *
 */
@SdkDeprecated
public class GtripSyncUserInvoke extends GtripCommonInvoke {

    @Override
    public Object fieldmapping(Object datas) {
        // 判断是否授权用户
        String serverName = Supplier.GAODE.name();
        Object grantData = SyncUserUtils.checkGrantUser(serverName, datas, tripSyncLogParam);
        if (grantData == null) {// 未授权用户无需同步
            return null;
        }
        return super.fieldmapping(grantData);
    }
}
