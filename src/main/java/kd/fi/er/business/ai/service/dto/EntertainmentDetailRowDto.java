/*
 * One row of an entertainment bill's detail table read by OCR: the expense date, reason, customer,
 * our participants, form of entertainment, amount, payment method and remark.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Unlike the Serializable DTOs in this package, this row does not implement Serializable, so
 * passing it to ObjectOutputStream throws NotSerializableException.
 */
public class EntertainmentDetailRowDto {

    /**
     * A mutable java.util.Date kept by reference: the getter hands back the same instance, so
     * changing it through the getter changes this row.
     */
    private Date expenseDate;
    private String reason;
    private String customerInfo;
    private String ourParticipants;
    private String entertainmentForm;
    /**
     * Null until set, and the scale is kept as given; compare amounts with compareTo, since 10.0
     * and 10.00 differ under BigDecimal.equals but compareTo returns 0.
     */
    private BigDecimal amount;
    private String paymentMethod;
    /**
     * All text fields are stored as given, so empty and null both stay possible.
     */
    private String remark;

    public Date getExpenseDate() {
        return expenseDate;
    }

    public void setExpenseDate(Date expenseDate) {
        this.expenseDate = expenseDate;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCustomerInfo() {
        return customerInfo;
    }

    public void setCustomerInfo(String customerInfo) {
        this.customerInfo = customerInfo;
    }

    public String getOurParticipants() {
        return ourParticipants;
    }

    public void setOurParticipants(String ourParticipants) {
        this.ourParticipants = ourParticipants;
    }

    public String getEntertainmentForm() {
        return entertainmentForm;
    }

    public void setEntertainmentForm(String entertainmentForm) {
        this.entertainmentForm = entertainmentForm;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
