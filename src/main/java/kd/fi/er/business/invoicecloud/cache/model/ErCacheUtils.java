/*
 * Small helpers around the shared cache and the invoice-cloud settings. get/put keep text values
 * per cache region with a time to live in seconds; get reads other types from JSON text.
 * transferInvoiceCfgDyoToInvoiceCloudCfgBO turns an er_bd_kdinvoicecloudcfg record into an
 * InvoiceCloudCfgBO; the record's fields are clientid, clientsecret, encryptkey, firmname,
 * taxregnum, org (the invoice org), reimed_ci, deductibleoftaxpayer, nonoffsetcomputoutaount,
 * nonoffsetimporttaxamount, offsetonlyfrominvoice, issamewlunitinvoice and invoicecurrency.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErCacheUtils {

    private ErCacheUtils() {
    }

    /**
     * The cached value, or null when it is absent or expired.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String region, String key, Class<T> type) {
        String value = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).get(key);
        if (value == null || type == String.class) {
            return (T) value;
        }
        return JSON.parseObject(value, type);
    }

    /**
     * A null value removes the key.
     */
    public static void put(String region, String key, String value, int timeToLiveSeconds) {
        if (value == null) {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).remove(key);
        } else {
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(key, value, timeToLiveSeconds);
        }
    }

    public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject config) {
        if (config == null) {
            return null;
        }
        InvoiceCloudCfgBO bo = new InvoiceCloudCfgBO();
        bo.setClientId(config.getString("clientid"));
        bo.setClientSecret(config.getString("clientsecret"));
        bo.setEncryptKey(config.getString("encryptkey"));
        bo.setFirmname(config.getString("firmname"));
        bo.setTaxRegnum(config.getString("taxregnum"));
        bo.setInvoiceOrgId(pk(config.get("org")));
        bo.setReimedCi(config.getString("reimed_ci"));
        bo.setDeductibleoftaxpayer(config.getString("deductibleoftaxpayer"));
        bo.setNonOffsetComputOutAount(config.getString("nonoffsetcomputoutaount"));
        bo.setNonOffsetImportTaxAmount(config.getString("nonoffsetimporttaxamount"));
        bo.setOffsetOnlyFromInvoice(config.getString("offsetonlyfrominvoice"));
        bo.setIsSameWLUnitInvoice(config.getString("issamewlunitinvoice"));
        bo.setInvoiceCurrency(pk(config.get("invoicecurrency")));
        return bo;
    }

    /**
     * A reference field holds a record, or its id when read from a flat row.
     */
    private static Long pk(Object value) {
        Long id = ErCommonUtils.getPk(value);
        return id == null || id == 0L ? null : id;
    }
}
