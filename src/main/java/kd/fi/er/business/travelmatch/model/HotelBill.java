/*
 * One hotel bill (a booking or folio document): an id, the stay dates, the city and the
 * tax-included total that accommodation invoices are matched against.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class HotelBill implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final Date checkInDate;
    private final Date checkOutDate;
    private final String city;
    private final BigDecimal taxIncludedAmount;

    public HotelBill(String id, Date checkInDate, Date checkOutDate, String city, BigDecimal taxIncludedAmount) {
        this.id = id;
        this.checkInDate = checkInDate;
        this.checkOutDate = checkOutDate;
        this.city = city;
        // A bill without an amount counts as zero so amount comparisons never meet null.
        this.taxIncludedAmount = taxIncludedAmount == null ? BigDecimal.ZERO : taxIncludedAmount;
    }

    public String getId() {
        return id;
    }

    public Date getCheckInDate() {
        return checkInDate;
    }

    public Date getCheckOutDate() {
        return checkOutDate;
    }

    public String getCity() {
        return city;
    }

    public BigDecimal getTaxIncludedAmount() {
        return taxIncludedAmount;
    }

    @Override
    public String toString() {
        return "HotelBill{id=" + id + ", checkIn=" + checkInDate + ", checkOut=" + checkOutDate + ", city=" + city
                + ", amount=" + taxIncludedAmount + "}";
    }
}
