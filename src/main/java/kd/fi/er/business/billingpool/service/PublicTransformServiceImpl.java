/*
 * Applies the inherited AbstractBillPoolTransformService conversion to a data entity, adding
 * nothing of its own.
 */
package kd.fi.er.business.billingpool.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公共转换实现类
 */
public class PublicTransformServiceImpl extends AbstractBillPoolTransformService {

    public PublicTransformServiceImpl(DynamicObject dataEntity) {
        super(dataEntity);
    }

}
