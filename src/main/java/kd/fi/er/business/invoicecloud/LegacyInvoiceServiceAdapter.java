/*
 * Serves the legacy InvoiceService through a current one of the service package: each legacy call
 * turns its older arguments (form plugin, model, close callback, older request, custom parameters)
 * into the extension request of the current interface and hands it on with a proxy of the view or
 * bill. A close callback becomes the request's plugin class name and fire key; custom parameters go
 * into the request's extension map. The subclasses differ only in the service they hand on to.
 */
package kd.fi.er.business.invoicecloud;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.service.std.InvoiceServiceForPCImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * Each legacy method builds the current request from the older arguments and hands it to the
 * wrapped service with a proxy of the view or bill; where the older method takes a form plugin,
 * only its view or model is read from it.
 */
@Deprecated
abstract class LegacyInvoiceServiceAdapter implements InvoiceService {

    /**
     * The current service every call is handed to; each subclass passes its own through the
     * constructor.
     */
    private final kd.fi.er.business.invoicecloud.service.InvoiceService service;

    LegacyInvoiceServiceAdapter(kd.fi.er.business.invoicecloud.service.InvoiceService service) {
        this.service = service;
    }

    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        // InvoiceServiceForPCImpl.toExt turns the older import request into the extension request;
        // the close callback then sets the plugin class name and fire key, and no custom
        // parameters are added.
        service.showImportInvoicePageInPC(view(formPlugin.getView()), ext(InvoiceServiceForPCImpl.toExt(importRequestParam), callBack, null));
    }

    @Override
    public void showImportInvoicePageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        // Same conversion as the PC import, handed to the mobile page.
        service.showImportInvoicePageInMob(view(formPlugin.getView()), ext(InvoiceServiceForPCImpl.toExt(importRequestParam), callBack, null));
    }

    @Override
    public void showInvoiceListInPC(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
            InvoiceCloudCfgBO cfgBO, Map<String, Object> customParam) {
        // Both PC list variants end in baseShowInvoiceListInPc; the form plugin form supplies only
        // its view.
        baseShowInvoiceListInPc(formPlugin.getView(), model, serialNos, cfgBO, customParam);
    }

    @Override
    public void showInvoiceListInPC(IFormView fomView, Collection<String> serialNos, InvoiceCloudCfgBO cfgBO,
            Map<String, Object> customParam) {
        // The view form passes the view's own model.
        baseShowInvoiceListInPc(fomView, fomView.getModel(), serialNos, cfgBO, customParam);
    }

    @Override
    public void showInvoiceListInMob(AbstractFormPlugin formPlugin, IDataModel model, Collection<String> serialNos,
            InvoiceCloudCfgBO cfgBO, Map<String, Object> customParam) {
        baseShowInvoiceListInMob(formPlugin.getView(), model, serialNos, cfgBO, customParam);
    }

    @Override
    public void baseShowInvoiceListInPc(IFormView fomView, IDataModel model, Collection<String> serialNos,
            InvoiceCloudCfgBO cfgBO, Map<String, Object> customParam) {
        // The request comes from showInvoiceParam with pc set to true; the mobile variant below
        // sets it to false.
        service.baseShowInvoiceListInPc(view(fomView), showInvoiceParam(serialNos, cfgBO, customParam, true));
    }

    @Override
    public void baseShowInvoiceListInMob(IFormView fomView, IDataModel model, Collection<String> serialNos,
            InvoiceCloudCfgBO cfgBO, Map<String, Object> customParam) {
        service.baseShowInvoiceListInMob(view(fomView), showInvoiceParam(serialNos, cfgBO, customParam, false));
    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, UpdateInvoiceStatusParam param) throws Exception {
        // The older request's own extension map supplies the custom parameters; there is no close
        // callback, so plugin class name and fire key stay unset.
        UpdateInvoiceStatusExtParam request = ext(new UpdateInvoiceStatusExtParam(), null, param.getExtParamMap());
        request.setBillType(param.getBillType());
        request.setBillNo(param.getBillNo());
        request.setBillId(param.getBillId());
        request.setEntityId(param.getEntityId());
        request.setViewPage(param.getViewPage());
        request.setAppId(param.getAppId());
        request.setResource(param.getResource());
        request.setOrgId(param.getOrgId());
        request.setStatus(param.getStatus());
        request.setBillUser(param.getBillUser());
        request.setVerifyFlag(param.getVerifyFlag());
        request.setInvoiceData(param.getInvoiceData());
        // Company info is rebuilt element by element in the current type; a null list stays null.
        request.setCompanyInfo(companyInfo(param.getCompanyInfo()));
        request.setBillOperation(param.getBillOperation());
        request.setAttachmentFids(param.getAttachmentFids());
        UpdateInvoiceStatusParam.CoverData cover = param.getCoverData();
        // Cover data is copied only when the older request has it; otherwise the request's cover
        // data is not set.
        if (cover != null) {
            CoverData coverData = new CoverData();
            coverData.setBase64(cover.getBase64());
            coverData.setCoveNo(cover.getCoveNo());
            coverData.setCoveType(cover.getCoveType());
            request.setCoverData(coverData);
        }
        return service.updateInvoiceStatus(bill(bill), request);
    }

    /**
     * The older request names the bill by its entity.
     */
    @Override
    public ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam reqParam, Map<String, Object> customParam)
            throws InvoiceCloudException {
        ValidateInvoiceReqExtParam request = ext(new ValidateInvoiceReqExtParam(), null, customParam);
        request.setInvoiceCompanyId(reqParam.getInvoiceCompanyId());
        request.setBillId(reqParam.getBillId());
        request.setTaxRegNum(reqParam.getTaxRegNum());
        request.setEntityName(reqParam.getEntityName());
        request.setRealBillId(reqParam.getRealBillId());
        request.setSerialNo(reqParam.getSerialNo());
        // The bill proxy wraps a new record of the named entity, and the current response is
        // turned back into the older type, with null staying null.
        return toLegacy(service.validateInvoice(namedBill(reqParam.getEntityName()), request));
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam reqParam, Map<String, Object> customParam) {
        SaveVoucherRequestExtParam request = ext(new SaveVoucherRequestExtParam(), null, customParam);
        request.setExpenseIdArray(reqParam.getExpenseIdArray());
        request.setSerialNoArray(reqParam.getSerialNoArray());
        request.setInvoiceOrgId(reqParam.getInvoiceOrgId());
        request.setEntityName(reqParam.getEntityName());
        // Voucher info is copied field by field only when present; without it the request carries
        // none.
        SaveVoucherRequestParam.VoucherInfo voucher = reqParam.getVoucherInfo();
        if (voucher != null) {
            VoucherInfo voucherInfo = new VoucherInfo();
            voucherInfo.setVouchId(voucher.getVouchId());
            voucherInfo.setVouchNo(voucher.getVouchNo());
            voucherInfo.setResource(voucher.getResource());
            voucherInfo.setPeriod(voucher.getPeriod());
            voucherInfo.setAccountDate(voucher.getAccountDate());
            voucherInfo.setBusinessDate(voucher.getBusinessDate());
            request.setVoucherInfo(voucherInfo);
        }
        return service.saveVoucherToInvoiceCloud(request);
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam reqParam, Map<String, Object> customParam) {
        DeleteVoucherRequestExtParam request = ext(new DeleteVoucherRequestExtParam(), null, customParam);
        request.setVouchId(reqParam.getVouchId());
        request.setVoucherNo(reqParam.getVoucherNo());
        request.setResource(reqParam.getResource());
        request.setSerialNoArray(reqParam.getSerialNoArray());
        request.setExpenseIdArray(reqParam.getExpenseIdArray());
        request.setInvoiceOrgId(reqParam.getInvoiceOrgId());
        request.setEntityName(reqParam.getEntityName());
        // Deleting a voucher names no bill; the request alone is handed on.
        return service.deleteVoucherInInvoiceCloud(request);
    }

    /**
     * The invoices of the whole bill are released. The callers pass the invoice company as picId;
     * without it the bill's cost company is taken.
     */
    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject bill, Long picId, Map<String, Object> customParam)
            throws InvoiceCloudException {
        // Delegates with an empty older request, so bill id and operation info are null and the
        // org comes from picId or the bill.
        return deleteRelationBetweenInvoiceAndBill(new DeleteInvoiceReqParam(), bill, picId, customParam);
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam reqParam, DynamicObject bill, Long picId,
            Map<String, Object> customParam) throws InvoiceCloudException {
        DeleteInvoiceReqExtParam request = ext(new DeleteInvoiceReqExtParam(), null, customParam);
        request.setBillId(reqParam.getBillId());
        // The org is taken in this order: the request's orgId, then picId, then the bill's cost
        // company. For example, with a null request org and picId 100 the org is 100; with both
        // null it is the cost company.
        Long orgId = reqParam.getOrgId() != null ? reqParam.getOrgId() : picId;
        request.setOrgId(orgId != null ? orgId : KingdeeInvoiceCloudConfig.getCostCompanyId(bill));
        request.setBillOperationInfo(reqParam.getBillOperationInfo());
        return service.deleteRelationBetweenInvoiceAndBill(bill(bill), request);
    }

    @Override
    public void showEditInvoicePageInPC(AbstractFormPlugin formPlugin, IDataModel model, String invoiceId, CloseCallBack callBack,
            Map<String, Object> customParam) {
        // The invoice id is sent as the serial number, and the invoice org is the cost company of
        // the model's data entity.
        ShowEditInvoiceReqExtParam request = ext(new ShowEditInvoiceReqExtParam(), callBack, customParam);
        request.setSerialNo(invoiceId);
        request.setInvoiceOrgId(KingdeeInvoiceCloudConfig.getCostCompanyId(model.getDataEntity()));
        service.showEditInvoicePageInPC(view(formPlugin.getView()), request);
    }

    /**
     * customParam carries the query as the switch services pass it: pluginName, invoiceOrgId,
     * serialNos and billId.
     */
    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject param, Map<String, Object> customParam) {
        // The proxy is handed on as is; only the custom parameters are turned into the query
        // request by queryParam.
        return service.queryInvoicesBySerialNos(param, queryParam(customParam));
    }

    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject invoiceServiceProxyDynamicObject,
            Map<String, Object> customParam) {
        return service.queryInvoiceJsonArrayBySerialNos(invoiceServiceProxyDynamicObject, queryParam(customParam));
    }

    @Override
    public List<AttachVo> queryAttachments(AbstractFormPlugin formPlugin) {
        // The form plugin form reads the bill from its model's data entity.
        return queryAttachments(formPlugin.getModel().getDataEntity());
    }

    @Override
    public List<AttachVo> queryAttachments(DynamicObject bill) {
        QueryAttachmentReqExtParam request = new QueryAttachmentReqExtParam();
        // The key goes through ErCommonUtils.getPk; the bill number is set only when the bill has
        // a billno property, otherwise null.
        request.setBillId(ErCommonUtils.getPk(bill.getPkValue()));
        request.setBillNo(ErCommonUtils.hasProperties(bill, "billno") ? bill.getString("billno") : null);
        // Entity name and invoice org both come from the bill itself; no callback or custom
        // parameters are set on this request.
        request.setEntityName(bill.getDataEntityType().getName());
        request.setOrgInvoiceId(KingdeeInvoiceCloudConfig.getCostCompanyId(bill));
        return service.queryAttachments(bill(bill), request);
    }

    @Override
    public void showDeleteAttachPageInPC(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        // All four delete-attachment variants end in the PC or mobile base method; the form plugin
        // form supplies only its view.
        baseShowDeleteAttachmentInPc(callBack, importRequestParam, formPlugin.getView());
    }

    @Override
    public void showDeleteAttachPageInPC(IFormView formPlugin, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInPc(callBack, importRequestParam, formPlugin);
    }

    @Override
    public void showDeleteAttachPageInMob(AbstractFormPlugin formPlugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInMob(callBack, importRequestParam, formPlugin.getView());
    }

    @Override
    public void showDeleteAttachPageInMob(IFormView formPlugin, CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam) {
        baseShowDeleteAttachmentInMob(callBack, importRequestParam, formPlugin);
    }

    @Override
    public void baseShowDeleteAttachmentInPc(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view) {
        // The request reads bill id and invoice org from the older request, and entity id and bill
        // status from the view.
        service.baseShowDeleteAttachmentInPc(view(view), deleteAttachParam(callBack, importRequestParam, view));
    }

    @Override
    public void baseShowDeleteAttachmentInMob(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam importRequestParam, IFormView view) {
        service.baseShowDeleteAttachmentInMob(view(view), deleteAttachParam(callBack, importRequestParam, view));
    }

    /**
     * The older request names the bill by its type (entity).
     */
    @Override
    public ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam reqParam) throws Exception {
        // This request is built without ext, so it carries no plugin class name, fire key or
        // extension map entries.
        RecognitionCheckReqExtParam request = new RecognitionCheckReqExtParam();
        request.setFileDownUrl(reqParam.getFileDownUrl());
        request.setFileType(reqParam.getFileType());
        request.setOrgId(reqParam.getOrgId());
        request.setVerifyFlag(reqParam.getVerifyFlag());
        request.setBillType(reqParam.getBillType());
        request.setCompanyInfo(companyInfo(reqParam.getCompanyInfo()));
        return toLegacy(service.recognitionCheckInvoice(namedBill(reqParam.getBillType()), request));
    }

    @Override
    public EditInvoiceResp editInvoice(List<EditInvoiceReqParam> reqParams) {
        // No bill is known here, so the proxy wraps null; the edit requests are handed on
        // unchanged.
        return service.editInvoice(bill(null), reqParams);
    }

    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject serviceObject, AutoQueryInvoiceReqParam reqParam) {
        // Arguments are already in the current types and are handed on unchanged.
        return service.autoQueryInvoice(serviceObject, reqParam);
    }

    /**
     * A null callback or null map leaves those parts unset; putAll lets custom keys replace
     * entries already in the extension map. The same request is returned so callers can chain.
     */
    private static <T extends InvoiceExtParam> T ext(T request, CloseCallBack callBack, Map<String, Object> customParam) {
        if (callBack != null) {
            request.setCurrentPluginClassName(callBack.getClassName());
            request.setFireKey(callBack.getActionId());
        }
        if (customParam != null) {
            request.getExtParamMap().putAll(customParam);
        }
        return request;
    }

    private static InvoiceServiceProxyView view(IFormView view) {
        return new InvoiceServiceProxyView(view);
    }

    private static InvoiceServiceProxyDynamicObject bill(DynamicObject bill) {
        return new InvoiceServiceProxyDynamicObject(bill);
    }

    /**
     * The older requests name the bill by its entity only: a new bill of that entity, which the
     * services read for type, key and number; none when no entity is named.
     */
    private static InvoiceServiceProxyDynamicObject namedBill(String entityName) {
        // A blank entity name gives a proxy around null.
        return bill(StringUtils.isBlank(entityName) ? null : BusinessDataServiceHelper.newDynamicObject(entityName));
    }

    private static Object get(Map<String, Object> customParam, String key) {
        // A null map or a missing key both give null.
        return customParam == null ? null : customParam.get(key);
    }

    private static ShowInvoiceUrlReqExtParam showInvoiceParam(Collection<String> serialNos, InvoiceCloudCfgBO cfgBO,
            Map<String, Object> customParam, boolean pc) {
        ShowInvoiceUrlReqExtParam request = ext(new ShowInvoiceUrlReqExtParam(), null, customParam);
        // The whole custom map is copied into the extension map, and its pluginName, fireKey and
        // optMode keys are also read into the request; a missing key sets null, and a value that
        // is not a String throws ClassCastException.
        request.setCurrentPluginClassName((String) get(customParam, "pluginName"));
        request.setFireKey((String) get(customParam, "fireKey"));
        request.setOrgId(cfgBO == null ? null : cfgBO.getInvoiceOrgId());
        // Serial numbers are copied to a new list, and null gives an empty list.
        request.setSerialNos(serialNos == null ? new ArrayList<>() : new ArrayList<>(serialNos));
        request.setOptMode((String) get(customParam, "optMode"));
        // Only a value exactly Boolean.TRUE enables fromDb; the string "true" gives false.
        request.setFromDb(Boolean.TRUE.equals(get(customParam, "fromDb")));
        request.setPc(pc);
        return request;
    }

    @SuppressWarnings("unchecked")
    private static QueryInvoiceReqExtParam queryParam(Map<String, Object> customParam) {
        QueryInvoiceReqExtParam request = ext(new QueryInvoiceReqExtParam(), null, customParam);
        request.setCurrentPluginClassName((String) get(customParam, "pluginName"));
        // The org id passes through ErCommonUtils.getPk, and billId must be a String or the cast
        // throws.
        request.setInvoiceOrgId(ErCommonUtils.getPk(get(customParam, "invoiceOrgId")));
        // The cast is unchecked, so a collection of other element types passes here and fails only
        // when an element is read as a String.
        request.setSerialNos((Collection<String>) get(customParam, "serialNos"));
        request.setBillId((String) get(customParam, "billId"));
        return request;
    }

    /**
     * The bill status decides on mobile whether the delete page or the list opens, so it is read
     * from the view's bill.
     */
    private static ShowDeleteAttachmentReqExtParam deleteAttachParam(CloseCallBack callBack, ImportInvoiceIframeUrlReqParam reqParam, IFormView view) {
        ShowDeleteAttachmentReqExtParam request = ext(new ShowDeleteAttachmentReqExtParam(), callBack, null);
        request.setBillId(reqParam.getBillId());
        request.setInvoiceOrgId(reqParam.getInvoiceCompanyId());
        request.setEntityId(view.getEntityId());
        IDataModel model = view.getModel();
        // Bill status is read only when the model has a billstatus property; a null value stays
        // null, any other is turned into its string form.
        if (ErCommonUtils.hasProperties(model, "billstatus")) {
            request.setBillStatus(Objects.toString(model.getValue("billstatus"), null));
        }
        return request;
    }

    private static List<CompanyInfo> companyInfo(List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos) {
        // A null list gives null, not an empty list; each element keeps only its tax number and
        // name.
        if (companyInfos == null) {
            return null;
        }
        return companyInfos.stream().map(info -> {
            CompanyInfo companyInfo = new CompanyInfo();
            companyInfo.setTaxNo(info.getTaxNo());
            companyInfo.setName(info.getName());
            return companyInfo;
        }).collect(Collectors.toList());
    }

    private static ValidateInvocieRespParam toLegacy(ValidateInvoiceRespParam resp) {
        // A null response stays null; otherwise pass, message and invoice are copied into the
        // older type.
        if (resp == null) {
            return null;
        }
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        result.setPass(resp.isPass());
        result.setMsg(resp.getMsg());
        result.setInvoiceVO(resp.getInvoiceVO());
        return result;
    }
}
