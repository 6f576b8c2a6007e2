/*
 * One hotel order of the travel integration (form er_hotelbill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.HotelOrderDao;

/**
 * One hotel order of the travel integration (form er_hotelbill).
 */
@KDTripEntity(name = "er_hotelbill")
public class HotelOrderModel extends AbstractOrderModel implements Cloneable {

    /** Hotel order status: C submitted, E confirmed or paid, G dealt (checked out), I cancelled. */
    public enum OrderStatus {
        /**
         * Each key is the same as its constant's name, so getKey() and name() return the same
         * text. For example, E.getKey() is "E".
         */
        C("C"), E("E"), G("G"), I("I");

        private final String key;

        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    private String bookedName;
    private Date checkinDate;
    private Date checkoutDate;
    private String cityName;
    private String hotelName;
    private String roomStyleName;
    private Integer roomCount;
    /**
     * Holds one of the four OrderStatus constants, or null until setOrderStatus is called. Nothing
     * in this class gives it a default.
     */
    private OrderStatus orderStatus;
    private Integer priceBillingType;
    private BigDecimal roomAmount;
    private BigDecimal serviceFee;
    private BigDecimal unbookFee;
    /**
     * A display name only. The value that reaches the existing-data user filter is
     * sourceTravelerId, not this field.
     */
    private String travelerName;
    /**
     * The only field here whose KDTripField annotation carries ignore = true. In this class it is
     * read only by addExistDataFilter and its own accessors.
     */
    @KDTripField(ignore = true)
    private String sourceTravelerId;

    /**
     * Each new hotel order gets a HotelOrderDao as its orderHandle, operation type A and the form
     * id er_hotelbill. That id repeats the KDTripEntity name, so the two must change together.
     */
    public HotelOrderModel() {
        orderHandle = new HotelOrderDao();
        operationType = AbstractOrderModel.OperationType.A;
        billFormId = "er_hotelbill";
    }

    /** A shallow copy (one per traveller when an order is split). */
    @Override
    public HotelOrderModel clone() throws CloneNotSupportedException {
        // The covariant return type lets callers that split an order get a HotelOrderModel back
        // without casting.
        return (HotelOrderModel) super.clone();
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent's filter entries are added first. The traveller id is then added only when it
        // is neither null nor whitespace. The trim is used only in the test, so a stored " 1001 "
        // goes into the filter untrimmed.
        super.addExistDataFilter(existData);
        if (sourceTravelerId != null && !sourceTravelerId.trim().isEmpty()) {
            existData.getUserFilter().add(sourceTravelerId);
        }
    }

    public void setBookedName(String bookedName) {
        this.bookedName = bookedName;
    }

    public void setCheckinDate(Date checkinDate) {
        this.checkinDate = checkinDate;
    }

    public void setCheckoutDate(Date checkoutDate) {
        this.checkoutDate = checkoutDate;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    public void setRoomStyleName(String roomStyleName) {
        this.roomStyleName = roomStyleName;
    }

    /**
     * Boxed, so an order without a room count keeps null rather than 0.
     */
    public void setRoomCount(Integer roomCount) {
        this.roomCount = roomCount;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public void setPriceBillingType(Integer priceBillingType) {
        this.priceBillingType = priceBillingType;
    }

    public BigDecimal getRoomAmount() {
        return roomAmount;
    }

    public void setRoomAmount(BigDecimal roomAmount) {
        this.roomAmount = roomAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public void setUnbookFee(BigDecimal unbookFee) {
        this.unbookFee = unbookFee;
    }

    public String getTravelerName() {
        return travelerName;
    }

    public void setTravelerName(String travelerName) {
        this.travelerName = travelerName;
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    /**
     * Setting this after addExistDataFilter has run does not change a filter already built. The id
     * is read only at the moment of that call.
     */
    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

}
