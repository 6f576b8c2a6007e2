/*
 * One car order of the travel integration (form er_vehiclebill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.VehicleOrderDao;

/**
 * One car order of the travel integration (form er_vehiclebill).
 */
@KDTripEntity(name = "er_vehiclebill")
public class VehicleOrderModel extends AbstractOrderModel {

    /** Car order status: A submitted, B in service, C completed, D cancelled. */
    public enum OrderStatus {
        /**
         * Each constant keeps a code string apart from its name, so D is stored as "4"; getKey
         * returns that code.
         */
        A("1"), B("2"), C("3"), D("4");

        private final String key;

        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Car order payment status: A unpaid, B paid, C refunded. */
    public enum PaymentStatus {
        /**
         * The constants map to the codes "1" to "3" in declaration order, so C is "3".
         */
        A("1"), B("2"), C("3");

        private final String key;

        PaymentStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Car type: A economy, B comfort, C business, D luxury. */
    public enum VehicleType {
        /**
         * As with the status enums, the constant name is not the stored value: VehicleType A has
         * key "1", D has key "4".
         */
        A("1"), B("2"), C("3"), D("4");

        private final String key;

        VehicleType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Most of these fields have setters only; getters are declared for the vehicle type, product
     * type, control type, both statuses, the two amounts and passeger.
     */
    private String bookedname;
    private String passegername;
    private String vendorName;
    private String cityName;
    private String departAddress;
    private String arriveAddress;
    private String distance;
    private Date useTime;
    private VehicleType vehicleType;
    private String vehicleProductType;
    private String carControlType;
    private OrderStatus orderStatus;
    private PaymentStatus paymentStatus;
    /**
     * Both amounts are BigDecimal and are stored as given, with no rounding or null check.
     */
    private BigDecimal dealAmount;
    private BigDecimal serviceFee;
    /**
     * The field is marked ignore = true on KDTripField, yet addExistDataFilter still reads it as a
     * user filter.
     */
    @KDTripField(ignore = true)
    private String passeger;

    /**
     * Each new order gets its own VehicleOrderDao as its handle, operation type C and the form id
     * of the car order bill, so these values hold before any setter runs.
     */
    public VehicleOrderModel() {
        orderHandle = new VehicleOrderDao();
        operationType = AbstractOrderModel.OperationType.C;
        billFormId = "er_vehiclebill";
    }

    /**
     * The base filter is added first, then the passenger joins the user filter of the shared
     * ExistDataModel.
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        super.addExistDataFilter(existData);
        // The trim serves only the emptiness check: null, "" and "  " add nothing, while " u1 " is
        // added as it stands, spaces included.
        if (passeger != null && !passeger.trim().isEmpty()) {
            existData.getUserFilter().add(passeger);
        }
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public void setPassegername(String passegername) {
        this.passegername = passegername;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public void setDepartAddress(String departAddress) {
        this.departAddress = departAddress;
    }

    public void setArriveAddress(String arriveAddress) {
        this.arriveAddress = arriveAddress;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setUseTime(Date useTime) {
        this.useTime = useTime;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleProductType() {
        return vehicleProductType;
    }

    public void setVehicleProductType(String vehicleProductType) {
        this.vehicleProductType = vehicleProductType;
    }

    public String getCarControlType() {
        return carControlType;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public String getPasseger() {
        return passeger;
    }

    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

}
