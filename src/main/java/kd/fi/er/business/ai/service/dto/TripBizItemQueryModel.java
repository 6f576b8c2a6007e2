/*
 * Identifies the trip apply bill to check by its id and entity type; both stay null until the
 * setters run, and neither is validated.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 出差申请 业务校验结构
 */
public class TripBizItemQueryModel implements Serializable {

    /**
     * 申请单id
     */
    private Long billId;

    /**
     * 申请单类型
     */
    private String entityType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

}
