/*
 * Binds the checking-bill image flow to XIECHENG while doing no work: handleFieldValue returns an
 * empty list, convert and process return null, and saveInfos does nothing.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CTripCheckingBillImageInvoke extends AbstractCheckingBillImageInvoke {
    @Override
    public List<DynamicObject> handleFieldValue(List models, ErOrm dao) {
        // Returns the shared immutable empty list, so callers cannot add elements to it.
        return Collections.emptyList();
    }

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object convert(Object o) {
        return null;
    }

    @Override
    protected void saveInfos(Object infos) {

    }

    @Override
    protected Object process(Map params) {
        return null;
    }
}
