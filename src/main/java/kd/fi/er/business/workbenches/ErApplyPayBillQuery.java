/*
 * Lists er_applypaybill bills using only the base filters, with no special filter for the pending
 * list.
 */
package kd.fi.er.business.workbenches;

/**
 * @description 付款申请单
 */
public class ErApplyPayBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_applypaybill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,loanamount,currency";
    }
}
