/*
 * One hotel row of a checking bill (form er_hotelcheckingbill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.HotelCheckingDetailDao;

/**
 * One hotel row of a checking bill (form er_hotelcheckingbill).
 */
@KDTripEntity(name = "er_hotelcheckingbill")
public class HotelCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {

    /**
     * The fields from here to the traveller name are hotel-only row data that the DAO copies by
     * name.
     */
    private Date checkindate;
    private Date checkoutdate;
    private String cityName;
    private String hotelName;
    private String roomstylename;
    private Integer roomcount;
    /**
     * Reuses the hotel order's status enum, so checking rows and orders share one set of status
     * values.
     */
    private HotelOrderModel.OrderStatus orderStatus;
    private Integer priceBillingType;
    /**
     * Room amount and service fee are kept apart; nothing here sums them into the total amount.
     */
    private BigDecimal roomAmount;
    private BigDecimal serviceFee;
    private String travelername;
    /**
     * Marked ignore: the raw supplier traveller number is used only for the user lookup, not
     * stored as it is.
     */
    @KDTripField(ignore = true)
    private String sourcetravelerid;

    public HotelCheckingBillDetailModel() {
        // Each new row gets its own DAO instance, the hotel operation type (A, key "1") and the
        // hotel checking form id.
        handle = new HotelCheckingDetailDao();
        operationType = AbstractOrderModel.OperationType.A;
        billFormId = "er_hotelcheckingbill";
    }

    /** A shallow copy (one per traveller when a row is split); null if copying fails. */
    @Override
    public HotelCheckingBillDetailModel clone() {
        // super.clone copies field references, so a copy shares the DAO, the Date and the
        // BigDecimal objects with the original; replace an amount on the copy rather than changing
        // it in place.
        try {
            return (HotelCheckingBillDetailModel) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The base call adds the bill and booker first; the traveller then goes into the same user
        // lookup, so one query resolves both.
        super.addExistDataFilter(existData);
        // Unlike the base checks, this one trims, so a whitespace-only traveller number is not
        // looked up.
        if (sourcetravelerid != null && !sourcetravelerid.trim().isEmpty()) {
            existData.getUserFilter().add(sourcetravelerid);
        }
    }

    public void setCheckindate(Date checkindate) {
        this.checkindate = checkindate;
    }

    public void setCheckoutdate(Date checkoutdate) {
        this.checkoutdate = checkoutdate;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    public void setRoomstylename(String roomstylename) {
        this.roomstylename = roomstylename;
    }

    public void setRoomcount(Integer roomcount) {
        this.roomcount = roomcount;
    }

    public HotelOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(HotelOrderModel.OrderStatus orderStatus) {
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

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }

    /**
     * Returns the raw supplier number, which the DAO resolves through the user lookup.
     */
    public String getSourcetravelerid() {
        return sourcetravelerid;
    }

    /**
     * Set this before addExistDataFilter runs, or the traveller is not added to the lookup.
     */
    public void setSourcetravelerid(String sourcetravelerid) {
        this.sourcetravelerid = sourcetravelerid;
    }

}
