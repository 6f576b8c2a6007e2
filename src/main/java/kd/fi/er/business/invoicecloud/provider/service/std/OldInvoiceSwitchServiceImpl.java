/*
 * Adapts the generic invoice-cloud switch interface to older invoice services by turning form
 * parameters or loose maps into typed request objects and passing each on to one backend. PC
 * iframe requests go to the PC service, H5, mini-program and invoice-package requests go to the
 * mobile service, and bill, voucher and invoice-status operations go to the shared InvoiceService
 * instance. The backends are chosen once, in the constructor, and kept in fields. Iframe methods
 * first look for a whole JSON request stored under a parameter key and only build the request
 * field by field when that key is blank. Map-based methods read fixed keys, so callers must supply
 * those keys with the types the casts expect.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OldInvoiceSwitchServiceImpl implements InvoiceSwitchService {

    /**
     * The factory lookup runs as a field initializer, before the constructor body, so the
     * constructor's null check sees whatever the factory returned and only falls back to a direct
     * instance when nothing was registered.
     */
    private InvoiceServiceForPC invoiceServicePCImpl = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
    /**
     * Resolved in the constructor; it serves every H5, mini-program and invoice-package iframe
     * request.
     */
    private InvoiceServiceForMob invoiceServiceMobImpl;
    /**
     * Resolved in the constructor with the same factory-then-fallback rule; no method of this
     * class reads it.
     */
    private CommonInvoiceService commonInvoiceServiceImpl;
    /**
     * Backend for all non-iframe operations: queries, status updates, validation, vouchers,
     * attachments and page display.
     */
    private InvoiceService invoiceService;

    /**
     * Private, so instances come only from getInvoiceService; each construction repeats the
     * factory lookups.
     */
    private OldInvoiceSwitchServiceImpl() {
        if (invoiceServicePCImpl == null) {
            invoiceServicePCImpl = new InvoiceServiceForPCImpl();
        }

        this.invoiceServiceMobImpl = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);

        if (invoiceServiceMobImpl == null) {
            invoiceServiceMobImpl = new InvoiceServiceForMobImpl();
        }

        this.commonInvoiceServiceImpl = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if (commonInvoiceServiceImpl == null) {
            this.commonInvoiceServiceImpl = new CommonInvoiceServiceImpl();
        }
        // Unlike the other three services, this one has no fallback, so a null from
        // getInstanceService stays null until a method uses it.
        this.invoiceService = InvoiceService.getInstanceService();
    }

    /**
     * Builds a new instance on every call rather than caching one; any sharing depends on the
     * singletons returned by the factory.
     */
    public static OldInvoiceSwitchServiceImpl getInvoiceService() {
        return new OldInvoiceSwitchServiceImpl();
    }

    @Override
    public IframeParam getImportInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        ImportInvoiceIframeUrlReqParam request = new ImportInvoiceIframeUrlReqParam();
        // A complete JSON request under this key wins; the bill key and tax number below are only
        // read when it is blank.
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        if (StringUtils.isNotBlank(requestJson)) {
            // Every request field is taken from the JSON, so fields the JSON leaves out keep the
            // class defaults instead of falling back to the form parameters.
            request = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqParam.class);
        } else {
            request.setBillId(getParam(formView, "bxd_key"));
            request.setTaxRegNum(getParam(formView, "taxRegNum"));
        }
        return invoiceServicePCImpl.getImportInvoiceIframeParam(request, formView);
    }

    @Override
    public IframeParam getShowInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        // Same rule as the import iframe: a non-blank JSON request is used whole, otherwise the
        // request is built from the parent bill and form parameters.
        String showInvoiceParamStr = getParam(formView, "showInvoiceUrlReqParam");
        ShowInvoiceUrlReqParam request;
        if (StringUtils.isNotBlank(showInvoiceParamStr)) {
            request = JSON.parseObject(showInvoiceParamStr, ShowInvoiceUrlReqParam.class);
        } else {
            request = new ShowInvoiceUrlReqParam();
            // The bill data comes from the parent view's model, so this path needs the form to be
            // opened from a bill page that has a billno property.
            DynamicObject pDataEntity = formView.getParentView().getModel().getDataEntity();
            String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(pDataEntity);
            request.setBillId(billNoCachedInCloud);
            request.setBillNumber(pDataEntity.getString("billno"));
            // The serialNo parameter is expected to hold a JSON array of strings, e.g. ["A1","B2"]
            // becomes a two-element list.
            request.setSerialNos(JSON.parseArray(getParam(formView, "serialNo"), String.class));
            request.setTaxRegNum(getParam(formView, "taxRegNum"));
        }
        return invoiceServicePCImpl.getShowInvoiceIframeParam(request, formView);
    }

    @Override
    public IframeParam getDeleteAttachIframeParam(IFormView formView) throws InvoiceCloudException {
        // Builds its request the same way as getImportInvoiceIframeParam, from the same parameter
        // keys, but the request goes to the delete-attachment endpoint.
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        ImportInvoiceIframeUrlReqParam request = new ImportInvoiceIframeUrlReqParam();
        if (StringUtils.isNotBlank(requestJson)) {
            request = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqParam.class);
        } else {
            request.setBillId(getParam(formView, "bxd_key"));
            request.setTaxRegNum(getParam(formView, "taxRegNum"));
        }
        return invoiceServicePCImpl.getDeleteAttachIframeParam(request, formView);
    }

    @Override
    public IframeParam getInvoiceUnbindUrl(IFormView formView) throws InvoiceCloudException {
        // Sends an empty request object, so the PC service must take everything it needs from
        // formView.
        return invoiceServicePCImpl.getInvocieUnbindUrl(new InvoiceUnbindUrlReqParam(), formView);
    }

    @Override
    public IframeParam getEditInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        // Non-blank JSON under this key replaces the whole request; otherwise one invoice is
        // addressed by serialNo plus tax number.
        String editParamStr = getParam(formView, "editInvoiceIframeReqParam");
        EditInvoiceIframeReqParam request = null;
        if (StringUtils.isNotBlank(editParamStr)) {
            request = JSON.parseObject(editParamStr, EditInvoiceIframeReqParam.class);
        } else {
            request = new EditInvoiceIframeReqParam();
            //获取当前发票的序列号TaxRegNum
            request.setSerialNo(getParam(formView, "serialNo"));
            request.setTaxRegNum(getParam(formView, "taxRegNum"));
            // Must run after setTaxRegNum, because the ticket parameter is looked up by the tax
            // registration number just stored on the request.
            request.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(request.getTaxRegNum()));
        }
        return invoiceServicePCImpl.getEditInvoiceIframeParam(request, formView);
    }

    @Override
    public String getShowMessageBeforeCloseImportInvoicePage() {
        // Localized prompt, loaded by resource key, that the import page shows before it closes;
        // it warns that reopening needs a new scan.
        return ResManager.loadKDString("关闭窗口后，再次打开需重新扫描，是否确认关闭？", "EM-D-182702", "fi-er-business");
    }

    @Override
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(IFormView formView, Long costCompanyId,
                                                                     String pluginName) throws InvoiceCloudException {
        // Only the cost company id goes into the request; pluginName is not used here.
        ImportInvoiceFromInvoicePackageParam request = new ImportInvoiceFromInvoicePackageParam();
        request.setOrgInvoiceId(costCompanyId);
        return invoiceServiceMobImpl.getImportInvoiceFromInvoicePackageIframeParam(request, formView);
    }

    @Override
    public IframeParam getH5ShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, Set<String> serialNos) throws InvoiceCloudException {
        H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
        request.setTaxRegNum(taxRegNum);
        // Copies the set into a list in the set's iteration order; Guava's newArrayList rejects a
        // null set, so callers must pass at least an empty set.
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(costCompanyId);
        return invoiceServiceMobImpl.getH5ShowInvoiceIframParam(request, formView);
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframeParam(IFormView formView, InvoiceCloudCfgBO config, List<String> serialNos) throws InvoiceCloudException {

        // Unlike the PC show path, the bill comes from this view's own model, not its parent, and
        // tax number and invoice org come from the config.
        IDataModel model = formView.getModel();
        H5ShowAllInvoiceIframParam request = new H5ShowAllInvoiceIframParam();
        DynamicObject dataEntity = model.getDataEntity();
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dataEntity);
        request.setBillId(billNoCachedInCloud);
        request.setBillId(billNoCachedInCloud);
        request.setBillNumber(dataEntity.getString("billno"));
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(serialNos);
        request.setOrgId(config.getInvoiceOrgId());
        return invoiceServiceMobImpl.getH5ShowAllInvoiceIframParam(request, formView);
    }

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, String serialNos) throws InvoiceCloudException {
        WeChatMiniProgramShowInvoiceIframeReqParam request = new WeChatMiniProgramShowInvoiceIframeReqParam();
        // serialNos is a comma-separated string, e.g. "A1,B2" gives ["A1","B2"]; an empty string
        // gives one empty element, and a null string throws.
        request.setSerialNos(Arrays.asList(serialNos.split(",")));
        request.setTaxRegNum(taxRegNum);
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // Bills whose entity type has no billno property send the literal "no" instead of failing
        // on the missing field.
        request.setBillNumber(dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no");
        return invoiceServiceMobImpl.getWeChatMiniProgramShowInvoiceIframeParam(request, formView);
    }

    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        return invoiceService.queryInvoicesBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity), param);
    }

    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin formPlugin, IFormView view, InvoiceCloudCfgBO config, String serialNo, String optMode) {
        IDataModel model = view.getModel();
        // The click key saved in the page cache becomes the close callback's action id, so the
        // plugin can tell which button opened the import page when it closes.
        String clickKey = view.getPageCache().get("invoice.ClickKey");
        CloseCallBack callBack = new CloseCallBack(formPlugin, clickKey);
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        // The cloud bill id is sent as text, so a numeric id such as 123 goes out as "123".
        importRequestParam.setBillId(String.valueOf(APIHelper.getInvoiceCloudBillId(model.getDataEntity())));
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId(config.getInvoiceOrgId());
        importRequestParam.setEntityName(view.getEntityId());
        importRequestParam.setDataEntityName(APIHelper.getInvoiceCloudEntityName(model.getDataEntity()));
        importRequestParam.setSerialNo(serialNo);
        // A blank optMode leaves whatever default the request object already holds.
        if (StringUtils.isNotBlank(optMode)) {
            importRequestParam.setOptMode(optMode);
        }
        invoiceService.showImportInvoicePageInPC(formPlugin, model, callBack, importRequestParam);
    }

    @Override
    public void baseShowInvoiceList(IFormView view, Map<String, Object> param) {
        // The value is cast to boolean and unboxed, so the isPc key must be present; note this
        // method uses isPc while baseShowDeleteAttachment reads isPC.
        boolean isPc = (boolean) param.get("isPc");
        Collection<String> serialNos = (Collection<String>) param.get("serialNos");
        Object invoiceOrgId = param.get("invoiceOrgId");
        // The invoice org id may arrive in any form ErCommonUtils.getPk accepts; the config it
        // selects supplies tax number and org settings for both branches.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(invoiceOrgId));
        if (isPc) {
            invoiceService.baseShowInvoiceListInPc(view, view.getModel(), serialNos, config, param);
        } else {
            invoiceService.baseShowInvoiceListInMob(view, view.getModel(), serialNos, config, param);
        }

    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        UpdateInvoiceStatusParam updateInvoiceStatusParam = new UpdateInvoiceStatusParam();
        // Each scalar is copied with String.valueOf, so a missing key becomes the four-character
        // text "null" rather than a null field.
        updateInvoiceStatusParam.setBillId(String.valueOf(param.get("billId")));
        updateInvoiceStatusParam.setBillNo(String.valueOf(param.get("billNo")));
        updateInvoiceStatusParam.setBillType(String.valueOf(param.get("billType")));
        updateInvoiceStatusParam.setEntityId(String.valueOf(param.get("entityId")));
        updateInvoiceStatusParam.setOrgId(String.valueOf(param.get("invoiceOrgId")));
        updateInvoiceStatusParam.setViewPage(String.valueOf(param.get("viewPage")));
        updateInvoiceStatusParam.setVerifyFlag(String.valueOf(param.get("verifyFlag")));
        updateInvoiceStatusParam.setAppId(String.valueOf(param.get("appId")));
        updateInvoiceStatusParam.setBillUser(String.valueOf(param.get("billUser")));
        updateInvoiceStatusParam.setStatus(String.valueOf(param.get("status")));
        // invoiceData is passed as a raw List without checking or converting its elements.
        updateInvoiceStatusParam.setInvoiceData((List) param.get("invoiceData"));

        Object companyObj = param.get("companyInfo");
        if (companyObj != null) {
            // companyInfo is turned into text and parsed as a JSON array, so it must be a JSON
            // string or an object whose toString gives JSON array text.
            List<UpdateInvoiceStatusParam.CompanyInfo> companyInfos = JSONArray.parseArray(String.valueOf(companyObj), UpdateInvoiceStatusParam.CompanyInfo.class);
            updateInvoiceStatusParam.setCompanyInfo(companyInfos);
        }

        Object coverDataObj = param.get("coverData");
        if (coverDataObj != null) {
            // coverData must be a Map whose coveNo, coveType and base64 entries are strings, or
            // the casts fail.
            Map<String, Object> coverDataMap = (Map<String, Object>) coverDataObj;
            UpdateInvoiceStatusParam.CoverData coverData = new UpdateInvoiceStatusParam.CoverData();
            coverData.setCoveNo((String) coverDataMap.get("coveNo"));
            coverData.setCoveType((String) coverDataMap.get("coveType"));
            coverData.setBase64((String) coverDataMap.get("base64"));
            updateInvoiceStatusParam.setCoverData(coverData);
        }

        // billOperation must already be a BillOperationInfo instance; it is cast, not converted.
        updateInvoiceStatusParam.setBillOperation((BillOperationInfo) param.get("billOperation"));
        // Like the scalars above, a missing attachmentFids entry goes out as the text "null".
        updateInvoiceStatusParam.setAttachmentFids(String.valueOf(param.get("attachmentFids")));
        return invoiceService.updateInvoiceStatus(dataEntity, updateInvoiceStatusParam);
    }

    @Override
    public Map<String, Object> validateInvoice(DynamicObject dynamicObject, Map<String, Object> param) throws InvoiceCloudException {
        ValidateInvocieReqParam reqParam = new ValidateInvocieReqParam();
        reqParam.setBillId((String) param.get("billId"));
        // The invoice org id must be a Long here; an Integer or String value fails the cast.
        reqParam.setInvoiceCompanyId((Long) param.get("invoiceOrgId"));
        reqParam.setTaxRegNum((String) param.get("taxRegNum"));
        reqParam.setEntityName((String) param.get("entityName"));
        // The bill id sent is the realBillId entry as text, which replaces the billId set a few
        // lines above; a missing entry gives "null".
        reqParam.setBillId((String.valueOf(param.get("realBillId"))));
        reqParam.setSerialNo((String) param.get("serialNo"));
        // The second argument is always null in this call.
        ValidateInvocieRespParam respParam = invoiceService.validateInvoice(reqParam, null);
        Map<String, Object> result = new HashMap<>();
        result.put("isPass", respParam.isPass());
        // Reads the serial number from the returned invoice; a failed check carries none and
        // answers the request's serial number.
        result.put("serialNo", respParam.isPass() ? respParam.getInvoiceVO().getSerialNo() : reqParam.getSerialNo());
        return result;
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(Map<String, Object> param) {
        // The voucher id must be a non-null Long; it drives both the voucher lookup and the
        // VouchId text below.
        Long voucherId = (Long) param.get("voucherId");
        QFilter voucherIdFilter = new QFilter("id", "=", voucherId);
        // Loads one gl_voucher row by id, with only the fields copied into VoucherInfo;
        // period.number reads the period's number through the reference.
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher",
                "id, billno, period.number, bizdate, bookeddate", new QFilter[]{voucherIdFilter});
        String entityName = (String) param.get("entityName");
        List<String> expenseIdArray = (List<String>) param.get("expenseIdArray");
        List<String> serialNoList = (List<String>) param.get("serialNoList");
        Long costCompanyId = (Long) param.get("costCompanyId");
        SaveVoucherRequestParam saveRequestParam = new SaveVoucherRequestParam();
        saveRequestParam.setEntityName(entityName);
        saveRequestParam.setExpenseIdArray(expenseIdArray);
        saveRequestParam.setSerialNoArray(serialNoList);
        saveRequestParam.setInvoiceOrgId(costCompanyId);
        SaveVoucherRequestParam.VoucherInfo voucherInfo = new SaveVoucherRequestParam.VoucherInfo();
        // The id goes out as decimal text, e.g. 100L becomes "100".
        voucherInfo.setVouchId(voucherId.toString());
        voucherInfo.setVouchNo(voucher.getString("billno"));
        voucherInfo.setBusinessDate(voucher.getDate("bizdate"));
        voucherInfo.setPeriod(voucher.getString("period.number"));
        voucherInfo.setAccountDate(voucher.getDate("bookeddate"));
        saveRequestParam.setVoucherInfo(voucherInfo);
        // The voucher reference passes no second argument; it is always null here.
        return invoiceService.saveVoucherToInvoiceCloud(saveRequestParam, null);
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        List<String> serialNoArray = (List<String>) param.get("serialNoArray");
        List<String> expenseIdArray = (List<String>) param.get("expenseIdArray");
        Long costCompanyId = (Long) param.get("costCompanyId");
        // Required: a missing voucherId makes the toString call below throw before any request is
        // sent.
        Long voucherId = (Long) param.get("voucherId");
        DeleteVoucherRequestParam deleteRequestParam = new DeleteVoucherRequestParam();
        deleteRequestParam.setSerialNoArray(serialNoArray);
        deleteRequestParam.setEntityName(entityName);
        deleteRequestParam.setExpenseIdArray(expenseIdArray);
        deleteRequestParam.setInvoiceOrgId(costCompanyId);
        deleteRequestParam.setVouchId(voucherId.toString());
        return invoiceService.deleteVoucherInInvoiceCloud(deleteRequestParam, null);
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        Long costCompanyId = (Long) param.get("costCompanyId");
        // Only the cost company id is read from the map; the bill itself is identified by
        // dataEntity.
        return invoiceService.deleteRelationBetweenInvoiceAndBill(dataEntity, costCompanyId, null);
    }

    @Override
    public void showEditInvoicePageInPC(IFormView view, Map<String, Object> param) {
        IDataModel model = view.getModel();
        // The plugin and the callback parts come from the map: plugin must be an
        // AbstractFormPlugin, and pluginName with fireKey form the CloseCallBack.
        AbstractFormPlugin formPlugin = (AbstractFormPlugin) param.get("plugin");
        String serialNo = (String) param.get("serialNo");
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");

        // The last argument is always null in this call.
        invoiceService.showEditInvoicePageInPC(formPlugin, model, serialNo, new CloseCallBack(pluginName, fireKey), null);
    }

    @Override
    public void showImportInvoicePageInMob(IFormView view, Map<String, Object> param) {
        IDataModel model = view.getModel();
        AbstractFormPlugin formPlugin = (AbstractFormPlugin) param.get("plugin");
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");
        ImportInvoiceIframeUrlReqParam reqParam = new ImportInvoiceIframeUrlReqParam();
        reqParam.setBillId((String) param.get("billId"));
        reqParam.setBillNo((String) param.get("billNo"));
        // invoiceCompanyId must be a Long; billId, billNo, taxRegNum and entityName must be
        // strings or null.
        reqParam.setInvoiceCompanyId((Long) param.get("invoiceCompanyId"));
        reqParam.setTaxRegNum((String) param.get("taxRegNum"));
        reqParam.setEntityName((String) param.get("entityName"));
        invoiceService.showImportInvoicePageInMob(formPlugin, model, new CloseCallBack(pluginName, fireKey), reqParam);
    }

    @Override
    public List<AttachVo> queryAttachments(DynamicObject dataEntity, Map<String, Object> param) {
        // param is ignored; attachments are found from the bill entity alone.
        return invoiceService.queryAttachments(dataEntity);
    }

    @Override
    public void baseShowDeleteAttachment(IFormView view, Map<String, Object> param) {
        Object billId = param.get("billId");
        Object invoiceOrgId = param.get("invoiceOrgId");
        String taxRegNum = (String) param.get("taxRegNum");
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");
        // Unboxed like isPc in baseShowInvoiceList but read under the key isPC, so callers of this
        // method must use that spelling.
        boolean isPC = (boolean) param.get("isPC");

        ImportInvoiceIframeUrlReqParam reqParam = new ImportInvoiceIframeUrlReqParam();
        // billId can be any object; String.valueOf turns a Long 5 into "5" and a missing key into
        // "null".
        reqParam.setBillId(String.valueOf(billId));
        reqParam.setInvoiceCompanyId(ErCommonUtils.getPk(invoiceOrgId));
        reqParam.setTaxRegNum(taxRegNum);
        if (isPC) {
            invoiceService.baseShowDeleteAttachmentInPc(new CloseCallBack(pluginName, fireKey), reqParam, view);
        } else {
            invoiceService.baseShowDeleteAttachmentInMob(new CloseCallBack(pluginName, fireKey), reqParam, view);
        }
    }

    @Override
    public Map<String, Object> recognitionCheckInvoice(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        Object fileDownUrl = param.get("fileDownUrl");
        Object fileType = param.get("fileType");
        Object invoiceOrgId = param.get("invoiceOrgId");
        Object verifyFlag = param.get("verifyFlag");
        Object billType = param.get("billType");
        // Each element is a plain map that Jackson converts to CompanyInfo by matching property
        // names; a null or empty list leaves collect as an empty list, never null.
        List<Map> companyInfo = (List<Map>) param.get("companyInfo");
        List<UpdateInvoiceStatusParam.CompanyInfo> collect = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(companyInfo)) {
            // A fresh ObjectMapper per call, used only when there are company entries to convert.
            ObjectMapper objectMapper = new ObjectMapper();
            collect = companyInfo.stream().map(info -> objectMapper.convertValue(info, UpdateInvoiceStatusParam.CompanyInfo.class)).collect(Collectors.toList());
        }

        RecognitionCheckReqParam reqParam = new RecognitionCheckReqParam();
        reqParam.setFileDownUrl((String) fileDownUrl);
        reqParam.setFileType((String) fileType);
        reqParam.setBillType((String) billType);
        // The org id passes through ErCommonUtils.getPk like the other map-based org ids; the
        // other fields are cast straight to String.
        reqParam.setOrgId(ErCommonUtils.getPk(invoiceOrgId));
        reqParam.setVerifyFlag((String) verifyFlag);
        reqParam.setCompanyInfo(collect);
        ValidateInvocieRespParam respParam = invoiceService.recognitionCheckInvoice(reqParam);
        // Sized for the three entries put below: pass flag, message and the recognized invoice.
        Map<String, Object> resp = new HashMap<>(3);
        resp.put("isPass", respParam.isPass());
        resp.put("msg", respParam.getMsg());
        resp.put("invoiceVo", respParam.getInvoiceVO());
        return resp;
    }

    @Override
    public EditInvoiceResp editInvoice(DynamicObject dataEntity, List<EditInvoiceReqParam> reqParams) {
        // dataEntity is not used; only the edit requests are sent on.
        return this.invoiceService.editInvoice(reqParams);
    }

    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        // Passes straight through; the proxy wraps the bill as queryInvoicesBySerialNos does
        // above.
        return this.invoiceService.autoQueryInvoice(dynamicObjectProxy, reqParam);
    }

    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dynamicObjectProxy, Map<String, Object> param) {
        // Unlike queryInvoicesBySerialNos, which wraps a raw entity itself, this method takes an
        // already built proxy and returns the raw JSON array instead of InvoiceVO objects.
        return this.invoiceService.queryInvoiceJsonArrayBySerialNos(dynamicObjectProxy, param);
    }
}
