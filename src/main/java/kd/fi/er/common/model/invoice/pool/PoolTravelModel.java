/*
 * The trip details of a billing pool record.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.Date;

/**
 * 票据池单据行程信息
 */
public class PoolTravelModel {

    /**
     * Every field starts null, and the strings are held as given with no trimming or validation.
     */
    private String passengerName;
    private String customerIdNumber;
    /**
     * This is held as a single string, and any separators inside it are not interpreted here.
     */
    private String flightTrainNums;
    private String seatGrade;
    /**
     * The invoice's from and to cities are separate from the iStart and iDest province and city
     * fields, and nothing here copies or checks one against the other.
     */
    private String invoiceFromCity;
    private String invoiceToCity;
    private String iStartProvince;
    private String iStartCity;
    private String iDestProvince;
    private String iDestCity;
    /**
     * timeGetOn and timeGetOff are independent. Nothing here ensures that timeGetOff is not before
     * timeGetOn, so callers get whatever order was set.
     */
    private Date timeGetOn;
    private Date timeGetOff;

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdNumber() {
        return customerIdNumber;
    }

    public void setCustomerIdNumber(String customerIdNumber) {
        this.customerIdNumber = customerIdNumber;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getInvoiceFromCity() {
        return invoiceFromCity;
    }

    public void setInvoiceFromCity(String invoiceFromCity) {
        this.invoiceFromCity = invoiceFromCity;
    }

    public String getInvoiceToCity() {
        return invoiceToCity;
    }

    public void setInvoiceToCity(String invoiceToCity) {
        this.invoiceToCity = invoiceToCity;
    }

    /**
     * Because a lowercase i follows get, JavaBeans-style introspection reports the property as
     * iStartProvince, matching the field. The same holds for the other three i-prefixed pairs.
     */
    public String getiStartProvince() {
        return iStartProvince;
    }

    public void setiStartProvince(String iStartProvince) {
        this.iStartProvince = iStartProvince;
    }

    public String getiStartCity() {
        return iStartCity;
    }

    public void setiStartCity(String iStartCity) {
        this.iStartCity = iStartCity;
    }

    public String getiDestProvince() {
        return iDestProvince;
    }

    public void setiDestProvince(String iDestProvince) {
        this.iDestProvince = iDestProvince;
    }

    public String getiDestCity() {
        return iDestCity;
    }

    public void setiDestCity(String iDestCity) {
        this.iDestCity = iDestCity;
    }

    public Date getTimeGetOn() {
        return timeGetOn;
    }

    /**
     * The setter stores the caller's Date object itself, so later changes to that object show
     * through here. The same applies to setTimeGetOff and to both getters.
     */
    public void setTimeGetOn(Date timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public Date getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(Date timeGetOff) {
        this.timeGetOff = timeGetOff;
    }
}
