/*
 * The bill operation that an invoice cloud call belongs to: bill id, number and entity, the
 * operation, organisation and image record. async marks calls whose failure must not stop the bill
 * operation (the failure is kept in the async log instead); workflow marks calls made from a
 * workflow step.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

public class BillOperationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String billId;
    private String billNumber;
    private String billMetadataNumber;
    private String operationId;
    private Long orgId;
    private Long icpId;
    private boolean async;
    private boolean workflow;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillMetadataNumber() {
        return billMetadataNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getIcpId() {
        return icpId;
    }

    public void setIcpId(Long icpId) {
        this.icpId = icpId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }
}
