/*
 * Lists er_publicreimbursebill bills using only the base filters, loading the approved amount and
 * currency for each page.
 */
package kd.fi.er.business.workbenches;

public class ErPublicreimburseBillQuery extends AbsBillListQuery {

    @Override
    String getEntity() {
        return "er_publicreimbursebill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,approveamount,currency";
    }
}
