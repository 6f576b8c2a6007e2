/*
 * Per-thread cache that maps organization ids to IndicatBizOrgArgs built from the number and name
 * of bos_org rows. get() lazily creates one instance per thread. getBizOrgArgsFromCache serves
 * known ids from the map and fetches the rest in one query. close() detaches the instance from the
 * thread, so callers pair get() with close() in a finally block.
 */
package kd.fi.er.business.productvalue.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织缓存
 */
public class OrgCache {

    private static final ThreadLocal<OrgCache> ORG_CACHE_LOCAL = new ThreadLocal<>();

    /**
     * Filled only from query results, so an id with no bos_org row is never stored and is queried
     * again on every call.
     */
    private  Map<Long,IndicatBizOrgArgs> orgArgCahce = new HashMap<>(16);

    public static OrgCache get(){
        if (ORG_CACHE_LOCAL.get() == null){
            ORG_CACHE_LOCAL.set(new OrgCache());
        }
        return ORG_CACHE_LOCAL.get();
    }

    public Map<Long, IndicatBizOrgArgs> getBizOrgArgsFromCache(List<Long> orgIds) {
        Map<Long, IndicatBizOrgArgs> resultMap = new HashMap<>(orgIds.size());
        List<Long> noCacheOrgIds = new ArrayList<>(16);
        for (Long orgId : orgIds) {
            IndicatBizOrgArgs indicatBizOrgArgs = orgArgCahce.get(orgId);
            if (indicatBizOrgArgs != null){
                resultMap.put(orgId,indicatBizOrgArgs);
                continue;
            }
            noCacheOrgIds.add(orgId);
        }
        // When every id was cached, or the input list is empty, no query runs and the map is built
        // from the cache alone.
        if (!noCacheOrgIds.isEmpty()){
            QFilter idFilter = new QFilter("id", "in", noCacheOrgIds);
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    "bos_org","id,number,name",idFilter.toArray(),null)){
                for (Row row : dataSet) {
                    Long orgId = row.getLong("id");
                    IndicatBizOrgArgs orgArg = new IndicatBizOrgArgs(row.getString("number"), row.getString("name"), false);
                    resultMap.put(orgId,orgArg);
                    orgArgCahce.put(orgId,orgArg);
                }
            }
        }

        return resultMap;
    }

    public void close(){
        ORG_CACHE_LOCAL.remove();
    }
}
