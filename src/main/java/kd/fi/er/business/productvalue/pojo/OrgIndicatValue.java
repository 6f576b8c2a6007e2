/*
 * Serializable value holder that pairs an organization id with two BigDecimal amounts, measure and
 * totalMeasure, through plain getters and setters with no validation or derived logic.
 */
package kd.fi.er.business.productvalue.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * <p>
 * 指标所属组织对象
 * </p>
 */
public class OrgIndicatValue implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable while the field set stays the
     * same.
     */
    private static final long serialVersionUID = -8940196742313434740L;

    private Long orgId;

    private BigDecimal measure;

    private BigDecimal totalMeasure;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getMeasure() {
        return measure;
    }

    public void setMeasure(BigDecimal measure) {
        this.measure = measure;
    }

    public BigDecimal getTotalMeasure() {
        return totalMeasure;
    }

    public void setTotalMeasure(BigDecimal totalMeasure) {
        this.totalMeasure = totalMeasure;
    }
}
