/*
 * Lists er_reimctlapplybill bills. It replaces the base filter builder so that ownership means
 * applier or creator only, without the project owner clause, and it adds no biztype clause.
 */
package kd.fi.er.business.workbenches;

import kd.bos.orm.query.QFilter;

/**
 * @description 报销申请审批单
 */
public class ErReimctlApplyBillQuery extends AbsBillListQuery {
    @Override
    String getEntity() {
        return "er_reimctlapplybill";
    }

    @Override
    public String getSql() {
        return "id,billno,description,bizdate,billstatus,currency";
    }

    @Override
    QFilter[] getQfilter(Long currentUserId, String type, QFilter qFilter) {
        String entityName = getEntity();

        // 申请人或创建人为当前用户，不判断项目负责人
        QFilter qFilter1 = new QFilter("applier", "=", currentUserId);
        qFilter1.or("creator", "=", currentUserId);

        // No special filter is defined here, so type "1" stays [owner, qFilter] unless the
        // extension hook returns a filter, which then takes qFilter's place. Type "2" becomes
        // [owner, qFilter, billstatus='A'], or [owner, extension] when the hook returns one.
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
