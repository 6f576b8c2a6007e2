/*
 * Pulls the images (bill files) of a supplier's checking bills.
 */
package kd.fi.er.business.trip.service.function;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.exception.TripException;

/**
 * Pulls the images (bill files) of a supplier's checking bills: process fetches, convert turns
 * the answer into models, handleFieldValue writes them onto records, saveInfos stores them.
 */
public abstract class AbstractCheckingBillImageInvoke {

    protected abstract String supplier();

    protected abstract Object process(Map params) throws TripException;

    protected abstract Object convert(Object value) throws TripException;

    protected abstract void saveInfos(Object infos) throws TripException;

    public abstract List<DynamicObject> handleFieldValue(List models, ErOrm dao);

    /** Fetches, converts and stores the images; returns the converted data. */
    public Object execute(Map params) throws TripException {
        Object data = convert(process(params));
        saveInfos(data);
        return data;
    }
}
