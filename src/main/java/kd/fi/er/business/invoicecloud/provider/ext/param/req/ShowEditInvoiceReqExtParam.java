/*
 * Carries the collecting organisation and the serial number of the invoice to open for editing.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 发票系统编辑信息入参
 */
public class ShowEditInvoiceReqExtParam extends InvoiceExtParam {

    /**
     * 发票归集组织
     */
    private Long invoiceOrgId;
    /**
     * 要编辑的发票序列号
     */
    private String serialNo;

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    /**
     * Boxed Long, so null stands for no organisation given.
     */
    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    /**
     * Holds a single serial number as a string; nothing here validates it.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
