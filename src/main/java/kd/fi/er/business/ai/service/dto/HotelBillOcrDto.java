/*
 * Holds the fields read from a hotel bill by OCR: start and end dates, city, total amount, apply
 * date, currency and hotel name. These are added on top of the fields of BaseAttachmentOcrDto. All
 * are nullable references filled by setters, and the dates are mutable java.util.Date objects
 * shared with callers.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 酒店账单 OCR 识别结果 DTO
 */
public class HotelBillOcrDto extends BaseAttachmentOcrDto {

    private Date attstartdate;
    private Date attenddate;
    private String attcity;
    private BigDecimal atttotalamount;
    private Date attapplydate;
    private String attcurrency;
    private String atthotelName;

    public Date getAttstartdate() {
        return attstartdate;
    }

    public void setAttstartdate(Date attstartdate) {
        this.attstartdate = attstartdate;
    }

    public Date getAttenddate() {
        return attenddate;
    }

    public void setAttenddate(Date attenddate) {
        this.attenddate = attenddate;
    }

    public String getAttcity() {
        return attcity;
    }

    public void setAttcity(String attcity) {
        this.attcity = attcity;
    }

    /**
     * The total is kept as a BigDecimal with the currency held separately as a string, so the
     * amount alone does not say which currency it is in.
     */
    public BigDecimal getAtttotalamount() {
        return atttotalamount;
    }

    public void setAtttotalamount(BigDecimal atttotalamount) {
        this.atttotalamount = atttotalamount;
    }

    public Date getAttapplydate() {
        return attapplydate;
    }

    public void setAttapplydate(Date attapplydate) {
        this.attapplydate = attapplydate;
    }

    public String getAttcurrency() {
        return attcurrency;
    }

    public void setAttcurrency(String attcurrency) {
        this.attcurrency = attcurrency;
    }

    public String getAtthotelName() {
        return atthotelName;
    }

    public void setAtthotelName(String atthotelName) {
        this.atthotelName = atthotelName;
    }
}
