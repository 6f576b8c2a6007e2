/*
 * Defines how a bill and its invoice entries become a list of billing-pool write-back arguments.
 * Callers choose an implementation by operation type, through isSupport or
 * WriteBackArgsWrapperFactory, and then call wrap.
 */
package kd.fi.er.business.billingpool.service.argwrapper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.sdk.fi.er.extpoint.invoicecloud.IBeforeHandleBillPoolParamPrepare;

/**
 * 开票参数包装器
 */
public interface ArgsWrapper {

    /**
     * Interface fields are implicitly public static final, so this proxy is built once when the
     * interface initializes and is shared by every implementation. Of the wrappers here, only
     * DefaultWriteBackWrapper calls it.
     */
    PluginProxy<IBeforeHandleBillPoolParamPrepare> beforeParamPreparePluginProxy = PluginProxy.create(null, IBeforeHandleBillPoolParamPrepare.class, "FI_ER_INVOICE_BEFOREHANLEBILLINGPOOL", null);

    /**
     * 是否支持当前操作
     * @param type 操作类型
     * @return 是否支持
     */
    boolean isSupport(String type);

    /**
     * 解析开票参数
     * @param dataEntity 单据信息
     * @param oldDataEntity 更新前单据信息（update/insert）可能为空
     * @param invoiceEntry 发票信息
     * @return 写回参数列表
     */
    List<BillingWrtieBackArgs> wrap(DynamicObject dataEntity, DynamicObject oldDataEntity, Collection<DynamicObject> invoiceEntry);
}
