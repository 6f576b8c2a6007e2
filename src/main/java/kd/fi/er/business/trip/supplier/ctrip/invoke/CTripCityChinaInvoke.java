/*
 * Runs the base city sync for XIECHENG under the function name "tripCityInvoke", changing only the
 * request parameters. convert and saveInfos hand off to the base class unchanged.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.AbstractCityInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CTripCityChinaInvoke extends AbstractCityInvoke {

    private static Log logger = LogFactory.getLog(CTripCityChinaInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ?> params) throws TripException {
        // Copies the caller's parameters into a new map so the original is left untouched, and
        // treats a null map as empty. "all" is then forced to "false", overriding any value the
        // caller passed.
        Map<String, Object> tmpParam = Maps.newHashMapWithExpectedSize(16);
        if (params != null) {
            tmpParam.putAll(params);
        }
        tmpParam.put("all", "false");
        return super.process(tmpParam);
    }

    @Override
    protected Object convert(JSONObject jsonObject) throws TripException {
        return super.convert(jsonObject);
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        super.saveInfos(infos);
    }
}
