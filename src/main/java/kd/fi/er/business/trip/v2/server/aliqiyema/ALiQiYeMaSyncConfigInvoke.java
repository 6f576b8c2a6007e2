/*
 * Pushes configuration through the common signed push and processes the field-mapping object
 * exactly once per run.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 同步配置，只查询一次
 */
@SdkDeprecated
public class ALiQiYeMaSyncConfigInvoke extends ALiQiYeMaPushCommonInvoke {

    private final static Log logger = LogFactory.getLog(ALiQiYeMaSyncConfigInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {

        return super.execute(params);
    }

    @Override
    public Object batpush(Object t) {


        return super.batpush(t);
    }
    @Override
    public Object querycriteria() {
        // The pageIndex entry in the shared map marks that the single batch was already returned.
        // The first call returns the mapping object, and every later call returns null.
        if(null!=concurrentHashMap.get("pageIndex")){
            return null;
        }
        concurrentHashMap.put("pageIndex","1");
        return new DynamicObject[]{(DynamicObject) params.get("fieldmap")};
    }

}
