/*
 * Turns form views, data entities and loosely typed parameter maps into typed invoice cloud
 * request objects, then hands each request to an extension service or to the shared
 * InvoiceService. The iframe builders either parse a JSON request string read from the view
 * through getParam, or assemble a request from their own arguments. They then call the PC
 * extension service, or the mobile one for H5, WeChat mini program and invoice package pages. The
 * other operations read fixed keys out of a Map, cast them to the expected types, wrap the view or
 * entity in a proxy and delegate to InvoiceService. All collaborators are resolved once per
 * instance in the constructor, and no per-request state is kept between calls.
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
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.EditInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceFromInvoicePackageReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.InvoiceUnbindUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServicePc;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.service.InvoiceService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Routes invoice cloud requests to the PC, mobile and common extension services.
 */
public class NewInvoiceSwitchServiceImpl implements InvoiceSwitchService {

    /**
     * Filled by the field initializer, which runs before the constructor body, so the constructor
     * only has to replace it when the factory lookup returned null.
     */
    private InvoiceExtServicePc invoiceExtServicePCImpl = InvoiceServiceFactory.getSingletonService(InvoiceExtServicePc.class);

    /**
     * Serves the H5, WeChat mini program and invoice package iframes. It is assigned in the
     * constructor, from the factory or from a local InvoiceExtServiceMobImpl.
     */
    private InvoiceExtServiceMob invoiceExtServiceMobImpl;

    /**
     * Resolved the same way as the other extension services: the factory singleton first, then a
     * local CommonInvoiceExtServiceImpl.
     */
    private CommonInvoiceExtService commonInvoiceExtServiceImpl;

    /**
     * Receives every map-based operation below. It is taken from
     * InvoiceService.getInstanceService() when the object is built.
     */
    private InvoiceService invoiceService;

    /**
     * Private, so instances only come from getInvoiceService. Each extension service is looked up
     * in InvoiceServiceFactory and replaced by the matching local implementation when the lookup
     * yields null. The three extension fields therefore always hold an object once construction
     * ends.
     */
    private NewInvoiceSwitchServiceImpl() {

        if (invoiceExtServicePCImpl == null) {
            invoiceExtServicePCImpl = new InvoiceExtServicePCImpl();
        }

        invoiceExtServiceMobImpl = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
        if (invoiceExtServiceMobImpl == null) {
            invoiceExtServiceMobImpl = new InvoiceExtServiceMobImpl();
        }
        commonInvoiceExtServiceImpl = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
        if (commonInvoiceExtServiceImpl == null) {
            commonInvoiceExtServiceImpl = new CommonInvoiceExtServiceImpl();
        }

        invoiceService = InvoiceService.getInstanceService();
    }

    /**
     * Builds a new instance on every call and repeats all factory lookups, so a caller that makes
     * many requests can keep the returned object and reuse it.
     */
    public static NewInvoiceSwitchServiceImpl getInvoiceService() {
        return new NewInvoiceSwitchServiceImpl();
    }

    @Override
    public IframeParam getImportInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        // Reads the JSON text stored under this view parameter key and parses it with fastjson
        // into the import request type. The request is then sent, with a proxy of the view, to the
        // PC service.
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        ImportInvoiceIframeUrlReqExtParam extRequest = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqExtParam.class);
        return invoiceExtServicePCImpl.getImportInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getShowInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        // Same pattern as the import iframe, but with the show-invoice parameter key and request
        // type.
        String requestJson = getParam(formView, "showInvoiceUrlReqParam");
        ShowInvoiceUrlReqExtParam extRequest = JSON.parseObject(requestJson, ShowInvoiceUrlReqExtParam.class);
        return invoiceExtServicePCImpl.getShowInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getDeleteAttachIframeParam(IFormView formView) throws InvoiceCloudException {
        // Reads the same view parameter as the import iframe and parses it into
        // ImportInvoiceIframeUrlReqExtParam, so the delete-attachment page receives the import
        // request fields.
        String requestJson = getParam(formView, "importInvoiceIframeUrlReqParam");
        ImportInvoiceIframeUrlReqExtParam extRequest = JSON.parseObject(requestJson, ImportInvoiceIframeUrlReqExtParam.class);
        return invoiceExtServicePCImpl.getDeleteAttachIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getInvoiceUnbindUrl(IFormView formView) throws InvoiceCloudException {
        // Reads nothing from the view parameters: an empty unbind request is sent, and the PC
        // service works from the proxied view alone.
        return invoiceExtServicePCImpl.getInvoiceUnbindUrl(new InvoiceUnbindUrlReqExtParam(), new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getEditInvoiceIframeParam(IFormView formView) throws InvoiceCloudException {
        String requestJson = getParam(formView, "editInvoiceIframeReqParam");
        EditInvoiceIframeReqExtParam extRequest = JSON.parseObject(requestJson, EditInvoiceIframeReqExtParam.class);
        return invoiceExtServicePCImpl.getEditInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    @Override
    public String getShowMessageBeforeCloseImportInvoicePage() {
        // Loads the localized confirmation text shown before the import page closes. The literal
        // is the fallback text, and the other two arguments are the resource key and the resource
        // project.
        return ResManager.loadKDString("关闭窗口后，再次打开需重新扫描，是否确认关闭？", "EM-D-182702", "fi-er-business");
    }

    @Override
    public IframeParam getImportInvoiceFromInvoicePackageIframeParam(IFormView formView, Long costCompanyId, String pluginName) throws InvoiceCloudException {
        // Built from the method arguments instead of a view parameter. The cost company id becomes
        // the request's org invoice id.
        ImportInvoiceFromInvoicePackageReqExtParam showParam = new ImportInvoiceFromInvoicePackageReqExtParam();
        showParam.setCurrentPluginClassName(pluginName);
        showParam.setOrgInvoiceId(costCompanyId);
        return invoiceExtServiceMobImpl.getImportInvoiceFromInvoicePackageIframeParam(showParam, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getH5ShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, Set<String> serialNos) throws InvoiceCloudException {
        H5ShowInvoiceIframeReqExtParam showParam = new H5ShowInvoiceIframeReqExtParam();
        showParam.setOrgId(costCompanyId);
        // Guava copies the set into a new list, so {"A","B"} becomes a two-element list in the
        // set's iteration order. A null set would fail here.
        showParam.setSerialNos(Lists.newArrayList(serialNos));
        return invoiceExtServiceMobImpl.getH5ShowInvoiceIframeParam(showParam, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getH5ShowAllInvoiceIframeParam(IFormView formView, InvoiceCloudCfgBO config, List<String> serialNos) throws InvoiceCloudException {
        H5ShowAllInvoiceIframeExtParam extRequest = new H5ShowAllInvoiceIframeExtParam();
        // The bill id sent is the value the bill has cached for the cloud, while the bill number
        // comes from the entity's billno field. The tax registration number and the org id come
        // from config, not from the view.
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        String billNoCachedInCloud = APIHelper.getBillNoCachedInCloud(dataEntity);
        extRequest.setBillId(billNoCachedInCloud);
        //加billno
        extRequest.setBillNumber(dataEntity.getString("billno"));
        extRequest.setTaxRegNum(config.getTaxRegnum());
        extRequest.setSerialNos(serialNos);
        extRequest.setOrgId(config.getInvoiceOrgId());
        return invoiceExtServiceMobImpl.getH5ShowAllInvoiceIframeParam(extRequest, new InvoiceServiceProxyView(formView));
    }

    @Override
    public IframeParam getWeChatMiniProgramShowInvoiceIframeParam(IFormView formView, Long costCompanyId, String taxRegNum, String serialNos) throws InvoiceCloudException {
        WeChatMiniProgramShowInvoiceIframeReqExtParam showParam = new WeChatMiniProgramShowInvoiceIframeReqExtParam();
        // Splits comma-separated text, so "A,B" gives ["A","B"]. Arrays.asList returns a
        // fixed-size list, and a null serialNos throws NullPointerException.
        showParam.setSerialNos(Arrays.asList(serialNos.split(",")));
        showParam.setTaxRegNum(taxRegNum);
        DynamicObject dataEntity = formView.getModel().getDataEntity();
        showParam.setOrgId(costCompanyId);
        showParam.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // Entities whose type has no billno property get the placeholder text "no", so getString
        // is never called on a missing property.
        showParam.setBillNumber(dataEntity.getDataEntityType().getProperties().contains("billno") ? dataEntity.getString("billno") : "no");
        return invoiceExtServiceMobImpl.getWeChatMiniProgramShowInvoiceIframeParam(showParam, new InvoiceServiceProxyView(formView));
    }

    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        QueryInvoiceReqExtParam queryParam = new QueryInvoiceReqExtParam();
        // Expected keys are pluginName, invoiceOrgId, serialNos and billId. The casts throw
        // ClassCastException when a caller stores a different type, for example a Long under
        // billId.
        String pluginName = (String) param.get("pluginName");
        Object costCompany = param.get("invoiceOrgId");
        Collection<String> serialNos = (Collection<String>) param.get("serialNos");
        String billId = (String) param.get("billId");
        queryParam.setCurrentPluginClassName(pluginName);
        // The org value is passed through ErCommonUtils.getPk before it is set, so the map may
        // hold whatever form that helper accepts, not only a raw id.
        queryParam.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        queryParam.setSerialNos(serialNos);
        queryParam.setBillId(billId);

        // The entity is wrapped in a proxy before delegation. The serial collection is passed as
        // the same reference, not copied.
        return invoiceService.queryInvoicesBySerialNos(new InvoiceServiceProxyDynamicObject(dataEntity), queryParam);
    }

    @Override
    public void showImportInvoicePageInPC(AbstractFormPlugin plugin, IFormView view, InvoiceCloudCfgBO config, String serialNo, String optMode) {
        IDataModel model = view.getModel();
        // The click key that the page cache holds under invoice.ClickKey becomes the request's
        // fire key, tying the import page to the control that opened it.
        String clickKey = view.getPageCache().get("invoice.ClickKey");

        ImportInvoiceIframeUrlReqExtParam importRequestParam = new ImportInvoiceIframeUrlReqExtParam();
        //加入插件属性
        importRequestParam.setCurrentPluginClassName(plugin.getPluginName());
        importRequestParam.setFireKey(clickKey);
        // The invoice cloud bill id is read from the entity and converted to text with
        // String.valueOf, because the request stores the id as a string.
        importRequestParam.setBillId(String.valueOf(APIHelper.getInvoiceCloudBillId(model.getDataEntity())));
        // Starts as an empty string, so forms whose model has no billno field still send a bill
        // number.
        String billNo = "";
        if (ErCommonUtils.hasProperties(model, "billno")) {
            billNo = (String) model.getValue("billno");
        }
        importRequestParam.setBillNo(billNo);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setInvoiceCompanyId(config.getInvoiceOrgId());
        importRequestParam.setEntityName(view.getEntityId());
        importRequestParam.setDataEntityName(APIHelper.getInvoiceCloudEntityName(model.getDataEntity()));
        importRequestParam.setSerialNo(serialNo);
        // optMode is set only when it has non-whitespace text. Otherwise the request keeps
        // whatever value its own class gives by default.
        if (StringUtils.isNotBlank(optMode)){
            importRequestParam.setOptMode(optMode);
        }

        invoiceService.showImportInvoicePageInPC(new InvoiceServiceProxyView(view), importRequestParam);
    }

    @Override
    public void baseShowInvoiceList(IFormView view, Map<String, Object> param) {
        // isPc must be present as a Boolean, because unboxing a missing value throws
        // NullPointerException.
        boolean isPc = (boolean) param.get("isPc");
        String pluginName = (String) param.get("pluginName");
        Object invoiceOrgId = param.get("invoiceOrgId");
        String optMode = (String) param.get("optMode");
        Collection<String> serialNos = (Collection<String>) param.get("serialNos");
        // fromDb is optional and stays false when the key is absent. A key that is present with a
        // null value would still fail on unboxing.
        boolean fromDb = false;
        if (param.containsKey("fromDb")) {
            fromDb = (boolean) param.get("fromDb");
        }

        ShowInvoiceUrlReqExtParam showParam = new ShowInvoiceUrlReqExtParam();
        showParam.setCurrentPluginClassName(pluginName);
        showParam.setOrgId(ErCommonUtils.getPk(invoiceOrgId));
        showParam.setOptMode(optMode);
        showParam.setFromDb(fromDb);
        // Copies the serial numbers into a new list. A missing serialNos entry throws
        // NullPointerException here.
        showParam.setSerialNos(serialNos.stream().collect(Collectors.toList()));

        // The same request object goes to the PC or the mobile listing, depending only on isPc.
        if (isPc) {
            invoiceService.baseShowInvoiceListInPc(new InvoiceServiceProxyView(view), showParam);
        } else {
            invoiceService.baseShowInvoiceListInMob(new InvoiceServiceProxyView(view), showParam);
        }

    }

    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        //封装参数
        UpdateInvoiceStatusExtParam updateParam = new UpdateInvoiceStatusExtParam();
        updateParam.setCurrentPluginClassName((String) param.get("pluginName"));
        updateParam.setFireKey((String) param.get("fireKey"));

        // Each String.valueOf turns a missing key into the four-character text "null" rather than
        // a null field. For example, a map without billNo sends "null" as the bill number.
        updateParam.setBillId(String.valueOf(param.get("billId")));
        updateParam.setBillNo(String.valueOf(param.get("billNo")));
        updateParam.setBillType(String.valueOf(param.get("billType")));
        updateParam.setEntityId(String.valueOf(param.get("entityId")));
        updateParam.setOrgId(String.valueOf(param.get("invoiceOrgId")));
        updateParam.setViewPage(String.valueOf(param.get("viewPage")));
        updateParam.setVerifyFlag(String.valueOf(param.get("verifyFlag")));
        updateParam.setAppId(String.valueOf(param.get("appId")));
        updateParam.setBillUser(String.valueOf(param.get("billUser")));
        updateParam.setStatus(String.valueOf(param.get("status")));
        // invoiceData is passed on as a raw List reference, with no copy and no check of its
        // elements.
        updateParam.setInvoiceData((List) param.get("invoiceData"));

        Object companyObj = param.get("companyInfo");
        if (companyObj != null) {
            // The value is converted to text and re-parsed by fastjson as an array of CompanyInfo,
            // so it must render as JSON array text. When the key is absent, no company info is
            // set.
            List<CompanyInfo> companyInfos = JSONArray.parseArray(String.valueOf(companyObj), CompanyInfo.class);
            updateParam.setCompanyInfo(companyInfos);
        }

        Object coverDataObj = param.get("coverData");
        if (coverDataObj != null) {
            // coverData must be a Map whose coveNo, coveType and base64 entries are Strings. Other
            // keys are ignored, and an absent entry leaves the cover data unset.
            Map<String, Object> coverDataMap = (Map<String, Object>) coverDataObj;
            CoverData coverData = new CoverData();
            coverData.setCoveNo((String) coverDataMap.get("coveNo"));
            coverData.setCoveType((String) coverDataMap.get("coveType"));
            coverData.setBase64((String) coverDataMap.get("base64"));
            updateParam.setCoverData(coverData);
        }

        // billOperation must already be a BillOperationInfo, or the cast throws
        // ClassCastException.
        updateParam.setBillOperation((BillOperationInfo) param.get("billOperation"));
        // Like the fields above, this goes through String.valueOf, so an absent attachmentFids
        // becomes the text "null".
        updateParam.setAttachmentFids(String.valueOf(param.get("attachmentFids")));

        return invoiceService.updateInvoiceStatus(new InvoiceServiceProxyDynamicObject(dataEntity), updateParam);
    }

    @Override
    public Map<String, Object> validateInvoice(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        ValidateInvoiceReqExtParam reqParam = new ValidateInvoiceReqExtParam();
        // invoiceOrgId and realBillId must be stored as Long. An Integer under either key throws
        // ClassCastException.
        reqParam.setCurrentPluginClassName((String) param.get("pluginName"));
        reqParam.setFireKey((String) param.get("fireKey"));
        reqParam.setBillId((String) param.get("billId"));
        reqParam.setInvoiceCompanyId((Long) param.get("invoiceOrgId"));
        reqParam.setEntityName((String) param.get("entityName"));
        reqParam.setRealBillId((Long) param.get("realBillId"));
        reqParam.setSerialNo((String) param.get("serialNo"));
        ValidateInvoiceRespParam respParam = invoiceService.validateInvoice(new InvoiceServiceProxyDynamicObject(dataEntity), reqParam);
        // Only two values are returned: the pass flag, and the serial number of the response's
        // invoice; a failed check carries no invoice and answers the request's serial number.
        Map<String, Object> result = new HashMap<>();
        result.put("isPass", respParam.isPass());
        result.put("serialNo", respParam.isPass() ? respParam.getInvoiceVO().getSerialNo() : reqParam.getSerialNo());
        return result;
    }

    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(Map<String, Object> param) {

        Long voucherId = (Long) param.get("voucherId");
        QFilter idFilter = new QFilter("id", "=", voucherId);
        // One query by id reads the voucher number, period number, business date and booked date
        // from gl_voucher. The dotted name period.number reads the number of the linked period.
        DynamicObject oneOrNull = QueryServiceHelper.queryOne("gl_voucher", "id, billno, period.number, bizdate, bookeddate", new QFilter[]{idFilter});

        String entityName = (String) param.get("entityName");
        List<String> expenseIdArray = (List<String>) param.get("expenseIdArray");
        List<String> serialNos = (List<String>) param.get("serialNoList");
        // costCompanyId must be stored as a Long, and it becomes the request's invoice org id.
        Long costCompanyId = (Long) param.get("costCompanyId");
        SaveVoucherRequestExtParam saveVoucherReqParam = new SaveVoucherRequestExtParam();
        saveVoucherReqParam.setEntityName(entityName);
        saveVoucherReqParam.setExpenseIdArray(expenseIdArray);
        saveVoucherReqParam.setSerialNoArray(serialNos);
        saveVoucherReqParam.setInvoiceOrgId(costCompanyId);
        VoucherInfo voucherInfo = new VoucherInfo();
        // voucherId must be present, because it is unboxed for toString here and was already used
        // as the filter value.
        voucherInfo.setVouchId(voucherId.toString());
        voucherInfo.setVouchNo(oneOrNull.getString("billno"));
        voucherInfo.setBusinessDate(oneOrNull.getDate("bizdate"));
        voucherInfo.setPeriod(oneOrNull.getString("period.number"));
        // The voucher is described by its id, number, business date, period and booked date before
        // it is attached to the save request.
        voucherInfo.setAccountDate(oneOrNull.getDate("bookeddate"));

        saveVoucherReqParam.setVoucherInfo(voucherInfo);
        return invoiceService.saveVoucherToInvoiceCloud(saveVoucherReqParam);
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(Map<String, Object> param) {
        // The delete request uses the same expense ids, serial numbers, company id and entity name
        // as the save request. The voucher is sent only by id, with no database read.
        String entityName = (String) param.get("entityName");
        List<String> serialNoArray = (List<String>) param.get("serialNoArray");
        List<String> expenseIdArray = (List<String>) param.get("expenseIdArray");
        Long costCompanyId = (Long) param.get("costCompanyId");
        Long voucherId = (Long) param.get("voucherId");
        DeleteVoucherRequestExtParam deleteVoucherReqParam = new DeleteVoucherRequestExtParam();
        deleteVoucherReqParam.setSerialNoArray(serialNoArray);
        deleteVoucherReqParam.setEntityName(entityName);
        deleteVoucherReqParam.setExpenseIdArray(expenseIdArray);
        deleteVoucherReqParam.setInvoiceOrgId(costCompanyId);
        // A missing voucherId throws NullPointerException here, before any request is sent.
        deleteVoucherReqParam.setVouchId(voucherId.toString());
        return invoiceService.deleteVoucherInInvoiceCloud(deleteVoucherReqParam);
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject dataEntity, Map<String, Object> param) throws InvoiceCloudException {
        // Only fireKey, costCompanyId and pluginName are sent in the request. The bill itself
        // reaches the service as the proxied entity.
        DeleteInvoiceReqExtParam delParam = new DeleteInvoiceReqExtParam();
        delParam.setFireKey((String) param.get("fireKey"));
        delParam.setOrgId((Long) param.get("costCompanyId"));
        delParam.setCurrentPluginClassName((String) param.get("pluginName"));
        return invoiceService.deleteRelationBetweenInvoiceAndBill(new InvoiceServiceProxyDynamicObject(dataEntity), delParam);
    }

    @Override
    public void showEditInvoicePageInPC(IFormView view, Map<String, Object> param) {
        IDataModel model = view.getModel();
        String serialNo = (String) param.get("serialNo");
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");
        ShowEditInvoiceReqExtParam showParam = new ShowEditInvoiceReqExtParam();
        showParam.setCurrentPluginClassName(pluginName);
        showParam.setFireKey(fireKey);
        // The invoice org is read from the form's costCompany field rather than from param, so
        // this view must have that field.
        Object costCompany = model.getValue("costCompany");
        showParam.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        showParam.setSerialNo(serialNo);
        invoiceService.showEditInvoicePageInPC(new InvoiceServiceProxyView(view), showParam);
    }

    @Override
    public void showImportInvoicePageInMob(IFormView view, Map<String, Object> param) {
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");
        // billId may be of any type because it is converted to text. invoiceCompanyId, however,
        // must be a Long.
        Object billId = param.get("billId");

        Long orgId = (Long) param.get("invoiceCompanyId");
        String taxRegNum = (String) param.get("taxRegNum");
        String entityName = (String) param.get("entityName");

        ImportInvoiceIframeUrlReqExtParam importParam = new ImportInvoiceIframeUrlReqExtParam();
        importParam.setCurrentPluginClassName(pluginName);
        importParam.setFireKey(fireKey);
        importParam.setBillId(String.valueOf(billId));
        importParam.setInvoiceCompanyId(orgId);
        importParam.setTaxRegNum(taxRegNum);
        importParam.setEntityName(entityName);

        invoiceService.showImportInvoicePageInMob(new InvoiceServiceProxyView(view), importParam);
    }

    @Override
    public List<AttachVo> queryAttachments(DynamicObject dataEntity, Map<String, Object> param) {
        QueryAttachmentReqExtParam reqExtParam = new QueryAttachmentReqExtParam();
        reqExtParam.setBillId((Long) param.get("billId"));
        reqExtParam.setBillNo((String) param.get("billNo"));
        // The entity name comes from the data entity's own type name, not from param, so it always
        // matches the bill being queried.
        reqExtParam.setEntityName(dataEntity.getDataEntityType().getName());
        reqExtParam.setOrgInvoiceId((Long) param.get("invoiceOrgId"));
        return invoiceService.queryAttachments(new InvoiceServiceProxyDynamicObject(dataEntity), reqExtParam);
    }

    @Override
    public void baseShowDeleteAttachment(IFormView view, Map<String, Object> param) {
        Object billId = param.get("billId");
        Object invoiceCompanyId = param.get("invoiceOrgId");
        String pluginName = (String) param.get("pluginName");
        String fireKey = (String) param.get("fireKey");
        String billStatus = (String) param.get("billStatus");
        String entityId = (String) param.get("entityId");
        // This method reads the key isPC, while baseShowInvoiceList reads isPc. A missing key
        // throws NullPointerException on unboxing.
        boolean isPC = (boolean) param.get("isPC");

        ShowDeleteAttachmentReqExtParam reqExtParam = new ShowDeleteAttachmentReqExtParam();

        reqExtParam.setCurrentPluginClassName(pluginName);
        reqExtParam.setFireKey(fireKey);
        // billId is converted to text and the org is passed through ErCommonUtils.getPk, as in the
        // listing methods.
        reqExtParam.setBillId(String.valueOf(billId));
        reqExtParam.setInvoiceOrgId(ErCommonUtils.getPk(invoiceCompanyId));
        reqExtParam.setBillStatus(billStatus);
        reqExtParam.setEntityId(entityId);
        if (isPC) {
            invoiceService.baseShowDeleteAttachmentInPc(new InvoiceServiceProxyView(view), reqExtParam);
        } else {
            invoiceService.baseShowDeleteAttachmentInMob(new InvoiceServiceProxyView(view), reqExtParam);
        }

    }

    @Override
    public Map<String, Object> recognitionCheckInvoice(DynamicObject dataEntity, Map<String, Object> param) throws Exception {
        Object fileDownUrl = param.get("fileDownUrl");
        Object fileType = param.get("fileType");
        Object invoiceOrgId = param.get("invoiceOrgId");
        Object verifyFlag = param.get("verifyFlag");
        Object billType = param.get("billType");
        // companyInfo arrives as a list of maps. Jackson converts each map into CompanyInfo by
        // matching property names, and a null or empty list leaves collect as an empty list rather
        // than null.
        List<Map> companyInfo = (List<Map>) param.get("companyInfo");
        List<CompanyInfo> collect = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(companyInfo)) {
            ObjectMapper objectMapper = new ObjectMapper();
            collect = companyInfo.stream().map(p -> objectMapper.convertValue(p, CompanyInfo.class)).collect(Collectors.toList());
        }
        RecognitionCheckReqExtParam reqExtParam = new RecognitionCheckReqExtParam();
        // The file URL, file type, verify flag and bill type must be Strings when present, or the
        // casts throw ClassCastException.
        reqExtParam.setFileDownUrl((String) fileDownUrl);
        reqExtParam.setFileType((String) fileType);
        reqExtParam.setOrgId(ErCommonUtils.getPk(invoiceOrgId));
        reqExtParam.setVerifyFlag((String) verifyFlag);
        reqExtParam.setBillType((String) billType);
        reqExtParam.setCompanyInfo(collect);
        ValidateInvoiceRespParam respParam = invoiceService.recognitionCheckInvoice(new InvoiceServiceProxyDynamicObject(dataEntity), reqExtParam);
        // The capacity of 3 matches the three entries: the pass flag, the message and the
        // recognised invoice.
        Map<String, Object> resp = new HashMap<>(3);
        resp.put("isPass", respParam.isPass());
        resp.put("msg", respParam.getMsg());
        resp.put("invoiceVo", respParam.getInvoiceVO());
        return resp;
    }

    @Override
    public EditInvoiceResp editInvoice(DynamicObject dataEntity, List<EditInvoiceReqParam> reqParams) {

        // Passes the edit list through unchanged, with the entity wrapped in a proxy.
        return invoiceService.editInvoice(new InvoiceServiceProxyDynamicObject(dataEntity), reqParams);
    }

    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        // The caller supplies the proxy already built, so this method only delegates.
        return invoiceService.autoQueryInvoice(dynamicObjectProxy, reqParam);
    }

    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dynamicObjectProxy, Map<String, Object> param) {


        // Builds the same query request as queryInvoicesBySerialNos from the same four keys. The
        // differences are that this method takes an existing proxy and returns the service's raw
        // JSON array instead of InvoiceVO objects.
        QueryInvoiceReqExtParam queryParam = new QueryInvoiceReqExtParam();
        String pluginName = (String) param.get("pluginName");
        Object costCompany = param.get("invoiceOrgId");
        Collection<String> serialNos = (Collection<String>) param.get("serialNos");
        String billId = (String) param.get("billId");
        queryParam.setCurrentPluginClassName(pluginName);
        queryParam.setInvoiceOrgId(ErCommonUtils.getPk(costCompany));
        queryParam.setSerialNos(serialNos);
        queryParam.setBillId(billId);

        return invoiceService.queryInvoiceJsonArrayBySerialNos(dynamicObjectProxy, queryParam);
    }
}
