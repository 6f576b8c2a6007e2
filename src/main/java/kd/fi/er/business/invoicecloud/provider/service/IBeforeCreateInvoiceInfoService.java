package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkPublic;

/**
 * 创建发票信息数据之前触发的服务
 * <p>
 * 需要特别注意的是，数据是从第3进来的，因此在获取动态对象属性的时候需要自行过滤已经不存在的数据
 * 例如，发票明细可能会被删除，如果需要获取费用明细，将对应的发票明细id取过来就行，而不要自行获取发票明细数据
 *
 * @see InvoiceEntryBO
 * @see InvoiceItemEntryBO
 */
@SdkPublic
public interface IBeforeCreateInvoiceInfoService {

    /**
     * 在创建发票信息中的发票上的明细前, 触发该方法
     * @param context 发票上下文
     * @param dataModel 数据模型
     * @param invoiceEntryBO 发票上的明细, 存在只是起初次创建的作用
     * @param rowIndex 本次创建行的index
     */
    default void beforeCreateInvoiceEntry(InvoiceContextProxy context,DataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex){

    }

    /**
     * 在创建发票信息中的发票项目上的明细前, 触发该方法
     * @param context 发票上下文
     * @param dataModel 数据模型
     * @param invoiceItemEntryBO 发票项目上的明细, 该业务类只在初次创建明细的时候有作用
     * @param rowIndex 当前创建行的index
     */
    default void beforeCreateInvoiceItemEntry(InvoiceContextProxy context,DataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex){

    }
}
