/*
 * Lists er_dailyvehiclebill bills using only the base filters; the page load carries no amount
 * field.
 */
package kd.fi.er.business.workbenches;

/**
 * @description 日常用车费报销单
 */
public class ErDailyvehicleBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_dailyvehiclebill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,currency";
    }
}
