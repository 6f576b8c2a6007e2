/*
 * Pushes employees to the TRIPBIZ supplier. The data is first narrowed to that supplier's granted
 * user list, and the parent mapping runs only when something is left.
 */
package kd.fi.er.business.trip.v2.server.tripbiz;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

/**
 * @Description:
 * 同步员工
 */
public class TripBizUserInvoke extends PushInvoke {

    @Override
    public Object fieldmapping(Object datas) {
        // Null input is returned as is, without calling the grant check.
        if (datas == null) {
            return datas;
        }
        String serverName = Supplier.TRIPBIZ.getValue();
        //是否只同步指定的用户名单
        Object data = SyncUserUtils.checkGrantUser(serverName, datas, tripSyncLogParam);
        // Null from the grant check means nothing should be pushed, so the parent mapping is
        // skipped.
        if (data == null) {
            return data;
        }
        return super.fieldmapping(data);
    }
}
