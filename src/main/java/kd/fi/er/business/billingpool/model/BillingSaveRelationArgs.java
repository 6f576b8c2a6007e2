/*
 * The billing pool links to keep when a bill is saved or deleted.
 */
package kd.fi.er.business.billingpool.model;

import java.util.List;

/**
 * 单据保存/删除时的票据池关联关系参数
 */
public class BillingSaveRelationArgs {

    /**
     * Every setter here returns this, so an instance can be built in one chained expression, such
     * as new BillingSaveRelationArgs().settId(id).setBillNo(no).setOperateType(op).
     */
    private Long tId;
    private Long tEntryId;
    private String billNo;
    private String entityType;
    private String operateType;
    private Integer seq;
    /**
     * The list is stored as passed, not copied, so later changes to the caller's list show through
     * getBillingIds.
     */
    private List<Long> billingIds;

    public Long gettId() {
        return tId;
    }

    /**
     * gettId and settId keep the lower-case t of the field name, and because these setters return
     * this instead of void, java.beans introspection does not count them as property setters.
     */
    public BillingSaveRelationArgs settId(Long tId) {
        this.tId = tId;
        return this;
    }

    public Long gettEntryId() {
        return tEntryId;
    }

    public BillingSaveRelationArgs settEntryId(Long tEntryId) {
        this.tEntryId = tEntryId;
        return this;
    }

    public String getBillNo() {
        return billNo;
    }

    public BillingSaveRelationArgs setBillNo(String billNo) {
        this.billNo = billNo;
        return this;
    }

    public String getEntityType() {
        return entityType;
    }

    public BillingSaveRelationArgs setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getOperateType() {
        return operateType;
    }

    public BillingSaveRelationArgs setOperateType(String operateType) {
        this.operateType = operateType;
        return this;
    }

    public Integer getSeq() {
        return seq;
    }

    public BillingSaveRelationArgs setSeq(Integer seq) {
        this.seq = seq;
        return this;
    }

    public List<Long> getBillingIds() {
        return billingIds;
    }

    public BillingSaveRelationArgs setBillingIds(List<Long> billingIds) {
        this.billingIds = billingIds;
        return this;
    }
}
