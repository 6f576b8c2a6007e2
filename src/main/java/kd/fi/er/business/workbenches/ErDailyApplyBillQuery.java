/*
 * Lists er_dailyapplybill bills. In the pending list only status 'E' with a balance above zero
 * qualifies; drafts use the base status 'A' filter.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

public class ErDailyApplyBillQuery extends AbsBillListQuery{
    @Override
    public String getEntity() {
        return "er_dailyapplybill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,iscurrency,bizitem,currency,approveamount,applier," +
                "projectower,createtime";
    }

    @Override
    public QFilter getSpecialQfilter() {
        return QFilter.of("billstatus='E' and balanceamount>0");
    }
}
