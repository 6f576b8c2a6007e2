/*
 * The globalisation settings of an organisation (er_worldconfig).
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;

/**
 * 组织的全球化配置（er_worldconfig，按组织启用）
 */
public class ErWorldConfig {

    private static final String ENTITY = "er_worldconfig";

    /**
     * 组织是否有启用的全球化配置
     */
    public static boolean hasConfig(Long orgId) {
        // An org id of null or 0 counts as having no settings, and the database is not queried at
        // all.
        if (orgId == null || orgId == 0L) {
            return false;
        }
        // Only whether an enabled record exists matters here; none of its fields are read.
        return QueryServiceHelper.exists(ENTITY, filters(orgId));
    }

    /**
     * 组织的全球化配置，没有时各开关均为关闭
     */
    public static WorldConfigBo getConfigBO(Long orgId) {
        // A null org skips the query. A null result, from that or from finding no enabled record,
        // leaves the profit-center switch false.
        DynamicObject config = orgId == null ? null
                : QueryServiceHelper.queryOne(ENTITY, "id,isprofitcenter", filters(orgId));
        return new WorldConfigBo(config != null && config.getBoolean("isprofitcenter"));
    }

    private static QFilter[] filters(Long orgId) {
        // Only the org's enabled record counts, with enable matched against the string "1".
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and(new QFilter("enable", "=", "1"));
        return new QFilter[]{filter};
    }

    private ErWorldConfig() {
    }
}
