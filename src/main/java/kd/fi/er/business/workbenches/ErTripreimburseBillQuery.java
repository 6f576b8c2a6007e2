/*
 * Lists er_tripreimbursebill bills using only the base filters; the page load also returns
 * billkind.
 */
package kd.fi.er.business.workbenches;

public class ErTripreimburseBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_tripreimbursebill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,approveamount,currency, billkind";
    }
}
