/*
 * Declares, as a deprecated interface, what an invoice provider supplies to show its pages inside
 * mobile and H5 bill screens. Each method takes a request parameter object plus the bill's
 * IFormView and returns an IframeParam describing the embedded page, or throws
 * InvoiceCloudException. Three methods are abstract and must be implemented. The invoice-package
 * import and delete-attachment pages have defaults, so a provider overrides them only when it
 * offers those pages. InvoiceServiceFactory registers this interface among those whose
 * implementation is read from the provider configuration.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票云厂商，移动端需要使用的接口，如果有使用需要移动端发票的，需要完整实现此接口
 */
@Deprecated
public interface InvoiceServiceForMob {

    /**
     * 获取厂商的发票编辑页面的iframe链接;
     * 发票删除、上传，默认iframe的标题为『导入发票』；如果有自己的标题，则在iframe中进行控制
     *
     * @param reqParam   发票云获取的系统参数；暂时只有系统标识，后期若拓展，则体现；
     * @param serviceObj 单据视图
     * @return iframe参数
     */
    @SdkDeprecated
    IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam reqParam, IFormView serviceObj)
            throws InvoiceCloudException;


    /**
     * 获取厂商的从票夹导入发票页面的iframe链接；默认返回null
     *
     * @param reqParam 发票云获取的系统参数；暂时只有系统标识，后期若拓展，则体现；
     * @param formView 单据视图
     * @return iframe参数
     */
    default IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam reqParam, IFormView formView) throws InvoiceCloudException{
        // Callers of this default must handle a null result, because no IframeParam exists when a
        // provider leaves this page unimplemented.
        return null;
    }


    /**
     * 获取删除附件页面的iframe参数；默认返回空参数
     *
     * @param o        请求参数
     * @param formView 单据视图
     * @return iframe参数
     */
    default IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframReqParam o, IFormView formView) throws InvoiceCloudException {
        // Unlike the invoice-package default, this returns a fresh IframeParam instead of null, so
        // callers get an object whose fields are simply unset.
        return new IframeParam();
    }


    /**
     * 获取厂商的查看发票页面的iframe链接；
     * 『查看发票』默认iframe的标题为『查看发票』；如果有自己的标题，则在iframe中进行控制；
     *
     * @param reqParam   发票云获取的系统参数；暂时只有系统标识，后期若拓展，则体现；
     * @param serviceObj 单据视图
     * @return iframe参数
     */
    @SdkDeprecated
    IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam reqParam, IFormView serviceObj)
            throws InvoiceCloudException;

    /**
     * 获取厂商的 查看所有发票 界面及标题。
     *
     */
    @SdkDeprecated
    IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam reqParam,IFormView formView) throws InvoiceCloudException;

    /**
     * Has no default and no doc comment of its own, so every implementation must also supply the
     * mini-program view page.
     */
    @SdkDeprecated
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam reqParam, IFormView formView) throws InvoiceCloudException;

}
