/*
 * The globalisation settings of an organisation.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

/**
 * 组织的全球化配置
 */
public class WorldConfigBo {

    private final boolean enableProfitCenter;

    public WorldConfigBo(boolean enableProfitCenter) {
        this.enableProfitCenter = enableProfitCenter;
    }

    /**
     * 是否启用利润中心
     */
    public boolean enableisprofitcenter() {
        return enableProfitCenter;
    }
}
