/*
 * How a company finds its invoice-cloud settings (er_bd_kdinvoicecloudcfg, enabled records only).
 * orgPattern: each company has its own record (org = the company). groupPattern: a company's own
 * record when it has one, otherwise the group's shared record (the enabled record without org).
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;

public enum InvoiceConfigPattern {
    orgPattern,
    groupPattern;

    /**
     * The company's settings, or null when there are none.
     */
    public InvoiceCloudCfgBO getConfig(Long companyId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(KingdeeInvoiceCloudConfig.METADATA_NUMBER,
                new QFilter[] {new QFilter("org.id", "=", companyId), enabled()});
        if (config == null && this == groupPattern) {
            config = BusinessDataServiceHelper.loadSingleFromCache(KingdeeInvoiceCloudConfig.METADATA_NUMBER,
                    new QFilter[] {new QFilter("org", "is null", null), enabled()});
        }
        return ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
    }

    /**
     * Whether some company can find settings: any enabled record, or for the group pattern the
     * group's record.
     */
    public boolean existConfig() {
        QFilter[] filters = this == groupPattern ? new QFilter[] {new QFilter("org", "is null", null), enabled()}
                : new QFilter[] {enabled()};
        return QueryServiceHelper.exists(KingdeeInvoiceCloudConfig.METADATA_NUMBER, filters);
    }

    private static QFilter enabled() {
        return new QFilter("enable", "=", true);
    }
}
