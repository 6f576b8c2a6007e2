/*
 * Carries one voucher's id, number, source code, period and two dates for serialization with
 * fastjson.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class VoucherInfo {
    /**
     * 凭证id
     */
    private String vouchId;

    /**
     * 凭证号
     */
    private String vouchNo;

    /**
     * The default "4" holds until a caller sets another source code.
     */
    private String resource = "4";  // 1-云会计凭证；2-金蝶K3凭证；3-用友凭证；4-费控凭证；5-其它来源凭证

    private String period;  // 凭证期间

    /**
     * fastjson writes and reads this date as yyyy-MM-dd, so any time of day is dropped from the
     * output.
     */
    @JSONField(format = "yyyy-MM-dd")
    private Date accountDate;  // 记账日期

    /**
     * Same date-only format as accountDate; a value at 15:30 on a day is written as that day
     * alone.
     */
    @JSONField(format = "yyyy-MM-dd")
    private Date businessDate;  // 业务日期;

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVouchNo() {
        return vouchNo;
    }

    public void setVouchNo(String vouchNo) {
        this.vouchNo = vouchNo;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Date getAccountDate() {
        return accountDate;
    }

    public void setAccountDate(Date accountDate) {
        this.accountDate = accountDate;
    }

    public Date getBusinessDate() {
        return businessDate;
    }

    public void setBusinessDate(Date businessDate) {
        this.businessDate = businessDate;
    }
}
