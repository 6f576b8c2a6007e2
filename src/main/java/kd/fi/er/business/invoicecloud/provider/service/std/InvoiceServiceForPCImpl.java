/*
 * The standard PC pages of the older provider interface. Each request is copied into the request
 * of the extension interface and handed to InvoiceExtServicePCImpl with a proxy of the view, so
 * both interfaces build the same pages.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

import org.apache.commons.lang3.StringUtils;

/**
 * Every method builds its page through the one delegate below, wrapping the view in a new
 * InvoiceServiceProxyView on each call; toExt is the shared conversion for the import-style
 * requests.
 */
@Deprecated
public class InvoiceServiceForPCImpl implements InvoiceServiceForPC {

    private final InvoiceExtServicePCImpl extService = new InvoiceExtServicePCImpl();

    @Override
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView serviceObj) throws InvoiceCloudException {
        // This uses the same conversion as getDeleteAttachIframeParam, so the two requests differ
        // only in the bill id that the delete page sets back afterwards.
        return extService.getImportInvoiceIframeParam(toExt(reqParam), new InvoiceServiceProxyView(serviceObj));
    }

    @Override
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam reqParam, IFormView serviceObj) throws InvoiceCloudException {
        // Bill id, number and serial numbers are copied unchanged.
        ShowInvoiceUrlReqExtParam request = new ShowInvoiceUrlReqExtParam();
        request.setBillId(reqParam.getBillId());
        request.setBillNumber(reqParam.getBillNumber());
        request.setSerialNos(reqParam.getSerialNos());
        // The older request names the company by its tax number only.
        request.setOrgId(KingdeeInvoiceCloudConfig.getConfig(reqParam.getTaxRegNum()).getInvoiceOrgId());
        // Set to true on every show request from this class.
        request.setPc(true);
        return extService.getShowInvoiceIframeParam(request, new InvoiceServiceProxyView(serviceObj));
    }

    @Override
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam reqParam, IFormView formView) {
        ImportInvoiceIframeUrlReqExtParam request = toExt(reqParam);
        // This puts back the whole key that toExt may have split, while the entity names that
        // toExt derived stay as they were. Example: bill id "ab_cd_42" with no entity name gives
        // "42" from toExt, and here it becomes "ab_cd_42" again.
        request.setBillId(reqParam.getBillId()); // the delete-attachment page takes the whole bill key (entity_id)
        return extService.getDeleteAttachIframeParam(request, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam reqParam, IFormView serviceObj) throws InvoiceCloudException {
        // reqParam is never read; a new, empty InvoiceUnbindUrlReqExtParam is passed on together
        // with the proxy of the view.
        return extService.getInvoiceUnbindUrl(new InvoiceUnbindUrlReqExtParam(), new InvoiceServiceProxyView(serviceObj));
    }

    @Override
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam reqParam, IFormView serviceObj) throws InvoiceCloudException {
        // Only four fields are copied, and the organisation id is taken from the older request as
        // it stands.
        EditInvoiceIframeReqExtParam request = new EditInvoiceIframeReqExtParam();
        request.setSerialNo(reqParam.getSerialNo());
        request.setTaxRegNum(reqParam.getTaxRegNum());
        request.setTicketParam(reqParam.getTicketParam());
        request.setOrgId(reqParam.getOrgId());
        return extService.getEditInvoiceIframeParam(request, new InvoiceServiceProxyView(serviceObj));
    }

    @Override
    public String getShowMessageBeforeCloseImportInvoicePage() {
        // The text is passed through from the extension service unchanged.
        return extService.getShowMessageBeforeCloseImportInvoicePage();
    }

    /**
     * This conversion is public and static and uses no instance state. It splits a composite bill
     * key, copies the other fields, and fills the company from the tax number when no company id
     * is given.
     */
    public static ImportInvoiceIframeUrlReqExtParam toExt(ImportInvoiceIframeUrlReqParam reqParam) {
        ImportInvoiceIframeUrlReqExtParam request = new ImportInvoiceIframeUrlReqExtParam();
        request.setTaxRegNum(reqParam.getTaxRegNum());
        // A page built field by field gives the bill key (entity_id) as bill id and no entity name.
        boolean keyOnly = StringUtils.isBlank(reqParam.getEntityName()) && StringUtils.contains(reqParam.getBillId(), "_");
        // This is computed every time but used only when keyOnly is true. For an id without "_",
        // substringBeforeLast returns the whole string, and that value is never used.
        String keyEntity = StringUtils.substringBeforeLast(reqParam.getBillId(), "_");
        request.setBillId(keyOnly ? StringUtils.substringAfterLast(reqParam.getBillId(), "_") : reqParam.getBillId());
        request.setBillNo(reqParam.getBillNo());
        // A request built field by field names the company by its tax number only.
        request.setInvoiceCompanyId(reqParam.getInvoiceCompanyId() != null || StringUtils.isBlank(reqParam.getTaxRegNum())
                ? reqParam.getInvoiceCompanyId() : KingdeeInvoiceCloudConfig.getConfig(reqParam.getTaxRegNum()).getInvoiceOrgId());
        request.setEntityName(keyOnly ? keyEntity : reqParam.getEntityName());
        // For a split key, a non-blank dataEntityName from the request is kept, and a blank one
        // falls back to the entity part of the key; otherwise the value is passed through as is.
        request.setDataEntityName(keyOnly ? StringUtils.defaultIfBlank(reqParam.getDataEntityName(), keyEntity) : reqParam.getDataEntityName());
        // The serial number and the operation mode are copied unchanged.
        request.setSerialNo(reqParam.getSerialNo());
        request.setOptMode(reqParam.getOptMode());
        return request;
    }
}
