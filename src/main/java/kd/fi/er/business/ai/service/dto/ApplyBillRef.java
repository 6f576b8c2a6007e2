/*
 * Holds one reference to an application bill as an ID plus the entity type that ID belongs to.
 * Both fields are plain mutable values with no validation, so either may be null.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 外部申请单引用
 */
public class ApplyBillRef implements Serializable {

    /** 申请单ID */
    private Long applyBillId;

    /** 申请单实体 */
    private String applyBillType;

    public Long getApplyBillId() {
        return applyBillId;
    }

    public void setApplyBillId(Long applyBillId) {
        this.applyBillId = applyBillId;
    }

    public String getApplyBillType() {
        return applyBillType;
    }

    public void setApplyBillType(String applyBillType) {
        this.applyBillType = applyBillType;
    }
}
