/*
 * Holds the state for saving bill-to-invoice-pool relations: the caller's arguments, the bill
 * entity, a per-id map of deletion flags and a direction flag fixed at construction. Direction is
 * forward only when the operate type is "save". getLogInfo packages these fields for the log.
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * @className: SaveRelationInfo
 * @description:  挂载关系保存实体，为后续处理筹备
 */
public class SaveRelationInfo {

    /**
     * 保存的单据实体
     */
    private Object dataEntity;

    /**
     * 待删除标识
     */
    private Map<Long, Boolean> needDelete = new HashMap<>();

    /**
     * 实体参数
     */
    private BillingSaveRelationArgs saveRelationArgs;

    /**
     * 是否正向操作
     * true -- 正向
     * false —— 反向
     */
    private boolean forward;


    /**
     * Forward is decided once here from the args' operate type. Any other value, null included,
     * makes the info reverse, and the args must be non-null.
     */
    public SaveRelationInfo(BillingSaveRelationArgs saveRelationArgs) {
        this.saveRelationArgs = saveRelationArgs;
        ArrayList<String> forwardTypes = Lists.newArrayList("save");
        this.forward = forwardTypes.contains(this.saveRelationArgs.getOperateType());
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BillingSaveRelationArgs getSaveRelationArgs() {
        return saveRelationArgs;
    }

    public boolean isForward() {
        return forward;
    }

    /**
     * Returns the live map, so callers set deletion flags by changing it directly.
     */
    public Map<Long, Boolean> getNeedDelete() {
        return needDelete;
    }



    public Map getLogInfo(){
        Map map = new HashMap(4);
        map.put("needDelete", needDelete);
        map.put("saveRelationArgs", getSaveRelationArgs());
        map.put("forwardTypes", "save");
        map.put("forward", forward);
        return map;
    }


}
