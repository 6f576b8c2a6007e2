/*
 * Holds fields recognized from a travel bill attachment. On top of the base attachment type it
 * adds the start, end and apply dates, the allowance amount, the currency, and a list of table
 * rows.
 */
package kd.fi.er.business.ai.service.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 出差单识别对象
 */
public class TravelBillOcrDto extends BaseAttachmentOcrDto {


    /**
     * 开始时间
     */
    private Date attstartdate;

    /**
     * 结束时间
     */
    private Date attenddate;

    /**
     * 出差补助
     */
    private BigDecimal atttotalamount;

    /**
     * 申请日期
     */
    private Date attapplydate;

    /**
     * 币种
     */
    private String attcurrency;

    /**
     * Each element is one row of the bill's table; the list is stored as given and is null when no
     * rows were set.
     */
    private List<TravelBillTableRowDto> tableRows;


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

    public BigDecimal getAtttotalamount() {
        return atttotalamount;
    }

    /**
     * The allowance amount is a BigDecimal with no default and no link to the row amounts; nothing
     * here sums the rows into it.
     */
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

    public List<TravelBillTableRowDto> getTableRows() {
        return tableRows;
    }

    public void setTableRows(List<TravelBillTableRowDto> tableRows) {
        this.tableRows = tableRows;
    }
}
