/*
 * Lists er_prepaybill bills using only the base filters, loading the approved amount and currency
 * for each page.
 */
package kd.fi.er.business.workbenches;

/**
 * @description 预付单
 */
public class ErPrepayBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_prepaybill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus, approveamount,currency";
    }
}
