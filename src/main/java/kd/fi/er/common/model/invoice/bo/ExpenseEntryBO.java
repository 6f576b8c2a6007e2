/*
 * One expense (or trip item) row that an invoice import creates on a bill.
 */
package kd.fi.er.common.model.invoice.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One expense (or trip item) row that an invoice import creates on a bill: the mapped item, the
 * amounts summed from its invoice lines and the travel details taken from them.
 */
public class ExpenseEntryBO {

    /**
     * Boxed, so it is null until set; nothing in this class assigns it.
     */
    private Long entryId;
    private Long expenseItemId;
    /**
     * Held apart from expenseItemId; both can be set at once and no getter chooses between them,
     * so the caller decides which one a row uses.
     */
    private Long tripExpenseItemId;
    private Long entryCurrencyId;
    private Date happenDate;
    private String goodName;
    private String remark;
    private String itemFrom;
    /**
     * Both the type as text and its numeric id are kept; they are set separately and nothing here
     * keeps them in step.
     */
    private String invoiceType;
    private Long invoiceTypeId;
    /**
     * Plain strings; nothing here joins, splits or checks them.
     */
    private String invoiceNoUnion;
    private String invoiceCodeUnion;
    /**
     * Primitive, so false until set; the getIsSpecialInvoice and setIsSpecialInvoice pair expose
     * it under the bean property name isSpecialInvoice.
     */
    private boolean isSpecialInvoice;
    /**
     * Every amount starts null rather than zero, so code that adds to one must seed it first or
     * the BigDecimal call on it throws NullPointerException.
     */
    private BigDecimal totalAmount;
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private BigDecimal notIncludeTaxAmount;
    private BigDecimal offsetAmount;
    private BigDecimal itemInOutAmount;
    private BigDecimal airportConstructionFee;
    private Long taxClassCodeId;
    /**
     * Primitive and false by default, while the two flags below are boxed and can be null; nothing
     * in this class derives isOffset from them, so whoever sets them must also set it.
     */
    private boolean isOffset;
    private Boolean invoiceIsOffset;
    private Boolean expenseItemIsOffset;
    private boolean isPriceAndTaxSeperated;
    /**
     * The Date setters store the caller's object itself, so changing that Date afterwards changes
     * this row too.
     */
    private Date startDate;
    private Date endDate;
    private String startCity;
    private String endCity;
    /**
     * The list and map fields start empty, so their getters return a non-null collection unless a
     * setter is given null; the getters hand out the live collection, so adding to it changes this
     * row.
     */
    private List<String> wayToCities = new ArrayList<>();
    private List<String> passengers = new ArrayList<>();
    /**
     * A HashMap, so its keys come back in no fixed order; the inner sets are not created here, so
     * a caller adding a grade for a new key must put a set in first.
     */
    private Map<String, Set<String>> seatGrades = new HashMap<>();
    /**
     * Holds InvoiceItemEntryBO lines, the same element type InvoiceEntryBO keeps under
     * invoiceItemEntryBOs, despite the VOs in the name.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryVOs = new ArrayList<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getTripExpenseItemId() {
        return tripExpenseItemId;
    }

    public void setTripExpenseItemId(Long tripExpenseItemId) {
        this.tripExpenseItemId = tripExpenseItemId;
    }

    public Long getEntryCurrencyId() {
        return entryCurrencyId;
    }

    public void setEntryCurrencyId(Long entryCurrencyId) {
        this.entryCurrencyId = entryCurrencyId;
    }

    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getItemFrom() {
        return itemFrom;
    }

    public void setItemFrom(String itemFrom) {
        this.itemFrom = itemFrom;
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

    public String getInvoiceNoUnion() {
        return invoiceNoUnion;
    }

    public void setInvoiceNoUnion(String invoiceNoUnion) {
        this.invoiceNoUnion = invoiceNoUnion;
    }

    public String getInvoiceCodeUnion() {
        return invoiceCodeUnion;
    }

    public void setInvoiceCodeUnion(String invoiceCodeUnion) {
        this.invoiceCodeUnion = invoiceCodeUnion;
    }

    public boolean getIsSpecialInvoice() {
        return isSpecialInvoice;
    }

    public void setIsSpecialInvoice(boolean isSpecialInvoice) {
        this.isSpecialInvoice = isSpecialInvoice;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getNotIncludeTaxAmount() {
        return notIncludeTaxAmount;
    }

    public void setNotIncludeTaxAmount(BigDecimal notIncludeTaxAmount) {
        this.notIncludeTaxAmount = notIncludeTaxAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getItemInOutAmount() {
        return itemInOutAmount;
    }

    public void setItemInOutAmount(BigDecimal itemInOutAmount) {
        this.itemInOutAmount = itemInOutAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    /**
     * Set apart from totalAmount; nothing here adds it to or takes it from the other amounts.
     */
    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public Long getTaxClassCodeId() {
        return taxClassCodeId;
    }

    public void setTaxClassCodeId(Long taxClassCodeId) {
        this.taxClassCodeId = taxClassCodeId;
    }

    /**
     * Named getIsOffset rather than isOffset, so bean tools see the property as isOffset.
     */
    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    /**
     * May return null, unlike getIsOffset; unboxing it straight into a boolean throws
     * NullPointerException when unset.
     */
    public Boolean getInvoiceIsOffset() {
        return invoiceIsOffset;
    }

    public void setInvoiceIsOffset(Boolean invoiceIsOffset) {
        this.invoiceIsOffset = invoiceIsOffset;
    }

    public Boolean getExpenseItemIsOffset() {
        return expenseItemIsOffset;
    }

    public void setExpenseItemIsOffset(Boolean expenseItemIsOffset) {
        this.expenseItemIsOffset = expenseItemIsOffset;
    }

    /**
     * Same get/set naming as the other primitive flags; false until set.
     */
    public boolean getIsPriceAndTaxSeperated() {
        return isPriceAndTaxSeperated;
    }

    public void setIsPriceAndTaxSeperated(boolean isPriceAndTaxSeperated) {
        this.isPriceAndTaxSeperated = isPriceAndTaxSeperated;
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

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getEndCity() {
        return endCity;
    }

    public void setEndCity(String endCity) {
        this.endCity = endCity;
    }

    public List<String> getWayToCities() {
        return wayToCities;
    }

    /**
     * Stores the given list itself, not a copy; passing null makes getWayToCities return null.
     */
    public void setWayToCities(List<String> wayToCities) {
        this.wayToCities = wayToCities;
    }

    public List<String> getPassengers() {
        return passengers;
    }

    public void setPassengers(List<String> passengers) {
        this.passengers = passengers;
    }

    public Map<String, Set<String>> getSeatGrades() {
        return seatGrades;
    }

    /**
     * Replaces the whole map with the given one, keeping no entries from the old map.
     */
    public void setSeatGrades(Map<String, Set<String>> seatGrades) {
        this.seatGrades = seatGrades;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryVOs() {
        return invoiceItemEntryVOs;
    }

    /**
     * Stores the given list itself; lines added later through either reference show up in both.
     */
    public void setInvoiceItemEntryVOs(List<InvoiceItemEntryBO> invoiceItemEntryVOs) {
        this.invoiceItemEntryVOs = invoiceItemEntryVOs;
    }
}
