/*
 * One summary row of the travel boards (er_*_summary): the organisation and its type, the period,
 * the amount and the per-order details (otherSummary, JSON with "orderNumsAndAmount").
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.math.BigDecimal;
import java.util.Date;

public class SummaryModel {

    private final String otherSummary;
    private final BigDecimal summaryAmount;
    private final Date summaryStart;
    private final Date summaryEnd;
    private final String orgType;
    private final String orgId;

    public SummaryModel(String otherSummary, BigDecimal summaryAmount, Date summaryStart, Date summaryEnd, String orgType,
            String orgId) {
        this.otherSummary = otherSummary;
        this.summaryAmount = summaryAmount;
        this.summaryStart = summaryStart;
        this.summaryEnd = summaryEnd;
        this.orgType = orgType;
        this.orgId = orgId;
    }

    public String getOtherSummary() {
        return otherSummary;
    }

    public Date getSummaryStart() {
        return summaryStart;
    }

    public Date getSummaryEnd() {
        return summaryEnd;
    }

    public String getOrgType() {
        return orgType;
    }

    public String getOrgId() {
        return orgId;
    }
}
