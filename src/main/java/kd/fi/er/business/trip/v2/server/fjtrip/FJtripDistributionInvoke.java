/*
 * Sets the isDistribution flag that FJtripAccessTokenInvoke checks. It also makes querycriteria
 * return the field mapping only on the first call.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class FJtripDistributionInvoke extends FJtripCommonInvoke {
    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        params.put("isDistribution",true);
        return super.execute(params);
    }

    @Override
    public Object querycriteria() {
        // Once pageIndex is set, later calls clear the log message and return null, so only one
        // round is pushed.
        if(null != concurrentHashMap.get("pageIndex")){
            tripSyncLogParam.setMessage("");
            return null;
        }
        concurrentHashMap.put("pageIndex",1);
        // 字段映射数据对象
        return new DynamicObject[] {(DynamicObject)params.get("fieldmap")};
    }
}
