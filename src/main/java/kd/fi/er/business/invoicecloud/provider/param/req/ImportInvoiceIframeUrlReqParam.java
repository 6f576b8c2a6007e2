/*
 * Deprecated request holder for building an invoice import iframe URL. It carries the tax
 * registration number, bill id and number, company id, entity names, serial number and an
 * operation mode. The accessors only store and return values. The SDK deprecation marks fall on
 * some accessors and not others, so the getter and setter of one field can differ.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @deprecated 已经由 kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam 替代
 */
@Deprecated
public class ImportInvoiceIframeUrlReqParam {
    private String taxRegNum;
    private String billId;
    private String billNo;
    private Long invoiceCompanyId;
    private String entityName;
    private String dataEntityName;
    private String serialNo;
    /**
     * Free text; nothing here limits which modes may be set.
     */
    private String optMode;

    public String getTaxRegNum() {
        return taxRegNum;
    }
    @SdkDeprecated
    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
    @SdkDeprecated
    public String getBillId() {
        return billId;
    }
    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @SdkDeprecated
    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    @SdkDeprecated
    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }
    @SdkDeprecated
    public String getEntityName() {
        return entityName;
    }
    @SdkDeprecated
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDataEntityName() {
        return dataEntityName;
    }

    public void setDataEntityName(String dataEntityName) {
        this.dataEntityName = dataEntityName;
    }
    /**
     * Only this setter carries the SDK deprecation mark; the matching getter below has none.
     */
    @SdkDeprecated
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getOptMode() {
        return optMode;
    }
    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }
}
