/*
 * Lists er_contractbill bills, adding a special filter that treats framework and non-framework
 * contracts differently.
 */
package kd.fi.er.business.workbenches;

import com.google.common.collect.Lists;

import kd.bos.orm.query.QFilter;

public class ErContractBillQuery extends AbsBillListQuery {
    @Override
    public String getEntity() {
        return "er_contractbill";
    }

    @Override
    public  String getSql() {
        return "id,billno,description,bizdate,billstatus,iscurrency,contractcurrency,currency,oriapplyamount,"
                + "applyamount,applier,projectower,startdate,enddate,createtime";
    }

    @Override
    public QFilter getSpecialQfilter() {
        /*
        (非框架合同 and 余额大于0) or (框架合同)
         */

        QFilter qFilter1 = QFilter.of("balanceamount > 0 and frameworkcontract = ?", "0");
        // The result reads: status E or F, detailtype biztype_applybill, and either
        // frameworkcontract='0' with balanceamount>0 or frameworkcontract='1'. For example, a
        // framework contract with a zero balance still appears, but a non-framework contract with
        // a zero balance does not.
        QFilter qFilter2 = QFilter.of("frameworkcontract = ?", "1");
        QFilter qFilter = new QFilter("billstatus", "in",
                Lists.newArrayList('E', 'F'));
        qFilter = qFilter.and(QFilter.of("detailtype = 'biztype_applybill'"));
        return qFilter.and(qFilter1.or(qFilter2));
    }




}
