/*
 * Single sign-on for the CHENGXI supplier on the shared CTrip login flow; it supplies only the
 * server key and wraps the params fieldmap record as query criteria.
 */
package kd.fi.er.business.trip.v2.server.cxtrip;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.common.CTripCommonLoginInvoke;

/**
 * @Description 携程单点登录
 */
public class CXTripLoginInvoke extends CTripCommonLoginInvoke {


    @Override
    public String server() {
        return Supplier.CHENGXI.getValue();
    }

    @Override
    public Object querycriteria() {
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }

}
