/*
 * Describes one business item: its ID, number and name, whether it is reimbursed immediately, the
 * bill types it may be reimbursed on, a special bill type, and whether the reimbursement date must
 * be extracted into the detail. The boolean flags default to false and the bill type set starts
 * empty. An object built without setters therefore reports no bill types rather than null.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 业务事项信息.
 */
public class BizItemDTO implements Serializable {

    /** 业务事项ID */
    private Long bizItemId;

    /** 业务事项编码 */
    private String bizItemNumber;

    /** 业务事项名称 */
    private String bizItemName;

    /** 是否立即报销 */
    private boolean isImmediateReim;

    /** 可报销单据类型 */
    private Set<String> billTypes = new HashSet<>();

    /** 业务事项特殊单据类型 */
    private String specialbill;

    /** 是否需要提取到明细「报销日期」 */
    private boolean needExtractReimDate;

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getBizItemNumber() {
        return bizItemNumber;
    }

    public void setBizItemNumber(String bizItemNumber) {
        this.bizItemNumber = bizItemNumber;
    }

    public String getBizItemName() {
        return bizItemName;
    }

    public void setBizItemName(String bizItemName) {
        this.bizItemName = bizItemName;
    }

    public boolean isImmediateReim() {
        return isImmediateReim;
    }

    /**
     * The setter is named setImmediateReim while the field is isImmediateReim. This pairs with the
     * isImmediateReim getter as bean property immediateReim.
     */
    public void setImmediateReim(boolean immediateReim) {
        this.isImmediateReim = immediateReim;
    }

    public Set<String> getBillTypes() {
        return billTypes;
    }

    /**
     * Replaces the set entirely and may set it to null, which undoes the empty default.
     */
    public void setBillTypes(Set<String> billTypes) {
        this.billTypes = billTypes;
    }

    public String getSpecialbill() {
        return specialbill;
    }

    public void setSpecialbill(String specialbill) {
        this.specialbill = specialbill;
    }

    public boolean isNeedExtractReimDate() {
        return needExtractReimDate;
    }

    public void setNeedExtractReimDate(boolean needExtractReimDate) {
        this.needExtractReimDate = needExtractReimDate;
    }
}
