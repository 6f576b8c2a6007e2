/*
 * One car row of a checking bill (form er_vehiclecheckingbill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;

/**
 * One car row of a checking bill (form er_vehiclecheckingbill).
 */
@KDTripEntity(name = "er_vehiclecheckingbill")
public class VehicleCheckingBillDetailModel extends AbstractCheckingBillDetailModel {

    /**
     * A display name only. The user filter is fed from passeger, which is annotated with ignore =
     * true.
     */
    private String passegerName;
    private String vendorname;
    private String cityName;
    private String departAddress;
    private String arriveAddress;
    /**
     * Distance is held as text, so arithmetic on it needs parsing first.
     */
    private String distance;
    private Date useTime;
    private Date serviceBeginTime;
    private Date serviceEndTime;
    private String vehicleProductType;
    /**
     * Plain text rather than an enum, unlike the plane and meal checking rows. Any value given is
     * accepted.
     */
    private String orderstatus;
    /**
     * The deal amount and service fee stay null until set, so sums must handle null.
     */
    private BigDecimal dealAmount;
    private BigDecimal serviceFee;
    @KDTripField(ignore = true)
    private String passeger;

    /**
     * Sets operation type C and the form id er_vehiclecheckingbill, which repeats the KDTripEntity
     * name.
     */
    public VehicleCheckingBillDetailModel() {
        operationType = AbstractOrderModel.OperationType.C;
        billFormId = "er_vehiclecheckingbill";
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent's filter entries come first. The passenger id is added only when it is
        // neither null nor whitespace, and it is added untrimmed.
        super.addExistDataFilter(existData);
        if (passeger != null && !passeger.trim().isEmpty()) {
            existData.getUserFilter().add(passeger);
        }
    }

    public void setPassegerName(String passegerName) {
        this.passegerName = passegerName;
    }

    public void setVendorname(String vendorname) {
        this.vendorname = vendorname;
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

    public void setServiceBeginTime(Date serviceBeginTime) {
        this.serviceBeginTime = serviceBeginTime;
    }

    public void setServiceEndTime(Date serviceEndTime) {
        this.serviceEndTime = serviceEndTime;
    }

    public String getVehicleProductType() {
        return vehicleProductType;
    }

    public void setVehicleProductType(String vehicleProductType) {
        this.vehicleProductType = vehicleProductType;
    }

    public void setOrderstatus(String orderstatus) {
        this.orderstatus = orderstatus;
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

    /**
     * Must be set before addExistDataFilter is called for the id to enter the filter.
     */
    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

}
