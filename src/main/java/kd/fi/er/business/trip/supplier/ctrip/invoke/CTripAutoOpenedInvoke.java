/*
 * Binds XIECHENG to the auto-open account flow. The inner-data, convert and push steps all return
 * null, so no data, payload or push result is produced.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import kd.fi.er.business.trip.service.function.AbstractAutoOpenedInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 携程账户新增（废弃）
 */
@SdkDeprecated
public class CTripAutoOpenedInvoke extends AbstractAutoOpenedInvoke {

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object getInnerData() {
        return null;
    }

    @Override
    protected Object convert(Object info) {
        return null;
    }

    @Override
    protected String batPushProcess(Object object) {
        return null;
    }
}
