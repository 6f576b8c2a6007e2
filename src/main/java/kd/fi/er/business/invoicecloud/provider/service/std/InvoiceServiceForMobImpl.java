/*
 * The standard mobile pages of the older provider interface. Each request is copied into the
 * request of the extension interface and handed to InvoiceExtServiceMobImpl with a proxy of the
 * view. Where the older request names the company by tax number only, the company is that of the
 * invoice cloud settings with this tax number.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ImportInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * Every method works through the one delegate below and wraps the given view in a new
 * InvoiceServiceProxyView on each call, so two calls never share a proxy.
 */
@Deprecated
public class InvoiceServiceForMobImpl implements InvoiceServiceForMob {

    /**
     * The only state of an instance is this delegate, which is created with the instance; every
     * one of the five methods forwards to it.
     */
    private final InvoiceExtServiceMobImpl extService = new InvoiceExtServiceMobImpl();

    /**
     * The older request carries nothing: the bill is the view's, and the company the bill's cost
     * company.
     */
    @Override
    public IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam reqParam, IFormView serviceObj) throws InvoiceCloudException {
        // The bill is the data entity of the view's model, and its cost company picks which
        // invoice cloud settings apply.
        DynamicObject bill = serviceObj.getModel().getDataEntity();
        Long companyId = KingdeeInvoiceCloudConfig.getCostCompanyId(bill);
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(companyId);
        // A null config stops the call with InvoiceCloudException before any request is built, and
        // the message names the company id that was looked up.
        if (config == null) {
            throw new InvoiceCloudException("No enabled invoice cloud settings for company " + companyId + ".");
        }
        H5ImportInvoiceIframeReqParam request = new H5ImportInvoiceIframeReqParam();
        // Bill id, tax number and company all come from the bill and the settings found for it, so
        // the page is always built for the bill in the view.
        request.setBillId(APIHelper.getBillNoCachedInCloud(bill));
        request.setTaxRegNum(config.getTaxRegnum());
        request.setCompanyId(config.getInvoiceOrgId());
        return extService.getImportInvoiceIframeParam(request, new InvoiceServiceProxyView(serviceObj));
    }

    @Override
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam reqParam, IFormView formView) throws InvoiceCloudException {
        // Only the invoice organisation id is copied from the older request into the extension
        // request.
        ImportInvoiceFromInvoicePackageReqExtParam request = new ImportInvoiceFromInvoicePackageReqExtParam();
        request.setOrgInvoiceId(reqParam.getOrgInvoiceId());
        return extService.getImportInvoiceFromInvoicePackageIframeParam(request, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam reqParam, IFormView serviceObj) throws InvoiceCloudException {
        // The older request is handed over unchanged, without a copy, so this extension method
        // takes H5ShowInvoiceIframReqParam directly.
        return extService.getH5ShowInvoiceIframeParam(reqParam, new InvoiceServiceProxyView(serviceObj));
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam reqParam, IFormView formView) throws InvoiceCloudException {
        // A field-by-field copy in which the organisation id comes straight from the older
        // request.
        H5ShowAllInvoiceIframeExtParam request = new H5ShowAllInvoiceIframeExtParam();
        request.setBillId(reqParam.getBillId());
        request.setBillNumber(reqParam.getBillNumber());
        request.setTaxRegNum(reqParam.getTaxRegNum());
        request.setSerialNos(reqParam.getSerialNos());
        request.setOrgId(reqParam.getOrgId());
        return extService.getH5ShowAllInvoiceIframeParam(request, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam reqParam, IFormView formView) throws InvoiceCloudException {
        WeChatMiniProgramShowInvoiceIframeReqExtParam request = new WeChatMiniProgramShowInvoiceIframeReqExtParam();
        request.setBillId(reqParam.getBillId());
        request.setBillNumber(reqParam.getBillNumber());
        request.setTaxRegNum(reqParam.getTaxRegNum());
        request.setSerialNos(reqParam.getSerialNos());
        // Unlike the H5 show-all page, the organisation here is not read from the request; it is
        // the invoice organisation of the settings found by the request's tax number.
        request.setOrgId(KingdeeInvoiceCloudConfig.getConfig(reqParam.getTaxRegNum()).getInvoiceOrgId());
        return extService.getWeChatMiniProgramShowInvoiceIframeParam(request, new InvoiceServiceProxyView(formView));
    }
}
