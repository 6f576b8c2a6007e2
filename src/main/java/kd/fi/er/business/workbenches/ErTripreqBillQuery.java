/*
 * Lists er_tripreqbill travel requests. Both stages sort by isloan before date, and loaned and
 * unloaned bills must meet different status rules.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

/**
 * @description 出差申请单
 */
public class ErTripreqBillQuery extends AbsBillListQuery {
    @Override
    public String getEntity() {
        return "er_tripreqbill";
    }

    @Override
    public String getSql() {
        return "id,billno,isloan,description,bizdate,billstatus,iscurrency,currency,approveamount,applier," +
                "rstartdate,renddate,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate," +
                "tripentry.travelers,multitravelers,projectower,createtime, plandays";
    }

    @Override
    public String getOrderBy() {
        return "isloan,bizdate desc";
    }

    @Override
    String getIdsql(){
        // isloan is fetched in the id stage too, alongside the id and date used by the base query.
        return "id, bizdate, isloan";
    }

    @Override
    public QFilter getSpecialQfilter(){


        /*
            有借款：状态为G且余额大于0；无借款：状态为E
         */
        QFilter tripreqFilter1 = QFilter.of("isloan='1' and billstatus='G' and balanceamount > 0");
        QFilter tripreqFilter2 = QFilter.of("isloan='0' and billstatus='E'");


        return tripreqFilter1.or(tripreqFilter2);
    }

}
