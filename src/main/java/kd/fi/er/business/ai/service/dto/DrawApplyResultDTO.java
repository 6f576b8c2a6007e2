/*
 * Reports the outcome of bringing in one application bill: the bill's ID, number and type, whether
 * it succeeded, and a failure message. The success flag is a boxed Boolean, so a reader sees null
 * when no outcome was recorded. No tie between failMessage and the flag is enforced here.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 带出申请单的单条结果
 */
public class DrawApplyResultDTO implements Serializable {

    private Long applyBillId;

    private String applyBillNo;

    private String applyBillType;

    private Boolean success;

    private String failMessage;

    public Long getApplyBillId() {
        return applyBillId;
    }

    public void setApplyBillId(Long applyBillId) {
        this.applyBillId = applyBillId;
    }

    public String getApplyBillNo() {
        return applyBillNo;
    }

    public void setApplyBillNo(String applyBillNo) {
        this.applyBillNo = applyBillNo;
    }

    public String getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(String applyBillType) {
        this.applyBillType = applyBillType;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
