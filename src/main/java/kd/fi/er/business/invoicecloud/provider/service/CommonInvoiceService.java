/*
 * Declares the older invoice service contract, deprecated as a whole, built on
 * QueryInvoiceDetailBO and the non-Ext request types. A query returns either a raw fastjson
 * JSONArray or an InvoiceVO list. Default methods spare implementors the newer members: the
 * plugin-aware query falls back to the plain query, and the voucher methods return null.
 * updateInvoiceStatus declares a plain Exception, while the other abstract methods declare
 * InvoiceCloudException.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

@Deprecated
public interface CommonInvoiceService {

    /**
     * 全电发票查询接口
     *
     * @param queryBO
     * @return
     */
    JSONArray batchQueryInvoiceJsonArrayBySerialNos(QueryInvoiceDetailBO queryBO)
            throws InvoiceCloudException;

    /**
     * 查询发票详情
     *
     * @param queryBO
     * @return
     */
    @Deprecated
    List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO)
            throws InvoiceCloudException;

    /**
     * 查询发票详情
     *
     * @param queryBO
     * @param afterSelectInvoicePluginProxy
     * @return
     */
    @Deprecated
    default List<InvoiceVO> batchQueryInvoiceVosBySerialNos(
            QueryInvoiceDetailBO queryBO,
            PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy)
            throws InvoiceCloudException {
        // Ignores the plugin proxy and delegates to the one-argument query. After-select plugins
        // therefore never run through this path unless an implementation overrides the method.
        return this.batchQueryInvoiceVosBySerialNos(queryBO);
    }

    /**
     * 更新发票及其状态（录发票）
     * 主要是更新发票办理状态为‘已报销’
     *
     * @param updateInvoiceStatusReqParam
     * @return
     */
    @Deprecated
    UpdateInvoiceStatusRespParam updateInvoiceStatus(
            UpdateInvoiceStatusReqParam updateInvoiceStatusReqParam) throws Exception;

    /**
     * 根据单据id删除发票
     * 主要是删除发票及其关联的所有单据上关联的费用
     *
     * @param deleteInvoiceReqParam
     * @return
     */
    @Deprecated
    DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam deleteInvoiceReqParam)
            throws InvoiceCloudException;

    /**
     * @deprecated 接口新版 {@link CommonInvoiceExtService#validateInvoiceBySerialNo} 替代
     * 发票验证
     * 主要是验证发票是否才创建之后并未进行生成凭证
     *
     * @param validateInvocieReqParam
     * @return
     */
    @SdkDeprecated
    @Deprecated
    ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam validateInvocieReqParam)
            throws InvoiceCloudException;

    @SdkDeprecated
    @Deprecated
    default SaveVoucherResp saveVoucher(SaveVoucherRequestParam request) {
        // Returns null unless overridden, so a caller of this deprecated entry point must handle a
        // null response.
        return null;
    }

    @SdkDeprecated
    @Deprecated
    default DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam request) {
        // Has the same null default as saveVoucher; an implementation that does not override it
        // returns no DeleteVoucherResp.
        return null;
    }
}
