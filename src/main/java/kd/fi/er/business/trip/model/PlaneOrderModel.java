/*
 * One plane ticket order of the travel integration (form er_planebill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;

/**
 * One plane ticket order of the travel integration (form er_planebill).
 */
@KDTripEntity(name = "er_planebill")
public class PlaneOrderModel extends AbstractOrderModel {

    /** Plane order status: A issued, C changed, E refunded. */
    public enum OrderStatus {
        /**
         * Each key equals its constant's name, so A.getKey() and A.name() both give "A".
         */
        A("A"), C("C"), E("E");

        private final String key;

        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Ticket status as stored: A used, B unused, C refunded. */
    public enum TicketStatus {
        /**
         * Here the stored key differs from the constant name: B.name() is "B" but B.getKey() is
         * "UNUSED". Matching stored text must therefore compare against getKey(), not name() or
         * valueOf.
         */
        A("USED"), B("UNUSED"), C("REFUNDED");

        private final String key;

        TicketStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Holds an OrderStatus constant, or null until setOrderStatus is called.
     */
    private OrderStatus orderStatus;
    private String bookedname;
    private String travelername;
    private String ticketNum;
    private String airlineName;
    private String flightNo;
    private String fromCityName;
    private String toCityName;
    private String cabin;
    private String cabinClass;
    private Date takeOffTime;
    private Date landingtime;
    /**
     * The separate BigDecimal price parts start as null and are never defaulted here. A sum over
     * them must skip or replace null values.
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
     * Standard price and tax exist on the order but have no counterpart on
     * PlaneCheckingBillDetailModel. Copying an order into a checking row drops them unless they
     * are handled there.
     */
    private BigDecimal standPrice;
    private BigDecimal tax;
    /**
     * The only field here whose KDTripField annotation carries ignore = true. Its role in this
     * class is to feed addExistDataFilter.
     */
    @KDTripField(ignore = true)
    private String sourceTravelerId;

    /**
     * Sets operation type B and the form id er_planebill, which repeats the KDTripEntity name. The
     * constructor does not assign orderHandle.
     */
    public PlaneOrderModel() {
        operationType = AbstractOrderModel.OperationType.B;
        billFormId = "er_planebill";
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent's entries go in first. The traveller id follows only when it is neither null
        // nor whitespace. For example, null and "   " add nothing, while "88" adds "88".
        super.addExistDataFilter(existData);
        if (sourceTravelerId != null && !sourceTravelerId.trim().isEmpty()) {
            existData.getUserFilter().add(sourceTravelerId);
        }
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public void setCabin(String cabin) {
        this.cabin = cabin;
    }

    public void setCabinClass(String cabinClass) {
        this.cabinClass = cabinClass;
    }

    public void setTakeOffTime(Date takeOffTime) {
        this.takeOffTime = takeOffTime;
    }

    public void setLandingtime(Date landingtime) {
        this.landingtime = landingtime;
    }

    /**
     * Returns null when no ticket price was set, not zero.
     */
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

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public void setStandPrice(BigDecimal standPrice) {
        this.standPrice = standPrice;
    }

    /**
     * Tax has only a setter here, so this class itself never reads the value.
     */
    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    /**
     * Takes effect in the filter only if set before addExistDataFilter is called.
     */
    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

}
