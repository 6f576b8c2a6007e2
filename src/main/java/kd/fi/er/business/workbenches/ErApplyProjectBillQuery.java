/*
 * Lists er_applyprojectbill bills, loading project owner and amount fields for each page.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

public class ErApplyProjectBillQuery extends AbsBillListQuery {
    @Override
    public String getEntity() {
        return "er_applyprojectbill";
    }


    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,iscurrency,currency,approveamount,applier," +
                "projectower,createtime";
    }

    @Override
    public QFilter getSpecialQfilter(){
        // The pending list keeps bills in status 'E' that have a positive balance and detailtype
        // biztype_applybill; all three conditions must hold.
        QFilter filter11 = new QFilter("billstatus", "=", 'E');
        QFilter filter12 = QFilter.of("balanceamount > 0");
        QFilter filter13 = QFilter.of("detailtype = 'biztype_applybill'");

        return filter11.and(filter12).and(filter13);
    }

}
