/*
 * Single-sign-on login for the TRIPBIZ supplier, reusing the common login flow. It supplies the
 * supplier value and uses the field mapping from params as the only query criterion.
 */
package kd.fi.er.business.trip.v2.server.tripbiz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.common.CTripCommonLoginInvoke;

/**
 * @Description:
 * 商旅单点登录
 */
public class TripBizLoginInvoke extends CTripCommonLoginInvoke {

    @Override
    public String server() { return Supplier.TRIPBIZ.getValue();
    }

    @Override
    public Object querycriteria() {
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }
}
