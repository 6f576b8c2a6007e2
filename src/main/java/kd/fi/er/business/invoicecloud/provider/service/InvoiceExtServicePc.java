package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.sdk.annotation.SdkPublic;

/**
 * pc表单获取地址的的接口
 */
@SdkPublic
public interface InvoiceExtServicePc {

    /**
     * 获取发票采集链接
     *
     * @param reqParam
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqExtParam reqParam, InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取查看发票链接
     *
     * @param reqParam
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqExtParam reqParam, InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取删除附件链接
     *
     * @param reqParam
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqExtParam reqParam, InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取 税务系统的 解绑的页面链接
     * @param reqParam
     * @param formView
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getInvoiceUnbindUrl(InvoiceUnbindUrlReqExtParam reqParam, InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取修改发票的链接。
     * 该功能不考虑不支持的情况
     * @param reqParam
     * @param formView
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqExtParam reqParam, InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取发票采集链接要展示的提示信息
     */
    String getShowMessageBeforeCloseImportInvoicePage();
}
