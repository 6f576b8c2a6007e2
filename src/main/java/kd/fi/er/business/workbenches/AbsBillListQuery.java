/*
 * Base for the per-entity bill list queries: a subclass names the entity, the fields to load and
 * an optional special filter, and this class builds the filter array and runs the queries. Listing
 * has two stages. listBillId or listBillIdByDraft first fetch only the getIdsql fields for bills
 * the user applied for, created or is a project owner of. listBillByPage then loads the getSql
 * fields from the cache for an id filter. Both stages sort by getOrderBy.
 */
package kd.fi.er.business.workbenches;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbsBillListQuery implements IBillListQuery{

    /**
     * 查询单据实体
     */
    abstract String getEntity();
    //默认
    public String getOrderBy(){
        return "bizdate desc";
    }

    public abstract String getSql();


    /**
     * Fields returned by the first stage; a subclass that sorts on another column, such as isloan,
     * widens this list.
     */
    String getIdsql(){return "id, bizdate";}
    /**
     * 定制扩展点，默认返回 null
     * @param currentUserId
     * @param type
     * @param qFilter
     * @return
     */
    public QFilter getQfilterExt(Long currentUserId, String type, QFilter qFilter){
        // A non-null return replaces both the caller's filter and the special filter in
        // getQfilter, leaving only the ownership clause plus this one.
        String entityName = getEntity();
        return null;
    };

    /**
     * 获取特殊的查询器
     * @return
     */
    public QFilter getSpecialQfilter(){
        return null;
    }

    /**
     * 公共的查询器
     * @return
     */
    QFilter[] getQfilter(Long currentUserId, String type, QFilter qFilter){

        String entityName = getEntity();

        // 申请人或创建人为当前用户
        QFilter qFilter1 = new QFilter("applier", "=", currentUserId);
        qFilter1.or("creator", "=", currentUserId);

        // 增加一个项目负责人的过滤条件
        qFilter1.or(new QFilter("projectower.FBASEDATAID_id", "in", Collections.singletonList(currentUserId)));


        QFilter[] qFilters = new QFilter[]{qFilter1, qFilter};
        // Type "1" serves listBillId: for ErDailyApplyBillQuery the array becomes [owner, qFilter,
        // billstatus='E' and balanceamount>0]. Type "2" serves the draft list and becomes [owner,
        // qFilter, billstatus='A'], unless an extension filter takes the place of qFilter.
        if("1".equals(type)){

            QFilter qFilter2 = getSpecialQfilter();
            // The biztype clause is added only for er_tripreqbill_inter, whose special filter is
            // non-null, so and() is called on a real filter.
            if(this instanceof ErTripreqBillInterQuery){
                // 只查询 biztype 为 1 的单据
                qFilter2 = qFilter2.and(new QFilter("biztype", "=", "1"));
            }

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

    @Override
    public List<DynamicObject> listBillId(Long currentUserId, QFilter qFilter) {

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(getEntity(), getIdsql(),
                getQfilter(currentUserId, "1",qFilter), getOrderBy());

        return dynamicObjectCollection.stream().collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> listBillIdByDraft(Long currentUserId, QFilter qFilter) {
        QFilter[] qFilters = getQfilter(currentUserId, "2", qFilter);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(getEntity(), getIdsql(), qFilters, getOrderBy());
        return dynamicObjectCollection.stream().collect(Collectors.toList());
    }

    @Override
    public List<DynamicObject> listBillByPage(QFilter idQFilter) {
        QFilter [] qFilters = new QFilter[]{idQFilter};
        Map<Object, DynamicObject> listResult = BusinessDataServiceHelper.loadFromCache(getEntity(),
                getSql(), qFilters, getOrderBy());
        // Only the map's values are kept; the id keys are dropped.
        return listResult.values().stream().collect(Collectors.toList());
    }


}
