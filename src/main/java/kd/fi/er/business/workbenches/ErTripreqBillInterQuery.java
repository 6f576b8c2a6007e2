/*
 * Lists er_tripreqbill_inter travel requests, loading itinerary and traveller fields for each
 * page.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

/**
 * @description 出差申请单（er_tripreqbill_inter）
 */
public class ErTripreqBillInterQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_tripreqbill_inter";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,approveamount,currency,applier,multitravelers," +
                "rstartdate,renddate,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate, tripentry" +
                ".travelers,plandays ";
    }

    @Override
    public QFilter getSpecialQfilter(){
        // The pending list keeps status 'E'. AbsBillListQuery.getQfilter narrows this class
        // further to biztype '1', so the final clause is billstatus='E' and biztype='1'.
        QFilter filter1 = QFilter.of("billstatus='E'");
        return filter1;
    }
}
