/*
 * What one invoice row of a bill writes back to one billing pool record.
 */
package kd.fi.er.business.billingpool.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.exception.KDBizException;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据池回写参数：一张单据的一条发票分录对一张票据池单据的回写
 */
public class BillingWrtieBackArgs {

    /**
     * checkValid requires only billingid, tid, operateType and entityType; billno, currency,
     * tEntryid, creator, seq, accountOrg and the two reason texts may stay null.
     */
    private Long billingid;
    private Long currency;
    private BigDecimal poolreimburseamount;
    private BigDecimal offsetamount;
    private BigDecimal inoutamount;
    private String billno;
    private String entityType;
    private String operateType;
    private Long tid;
    private Long tEntryid;
    private Long creator;
    private Integer seq;
    /**
     * The four flags are primitives, so each reads false until it is set.
     */
    private boolean offset_invoice;
    private boolean mutilreimburse;
    private boolean smallReimburse;
    private boolean excessreim;
    private Long accountOrg;
    private String reasonfortransferout;
    private String nodeductionreason;
    private Map<String, Object> extMap;

    /**
     * 回写前校验必填参数：票据池单据、单据、操作类型和单据类型
     */
    public void checkValid() {
        // The checks run in a fixed order and the first failure throws, so an instance missing
        // both billingid and tid reports only billingid; a value of 0 counts as missing, just like
        // null.
        if (billingid == null || billingid == 0L) {
            throw new KDBizException("billingid is required");
        }
        if (tid == null || tid == 0L) {
            throw new KDBizException("tid is required");
        }
        // isBlank treats null, empty and whitespace-only text alike, so an operateType of "  " is
        // rejected as well.
        if (StringUtils.isBlank(operateType)) {
            throw new KDBizException("operateType is required");
        }
        if (StringUtils.isBlank(entityType)) {
            throw new KDBizException("entityType is required");
        }
        // 未传的金额按 0 处理，本次报销金额为 0 时由回写校验给出提示
        if (poolreimburseamount == null) {
            // Defaults are written into the fields themselves, and this point is reached only
            // after all four required checks pass, so after a successful checkValid the three
            // amount getters never return null, while an instance that failed validation or was
            // never checked still can.
            poolreimburseamount = BigDecimal.ZERO;
        }
        if (offsetamount == null) {
            offsetamount = BigDecimal.ZERO;
        }
        if (inoutamount == null) {
            inoutamount = BigDecimal.ZERO;
        }
    }

    public Long getBillingid() {
        return billingid;
    }

    /**
     * Setters return this for chaining, such as new
     * BillingWrtieBackArgs().setBillingid(1L).setTid(2L).setOperateType(op).setEntityType(type),
     * followed by checkValid.
     */
    public BillingWrtieBackArgs setBillingid(Long billingid) {
        this.billingid = billingid;
        return this;
    }

    public Long getCurrency() {
        return currency;
    }

    public BillingWrtieBackArgs setCurrency(Long currency) {
        this.currency = currency;
        return this;
    }

    public BigDecimal getPoolreimburseamount() {
        return poolreimburseamount;
    }

    public BillingWrtieBackArgs setPoolreimburseamount(BigDecimal poolreimburseamount) {
        this.poolreimburseamount = poolreimburseamount;
        return this;
    }

    public BigDecimal getOffsetamount() {
        return offsetamount;
    }

    public BillingWrtieBackArgs setOffsetamount(BigDecimal offsetamount) {
        this.offsetamount = offsetamount;
        return this;
    }

    public BigDecimal getInoutamount() {
        return inoutamount;
    }

    public BillingWrtieBackArgs setInoutamount(BigDecimal inoutamount) {
        this.inoutamount = inoutamount;
        return this;
    }

    public String getBillno() {
        return billno;
    }

    public BillingWrtieBackArgs setBillno(String billno) {
        this.billno = billno;
        return this;
    }

    public String getEntityType() {
        return entityType;
    }

    public BillingWrtieBackArgs setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getOperateType() {
        return operateType;
    }

    public BillingWrtieBackArgs setOperateType(String operateType) {
        this.operateType = operateType;
        return this;
    }

    public Long getTid() {
        return tid;
    }

    public BillingWrtieBackArgs setTid(Long tid) {
        this.tid = tid;
        return this;
    }

    public Long gettEntryid() {
        return tEntryid;
    }

    public BillingWrtieBackArgs settEntryid(Long tEntryid) {
        this.tEntryid = tEntryid;
        return this;
    }

    public Long getCreator() {
        return creator;
    }

    public BillingWrtieBackArgs setCreator(Long creator) {
        this.creator = creator;
        return this;
    }

    public Integer getSeq() {
        return seq;
    }

    public BillingWrtieBackArgs setSeq(Integer seq) {
        this.seq = seq;
        return this;
    }

    public boolean isOffset_invoice() {
        return offset_invoice;
    }

    public BillingWrtieBackArgs setOffset_invoice(boolean offset_invoice) {
        this.offset_invoice = offset_invoice;
        return this;
    }

    public boolean isMutilreimburse() {
        return mutilreimburse;
    }

    public BillingWrtieBackArgs setMutilreimburse(boolean mutilreimburse) {
        this.mutilreimburse = mutilreimburse;
        return this;
    }

    public boolean isSmallReimburse() {
        return smallReimburse;
    }

    public BillingWrtieBackArgs setSmallReimburse(boolean smallReimburse) {
        this.smallReimburse = smallReimburse;
        return this;
    }

    public boolean isExcessreim() {
        return excessreim;
    }

    public BillingWrtieBackArgs setExcessreim(boolean excessreim) {
        this.excessreim = excessreim;
        return this;
    }

    public Long getAccountOrg() {
        return accountOrg;
    }

    public BillingWrtieBackArgs setAccountOrg(Long accountOrg) {
        this.accountOrg = accountOrg;
        return this;
    }

    public String getReasonfortransferout() {
        return reasonfortransferout;
    }

    public BillingWrtieBackArgs setReasonfortransferout(String reasonfortransferout) {
        this.reasonfortransferout = reasonfortransferout;
        return this;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public BillingWrtieBackArgs setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
        return this;
    }

    /**
     * The map is stored as passed, with no copy, so the caller and this object share it.
     */
    public Map<String, Object> getExtMap() {
        return extMap;
    }

    /**
     * Unlike every other setter here this one returns void, so it has to be called as its own
     * statement rather than inside a chain.
     */
    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }
}
