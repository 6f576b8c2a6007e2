/*
 * Which bill's attachments to read from the invoice cloud: the bill id and number, its entity and
 * the invoice org whose cloud settings are used.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

public class QueryAttachmentReqExtParam {

    private Long billId;
    private String billNo;
    private String entityName;
    private Long orgInvoiceId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }
}
