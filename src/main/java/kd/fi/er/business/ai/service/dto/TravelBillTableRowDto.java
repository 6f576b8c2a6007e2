/*
 * One row of a recognized travel bill table, holding a date, a city, an origin, a destination and
 * an amount.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * @description 出差单单表格对象
 */
public class TravelBillTableRowDto implements Serializable {

    //日期
    private Date attstarttime;
    //城市
    private String attcity;
    //出发地
    private String attfrom;
    //目的地
    private String attto;
    //金额
    private BigDecimal attamount;

    /**
     * Returns the stored Date reference; because Date is mutable, changes made through it alter
     * this row.
     */
    public Date getAttstarttime() {
        return attstarttime;
    }

    public void setAttstarttime(Date attstarttime) {
        this.attstarttime = attstarttime;
    }

    public String getAttcity() {
        return attcity;
    }

    public void setAttcity(String attcity) {
        this.attcity = attcity;
    }

    public String getAttfrom() {
        return attfrom;
    }

    public void setAttfrom(String attfrom) {
        this.attfrom = attfrom;
    }

    public String getAttto() {
        return attto;
    }

    public void setAttto(String attto) {
        this.attto = attto;
    }

    public BigDecimal getAttamount() {
        return attamount;
    }

    /**
     * The amount is kept as a BigDecimal so decimal values keep their exact scale; it is null when
     * no amount was set.
     */
    public void setAttamount(BigDecimal attamount) {
        this.attamount = attamount;
    }
}
