/*
 * Contract for the two-stage workbench listing: an id query for pending or draft bills, then a
 * page load by an id filter. Each default returns a fresh empty list, so an implementer that
 * overrides only some methods yields no rows for the rest; AbsBillListQuery overrides all three.
 */
package kd.fi.er.business.workbenches;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description 单据列表查询
 */
public interface IBillListQuery {

    /**
     * 查询出单据的ID
     * @param currentUserId
     * @param qFilter
     * @return
     */
    default List<DynamicObject> listBillId(Long currentUserId, QFilter qFilter){
        return new ArrayList<>(0);
    };

    /**
     * 查询草稿状态的单据ID
     * @param currentUserId
     * @param qFilter
     * @return
     */
    default List<DynamicObject> listBillIdByDraft(Long currentUserId, QFilter qFilter){
        return new ArrayList<>(0);
    };

    /**
     * 单页单据列表查询
     * @param idQFilter
     * @return
     */
    default List<DynamicObject> listBillByPage(QFilter idQFilter){
        return new ArrayList<>(0);
    }




}
