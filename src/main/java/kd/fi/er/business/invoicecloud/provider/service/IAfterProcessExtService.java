package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * @description: 发票云处理完成后回调
 */
@SdkPublic
public interface IAfterProcessExtService {

    /**
     * 发票云处理完成后回调
     * @param formView 吊起发票云的表单
     * @param invoiceContext 发票上下文
     */
    @SdkDeprecated
    void afterProcess(IFormView formView, InvoiceContext invoiceContext);
}
