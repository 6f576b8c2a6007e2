/*
 * Queries er_tripreqbill again but keeps only the loaned branch of ErTripreqBillQuery's rule:
 * isloan '1', status 'G' and a positive balance. BillQueryUtil files these results under
 * er_tripreqbill_loan, so one bill can appear under both keys.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

/**
 * @description 有借款的出差申请单
 */
public class ErTripreqLoanBillQuery extends AbsBillListQuery {
    @Override
    public String getEntity() {
        return "er_tripreqbill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,iscurrency,currency,approveamount,applier," +
                "rstartdate,renddate,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate," +
                "tripentry.travelers,multitravelers,projectower,createtime";
    }


    @Override
    public QFilter getSpecialQfilter(){
        return QFilter.of("isloan='1' and billstatus='G' and balanceamount > 0");
    }
}
