/*
 * Holds the result for one declared detail line of the invoice folder. It records which folder
 * bill and serial number the line belongs to, and the invoice's number, type, issuer, date, status
 * and amounts. It also records the business item matched to the line, or the candidates to choose
 * from. The class only stores values. The hasBizItem flag is a separate primitive and is not
 * derived from bizItemId, so whoever fills the object must keep the two in step.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 申报明细一行的业务结果.
 */
public class BillingPoolClarifyResultDTO implements Serializable {

    /** 票夹录入单 ID */
    private Long poolId;

    /** 票夹录入单编号 */
    private String poolBillNo;

    /** 票夹明细序号 serial_no */
    private String serialNo;

    /** 发票号 invoice_no */
    private String invoiceNo;

    /** 发票总金额（含税合计） */
    private BigDecimal totalAmount;

    /** 原币待报销 ori_balance_amount */
    private BigDecimal oriBalanceAmount;

    /** 发票类型 ID */
    private Long invoiceTypeId;

    /** 发票类型名称 */
    private String invoiceTypeName;

    /** 开票企业名称 */
    private String makeOutcompName;

    /** 开票日期 invoice_date */
    private Date invoiceDate;

    /** 发票状态 bill_status */
    private String billStatus;

    /** 是否匹配到业务事项 */
    private boolean hasBizItem;

    /** 业务事项 ID */
    private Long bizItemId;

    /** 业务事项名称 */
    private String bizItemName;

    /** 候选业务事项列表 */
    private List<BizItemDTO> candidateBizItems;

    public Long getPoolId() { return poolId; }
    public void setPoolId(Long poolId) { this.poolId = poolId; }

    public String getPoolBillNo() { return poolBillNo; }
    public void setPoolBillNo(String poolBillNo) { this.poolBillNo = poolBillNo; }

    public String getSerialNo() { return serialNo; }
    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }

    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }

    /**
     * The tax-inclusive total and the original-currency amount awaiting reimbursement are stored
     * separately. Nothing here derives one from the other, so both must be set.
     */
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }

    public BigDecimal getOriBalanceAmount() { return oriBalanceAmount; }
    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) { this.oriBalanceAmount = oriBalanceAmount; }

    public Long getInvoiceTypeId() { return invoiceTypeId; }
    public void setInvoiceTypeId(Long invoiceTypeId) { this.invoiceTypeId = invoiceTypeId; }

    public String getInvoiceTypeName() { return invoiceTypeName; }
    public void setInvoiceTypeName(String invoiceTypeName) { this.invoiceTypeName = invoiceTypeName; }

    public String getMakeOutcompName() { return makeOutcompName; }
    public void setMakeOutcompName(String makeOutcompName) { this.makeOutcompName = makeOutcompName; }

    /**
     * The invoice date is a mutable java.util.Date held by reference, so changing the returned
     * object changes this record.
     */
    public Date getInvoiceDate() { return invoiceDate; }
    public void setInvoiceDate(Date invoiceDate) { this.invoiceDate = invoiceDate; }

    public String getBillStatus() { return billStatus; }
    public void setBillStatus(String billStatus) { this.billStatus = billStatus; }

    /**
     * This is a primitive boolean, so it is false until set. The accessor is named isHasBizItem,
     * which bean tools that strip the is prefix read as property hasBizItem.
     */
    public boolean isHasBizItem() { return hasBizItem; }
    public void setHasBizItem(boolean hasBizItem) { this.hasBizItem = hasBizItem; }

    public Long getBizItemId() { return bizItemId; }
    public void setBizItemId(Long bizItemId) { this.bizItemId = bizItemId; }

    public String getBizItemName() { return bizItemName; }
    public void setBizItemName(String bizItemName) { this.bizItemName = bizItemName; }

    /**
     * The candidate list is stored and returned by reference. It stays null unless set, even when
     * hasBizItem is false.
     */
    public List<BizItemDTO> getCandidateBizItems() { return candidateBizItems; }
    public void setCandidateBizItems(List<BizItemDTO> candidateBizItems) { this.candidateBizItems = candidateBizItems; }
}
