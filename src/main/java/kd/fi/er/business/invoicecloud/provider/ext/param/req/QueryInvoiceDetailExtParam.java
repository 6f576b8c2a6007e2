/*
 * Carries the inputs for checking invoices: one or more comma-joined serial numbers, the taxpayer
 * number typed by the user, the payee company, the bill id and the cost-bearing organisation.
 * QueryInvoiceExtTask builds one of these per batch, copying each field from a base instance and
 * setting its own serial numbers.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 发票云需要指定的查验入参
 */
public class QueryInvoiceDetailExtParam extends InvoiceExtParam {
    private static final Log log = LogFactory.getLog(QueryInvoiceDetailExtParam.class);
    /**
     * 可以是多个serialNo, 拼接字符串用 , 分隔
     */
    private String serialNo;
    /**
     * 当用户手输信息的时候,传入用户输入的发票识别号(此处用的是：纳税人识别号)
     * （发票种类编码是01、04、10的时候，需要传入用户输入的发票识别号）
     */
    private String taxNo;
    /**
     * 1、发票收款对象
     */
    private String companyName;
    /**
     * 2、发票单据的id
     */
    private String billId;
    /**
     * 3、成本承担组织名称
     */
    private String costCompany;

    public String getSerialNo() {
        return serialNo;
    }

    /**
     * Stored as one string such as "A,B,C"; nothing here splits, trims or checks the entries.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxNo() {
        return taxNo;
    }

    /**
     * No check is made here on invoice type or format.
     */
    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    /**
     * 获取发票收款对象
     */
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * 获取成本承担组织
     */
    public String getCostCompany() {
        return costCompany;
    }

    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    /**
     * 获取关联单据标识
     */
    public String getBillId() {
        return billId;
    }

    /**
     * Kept as a string, so ids are compared textually by any consumer.
     */
    public void setBillId(String billId) {
        this.billId = billId;
    }
}
