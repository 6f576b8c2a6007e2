package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ImportInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.sdk.annotation.SdkPublic;

/**
 * 移动端
 */
@SdkPublic
public interface InvoiceExtServiceMob {

    /**
     * 获取发票采集链接(H5)
     *
     * @param reqParam
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceIframeParam(H5ImportInvoiceIframeReqParam reqParam,
                                            InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取发票采集链接,从发票夹
     *
     * @param reqParam
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageReqExtParam reqParam,
                                                              InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取显示删除发票附件的ifram链接
     *
     * @param reqParam
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframeReqParam reqParam,
                                               InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 查看单独的一张发票
     * @param reqParam 请求参数
     * @param formView 单据表单视图
     */
    IframeParam getH5ShowInvoiceIframeParam(H5ShowInvoiceIframeReqExtParam reqParam,
                                            InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 查看关联发票
     * @param reqParam 请求参数
     * @param formView 单据表单视图
     */
    IframeParam getH5ShowAllInvoiceIframeParam(H5ShowAllInvoiceIframeExtParam reqParam,
                                               InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * 获取小程序展示发票iframe链接
     * @param reqParam
     * @param formView
     * @return
     * @throws InvoiceCloudException
     * @see InvoiceExtServiceMob#getH5ShowInvoiceIframeParam(H5ShowInvoiceIframeReqExtParam, InvoiceServiceProxyView)
     */
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqExtParam reqParam,
                                                            InvoiceServiceProxyView formView) throws InvoiceCloudException;

    /**
     * @获取单张查看的URL
     * @用于格式化前端参数
     * @param reqParam 移动平台单张票请求参数
     * @param formView 单据表单视图
     * @return 票据详情链接
     * @throws InvoiceCloudException 票云服务端调用异常
     */
    IframeParam getH5ShowInvoiceIframeParam(H5ShowInvoiceIframReqParam reqParam,
                                            InvoiceServiceProxyView formView)throws InvoiceCloudException;
}
