/*
 * Carries the input for turning invoice folder bills into a reimbursement bill: the folder bill
 * IDs, the target bill entity type, references to application bills to link, and the reimbursement
 * bill ID. All four are nullable and independent. Nothing here requires the application references
 * to match the folder bills.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 票夹去单据的输入.
 */
public class BillingPoolReimburseReqModel implements Serializable {

    /**
     * 票夹单ID列表. 对应 pool_id
     */
    private List<Long> billingPoolIds;

    /**
     * 目标报销单实体类型. 对应 tar_entity_id
     */
    private String targetEntityId;

    /**
     * 申请单引用列表. 对应 apply_bill_id + apply_bill_type
     */
    private List<ApplyBillRef> applyBillRefs;

    /**
     * 报销单ID
     */
    private Long billId;

    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }

    public void setBillingPoolIds(List<Long> billingPoolIds) {
        this.billingPoolIds = billingPoolIds;
    }

    public String getTargetEntityId() {
        return targetEntityId;
    }

    public void setTargetEntityId(String targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public List<ApplyBillRef> getApplyBillRefs() {
        return applyBillRefs;
    }

    public void setApplyBillRefs(List<ApplyBillRef> applyBillRefs) {
        this.applyBillRefs = applyBillRefs;
    }

    /**
     * A boxed Long, so it is null when no reimbursement bill ID was given.
     */
    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }
}
