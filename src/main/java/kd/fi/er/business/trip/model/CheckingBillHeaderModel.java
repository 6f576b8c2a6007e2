/*
 * The head of a supplier checking bill (er_checkingbill).
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The head of a supplier checking bill (er_checkingbill): number, period, settled amount, status
 * and supplier.
 */
public class CheckingBillHeaderModel {

    /**
     * A plain holder: each setter stores its value as given, with no checks, and no field is
     * derived from another.
     */
    private String billNo;
    /**
     * The period bounds are independent; nothing here checks that the start precedes the end or
     * that either is set.
     */
    private Date periodStartDate;
    private Date periodEndDate;
    /**
     * BigDecimal keeps the settled amount exact; it stays null until set.
     */
    private BigDecimal settlementAmount;
    /**
     * Holds the status as display text, not as a code.
     */
    private String billstatusname;
    /**
     * The supplier of the bill, in the same form as the server field of the detail rows.
     */
    private String server;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public BigDecimal getSettlementAmount() {
        return settlementAmount;
    }

    public void setSettlementAmount(BigDecimal settlementAmount) {
        this.settlementAmount = settlementAmount;
    }

    public String getBillstatusname() {
        return billstatusname;
    }

    public void setBillstatusname(String billstatusname) {
        this.billstatusname = billstatusname;
    }

    /**
     * Returns the supplier as stored, null if never set.
     */
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
