/*
 * One plane row of a checking bill (form er_planecheckingbill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;

/**
 * One plane row of a checking bill (form er_planecheckingbill).
 */
@KDTripEntity(name = "er_planecheckingbill")
public class PlaneCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    /**
     * Uses PlaneOrderModel's status enum, so a checking row takes the same three statuses as a
     * plane order. A status can be copied from an order to a row without conversion.
     */
    private PlaneOrderModel.OrderStatus orderStatus;
    private String airlineName;
    private String flightNo;
    private String cabin;
    private String cabinClass;
    private String fromCityName;
    private String toCityName;
    private Date takeOffTime;
    private Date landingtime;
    /**
     * The ticket and itinerary numbers are kept as text, so any leading zeros or letters survive
     * as given.
     */
    private String ticketNum;
    private String itinerarynum;
    private Date itinerarydate;
    private String travelername;
    /**
     * Each price part is held as a separate BigDecimal. Each stays null until its setter is
     * called, since nothing here defaults it to zero. Code that adds them up must handle null.
     */
    private BigDecimal ticketPrice;
    private BigDecimal airportPrice;
    private BigDecimal fuelPrice;
    private BigDecimal assuranceAmount;
    private BigDecimal serviceFee;
    private BigDecimal endorsementAmount;
    private BigDecimal refundAmount;
    private BigDecimal otherAmount;
    private BigDecimal discount;
    /**
     * The only field here whose KDTripField annotation carries ignore = true. It is read only by
     * addExistDataFilter and its accessors.
     */
    @KDTripField(ignore = true)
    private String sourceTravelerId;

    /**
     * Operation type B is the same value PlaneOrderModel sets. The form id er_planecheckingbill
     * repeats the KDTripEntity name and must change with it.
     */
    public PlaneCheckingBillDetailModel() {
        operationType = AbstractOrderModel.OperationType.B;
        billFormId = "er_planecheckingbill";
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // Runs the parent's filter step first. It then adds the traveller id only when it is
        // neither null nor whitespace. A value with surrounding spaces is added as stored, because
        // the trim only serves the test.
        super.addExistDataFilter(existData);
        if (sourceTravelerId != null && !sourceTravelerId.trim().isEmpty()) {
            existData.getUserFilter().add(sourceTravelerId);
        }
    }

    /**
     * May return null when no status has been set.
     */
    public PlaneOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(PlaneOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public void setCabin(String cabin) {
        this.cabin = cabin;
    }

    public void setCabinClass(String cabinClass) {
        this.cabinClass = cabinClass;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public void setTakeOffTime(Date takeOffTime) {
        this.takeOffTime = takeOffTime;
    }

    public void setLandingtime(Date landingtime) {
        this.landingtime = landingtime;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public void setItinerarynum(String itinerarynum) {
        this.itinerarynum = itinerarynum;
    }

    public void setItinerarydate(Date itinerarydate) {
        this.itinerarydate = itinerarydate;
    }

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getAirportPrice() {
        return airportPrice;
    }

    public void setAirportPrice(BigDecimal airportPrice) {
        this.airportPrice = airportPrice;
    }

    public BigDecimal getFuelPrice() {
        return fuelPrice;
    }

    public void setFuelPrice(BigDecimal fuelPrice) {
        this.fuelPrice = fuelPrice;
    }

    public BigDecimal getAssuranceAmount() {
        return assuranceAmount;
    }

    public void setAssuranceAmount(BigDecimal assuranceAmount) {
        this.assuranceAmount = assuranceAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getEndorsementAmount() {
        return endorsementAmount;
    }

    public void setEndorsementAmount(BigDecimal endorsementAmount) {
        this.endorsementAmount = endorsementAmount;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public BigDecimal getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(BigDecimal otherAmount) {
        this.otherAmount = otherAmount;
    }

    /**
     * Discount has a setter but no getter in this class, so within it the value is written only.
     */
    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    /**
     * Used by addExistDataFilter when that method is called, so set it before building the filter.
     */
    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

}
