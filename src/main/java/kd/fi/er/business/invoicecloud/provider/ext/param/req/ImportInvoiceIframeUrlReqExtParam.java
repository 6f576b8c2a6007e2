/*
 * Carries the inputs for requesting an iframe link to import invoices. These are the tax
 * registration number, bill id and number, and invoice organisation. It also holds the two entity
 * names used by the callback, a serial number and an operation mode. All values are stored as
 * given, with no defaults, so anything unset is null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 获取导入发票的iframe链接的请求对象
 */
public class ImportInvoiceIframeUrlReqExtParam extends InvoiceExtParam {
    /**
     * 1、入参为授权码
     */
    private String taxRegNum;
    /**
     * 2、单据上关联的单据id
     */
    private String billId;
    /**
     *  单据编号
     */
    private String billNo;
    /**
     * 3、对应的发票组织id
     */
    private Long invoiceCompanyId;

    /**
     * 4、导入卡券iframe回调的entityName
     */
    private String entityName;
    /**
     * 5、table 卡券iframe回调的dataEntityName
     */
    private String dataEntityName;

    /**
     * 6、serialNo
     */
    private String serialNo;

    /**
     * 7、optMode
     */
    private String optMode;
    /**
     * 获取授权码
     * @return
     */
    public String getTaxRegNum() {
        return taxRegNum;
    }

    /**
     * No trimming or empty check, so null and an empty string reach the consumer as different
     * values.
     */
    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * 获取单据上的id
     * @return
     */
    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * 获取invoiceCompanyId
     * @return
     */
    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    /**
     * Boxed Long, so null means no organisation was given.
     */
    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    /**
     * 获取entityName
     * @return
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * Both entity names are kept as plain strings and passed to the callback side as the caller
     * set them.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 获取dataEntityName
     * @return
     */
    public String getDataEntityName() {
        return dataEntityName;
    }

    public void setDataEntityName(String dataEntityName) {
        this.dataEntityName = dataEntityName;
    }

    /**
     * Holds a single string; this class does not split or validate it.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getOptMode() {
        return optMode;
    }

    /**
     * optMode has no default, so it is null until set.
     */
    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
