/*
 * Lists er_dailyreimbursebill bills using only the base filters, loading the approved amount and
 * currency for each page.
 */
package kd.fi.er.business.workbenches;

/**
 * @description 日常费用报销单
 */
public class ErDailyreimburseBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_dailyreimbursebill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,approveamount,currency";
    }
}
