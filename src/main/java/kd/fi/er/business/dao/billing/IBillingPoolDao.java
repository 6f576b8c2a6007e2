/*
 * Data access of billing pool records.
 */
package kd.fi.er.business.dao.billing;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 票据池数据访问
 */
public interface IBillingPoolDao {

    /**
     * 按主键加载票据池单据的指定字段，不存在时返回 null
     */
    DynamicObject queryOne(String selectProperties, Object pk);

    /**
     * 查询同一票据池单据、同一单据分录的历史回写记录
     */
    List<DynamicObject> queryHistoryWriteOffRecord(Long billingId, Long tEntryId);
}
