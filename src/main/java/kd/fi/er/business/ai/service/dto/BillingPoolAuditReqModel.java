/*
 * Carries the IDs of the invoice folder bills to audit in one batch. The list is stored and
 * returned as the same reference, and may be null or empty.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 批量审核票夹入参.
 */
public class BillingPoolAuditReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 票夹单ID列表 */
    private List<Long> billingPoolIds;

    public List<Long> getBillingPoolIds() {
        return billingPoolIds;
    }

    public void setBillingPoolIds(List<Long> billingPoolIds) {
        this.billingPoolIds = billingPoolIds;
    }
}
