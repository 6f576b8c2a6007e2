package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 在创建发票信息后的触发服务
 *
 * @see InvoiceEntryBO
 * @see InvoiceItemEntryBO
 */
@SdkPublic
public interface IAfterCreateInvoiceInfoService {

    /**
     * 在创建发票信息中的发票上的明细后, 触发该方法
     * 后面如果有业务上直接取明细中的值, 就直接在这里处理
     *
     * @param context 发票上下文
     * @param dataModel 数据模型
     * @param invoiceEntryBO 发票上的明细, 存在只是起初次创建的作用
     * @param rowIndex 本次创建行的index
     * @deprecated 已经不建议使用, 建议监听体系监听该过程
     */
    @SdkDeprecated
    default void afterCreateInvoiceEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex){

    }

    /**
     * 在创建发票信息中的发票项目上的明细后, 触发该方法
     *
     * @param context 发票上下文
     * @param dataModel 数据模型
     * @param invoiceItemEntryBO 发票项目上的明细, 该业务类只在初次创建明细的时候有作用
     * @param rowIndex 当前创建行的index
     */
    default void afterCreateInvoiceItemEntry(InvoiceContextProxy context,AfterDataModelProxy dataModel,InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex){

    }
}
