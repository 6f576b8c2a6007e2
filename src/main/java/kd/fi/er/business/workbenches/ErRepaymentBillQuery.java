/*
 * Lists er_repaymentbill bills with their amount field. It overrides the base filter builder so
 * that only the applier or the creator, and not a project owner, makes a bill the user's own.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

/**
 * @description 还款单
 */
public class ErRepaymentBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_repaymentbill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,amount,currency";
    }

    @Override
    QFilter[] getQfilter(Long currentUserId, String type, QFilter qFilter) {
        String entityName = getEntity();

        // 申请人或创建人为当前用户，不判断项目负责人
        QFilter qFilter1 = new QFilter("applier", "=", currentUserId);
        qFilter1.or("creator", "=", currentUserId);

        // Without a special filter, the pending list reduces to ownership plus the caller's
        // filter, e.g. [owner, qFilter]. The draft list adds billstatus='A'. A non-null extension
        // filter replaces qFilter in both cases.
        QFilter[] qFilters = new QFilter[]{qFilter1, qFilter};
        if("1".equals(type)){

            QFilter qFilter2 = getSpecialQfilter();

            //补充原本的类型
            if(qFilter2!=null){
                qFilters = new QFilter[]{qFilter1, qFilter, qFilter2};
            }

            QFilter singelQFilter = getQfilterExt(currentUserId, type, qFilter);
            //当前是定制
            if(singelQFilter!=null){
                qFilters = new QFilter[]{qFilter1, singelQFilter};
            }


        }else{

            //草稿列表,需要对状态进行判断

            QFilter singelQFilter = getQfilterExt(currentUserId, type, qFilter);
            //当前是定制
            if(singelQFilter!=null){
                qFilters = new QFilter[]{qFilter1, singelQFilter};
            }else{
                //单据非定制，查询状态为 A 的数据
                QFilter billstatus = new QFilter("billstatus", "=", "A");
                qFilters = new QFilter[]{qFilter1, qFilter, billstatus};
            }

        }

        return qFilters;
    }

}
