/*
 * Connects the expense bills to the built-in invoice cloud, the invoice app of the same platform.
 * Data methods (status update, unlinking, vouchers, check, queries, recognition, edits, automatic
 * collection) go through XhInvoiceServiceHelper, which calls that app's services. Page methods
 * open the app's invoice page (one for PC, one for mobile) with an actionType custom parameter
 * naming the flow, like the outside cloud's page, and a callback to the caller's plugin and fire
 * key.
 */
package kd.fi.er.business.invoicecloud.service;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.XhInvoiceServiceHelper;
import kd.fi.er.business.invoicecloud.model.XHEditInvoiceParam;
import kd.fi.er.business.invoicecloud.model.XHShowInvoiceParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHShowDelAttachmentExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.XHUpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;

import org.apache.commons.lang3.StringUtils;

/**
 * The only instance comes from getInvoiceService, and it holds no state of its own, so one
 * instance serves every caller. Each page method builds a custom-parameter map and hands it to
 * showXhPage, or, for mobile attachments, to the helper's own page call. The data methods pass
 * their requests on; voucher failures are turned into answers, and other exceptions are not caught
 * here.
 */
public class XhInvoiceService implements InvoiceService {

    /** The invoice pages of the built-in invoice cloud app. */
    public static final String XH_INVOICE_PAGE_PC = "rim_invoicepage_pc";
    public static final String XH_INVOICE_PAGE_MOB = "rim_invoicepage_m";

    /**
     * Logs the page parameters and the voucher call failures.
     */
    private static final Log logger = LogFactory.getLog(XhInvoiceService.class);
    /**
     * volatile, so a thread that sees the field set also sees the finished instance. Without it,
     * the double check in getInvoiceService could hand out a half-built object.
     */
    private static volatile XhInvoiceService xhInvoiceService = null;

    /**
     * Private, so getInvoiceService is the only way to get an instance.
     */
    private XhInvoiceService() {
    }

    /**
     * The first null check avoids locking once the instance exists. The second, under the class
     * lock, stops two threads that both saw null from each creating one.
     */
    public static XhInvoiceService getInvoiceService() {
        if (xhInvoiceService == null) {
            synchronized (XhInvoiceService.class) {
                if (xhInvoiceService == null) {
                    xhInvoiceService = new XhInvoiceService();
                }
            }
        }
        return xhInvoiceService;
    }

    @Override
    public void showImportInvoicePageInPC(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        // The simulator check, inherited through InvoiceService, comes first; when it opens its
        // page, the built-in cloud page is not opened.
        if (showImportInvoicePageInPCTest(viewProxy, importRequestParam)) {
            return;
        }
        showXhPage(viewProxy, XH_INVOICE_PAGE_PC, ShowType.Modal, importParams(importRequestParam), importRequestParam.getCurrentPluginClassName(), importRequestParam.getFireKey());
    }

    @Override
    public void showImportInvoicePageInMob(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        // Same order on mobile: the simulator list, if it opens, replaces the cloud page.
        if (showImportInvoicePageInMobTest(viewProxy, importRequestParam)) {
            return;
        }
        showXhPage(viewProxy, XH_INVOICE_PAGE_MOB, ShowType.Floating, importParams(importRequestParam), importRequestParam.getCurrentPluginClassName(), importRequestParam.getFireKey());
    }

    /**
     * Starts from a copy of the request's extra parameters and then puts the fixed keys, so a
     * same-named key in the extra map is replaced: an extra "orgId" gives way to the invoice
     * company id. actionType "selectInvoice" names the import flow.
     */
    private static Map<String, Object> importParams(ImportInvoiceIframeUrlReqExtParam request) {
        Map<String, Object> customParam = new HashMap<>(request.getExtParamMap());
        customParam.put("actionType", "selectInvoice");
        customParam.put("entityId", request.getEntityName());
        customParam.put("billId", request.getBillId());
        customParam.put("billNo", request.getBillNo());
        customParam.put("orgId", request.getInvoiceCompanyId());
        customParam.put("optMode", request.getOptMode());
        return customParam;
    }

    /**
     * Editing opens only on PC, modal, with actionType "editInvoice" and the invoice's serial
     * number; orgId comes from the invoice organisation.
     */
    @Override
    public void showEditInvoicePageInPC(InvoiceServiceProxyView viewProxy, ShowEditInvoiceReqExtParam showEditInvoiceReqExtParam) {
        Map<String, Object> customParam = new HashMap<>(showEditInvoiceReqExtParam.getExtParamMap());
        customParam.put("actionType", "editInvoice");
        customParam.put("serialNo", showEditInvoiceReqExtParam.getSerialNo());
        customParam.put("orgId", showEditInvoiceReqExtParam.getInvoiceOrgId());
        showXhPage(viewProxy, XH_INVOICE_PAGE_PC, ShowType.Modal, customParam, showEditInvoiceReqExtParam.getCurrentPluginClassName(), showEditInvoiceReqExtParam.getFireKey());
    }

    @Override
    public void baseShowInvoiceListInPc(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        showXhPage(viewProxy, XH_INVOICE_PAGE_PC, ShowType.Modal, invoiceListParams(showInvoiceParam), showInvoiceParam.getCurrentPluginClassName(), showInvoiceParam.getFireKey());
    }

    @Override
    public void baseShowInvoiceListInMob(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        showXhPage(viewProxy, XH_INVOICE_PAGE_MOB, ShowType.Floating, invoiceListParams(showInvoiceParam), showInvoiceParam.getCurrentPluginClassName(), showInvoiceParam.getFireKey());
    }

    /**
     * The list is built from the request alone, so it is shown on showFormViewProxy.
     */
    @Override
    public void baseShowInvoiceList(InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // isPc picks the PC or the mobile page.
        if (showInvoiceParam.isPc()) {
            baseShowInvoiceListInPc(showFormViewProxy, showInvoiceParam);
        } else {
            baseShowInvoiceListInMob(showFormViewProxy, showInvoiceParam);
        }
    }

    /**
     * Blank serial numbers are dropped and repeats removed, keeping first order: [" ", "A1", "A1",
     * "B2"] gives ["A1", "B2"]. A missing list gives an empty one. The bill number is read from
     * getBillNumber, not getBillNo as in the import.
     */
    private static Map<String, Object> invoiceListParams(ShowInvoiceUrlReqExtParam request) {
        List<String> serialNos = request.getSerialNos() == null ? new ArrayList<>()
                : request.getSerialNos().stream().filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        Map<String, Object> customParam = new HashMap<>(request.getExtParamMap());
        customParam.put("actionType", "showInvoice");
        customParam.put("billId", request.getBillId());
        customParam.put("billNo", request.getBillNumber());
        customParam.put("orgId", request.getOrgId());
        customParam.put("serialNos", serialNos);
        customParam.put("optMode", request.getOptMode());
        return customParam;
    }

    /**
     * PC opens through showXhPage with no edit or view status; only the mobile page sets one.
     */
    @Override
    public void baseShowDeleteAttachmentInPc(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        showXhPage(viewProxy, XH_INVOICE_PAGE_PC, ShowType.Modal, attachmentParams(showDeleteAttachmentReqExtParam),
                showDeleteAttachmentReqExtParam.getCurrentPluginClassName(), showDeleteAttachmentReqExtParam.getFireKey());
    }

    /**
     * Bills in status A (saved) or D (rejected) open the page for editing, so attachments can be
     * deleted; others open it for viewing.
     */
    @Override
    public void baseShowDeleteAttachmentInMob(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        String billStatus = showDeleteAttachmentReqExtParam.getBillStatus();
        // Status is compared without letter case, so "a" counts as A; a null status opens the page
        // for viewing.
        boolean editable = StringUtils.equalsIgnoreCase(billStatus, "A") || StringUtils.equalsIgnoreCase(billStatus, "D");
        XHShowDelAttachmentExtParam param = new XHShowDelAttachmentExtParam();
        param.setFormView(viewProxy);
        param.setFormId(XH_INVOICE_PAGE_MOB);
        // The bill's entity becomes the page's parent form.
        param.setParentFormId(showDeleteAttachmentReqExtParam.getEntityId());
        param.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        param.setShowType(ShowType.Floating);
        param.setCustomParam(attachmentParams(showDeleteAttachmentReqExtParam));
        param.setCallBack(callBack(showDeleteAttachmentReqExtParam.getCurrentPluginClassName(), showDeleteAttachmentReqExtParam.getFireKey()));
        param.setCaption(ResManager.loadKDString("发票及附件", "XhInvoiceService_0", "fi-er-business"));
        XhInvoiceServiceHelper.showDeleteAttachmentInMob(param);
    }

    /**
     * actionType "deleteattach"; the bill status also travels in the parameters, beside the edit
     * or view status set on mobile.
     */
    private static Map<String, Object> attachmentParams(ShowDeleteAttachmentReqExtParam request) {
        Map<String, Object> customParam = new HashMap<>(request.getExtParamMap());
        customParam.put("actionType", "deleteattach");
        customParam.put("entityId", request.getEntityId());
        customParam.put("billId", request.getBillId());
        customParam.put("billStatus", request.getBillStatus());
        customParam.put("orgId", request.getInvoiceOrgId());
        return customParam;
    }

    /**
     * Logs the parameters, then opens the page through the helper with the callback from callBack.
     */
    private static void showXhPage(InvoiceServiceProxyView viewProxy, String formId, ShowType showType, Map<String, Object> customParam,
                                   String pluginClassName, String fireKey) {
        XHShowInvoiceParam param = new XHShowInvoiceParam();
        param.setFormView(viewProxy);
        param.setFormId(formId);
        param.setShowType(showType);
        param.setCustomParams(customParam);
        param.setCallBack(callBack(pluginClassName, fireKey));
        logger.info("【发票云】星瀚发票云页面 " + formId + " 自定义传递参数:" + customParam);
        XhInvoiceServiceHelper.showInvoiceList(param);
    }

    /**
     * No plugin class name means no callback, so closing the page reports back to nobody; a name
     * with an empty fire key still gets one.
     */
    private static CloseCallBack callBack(String pluginClassName, String fireKey) {
        return StringUtils.isEmpty(pluginClassName) ? null : new CloseCallBack(pluginClassName, fireKey);
    }

    /**
     * The cloud knows the bill by entity and id: where the request leaves them empty they are
     * taken from the bill.
     */
    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceServiceProxyDynamicObject dataEntity, UpdateInvoiceStatusExtParam param) throws Exception {
        // Copied field by field into the built-in cloud's request type. The extra parameters are
        // added to the request's own map, replacing any same-named keys there.
        XHUpdateInvoiceStatusReqExtParam request = new XHUpdateInvoiceStatusReqExtParam();
        request.setCurrentPluginClassName(param.getCurrentPluginClassName());
        request.setFireKey(param.getFireKey());
        request.getExtParamMap().putAll(param.getExtParamMap());
        request.setBillType(param.getBillType());
        request.setBillNo(param.getBillNo());
        // An empty bill id falls back to the bill's primary key as text, so 1234 becomes "1234";
        // an empty entity id falls back to the bill's entity name.
        request.setBillId(StringUtils.isNotEmpty(param.getBillId()) ? param.getBillId() : String.valueOf(dataEntity.getPkValue()));
        request.setEntityId(StringUtils.isNotEmpty(param.getEntityId()) ? param.getEntityId() : dataEntity.getDataEntityType().getName());
        request.setViewPage(param.getViewPage());
        request.setAppId(param.getAppId());
        request.setResource(param.getResource());
        request.setOrgId(param.getOrgId());
        request.setStatus(param.getStatus());
        request.setBillUser(param.getBillUser());
        request.setVerifyFlag(param.getVerifyFlag());
        request.setInvoiceData(param.getInvoiceData());
        request.setCompanyInfo(param.getCompanyInfo());
        request.setBillOperation(param.getBillOperation());
        request.setAttachmentFids(param.getAttachmentFids());
        request.setCoverData(param.getCoverData());
        return XhInvoiceServiceHelper.updateInvoiceStatus(request);
    }

    @Override
    public ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request) {
        // Passed straight on; exceptions from the helper are not caught here, unlike in the
        // voucher calls.
        return XhInvoiceServiceHelper.validateInvoice(dataEntity, request);
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam requestParam) {
        // Also passed straight on to the helper's invoice deletion with the bill proxy.
        return XhInvoiceServiceHelper.deleteInvoice(dataEntity, requestParam);
    }

    /**
     * A failed call becomes a "500" answer, as with the outside cloud.
     */
    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam requestExtParam) {
        // Only RuntimeException is caught; it is logged, and the answer's message comes from the
        // fi-er-formplugin resources.
        try {
            return XhInvoiceServiceHelper.saveVoucherToInvoiceCloud(requestExtParam);
        } catch (RuntimeException e) {
            logger.error("【发票云】星瀚发票云保存凭证异常", e);
            return new SaveVoucherResp("500", ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"));
        }
    }

    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam deleteVoucherRequestParam) {
        // Same handling as saving: a RuntimeException is logged and answered with "500".
        try {
            return XhInvoiceServiceHelper.deleteVoucherInInvoiceCloud(deleteVoucherRequestParam);
        } catch (RuntimeException e) {
            logger.error("【发票云】星瀚发票云删除凭证异常", e);
            return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"));
        }
    }

    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        // Both serial-number queries share queryParam; this one returns invoice objects and the
        // next the cloud's JSON array.
        return XhInvoiceServiceHelper.queryInvoiceDetail(queryParam(dataEntityProxy, queryInvoiceReqExtParam), null);
    }

    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        return XhInvoiceServiceHelper.queryInvoiceJsonArray(queryParam(dataEntityProxy, queryInvoiceReqExtParam));
    }

    /**
     * Copies the serial numbers into a new list, with null giving an empty one, and uses the
     * bill's entity name as both entity id and bill type.
     */
    private static QueryInvoiceDetailParam queryParam(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam request) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        param.setSerialNos(request.getSerialNos() == null ? new ArrayList<>() : new ArrayList<>(request.getSerialNos()));
        param.setBillId(request.getBillId());
        String entityName = dataEntityProxy.getDataEntityType().getName();
        param.setEntityId(entityName);
        param.setBillType(entityName);
        return param;
    }

    /**
     * The attachments the built-in cloud keeps for the bill: its answer to the query of the bill's
     * invoices, attachments and covers (empty when the query fails).
     */
    @Override
    public List<AttachVo> queryAttachments(InvoiceServiceProxyDynamicObject proxyDynamicObject, QueryAttachmentReqExtParam queryAttachmentReqExtParam) {
        QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
        // A blank entity name falls back to the bill's entity and a null bill id to its primary
        // key; the id is sent as text, and no serial numbers are given.
        String entityName = StringUtils.defaultIfBlank(queryAttachmentReqExtParam.getEntityName(), proxyDynamicObject.getDataEntityType().getName());
        Object billId = queryAttachmentReqExtParam.getBillId();
        param.setSerialNos(new ArrayList<>());
        param.setEntityId(entityName);
        param.setBillType(entityName);
        param.setBillId(String.valueOf(billId != null ? billId : proxyDynamicObject.getPkValue()));
        InvoiceDetailRetrunVO answer = XhInvoiceServiceHelper.queryInvoiceAndFile(param, null);
        // An answer of "0000" that carries no attachment list also gives an empty list, so callers
        // cannot tell a failure from a bill without attachments.
        return "0000".equals(answer.getErrcode()) && answer.getAttachments() != null ? answer.getAttachments() : Collections.emptyList();
    }

    @Override
    public ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) {
        // Both recognition checks go straight to the helper with the bill proxy.
        return XhInvoiceServiceHelper.recognitionCheckInvoice(dynamicObjectProxy, reqParam);
    }

    @Override
    public RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) {
        return XhInvoiceServiceHelper.recognitionCheckInvoiceReturnJson(dynamicObjectProxy, reqParam);
    }

    /**
     * Edits the invoices one by one and stops at the first that fails, returning its answer. Only
     * XHEditInvoiceParam requests carry the values the cloud takes; any other request fails.
     */
    @Override
    public EditInvoiceResp editInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, List<EditInvoiceReqParam> reqParams) {
        // The answer starts at "0000", so an empty list returns success without any call.
        EditInvoiceResp resp = new EditInvoiceResp();
        resp.setErrcode("0000");
        for (EditInvoiceReqParam reqParam : reqParams) {
            // A request of another type stops the loop, but edits already made by earlier requests
            // stay made.
            if (!(reqParam instanceof XHEditInvoiceParam)) {
                resp.setErrcode("500");
                resp.setDescription(ResManager.loadKDString("星瀚发票云修改发票需要XHEditInvoiceParam参数。", "XhInvoiceService_1", "fi-er-business"));
                return resp;
            }
            // Each helper answer replaces the last, so after a full run the last invoice's answer
            // is returned, and a null answer is returned as it is. Example: with three requests
            // where the second fails, the third is never sent and the second's answer comes back.
            resp = XhInvoiceServiceHelper.editInvoice((XHEditInvoiceParam) reqParam);
            if (resp == null || !"0000".equals(resp.getErrcode())) {
                return resp;
            }
        }
        return resp;
    }

    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        // The request goes straight on to the helper's automatic collection query.
        return XhInvoiceServiceHelper.autoQueryInvoice(reqParam);
    }

    @Override
    public AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AsyncAiRecognitionReqExtParam reqParam) {
        // Recognition is split into a start call and a result call, both going straight to the
        // helper with the bill proxy.
        return XhInvoiceServiceHelper.asyncAiRecognition(dynamicObjectProxy, reqParam);
    }

    @Override
    public AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy, GetAiRecognitionResultReqExtParam reqParam) {
        return XhInvoiceServiceHelper.getAiRecognitionResult(dynamicObjectProxy, reqParam);
    }
}
