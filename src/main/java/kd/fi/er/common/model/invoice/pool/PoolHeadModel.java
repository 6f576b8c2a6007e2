/*
 * The head of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 票据池单据表头信息
 */
public class PoolHeadModel {

    /**
     * The three identifiers are independent Strings; nothing here checks their format or that they
     * fit together.
     */
    private String serialNo;
    private String invoiceNo;
    private String invoiceCode;
    private Date invoiceDate;
    private Long invoiceTypeId;
    /**
     * The source, status, red flag and special mark are all free Strings rather than enums or
     * booleans, so the allowed values are up to the callers and are compared as text.
     */
    private String invoiceFrom;
    private String invoiceStatus;
    private String isRed;
    private String specialTypeMark;
    /**
     * Two currency ids that are held apart; nothing here copies one into the other or checks that
     * they match.
     */
    private Long invoiceCurrencyId;
    private Long currencyId;
    /**
     * All Long ids here start null; there is no primitive default of zero for them.
     */
    private Long applierId;
    private Long gatherId;
    private Long companyId;
    private Long costCompanyId;
    private Long costDeptId;
    private Long orgId;
    private Long validateOrgId;
    private Long billPoolTypeId;
    private Long billTypeId;
    private Long bizItemId;
    private Long projectTypeId;
    /**
     * The list is stored as given, without a copy, and is null until set.
     */
    private List<Long> projectower;
    /**
     * countryId and countryStr are set independently; the text is not derived from the id.
     */
    private Long countryId;
    private String countryStr;
    /**
     * These Dates are mutable and are returned as the same object, so changing one through a
     * getter changes this head.
     */
    private Date billCreateTime;
    private Date expiryPayDate;
    private Date expectedReimburseDate;
    private Date reimDate;
    /**
     * A primitive int that defaults to 0, so an unset value cannot be told apart from an explicit
     * 0, and no range is enforced.
     */
    private int monthNum;
    private String reimburseType;
    /**
     * The four flags are primitive booleans, false by default and never null; their getters use
     * the is prefix.
     */
    private boolean expenseSync;
    private boolean mutilReimburse;
    private boolean offsetExpense;
    private boolean offset_invoice;
    /**
     * The balance and used amounts are stored separately; neither one is updated when the other
     * changes.
     */
    private BigDecimal oriBalanceAmount;
    private BigDecimal oriUsedAmount;
    /**
     * relBill and relBillType are plain Strings and are set independently of each other.
     */
    private String relBill;
    private String relBillType;
    /**
     * The related apply number and type are kept apart; nothing here requires that both be set
     * together.
     */
    private String relatedApplyNo;
    private String relatedApplyType;
    /**
     * Kept as a plain String with no format check.
     */
    private String alipayNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getIsRed() {
        return isRed;
    }

    public void setIsRed(String isRed) {
        this.isRed = isRed;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getGatherId() {
        return gatherId;
    }

    public void setGatherId(Long gatherId) {
        this.gatherId = gatherId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getValidateOrgId() {
        return validateOrgId;
    }

    public void setValidateOrgId(Long validateOrgId) {
        this.validateOrgId = validateOrgId;
    }

    public Long getBillPoolTypeId() {
        return billPoolTypeId;
    }

    public void setBillPoolTypeId(Long billPoolTypeId) {
        this.billPoolTypeId = billPoolTypeId;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public Long getProjectTypeId() {
        return projectTypeId;
    }

    public void setProjectTypeId(Long projectTypeId) {
        this.projectTypeId = projectTypeId;
    }

    public List<Long> getProjectower() {
        return projectower;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setProjectower(List<Long> projectower) {
        this.projectower = projectower;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getCountryStr() {
        return countryStr;
    }

    public void setCountryStr(String countryStr) {
        this.countryStr = countryStr;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public Date getExpiryPayDate() {
        return expiryPayDate;
    }

    public void setExpiryPayDate(Date expiryPayDate) {
        this.expiryPayDate = expiryPayDate;
    }

    public Date getExpectedReimburseDate() {
        return expectedReimburseDate;
    }

    public void setExpectedReimburseDate(Date expectedReimburseDate) {
        this.expectedReimburseDate = expectedReimburseDate;
    }

    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    public int getMonthNum() {
        return monthNum;
    }

    /**
     * Accepts any int, including zero and negative values, without a check.
     */
    public void setMonthNum(int monthNum) {
        this.monthNum = monthNum;
    }

    public String getReimburseType() {
        return reimburseType;
    }

    public void setReimburseType(String reimburseType) {
        this.reimburseType = reimburseType;
    }

    public boolean isExpenseSync() {
        return expenseSync;
    }

    public void setExpenseSync(boolean expenseSync) {
        this.expenseSync = expenseSync;
    }

    public boolean isMutilReimburse() {
        return mutilReimburse;
    }

    public void setMutilReimburse(boolean mutilReimburse) {
        this.mutilReimburse = mutilReimburse;
    }

    public boolean isOffsetExpense() {
        return offsetExpense;
    }

    public void setOffsetExpense(boolean offsetExpense) {
        this.offsetExpense = offsetExpense;
    }

    public boolean isOffset_invoice() {
        return offset_invoice;
    }

    /**
     * The underscore carries over into both accessor names, isOffset_invoice and
     * setOffset_invoice.
     */
    public void setOffset_invoice(boolean offset_invoice) {
        this.offset_invoice = offset_invoice;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    /**
     * Stored as given, with no scale or rounding applied.
     */
    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public BigDecimal getOriUsedAmount() {
        return oriUsedAmount;
    }

    public void setOriUsedAmount(BigDecimal oriUsedAmount) {
        this.oriUsedAmount = oriUsedAmount;
    }

    public String getRelBill() {
        return relBill;
    }

    public void setRelBill(String relBill) {
        this.relBill = relBill;
    }

    public String getRelBillType() {
        return relBillType;
    }

    public void setRelBillType(String relBillType) {
        this.relBillType = relBillType;
    }

    public String getRelatedApplyNo() {
        return relatedApplyNo;
    }

    public void setRelatedApplyNo(String relatedApplyNo) {
        this.relatedApplyNo = relatedApplyNo;
    }

    public String getRelatedApplyType() {
        return relatedApplyType;
    }

    public void setRelatedApplyType(String relatedApplyType) {
        this.relatedApplyType = relatedApplyType;
    }

    public String getAlipayNo() {
        return alipayNo;
    }

    public void setAlipayNo(String alipayNo) {
        this.alipayNo = alipayNo;
    }
}
