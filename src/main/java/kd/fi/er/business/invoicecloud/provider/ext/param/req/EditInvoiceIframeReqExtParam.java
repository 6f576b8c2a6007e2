/*
 * Carries the serial number, tax registration number, ticket parameter and organisation needed to
 * request an iframe link for editing an invoice.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import kd.fi.er.common.invoice.ext.InvoiceExtParam;

/**
 * 获取编辑发票的iframe链接的请求对象
 */
public class EditInvoiceIframeReqExtParam extends InvoiceExtParam {
    /**
     * 1、入参是发票serialNo
     */
    private String serialNo;
    /**
     * 2、入参由服务方使用的发票系统的授权码
     */
    private String taxRegNum;
    /**
     * 3、发票系统必要的参数
     */
    private String ticketParam;
    /**
     * 4. 组织
     */
    private Long orgId;

    /**
     * Holds one serial number as a single string.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    /**
     * Boxed Long, so an unset organisation is null rather than zero.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
