/*
 * Holds the verification results for one bill: its ID and entity name plus a list of
 * InvoiceCheckDetail entries.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票查验结果（整单）
 */
public class InvoiceCheckResultDTO implements Serializable {

    private Long billId;

    private String entityName;

    private List<InvoiceCheckDetail> details;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the stored list itself. It is null until set, which differs from an empty list of
     * details.
     */
    public List<InvoiceCheckDetail> getDetails() {
        return details;
    }

    public void setDetails(List<InvoiceCheckDetail> details) {
        this.details = details;
    }
}
