/*
 * One overtime order to submit: the order, its travel request bill and the reimbursement bill made from it.
 */
package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.List;

/**
 * One overtime order to submit: the order, its travel request bill and the reimbursement bill
 * made from it. Status 0 is pending, 1 failed, 2 submitted.
 */
public class AutoSubmitEntry {

    private String ordernum;
    private String reqBillNo;
    private long reqBillPk;
    private String reimBillNo;
    private long reimBillPk;
    private int status;
    private final List<String> errMsgs = new ArrayList<>();

    public String getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(String ordernum) {
        this.ordernum = ordernum;
    }

    public String getReqBillNo() {
        return reqBillNo;
    }

    public void setReqBillNo(String reqBillNo) {
        this.reqBillNo = reqBillNo;
    }

    public void setReqBillPk(long reqBillPk) {
        this.reqBillPk = reqBillPk;
    }

    public String getReimBillNo() {
        return reimBillNo;
    }

    public void setReimBillNo(String reimBillNo) {
        this.reimBillNo = reimBillNo;
    }

    public long getReimBillPk() {
        return reimBillPk;
    }

    public void setReimBillPk(long reimBillPk) {
        this.reimBillPk = reimBillPk;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }
}
