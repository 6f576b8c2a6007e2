/*
 * Declares the current public contract for invoice operations: querying invoice VOs, updating
 * invoice status, deleting invoices by bill, validating by serial number, and saving or deleting
 * vouchers. The two query methods take a proxied bill object and a plugin proxy for the
 * after-select extension point, so an implementation can hand the selected invoices to plugins.
 * The request types are the Ext parameter classes, such as ValidateInvoiceReqExtParam. saveVoucher
 * and deleteVoucher declare no checked exception, unlike the other methods.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.UpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkPublic;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * Implementations must supply every method, because none of them has a default body.
 */
@SdkPublic
public interface CommonInvoiceExtService {

    /**
     * 全电发票查询接口
     *
     * @param queryBO
     * @return
     */
    List<InvoiceVO> batchQueryInvoiceVosBySerialNos(InvoiceServiceProxyDynamicObject invoice,
                                                    QueryInvoiceDetailExtParam queryBO,
                                                    PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy
    ) throws InvoiceCloudException;


    /**
     * Takes the same three kinds of argument as the batch query above, with the bill form proxy in
     * the first position. It also returns InvoiceVO objects and declares InvoiceCloudException.
     */
    List<InvoiceVO> queryInvoiceVos(InvoiceServiceProxyDynamicObject billForm, QueryInvoiceDetailExtParam queryInvoiceDetail,
                                    PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException;

    /**
     * 更新发票及其状态（录发票）
     * 主要是更新发票办理状态为‘已报销’
     * 回调的时候需保存相关的关联单据编号和发票是否已生成凭证信息
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqExtParam updateInvoiceStatusReqParam)
            throws InvoiceCloudException;

    /**
     * 根据单据id删除发票
     * 主要是删除发票及其关联的所有单据上关联的费用
     */
    DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqExtParam deleteInvoiceReqExtParam)
            throws InvoiceCloudException;

    /**
     * 发票验证
     * 主要是验证发票是否才创建之后并未进行生成凭证
     */
    ValidateInvoiceRespParam validateInvoiceBySerialNo(ValidateInvoiceReqExtParam req)
            throws InvoiceCloudException;

    /**
     * 全电发票生成凭证
     *
     * @return
     */
    SaveVoucherResp saveVoucher(SaveVoucherRequestExtParam req);

    /**
     * 全电发票删除凭证
     *
     * @return
     */
    DeleteVoucherResp deleteVoucher(DeleteVoucherRequestExtParam req);
}
