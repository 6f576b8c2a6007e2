/*
 * Turns one kind of source data into billing pool records to generate.
 */
package kd.fi.er.business.billingpool.service;

import java.util.List;

import kd.fi.er.common.model.invoice.pool.PoolGenerateModel;

/**
 * 将一种来源数据转换为票据池生成模型
 *
 * @param <T> 来源数据类型
 */
public interface BillingPoolTransformService<T> {

    List<PoolGenerateModel> transform(List<T> source);
}
