/*
 * Lists er_dailyloanbill bills. In the pending list only status 'G' with a balance above zero
 * qualifies; drafts use the base status 'A' filter.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

public class ErDailyLoanBillQuery extends AbsBillListQuery {
    @Override
    public String getEntity() {
        return "er_dailyloanbill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,iscurrency,currency,approveamount,applier,"
                + "projectower,createtime";
    }

    @Override
    public QFilter getSpecialQfilter() {
        return QFilter.of("billstatus='G' and balanceamount>0");
    }
}
