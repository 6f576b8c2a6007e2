/*
 * Lists er_tripreimburse_cardgrid records using only the base filters, loading the approved amount
 * and currency for each page.
 */
package kd.fi.er.business.workbenches;

public class ErTripreimburseCardgridQuery extends AbsBillListQuery{
    @Override
    String getEntity() {
        return "er_tripreimburse_cardgrid";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,approveamount,currency";
    }
}
