/*
 * Older request for the page that edits one invoice: its serial number, the tax number, the ticket
 * parameter of the organisation's cloud settings and the organisation.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class EditInvoiceIframeReqParam {
    private String serialNo;
    private String taxRegNum;
    private String ticketParam;
    private Long orgId;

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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
