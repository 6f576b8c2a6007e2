/*
 * Declares, as a deprecated interface, the PC-side pages an invoice provider supplies. Import,
 * view, unbind and edit each return an IframeParam built from a request parameter and the bill's
 * IFormView, and may throw InvoiceCloudException. Delete-attachment and the close-page prompt have
 * defaults, so implementers override them only when needed. InvoiceServiceFactory registers this
 * interface and loads the configured implementation for it.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 发票云友好服务商，需要完成的一些关于PC端的需要使用的接口；如果是有对接PC端
 */
@Deprecated
public interface InvoiceServiceForPC {

    /**
     * 获取发票导入界面的URL链接，pc端通过此URL显示导入界面
     * 发票删除、上传，默认iframe的标题为『导入发票』；如果有自己的标题，则在iframe中进行控制；
     * @param reqParam
     * @param serviceObj
     * @return
     */
    IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView serviceObj)
            throws InvoiceCloudException;

    /**
     * 获取展示发票列表界面的URL链接，pc端会通过此URL显示对应的展示发票列表界面
     * 默认iframe的标题为『查看发票』；如果有自己的标题，则在iframe中进行控制；
     * @param reqParam
     * @param serviceObj
     * @return
     */
    IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam reqParam, IFormView serviceObj)
            throws InvoiceCloudException;

    /**
     * 获取删除附件界面的iframe参数；默认不支持
     *
     * @param iframeUrlReqParam
     * @param formView
     * @return
     */
    default IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam iframeUrlReqParam, IFormView formView) {
        // The default throws UnsupportedOperationException, which is unchecked and is not the
        // declared InvoiceCloudException. A caller that reaches a provider without an override
        // therefore gets a runtime failure instead of an IframeParam.
        throw new UnsupportedOperationException();
    }

    /**
     * 解绑发票
     *
     * @param reqParam
     * @param serviceObj
     * @return
     */
    IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam reqParam, IFormView serviceObj)
            throws InvoiceCloudException;

    /**
     * 修改发票
     *
     * @param reqParam
     * @param serviceObj
     * @return
     */
    IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam reqParam, IFormView serviceObj)
            throws InvoiceCloudException;

    /**
     * 发票云独立部署场景，已代码控制友好服务器界面关闭时的提示报文，原单据界面的依然有效
     *
     * @return 弹出框的提示文案
     */
    default String getShowMessageBeforeCloseImportInvoicePage() {
        // Returns an empty string unless overridden; only a provider that overrides this supplies
        // its own prompt text.
        return "";
    }

}
