/*
 * One invoice head row of a bill's invoice entry while invoices are imported.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.common.model.invoice.VerifyResultInfo;

/**
 * One invoice head row of a bill's invoice entry while invoices are imported: what the invoice cloud
 * returned, normalised per invoice kind, its lines, and the amounts the import works out.
 */
public class InvoiceEntryBO {

    /**
     * Boxed, so null until set; nothing in this class assigns it.
     */
    private Long entryId;
    /**
     * A plain string; nothing here checks that it is unique among the bill's rows.
     */
    private String serialNo;
    /**
     * The type code, its numeric id and its display name are three separate fields set one by one;
     * nothing here keeps them consistent with each other.
     */
    private String invoiceType;
    private Long invoiceTypeId;
    private String invoiceTypeName;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Date fields hold the caller's Date object itself, so changing it afterwards changes this
     * row.
     */
    private Date invoiceDate;
    /**
     * Boxed id of the invoice currency, null until set; nothing here compares it with the bill's
     * currency.
     */
    private Long invoiceCurrencyId;
    private String businessType;
    /**
     * Kept as the string received; no set of allowed values is enforced here.
     */
    private String checkStatus;
    private String buyerOrgName;
    /**
     * Buyer name and tax number are stored as given; no format check or match against the bill's
     * company is done here.
     */
    private String buyerTaxNo;
    private String makeOutCompanyName;
    private String invoiceGoodsName;
    /**
     * The underscore carries into getRemark_Invoice and setRemark_Invoice, so bean-based copying
     * sees the property as remark_Invoice.
     */
    private String remark_Invoice;
    /**
     * All amount fields start null, not zero; summing them needs a null check or a seeded value,
     * or the BigDecimal call throws NullPointerException.
     */
    private BigDecimal totalAmount;
    private BigDecimal taxAmount;
    /**
     * Set on its own; nothing here computes it as totalAmount minus taxAmount, so the three can
     * disagree if set inconsistently.
     */
    private BigDecimal invoiceNoTaxAmount;
    private BigDecimal inOutAmount;
    /**
     * Kept apart from the isOffset flag below; setting an amount does not set the flag, nor the
     * reverse.
     */
    private BigDecimal offsetAmount;
    private BigDecimal otherTotalTaxAmount;
    /**
     * Both airportConstructionFee and airConstFee exist with their own accessors; setting one
     * leaves the other unchanged.
     */
    private BigDecimal airportConstructionFee;
    private BigDecimal airConstFee;
    private BigDecimal insurancePremium;
    /**
     * The rate and the two withholding amounts are independent fields; none is worked out from
     * another in this class.
     */
    private BigDecimal invWithholdingTaxRate;
    private BigDecimal invWithholdingTaxAmount;
    private BigDecimal invCurWithholdingTaxAmount;
    /**
     * A string period, like the tax period on a tax paid proof line, not parsed into a date here.
     */
    private String taxPeriod;
    /**
     * Primitive flags default to false; isOffset is read through getIsOffset while the other three
     * use isX getters, so bean tools name them isOffset, canBeDeduction, mapExpenseItem and
     * linkageDetail.
     */
    private boolean isOffset;
    private boolean canBeDeduction;
    private boolean mapExpenseItem;
    private boolean linkageDetail;
    /**
     * Passenger, ID number and seat grade are each a single string per invoice, unlike
     * ExpenseEntryBO, which keeps lists of passengers and a map of seat grades.
     */
    private String passengerName;
    private String customerIDNumber;
    private String seatGrade;
    /**
     * Held as text; airTime is a string while carrierDate, startDate and endDate are Date values,
     * so comparing them needs parsing first.
     */
    private String flightTrainNums;
    private String airTime;
    private Date carrierDate;
    /**
     * Both are Date objects set separately; nothing here checks that startDate comes before
     * endDate.
     */
    private Date startDate;
    private Date endDate;
    /**
     * from and to sit beside startCity and destCity; nothing here fills one pair from the other.
     */
    private String from;
    private String to;
    private String startCity;
    private String destCity;
    /**
     * Strings kept as received; no lookup or check against a list of places happens here.
     */
    private String city;
    private String region;
    private String country;
    private String vehPlate;
    private String invoiceTripStation;
    /**
     * Free text; nothing here limits its length or content.
     */
    private String transportNote;
    /**
     * Starts as an empty list, so getVerifyResult is non-null until a setter passes null; it holds
     * one VerifyResultInfo per reported check.
     */
    private List<VerifyResultInfo> verifyResult = new ArrayList<>();
    /**
     * A HashMap with Object values, so readers must cast each value to the type its writer put in;
     * keys come back in no fixed order.
     */
    private Map<String, Object> customFields = new HashMap<>();
    /**
     * The invoice's lines, started empty; the same InvoiceItemEntryBO type that ExpenseEntryBO
     * lists, so one line object can be held by both.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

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

    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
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

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public String getInvoiceGoodsName() {
        return invoiceGoodsName;
    }

    public void setInvoiceGoodsName(String invoiceGoodsName) {
        this.invoiceGoodsName = invoiceGoodsName;
    }

    public String getRemark_Invoice() {
        return remark_Invoice;
    }

    public void setRemark_Invoice(String remark_Invoice) {
        this.remark_Invoice = remark_Invoice;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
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

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getInvWithholdingTaxRate() {
        return invWithholdingTaxRate;
    }

    public void setInvWithholdingTaxRate(BigDecimal invWithholdingTaxRate) {
        this.invWithholdingTaxRate = invWithholdingTaxRate;
    }

    public BigDecimal getInvWithholdingTaxAmount() {
        return invWithholdingTaxAmount;
    }

    public void setInvWithholdingTaxAmount(BigDecimal invWithholdingTaxAmount) {
        this.invWithholdingTaxAmount = invWithholdingTaxAmount;
    }

    public BigDecimal getInvCurWithholdingTaxAmount() {
        return invCurWithholdingTaxAmount;
    }

    public void setInvCurWithholdingTaxAmount(BigDecimal invCurWithholdingTaxAmount) {
        this.invCurWithholdingTaxAmount = invCurWithholdingTaxAmount;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    /**
     * Named with get, unlike the isX getters below for the other boolean flags.
     */
    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    /**
     * Read with the isX form, so bean tools see the property as canBeDeduction.
     */
    public boolean isCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    public boolean isLinkageDetail() {
        return linkageDetail;
    }

    public void setLinkageDetail(boolean linkageDetail) {
        this.linkageDetail = linkageDetail;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIDNumber() {
        return customerIDNumber;
    }

    public void setCustomerIDNumber(String customerIDNumber) {
        this.customerIDNumber = customerIDNumber;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    /**
     * Returns the stored Date itself; changing it through this reference changes this row.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getDestCity() {
        return destCity;
    }

    public void setDestCity(String destCity) {
        this.destCity = destCity;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getInvoiceTripStation() {
        return invoiceTripStation;
    }

    public void setInvoiceTripStation(String invoiceTripStation) {
        this.invoiceTripStation = invoiceTripStation;
    }

    public String getTransportNote() {
        return transportNote;
    }

    public void setTransportNote(String transportNote) {
        this.transportNote = transportNote;
    }

    /**
     * Returns the live list, so adding results through it changes this row.
     */
    public List<VerifyResultInfo> getVerifyResult() {
        return verifyResult;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }

    /**
     * The live map is returned; putting fields into it writes straight to this row.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Replaces the whole map; entries of the old map are not carried over.
     */
    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * Returns the live list; callers append lines to it directly.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    /**
     * Stores the given list itself; passing null makes the getter return null.
     */
    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }
}
