/*
 * Pushes organisation updates through the common signed push, putting the orderby entry in the
 * shared map before the inherited run so queried rows come sorted by level, then parent, then id.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 同步组织数据
 */
@SdkDeprecated
public class ALiQiYeMaSyncOrgUpdateInvoke extends ALiQiYeMaPushCommonInvoke {

    private final static Log logger = LogFactory.getLog(ALiQiYeMaSyncOrgUpdateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        concurrentHashMap.put("orderby","level,parent,id");
        return super.execute(params);
    }

}
