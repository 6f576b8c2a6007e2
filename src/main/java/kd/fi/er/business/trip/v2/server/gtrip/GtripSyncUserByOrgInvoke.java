/*
 * Runs the user sync of GtripSyncUserInvoke unchanged, so users still pass its grant check before
 * field mapping. Both overrides only delegate, and execute casts the result to a list of
 * JSONObject before returning it.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 高德同步离职人员接口类
 *
 */
@SdkDeprecated
public class GtripSyncUserByOrgInvoke extends GtripSyncUserInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncUserByOrgInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        List<JSONObject> execute = (List<JSONObject>) super.execute(params);
        return execute;
    }

    @Override
    public Object fieldmapping(Object datas) {
        return super.fieldmapping(datas);
    }
}
