/*
 * The reimbursement period extracted for a billing pool record.
 */
package kd.fi.er.business.billingpool.period.model;

import java.util.Date;
import java.util.List;

/**
 * 报销期间提取结果
 */
public class PeriodExtractResult {

    private Date reimDate;
    /**
     * monthNum is a primitive int, so it reads 0 when never set, while the date, list and text
     * fields read null.
     */
    private int monthNum;
    /**
     * The list is kept as given, with no copy, so later changes to the caller's list show through
     * the getter.
     */
    private List<Date> erPeriods;
    /**
     * Neither confidence nor source is checked here; any text, including null, is accepted.
     */
    private String confidence;
    private String source;

    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    public int getMonthNum() {
        return monthNum;
    }

    public void setMonthNum(int monthNum) {
        this.monthNum = monthNum;
    }

    public List<Date> getErPeriods() {
        return erPeriods;
    }

    public void setErPeriods(List<Date> erPeriods) {
        this.erPeriods = erPeriods;
    }

    public String getConfidence() {
        return confidence;
    }

    public void setConfidence(String confidence) {
        this.confidence = confidence;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
