/*
 * Older request for deleting a bill's invoices in the invoice cloud: the bill's cloud key, the
 * invoice organisation and the bill operation the call belongs to.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

public class DeleteInvoiceReqParam {
    private String billId;
    private Long orgId;
    private BillOperationInfo billOperationInfo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }
}
