/*
 * One invoice as the invoice cloud returns it.
 */
package kd.fi.er.common.model.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * One invoice as the invoice cloud returns it (JSON property names), with its lines, travellers and
 * tax paid proof lines; also carries what the import adds: currency, check message and remarks.
 */
public class InvoiceVO {

    /**
     * Identifies the invoice in the invoice cloud; AttachVo.serialNo holds the same kind of number
     * to tie an attachment to its invoice.
     */
    private String serialNo;
    /**
     * A string code, so tests against a type must use equals, not ==.
     */
    private String invoiceType;
    private String invoiceNo;
    /**
     * A mutable java.util.Date that getInvoiceDate returns as the very object held here, so a
     * caller that changes it changes this invoice too.
     */
    private Date invoiceDate;
    /**
     * Boxed, so null until set; code that reads it must handle null.
     */
    private Long currencyId;
    /**
     * The money fields are BigDecimal and null when absent; nothing here keeps them consistent, so
     * for an amount of 100 and tax of 13 a total of 113 holds only if it was set that way.
     */
    private BigDecimal totalAmount;
    private BigDecimal invoiceAmount;
    private BigDecimal taxAmount;
    private BigDecimal totalTaxAmount;
    private BigDecimal taxRate;
    /**
     * Up to five more rates, kept as unparsed strings unlike the BigDecimal taxRate above, so a
     * reader must convert them and cope with null or text that is not a number.
     */
    private String taxRate1;
    private String taxRate2;
    private String taxRate3;
    private String taxRate4;
    private String taxRate5;
    /**
     * Stored as given; this class derives neither from the other amounts.
     */
    private BigDecimal oriBalanceAmount;
    private BigDecimal otherTotalTaxAmount;
    /**
     * Kept apart from totalAmount; nothing here adds these into it or takes them out of it.
     */
    private BigDecimal airportConstructionFee;
    private BigDecimal insurancePremium;
    /**
     * Rate, amount and current amount of withholding are independent fields: a rate of 0.03 on 100
     * does not yield 3 here unless someone sets it.
     */
    private BigDecimal withholdingTaxRate;
    private BigDecimal withholdingTaxAmount;
    private BigDecimal curWithholdingTaxAmount;
    /**
     * Party and passenger names and numbers are plain strings stored as sent, with no trimming or
     * validation.
     */
    private String invoicingPartyName;
    private String fillingUnit;
    private String passengerName;
    private String customerIdentityNum;
    /**
     * Both may be set or both null; nothing here requires exactly one of them.
     */
    private String flightNum;
    private String trainNum;
    /**
     * The grade and its name are stored separately; setting one neither fills nor checks the
     * other.
     */
    private String seatGrade;
    private String seatGradeName;
    /**
     * Travel times are strings in the form they arrive, unlike the Date invoiceDate, so comparing
     * or sorting them needs parsing first.
     */
    private String airTime;
    private String departureTime;
    private String trainTime;
    private String time;
    private String trip;
    private String ticketChanges;
    /**
     * The proof number of the invoice as a whole; its lines are in taxPaidProofItems below.
     */
    private String taxPaidProofNo;
    private String remark;
    /**
     * Free text that this class never builds or appends to; each setter replaces the whole string.
     */
    private String quotaRemark;
    private String validateMessage;
    /**
     * Primitive, so false until set; this class never derives it from the items.
     */
    private boolean invoiceItemEqual;
    /**
     * The lists are null until set, not empty, and their getters return the held list itself, so
     * callers must check for null and any add or remove changes this invoice.
     */
    private List<InvoiceItemVO> items;
    private List<TravelerInfo> travelerList;
    private List<TaxPaidProofItem> taxPaidProofItems;
    /**
     * invoiceCode, buyer and seller fields and checkStatus are strings kept exactly as received.
     */
    private String invoiceCode;
    private String buyerName;
    private String buyerTaxNo;
    private String salerName;
    private String checkStatus;
    /**
     * Primitive, so an invoice on which the flag was never set reads false, the same as one marked
     * not deductible.
     */
    private boolean canBeDeduction;
    /**
     * One entry per check result; like the other lists it may be null rather than empty.
     */
    private List<VerifyResultInfo> verifyResult;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the caller's Date object, so later changes to it show in this invoice.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxRate1() {
        return taxRate1;
    }

    /**
     * No parsing or check is done: any string, null included, is stored.
     */
    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(String taxRate2) {
        this.taxRate2 = taxRate2;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(String taxRate3) {
        this.taxRate3 = taxRate3;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public void setTaxRate4(String taxRate4) {
        this.taxRate4 = taxRate4;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public void setTaxRate5(String taxRate5) {
        this.taxRate5 = taxRate5;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getWithholdingTaxRate() {
        return withholdingTaxRate;
    }

    public void setWithholdingTaxRate(BigDecimal withholdingTaxRate) {
        this.withholdingTaxRate = withholdingTaxRate;
    }

    public BigDecimal getWithholdingTaxAmount() {
        return withholdingTaxAmount;
    }

    public void setWithholdingTaxAmount(BigDecimal withholdingTaxAmount) {
        this.withholdingTaxAmount = withholdingTaxAmount;
    }

    public BigDecimal getCurWithholdingTaxAmount() {
        return curWithholdingTaxAmount;
    }

    public void setCurWithholdingTaxAmount(BigDecimal curWithholdingTaxAmount) {
        this.curWithholdingTaxAmount = curWithholdingTaxAmount;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getQuotaRemark() {
        return quotaRemark;
    }

    public void setQuotaRemark(String quotaRemark) {
        this.quotaRemark = quotaRemark;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public boolean isInvoiceItemEqual() {
        return invoiceItemEqual;
    }

    public void setInvoiceItemEqual(boolean invoiceItemEqual) {
        this.invoiceItemEqual = invoiceItemEqual;
    }

    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * Stores the given list without copying it, so the caller and this invoice share one list
     * afterwards.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    public List<TravelerInfo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<TravelerInfo> travelerList) {
        this.travelerList = travelerList;
    }

    public List<TaxPaidProofItem> getTaxPaidProofItems() {
        return taxPaidProofItems;
    }

    public void setTaxPaidProofItems(List<TaxPaidProofItem> taxPaidProofItems) {
        this.taxPaidProofItems = taxPaidProofItems;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * The invoice cloud's own flag: whether the invoice's input tax can be deducted.
     */
    public boolean isCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public List<VerifyResultInfo> getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }
}
