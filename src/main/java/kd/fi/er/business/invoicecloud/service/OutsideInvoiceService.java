/*
 * Connects the expense bills to an external invoice cloud. Page methods build a request from the
 * bill and the organisation's invoice cloud config, then do one of three things: open a fixed PC
 * form, ask the InvoiceExtServiceMob extension from InvoiceServiceFactory for an iframe URL and
 * open a floating mobile form, or post an "openInvoiceCloudPage" message to the "htmlap" control.
 * Data methods (status update, unlinking, vouchers, validation, queries) fill request objects and
 * hand them to CommonInvoiceExtService; most return a response with errcode "500" when no service
 * is loaded. Mobile helpers come in pairs: one reads the bill from a data view and shows on a
 * separate view, the other uses one view for both.
 */
package kd.fi.er.business.invoicecloud.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.UpdateInvoiceStatusExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.AsyncAiRecognitionReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.DeleteVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.GetAiRecognitionResultReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ImportInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.H5ShowAllInvoiceIframeExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ImportInvoiceIframeUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.RecognitionCheckReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.SaveVoucherRequestExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowDeleteAttachmentReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowEditInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ShowInvoiceUrlReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.UpdateInvoiceStatusReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.ValidateInvoiceReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.WeChatMiniProgramShowInvoiceIframeReqExtParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AiRecognitionResultRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.AsyncAiRecognitionRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.RecognitionCheckInvoiceJsonRespParam;
import kd.fi.er.business.invoicecloud.provider.ext.param.resp.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.DynamicObjectProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyModel;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.business.invoicecloud.provider.param.req.AutoQueryInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.EditInvoiceResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceExtServiceMob;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.invoice.ext.InvoiceExtParam;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps no per-call state: every method reads what it needs from its arguments and the config
 * lookup, so the one shared instance carries nothing from one call to the next.
 */
public class OutsideInvoiceService implements InvoiceService {

    /**
     * Shared by all methods; writeErrorLog also routes through it, so every failure in this class
     * goes to the same logger.
     */
    private static Log logger = LogFactory.getLog(OutsideInvoiceService.class);
    /**
     * volatile is what makes the double-checked locking in getInvoiceService correct: without it
     * another thread could see a non-null reference before the constructor's writes are visible.
     */
    private static volatile OutsideInvoiceService outsideInvoiceService = null;

    /**
     * Private so that getInvoiceService is the only way to obtain an instance.
     */
    private OutsideInvoiceService() {
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static OutsideInvoiceService getInvoiceService() {
        if (outsideInvoiceService == null) {
            synchronized (OutsideInvoiceService.class) {
                if (outsideInvoiceService == null) {
                    outsideInvoiceService = new OutsideInvoiceService();
                }
            }
        }
        return outsideInvoiceService;
    }

    @Override
    public List<AttachVo> queryAttachments(InvoiceServiceProxyDynamicObject dynamicObjectProxy, QueryAttachmentReqExtParam queryAttachmentReqExtParam) {

        // Delegates entirely to APIHelper.queryInvoiceAttach and returns its list unchanged; any
        // empty or null handling is that helper's.
        List<AttachVo> attachVos = APIHelper.queryInvoiceAttach(dynamicObjectProxy, queryAttachmentReqExtParam);
        return attachVos;
    }

    @Override
    public void baseShowDeleteAttachmentInPc(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        // Opens the same PC page form as the import path but with actionType "deleteattach". The
        // request is serialised to JSON under the key the import path also uses,
        // "importInvoiceIframeUrlReqParam".
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "deleteattach");
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(showDeleteAttachmentReqExtParam));

        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        // Width and height come from the shared import-page size, so changing ErStdConfig's import
        // page size resizes this page too.
        ErStdConfig.PageSize importInvoicePageSize = ErStdConfig.getImportInvoicePageSize();
        formModel.setWidth(importInvoicePageSize.getWidth());
        formModel.setHeight(importInvoicePageSize.getHeight());
        formModel.setShowTitle(false);
        logger.info("【发票云】其他外部发票云服务 自定义传递参数:" + customParam);
        // The CloseCallBack carries the caller's plugin class name and fire key, so closing the
        // page calls back into that plugin with that key.
        ShowPageUtils.showPage(formModel, viewProxy,
                new CloseCallBack(showDeleteAttachmentReqExtParam.getCurrentPluginClassName(), showDeleteAttachmentReqExtParam.getFireKey()));
    }

    @Override
    public void baseShowDeleteAttachmentInMob(InvoiceServiceProxyView viewProxy, ShowDeleteAttachmentReqExtParam showDeleteAttachmentReqExtParam) {
        // When the organisation has no invoice cloud config, the method only logs and returns; the
        // user sees no notification.
        String billStatus = showDeleteAttachmentReqExtParam.getBillStatus();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(showDeleteAttachmentReqExtParam.getInvoiceOrgId());
        if (config == null) {
            logger.info(showDeleteAttachmentReqExtParam.getInvoiceOrgId() + "组织未启用发票云。");
            return;
        }
        // 单据状态为 A 或 D 时打开删除附件页面，否则展示发票及附件列表
        if (StringUtils.equalsIgnoreCase(billStatus, "A") || StringUtils.equalsIgnoreCase(billStatus, "D")) {
            H5ImportInvoiceIframeReqParam request = new H5ImportInvoiceIframeReqParam();
            // The bill id is passed through as given, whereas showImportInvoicePageInMob prefixes
            // it with the entity name and "_".
            String bxdKey = showDeleteAttachmentReqExtParam.getBillId();
            request.setCurrentPluginClassName(showDeleteAttachmentReqExtParam.getCurrentPluginClassName());
            request.setFireKey(showDeleteAttachmentReqExtParam.getFireKey());
            request.setBillId(bxdKey);
            request.setTaxRegNum(config.getTaxRegnum());
            request.setCompanyId(config.getInvoiceOrgId());
            logger.info(String.format("【发票云】外部 移动端打开发票云界面,importRequestParam:%1$s;构造参数request:%2$s", JSON.toJSONString(showDeleteAttachmentReqExtParam), request));

            IframeParam iframeParam;
            try {
                // The service lookup sits inside the try, so lookup failures and iframe-building
                // failures reach the same catch. A null service only logs and returns, with
                // nothing shown to the user.
                InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
                if (invoiceServiceForMob == null) {
                    logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                    return;
                }
                iframeParam = invoiceServiceForMob.getShowDeleteAttachIframeParam(request, viewProxy);
            } catch (Exception e1) {
                // On failure the error is logged and shown as a notification, and no message is
                // posted to the page.
                writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e1);
                viewProxy.showErrorNotification(e1.getMessage());
                return;
            }
            // Nothing is opened as a form here: the URL and the JSON of the iframe content travel
            // in an "openInvoiceCloudPage" message to the "htmlap" control of the current view,
            // which therefore has to contain that control.
            IClientViewProxy proxy = viewProxy.getService(IClientViewProxy.class);
            IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
            proxy.invokeControlMethod("htmlap", "postMessage", msg);
        } else {
            // Any other bill status, including null, shows the combined invoice and attachment
            // list instead. An empty serial-number set is passed, so no serial numbers from the
            // caller go into that request.
            showAllInvoiceAndAttachmentListInMobH5(showDeleteAttachmentReqExtParam, config, Collections.emptySet(), viewProxy);
        }

    }


    @Override
    public void showImportInvoicePageInPC(InvoiceServiceProxyView viewProxy,
                                          ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        // showImportInvoicePageInPCTest is consulted first; when it returns true the request
        // counts as handled and the standard page is not opened.
        if (showImportInvoicePageInPCTest(viewProxy, importRequestParam)) return;

        Map<String, Object> customParam = new HashMap<>();
        // The actionType value tells the shared PC page which flow to run; here it is
        // "selectInvoice", against "deleteattach" and "editInvoice" in the other PC page methods.
        customParam.put("actionType", "selectInvoice");
        customParam.put("importInvoiceIframeUrlReqParam", JSON.toJSONString(importRequestParam));

        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        ErStdConfig.PageSize importInvoicePageSize = ErStdConfig.getImportInvoicePageSize();
        formModel.setWidth(importInvoicePageSize.getWidth());
        formModel.setHeight(importInvoicePageSize.getHeight());
        formModel.setShowTitle(false);

        // Closing the page routes back to the importing plugin under its fire key, which is where
        // the chosen invoices come back to the caller.
        CloseCallBack callBack = new CloseCallBack(importRequestParam.getCurrentPluginClassName(), importRequestParam.getFireKey());

        logger.info("【发票云】其他外部发票云服务 自定义传递参数:" + customParam);

        ShowPageUtils.showPage(formModel, viewProxy, callBack);
    }

    @Override
    public void baseShowInvoiceList(InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // The PC branch matches baseShowInvoiceListInPc except that the bill is read from
        // dataViewProxy while the form and any error go to showFormViewProxy. Only KDBizException
        // is caught; other exceptions reach the caller.
        if (showInvoiceParam.isPc()) {
            FormShowParameter formShowParameter;
            try {
                InvoiceServiceProxyModel model = dataViewProxy.getModel();
                InvoiceServiceProxyDynamicObject dataEntity = model.getDataEntity(true);
                formShowParameter = InvoiceServiceHelper.buildOutShowInvoiceParameter(dataViewProxy, dataEntity, showInvoiceParam);
            } catch (KDBizException e) {
                writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
                showFormViewProxy.showErrorNotification(e.getMessage());
                return;
            }
            showFormViewProxy.showForm(formShowParameter);
        } else {
            // A null serial-number list becomes an empty list before use. A missing config then
            // ends the call after a log line, with no notification.
            List<String> serialNos = showInvoiceParam.getSerialNos();
            Long orgId = showInvoiceParam.getOrgId();
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
            serialNos = serialNos == null ? Lists.newArrayList() : serialNos;
            if (config == null) {
                logger.info("【发票云】组织未配置发票云");
                return;
            }

            // Blank entries and duplicates are dropped by collecting into a set, e.g. ["S1", "",
            // "S1", " "] becomes {"S1"}. The original list order is not kept.
            Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());
            InvoiceServiceProxyModel dataModel = dataViewProxy.getModel();
            InvoiceServiceProxyDynamicObject bill = dataModel.getDataEntity(true);
            logger.info("【发票云】外部发票云移动端查看发票 serialNos:" + serialNos);
            // ErStdConfig.isShowInvoiceInH5 picks the H5 page form; otherwise the mini-program
            // route posts a message to the page instead.
            if (ErStdConfig.isShowInvoiceInH5()) {
                boolean onlyAttach = false;
                // 单据没有发票分录但有附件信息时，展示发票及附件列表
                if (!ErCommonUtils.hasProperties(dataModel, "invoiceentry") && ErCommonUtils.hasProperties(dataModel, "invoiceattachinfo")) {
                    onlyAttach = true;
                }
                if (onlyAttach) {
                    // The two-view overloads read the bill from dataViewProxy and open the form,
                    // or show errors, on showFormViewProxy.
                    this.showAllInvoiceAndAttachmentListInMobH5(showInvoiceParam, config, serialNosWithoutEmpty, dataViewProxy, showFormViewProxy);
                } else {
                    this.showAllInvoiceListInMobH5(config, serialNosWithoutEmpty, dataViewProxy, showFormViewProxy);
                }
            } else {
                // The bill loaded above with getDataEntity(true) is passed in here, so the
                // mini-program helper does not read the model again.
                this.showAllInvoiceListInMiniProgram(showInvoiceParam, config, serialNosWithoutEmpty, showFormViewProxy, bill);
            }
        }
    }

    /**
     * Builds the H5 invoice-list request from the bill on dataViewProxy and opens the returned URL
     * as a floating mobile form on showFormViewProxy.
     */
    private void showAllInvoiceListInMobH5(InvoiceCloudCfgBO config, Set<String> serialNos, InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy) {
        H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
        InvoiceServiceProxyDynamicObject dataEntity = dataViewProxy.getModel().getDataEntity();
        // The bill id is the value APIHelper.getBillNoCachedInCloud derives from the entity, not
        // the entity's primary key.
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // "empty" is sent as the bill number when the entity type has no "billno" property, so the
        // request never carries a null bill number from this path.
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframeParam;
        try {
            // Same lookup pattern as elsewhere: a null InvoiceExtServiceMob means the list is
            // silently not shown, apart from the log line.
            InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            iframeParam = invoiceServiceForMob.getH5ShowInvoiceIframeParam(request, dataViewProxy);
        } catch (Exception e) {
            // The error is shown on the display view before being logged, so the user sees it even
            // if the logging call fails.
            showFormViewProxy.showErrorNotification(e.getMessage());
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
            return;
        }
        // The URL from the extension service is the only custom parameter handed to the
        // "er_invoicecloudpage_m" form, which is shown floating.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_invoicecloudpage_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("url", iframeParam.getUrl());
        showParameter.setHasRight(true);
        showFormViewProxy.showForm(showParameter);
    }

    /**
     * Differs from the list-only helper by using getDataEntity(true) and by copying the caller's
     * plugin class name and fire key into the request. It asks for the combined
     * invoice-and-attachment iframe.
     */
    private void showAllInvoiceAndAttachmentListInMobH5(InvoiceExtParam showInvoiceParam, InvoiceCloudCfgBO config, Set<String> serialNos, InvoiceServiceProxyView dataViewProxy, InvoiceServiceProxyView showFormViewProxy) {
        H5ShowAllInvoiceIframeExtParam request = new H5ShowAllInvoiceIframeExtParam();
        InvoiceServiceProxyDynamicObject dataEntity = dataViewProxy.getModel().getDataEntity(true);
        request.setCurrentPluginClassName(showInvoiceParam.getCurrentPluginClassName());
        request.setFireKey(showInvoiceParam.getFireKey());
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        // Same "empty" fallback as the list-only helper when the entity type lacks "billno".
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframeParam;
        try {
            InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云发票列表界面，未找到构造iframParam的服务。");
                return;
            }
            // The URL comes from getH5ShowAllInvoiceIframeParam, the combined-list counterpart of
            // getH5ShowInvoiceIframeParam.
            iframeParam = invoiceServiceForMob.getH5ShowAllInvoiceIframeParam(request, dataViewProxy);
        } catch (Exception e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
            showFormViewProxy.showErrorNotification(e.getMessage());
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_invoicecloudpage_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("url", iframeParam.getUrl());
        showParameter.setHasRight(true);
        showFormViewProxy.showForm(showParameter);
    }

    @Override
    public void baseShowInvoiceListInPc(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // Builds the parameter with InvoiceServiceHelper.buildOutShowInvoiceParameter from the
        // full data entity. A KDBizException there becomes a notification on the same view, and
        // nothing is shown.
        FormShowParameter formShowParameter;
        try {
            InvoiceServiceProxyModel model = viewProxy.getModel();
            InvoiceServiceProxyDynamicObject dataEntity = model.getDataEntity(true);
            formShowParameter = InvoiceServiceHelper.buildOutShowInvoiceParameter(viewProxy, dataEntity, showInvoiceParam);
        } catch (KDBizException e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
            viewProxy.showErrorNotification(e.getMessage());
            return;
        }
        viewProxy.showForm(formShowParameter);
    }


    @Override
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceServiceProxyDynamicObject dataEntity, UpdateInvoiceStatusExtParam param) throws Exception {
        // param.getOrgId() must be numeric text, and the organisation must have a config, since
        // its tax number and ticket parameter are read below without a null check.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(param.getOrgId()));

        // Serial numbers are taken as they are, so a null serial stays null in this list, while
        // the per-invoice data below replaces it with "".
        List<String> serialNos = param.getInvoiceData().stream().map(inv -> inv.getSerialNo()).collect(Collectors.toList());
        boolean isTripReimburseBill = ErEntityTypeUtils.isTripReimburseBill(param.getEntityId());

        UpdateInvoiceStatusReqExtParam request = new UpdateInvoiceStatusReqExtParam();
        request.setCurrentPluginClassName(param.getCurrentPluginClassName());
        request.setFireKey(param.getFireKey());
        // The cache key falls back to APIHelper.getBillNoCachedInCloud when the given bill id is
        // null or "". The reimbursing id always takes the raw given bill id, even when it is
        // empty.
        String billnoForCache = param.getBillId();
        if (StringUtils.isEmpty(param.getBillId())) {
            billnoForCache = APIHelper.getBillNoCachedInCloud(dataEntity);
        }
        request.setBillId(billnoForCache);
        request.setBillNumber(param.getBillNo());
        // The status text is parsed as an int before mapping to InvoiceStatusEnum; non-numeric
        // text throws NumberFormatException out of this method.
        request.setInvoiceStatus(InvoiceStatusEnum.of(Integer.parseInt(param.getStatus())));
        request.setSerialNos(serialNos);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setTicketParam(config.genTicketParam());
        request.setReimbursingId(param.getBillId());
        request.setOrgId(Long.valueOf(param.getOrgId()));
        // Creator details are sent only when the entity type has a "creator" property; that
        // referenced creator must then be non-null, since its key and fields are read directly.
        if (dataEntity.containsProperty("creator")) {
            DynamicObjectProxy creator = dataEntity.getDynamicObject("creator");
            request.setCreatorId(creator.getPkValue().toString());
            request.setCreatorName(creator.getLocaleString("name").toString());
            request.setCreatorEmail(creator.getString("email"));
            request.setCreatorPhone(creator.getString("phone"));
        }

        // 追加应用id
        request.setAppId(param.getAppId());

        // 差旅异常单读取是否允许查验纸票作为抵扣凭证的配置
        boolean paramValue = Boolean.TRUE;//默认允许
        // Only checking-pay bills read the "Paper_invoice_matching" setting (default true); for
        // every other bill paramValue stays true and the paper-invoice override below never
        // applies.
        if (ErEntityTypeUtils.isCheckingpayBill(param.getEntityId())) {
            paramValue = TripSyncConfigUtil.getBoolean("Paper_invoice_matching", Boolean.TRUE);
        }
        // Matched with contains, that is equals, so an invoice type counts only when it equals the
        // text "9" or "10".
        List<String> invoiceType = Arrays.asList("9", "10");
        List<AWSInvoiceData> invoiceDatas = Lists.newArrayListWithExpectedSize(param.getInvoiceData().size());
        for (InvoiceData invoiceBo : param.getInvoiceData()) {
            AWSInvoiceData invoiceData = new AWSInvoiceData();
            // Each null is replaced by a neutral value (empty text, false, zero), so the
            // AWSInvoiceData sent has no nulls in these five fields.
            invoiceData.setSerialNo(ObjectUtils.defaultIfNull(invoiceBo.getSerialNo(),""));
            invoiceData.setCanBeDeduction(ObjectUtils.defaultIfNull(invoiceBo.getIsOffset(),Boolean.FALSE));
            invoiceData.setEntryAmount(ObjectUtils.defaultIfNull(invoiceBo.getOffsetAmount(),BigDecimal.ZERO));
            invoiceData.setOutputReason(ObjectUtils.defaultIfNull(invoiceBo.getInOutReson(),""));
            invoiceData.setOutputAmount(ObjectUtils.defaultIfNull(invoiceBo.getOutAount(),BigDecimal.ZERO));

            // 判断是差旅报销单，并且发票来源是差旅，则更新为差旅来源
            if (isTripReimburseBill && InvoiceFrom.TripBusiness.getValue().equals(invoiceBo.getInvoiceFrom())) {
                // Either this rule or the one below sets the same resource value "1". When neither
                // matches, the resource is left unset.
                invoiceData.setInvoiceResource("1");
            }

            // 配置不允许查验纸票作为抵扣凭证时，将纸质专用发票的发票来源改为差旅
            if (!paramValue && invoiceType.contains(invoiceBo.getInvoiceType())) {
                invoiceData.setInvoiceResource("1");
            }

            invoiceDatas.add(invoiceData);
        }
        request.setInvoiceData(invoiceDatas);
        // The cover is optional; when present, its base64 content, number and type are copied
        // together.
        CoverData coverData = param.getCoverData();
        if (coverData != null) {
            request.setCoverBase64(coverData.getBase64());
            request.setCoverNumber(coverData.getCoveNo());
            request.setCoverFileType(coverData.getCoveType());
        }
        request.setBillOperationInfo(param.getBillOperation());
        request.setAttachmentFids(param.getAttachmentFids());


        // 封装其他扩展参数
        request.getExtParamMap().putAll(param.getExtParamMap());
        // With no CommonInvoiceExtService loaded, the caller gets errcode "500" and a localised
        // "no service" description instead of an exception.
        CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
        if (commonInvoiceService != null) {
            return commonInvoiceService.updateInvoiceStatus(request);
        } else {
            UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
            result.setErrcode("500");
            result.setDescription(ResManager.loadKDString("【发票云】未加载到可用服务。", "ER-D-328550", "fi-er-business"));
            return result;
        }
    }

    @Override
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(InvoiceServiceProxyDynamicObject dataEntity, DeleteInvoiceReqExtParam request) throws InvoiceCloudException {
        // The bill id sent to the cloud is the cached bill number; the plain "billno" value is
        // read only for the log line.
        String billNo_forCache = APIHelper.getBillNoCachedInCloud(dataEntity);
        String billNo = dataEntity.getString("billno");
        logger.info(String.format("【发票云】删除单据关联发票，billNo_forCache：%s, billNo：%s",billNo_forCache,billNo));
        Long orgId = request.getOrgId();
        // The organisation must have a config, because its tax number is read without a null
        // check. The caller's bill id on the request is overwritten here.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        request.setBillId(billNo_forCache);
        request.setTaxRegNum(config.getTaxRegnum());
        CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
        if (commonInvoiceService != null) {
            // The request is logged as JSON before the delete call, so a log entry exists even
            // when the call then fails.
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, billNo_forCache, ResManager.loadKDString("删除整单发票云", "ImportInvoice_10", "fi-er-formplugin"), JSON.toJSONString(request));
            return commonInvoiceService.deleteInvoicesByBillId(request);
        }
        // When no service is loaded the response carries errcode "500" but no description.
        DeleteInvoiceRespParam deleteInvoiceRespParam = new DeleteInvoiceRespParam();
        deleteInvoiceRespParam.setErrcode("500");
        return deleteInvoiceRespParam;
    }

    @Override
    public ValidateInvoiceRespParam validateInvoice(InvoiceServiceProxyDynamicObject dataEntity, ValidateInvoiceReqExtParam request) throws InvoiceCloudException {

        // In dev mode a fixed sample response is parsed and returned without contacting any
        // service. pass is true only for errcode "0000", so the sample's "1000" yields pass false,
        // message "操作成功", and an InvoiceVO holding just the sample serial number.
        if (ErStdConfig.isDev()) {
            String validateResultDemo = "{\"errcode\":\"1000\" ,\"description\": \"操作成功\",\"data\":{\"serialNo\":\"发票流水号\",\"invoiceCode\":\"发票代码\",\"invoiceNo\":\"发票号码\",\"invoiceDate\":\"发票日期\",\"invoiceAmount\":\"不含税金额\",\"checkCode\":\"校验码\",\"totalTaxAmount\":\"税额\",\"totalAmount\":\"价税合计\",\"buyerName\":\"购方名称\",\"buyerTaxNo\":\"购方税号\",\"salerName\":\"销方名称\",\"salerTaxNo\":\"销方名称\"}}";
            kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam validateResult = JSON.parseObject(validateResultDemo, kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam.class);
            ValidateInvoiceRespParam result = new ValidateInvoiceRespParam();
            result.setPass(validateResult.getErrcode().equals("0000"));
            result.setMsg(validateResult.getDescription());
            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo(validateResult.getData().getSerialNo());
            result.setInvoiceVO(invoiceVO);
            return result;
        }

        // Outside dev mode validation goes by serial number through CommonInvoiceExtService. With
        // no service an empty ValidateInvoiceRespParam comes back, not an error.
        CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
        if (commonInvoiceService != null) {
            return commonInvoiceService.validateInvoiceBySerialNo(request);
        }

        return new ValidateInvoiceRespParam();

    }


    /**
     * 保存凭证
     */
    @Override
    public SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestExtParam request) {
        VoucherInfo voucherInfo = request.getVoucherInfo();
        // Builds the log key from the voucher number and id in full-width parentheses, e.g. number
        // "V001" and id "123" give "V001（123）".
        String voucherNo = voucherInfo.getVouchNo() + "（" + voucherInfo.getVouchId() + "）";
        // Any exception from the lookup, the log insert or saveVoucher is caught and turned into a
        // "500" response, so callers never see an exception from this method.
        try {
            CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
            if (commonInvoiceService != null) {
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云保存凭证", "ImportInvoice_5", "fi-er-formplugin"), JSON.toJSONString(request));
                return commonInvoiceService.saveVoucher(request);
            }
        } catch (Exception e) {
            // Only the stack frames are written to the invoice log; the exception's message is not
            // part of this log entry.
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace()).stream().collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"), exceptionTraceList.toString());
            return new SaveVoucherResp("500", ResManager.loadKDString("发票云：保存凭证异常。", "ImportInvoice_6", "fi-er-formplugin"));
        }
        // Reached only when no CommonInvoiceExtService is loaded. This is also "500", but with the
        // "no service" message rather than the failure message.
        return new SaveVoucherResp("500", ResManager.loadKDString("发票云：未加载到可用服务。", "ImportInvoice_13", "fi-er-formplugin"));
    }

    /**
     * 删除凭证
     */
    @Override
    public DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestExtParam request) {
        // Same log key format and the same catch-and-return-"500" pattern as
        // saveVoucherToInvoiceCloud, using the delete message keys.
        String voucherNo = request.getVoucherNo() + "（" + request.getVouchId() + "）";
        try {
            CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
            if (commonInvoiceService != null) {
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("通知发票云删除凭证", "ImportInvoice_7", "fi-er-formplugin"), JSON.toJSONString(request));
                return commonInvoiceService.deleteVoucher(request);
            }
        } catch (Exception e) {
            List<StackTraceElement> exceptionTraceList = Arrays.asList(e.getStackTrace()).stream().collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, voucherNo, ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"), exceptionTraceList.toString());
            return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：删除凭证异常。", "ImportInvoice_8", "fi-er-formplugin"));
        }
        return new DeleteVoucherResp("500", ResManager.loadKDString("发票云：未加载到可用服务。", "ImportInvoice_13", "fi-er-formplugin"));
    }

    @Override
    public void showEditInvoicePageInPC(InvoiceServiceProxyView viewProxy, ShowEditInvoiceReqExtParam showEditInvoiceReqExtParam) {
        // The "editInvoice" custom parameters are partly filled before the config check. When the
        // config is missing the method returns after logging, and no page opens.
        Long invoiceOrgId = showEditInvoiceReqExtParam.getInvoiceOrgId();
        String serialNo = showEditInvoiceReqExtParam.getSerialNo();

        // 打开发票云页面修改发票信息
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("actionType", "editInvoice");
        customParam.put("onPC", true);


        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (config == null) {
            logger.info("【发票云】该公司无发票云配置, 无法编辑发票..");
            return;
        }
        String taxRegNum = config.getTaxRegnum();
        logger.info(String.format("【发票云】调用发票云api修改发票信息:%1$s,企业税号为:%2$s", serialNo, taxRegNum));
        // The edit request carries the serial number, tax number, ticket parameter and
        // organisation id. It is serialised to JSON under "editInvoiceIframeReqParam"; the org id
        // and serial number are also added as separate keys.
        EditInvoiceIframeReqParam editRequestParam = new EditInvoiceIframeReqParam();
        editRequestParam.setSerialNo(serialNo);
        editRequestParam.setTaxRegNum(taxRegNum);
        editRequestParam.setTicketParam(config.genTicketParam());
        editRequestParam.setOrgId(invoiceOrgId);

        customParam.put("invoiceOrgId", invoiceOrgId);
        customParam.put("serialNo", serialNo);
        customParam.put("editInvoiceIframeReqParam", JSON.toJSONString(editRequestParam));


        FormModel formModel = new FormModel("er_invoicecloudpage_pc", "", "14", true, customParam);
        // A fixed 800 by 530 size is used here, not the configurable import-page size of the other
        // PC pages.
        formModel.setWidth(800);
        formModel.setHeight(530);
        formModel.setShowTitle(false);


        ShowPageUtils.showPage(formModel, viewProxy,
                new CloseCallBack(showEditInvoiceReqExtParam.getCurrentPluginClassName(), showEditInvoiceReqExtParam.getFireKey()));
    }

    @Override
    public void showImportInvoicePageInMob(InvoiceServiceProxyView viewProxy, ImportInvoiceIframeUrlReqExtParam importRequestParam) {
        // The config check comes before the test hook, so the hook only runs for organisations
        // with an invoice cloud config; on PC the hook runs first.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(importRequestParam.getInvoiceCompanyId());
        if (config == null) {
            logger.info( importRequestParam.getInvoiceCompanyId() + "组织未启用发票云。");
            return;
        }

        if (showImportInvoicePageInMobTest(viewProxy, importRequestParam)) return;

        H5ImportInvoiceIframeReqParam request = new H5ImportInvoiceIframeReqParam();
        // The bill key joins entity name and bill id with "_", e.g. entity "bill" and id "100"
        // give "bill_100".
        String bxdKey = importRequestParam.getEntityName() + "_" + importRequestParam.getBillId();
        request.setCurrentPluginClassName(importRequestParam.getCurrentPluginClassName());
        request.setFireKey(importRequestParam.getFireKey());
        request.setBillId(bxdKey);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setCompanyId(config.getInvoiceOrgId());
        logger.info(String.format("【发票云】外部 移动端打开发票云界面,importRequestParam:%1$s,参数request%2$s", JSON.toJSONString(importRequestParam), request));

        IframeParam iframeParam;
        try {
            InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            // Any exception from the lookup or iframe building is logged and shown as a
            // notification, and no message is posted.
            iframeParam = invoiceServiceForMob.getImportInvoiceIframeParam(request, viewProxy);
        } catch (Exception e1) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e1);
            viewProxy.showErrorNotification(e1.getMessage());
            return;
        }

        // A missing "htmlap" control produces a localised notification instead of the posted
        // message. Otherwise the message goes through the client proxy of the control's own view.
        Control control = viewProxy.getControl("htmlap");
        if (control == null) {
            viewProxy.showErrorNotification(ResManager.loadKDString("暂不支持金蝶发票云标准版。", "ER-D-358603", "fi-er-business"));
        } else {
            IFormView view = control.getView();
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
            proxy.invokeControlMethod("htmlap", "postMessage", msg);
        }
    }

    @Override
    public void baseShowInvoiceListInMob(InvoiceServiceProxyView viewProxy, ShowInvoiceUrlReqExtParam showInvoiceParam) {
        // Single-view version of the mobile branch of baseShowInvoiceList: the bill is read from,
        // and everything is shown on, viewProxy. The config lookup comes before the null serial
        // list is replaced.
        List<String> serialNos = showInvoiceParam.getSerialNos();
        Long orgId = showInvoiceParam.getOrgId();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if (serialNos == null) {
            serialNos = Lists.newArrayList();
        }

        if (config == null) {
            logger.info("【发票云】组织未配置发票云");
            return;
        }

        // Blank and duplicate serial numbers are removed the same way as in baseShowInvoiceList.
        Set<String> serialNosWithoutEmpty = serialNos.stream().filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toSet());
        InvoiceServiceProxyModel model = viewProxy.getModel();
        InvoiceServiceProxyDynamicObject bill = model.getDataEntity(true);
        logger.info("【发票云】外部发票云移动端查看发票 serialNos:" + serialNos);
        if (ErStdConfig.isShowInvoiceInH5()) {
            boolean onlyAttach = false;
            // 单据没有发票分录但有附件信息时，展示发票及附件列表
            if (!ErCommonUtils.hasProperties(model, "invoiceentry") && ErCommonUtils.hasProperties(model, "invoiceattachinfo")) {
                onlyAttach = true;
            }
            if (onlyAttach) {
                this.showAllInvoiceAndAttachmentListInMobH5(showInvoiceParam, config, serialNosWithoutEmpty, viewProxy);
            } else {
                this.showAllInvoiceListInMobH5(config, serialNosWithoutEmpty, viewProxy);
            }
        } else {
            this.showAllInvoiceListInMiniProgram(showInvoiceParam, config, serialNosWithoutEmpty, viewProxy, bill);
        }
    }

    /**
     * Single-view twin of the two-view showAllInvoiceListInMobH5: it reads the bill with
     * getDataEntity() and shows the floating form, or the error, on the same view.
     */
    private void showAllInvoiceListInMobH5(InvoiceCloudCfgBO config, Set<String> serialNos, InvoiceServiceProxyView viewProxy) {
        H5ShowInvoiceIframReqParam request = new H5ShowInvoiceIframReqParam();
        InvoiceServiceProxyDynamicObject dataEntity = viewProxy.getModel().getDataEntity();
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframeParam;
        try {
            InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            iframeParam = invoiceServiceForMob.getH5ShowInvoiceIframeParam(request, viewProxy);
        } catch (Exception e) {
            viewProxy.showErrorNotification(e.getMessage());
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_invoicecloudpage_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("url", iframeParam.getUrl());
        showParameter.setHasRight(true);
        viewProxy.showForm(showParameter);
    }

    /**
     * Single-view twin of the two-view combined-list helper; it copies the plugin class name and
     * fire key just the same.
     */
    private void showAllInvoiceAndAttachmentListInMobH5(InvoiceExtParam showInvoiceParam, InvoiceCloudCfgBO config, Set<String> serialNos, InvoiceServiceProxyView viewProxy) {
        H5ShowAllInvoiceIframeExtParam request = new H5ShowAllInvoiceIframeExtParam();
        InvoiceServiceProxyDynamicObject dataEntity = viewProxy.getModel().getDataEntity(true);
        request.setCurrentPluginClassName(showInvoiceParam.getCurrentPluginClassName());
        request.setFireKey(showInvoiceParam.getFireKey());
        request.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        String billNo = "empty";
        if (dataEntity.getDataEntityType().getProperties().get("billno") != null) {
            billNo = dataEntity.getString("billno");
        }
        request.setBillNumber(billNo);
        request.setTaxRegNum(config.getTaxRegnum());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setOrgId(config.getInvoiceOrgId());

        IframeParam iframeParam;
        try {
            InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云发票列表界面，未找到构造iframParam的服务。");
                return;
            }
            iframeParam = invoiceServiceForMob.getH5ShowAllInvoiceIframeParam(request, viewProxy);
        } catch (Exception e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
            viewProxy.showErrorNotification(e.getMessage());
            return;
        }
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId("er_invoicecloudpage_m");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("url", iframeParam.getUrl());
        showParameter.setHasRight(true);
        viewProxy.showForm(showParameter);
    }

    /**
     * Builds the mini-program request from the bill already loaded by the caller. The URL and
     * content are posted to the "htmlap" control instead of opening a form.
     */
    private void showAllInvoiceListInMiniProgram(ShowInvoiceUrlReqExtParam showInvoiceParam, InvoiceCloudCfgBO config, Set<String> serialNos, InvoiceServiceProxyView viewProxy, InvoiceServiceProxyDynamicObject bill) {
        WeChatMiniProgramShowInvoiceIframeReqExtParam request = new WeChatMiniProgramShowInvoiceIframeReqExtParam();
        request.setCurrentPluginClassName(showInvoiceParam.getCurrentPluginClassName());
        request.setFireKey(showInvoiceParam.getFireKey());
        request.setSerialNos(Lists.newArrayList(serialNos));
        request.setTaxRegNum(config.getTaxRegnum());
        request.setOrgId(config.getInvoiceOrgId());
        request.setBillId(APIHelper.getBillNoCachedInCloud(bill));
        // Here the bill number falls back to "no" when the entity type lacks "billno", not to
        // "empty" as in the H5 helpers.
        request.setBillNumber(bill.getDataEntityType().getProperties().get("billno") != null ? bill.getString("billno") : "no");
        IframeParam iframeParam;
        try {
            InvoiceExtServiceMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceExtServiceMob.class);
            if (invoiceServiceForMob == null) {
                logger.info("【发票云】外部 移动端打开发票云界面，未找到构造iframeParam的服务。");
                return;
            }
            iframeParam = invoiceServiceForMob.getWeChatMiniProgramShowInvoiceIframeParam(request, viewProxy);
        } catch (Exception e) {
            writeErrorLog(ResManager.loadKDString("发票云", "InvoiceService_4", "fi-er-business"), e);
            viewProxy.showErrorNotification(e.getMessage());
            return;
        }

        IClientViewProxy proxy = viewProxy.getService(IClientViewProxy.class);
        IFrameMessage msg = new IFrameMessage("openInvoiceCloudPage", iframeParam.getUrl(), Er.objToJson(iframeParam.getContent()));
        proxy.invokeControlMethod("htmlap", "postMessage", msg);

    }



    @Override
    public List<InvoiceVO> queryInvoicesBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam){
        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        // The detail parameter is built outside the try, so exceptions from InvoiceServiceHelper
        // reach the caller unwrapped.
        QueryInvoiceDetailExtParam queryInvoiceDetailBO = InvoiceServiceHelper.buildAWSQueryInvoiceDetailParam(dataEntityProxy, queryInvoiceReqExtParam);
        try {
            CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceExtService.class);
            if (commonInvoiceService != null) {
                // With no service loaded the empty list built above is returned. Failures from the
                // service call are logged and rethrown as KDBizException carrying
                // ThrowableHelper's full text.
                invoiceVOs = commonInvoiceService.batchQueryInvoiceVosBySerialNos(dataEntityProxy, queryInvoiceDetailBO, queryInvoiceReqExtParam.getAfterSelectInvoicePluginProxy());
            }
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return invoiceVOs;
    }

    @Override
    public ValidateInvoiceRespParam recognitionCheckInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam){
        // Stays null unless parsing succeeds; every exception below is only logged, so callers
        // must handle a null result.
        ValidateInvoiceRespParam validateResult = null;
        try {
            String billNo = dynamicObjectProxy.getString("billno");
            Long pk = ErCommonUtils.getPk(dynamicObjectProxy.getPkValue());
            // 结合实体名、主键、billNo 构造识别发票的用户标识
            String userKey = APIHelper.getCommonUserKey(reqParam.getOrgId(), dynamicObjectProxy.getDataEntityType().getName() + '_' + pk, billNo);

            // The file is taken from its download URL and uploaded under that user key; the raw
            // response text is both logged and stored in the invoice log with the verify flag as
            // key.
            String strRst = APIHelper.uploadImageReply(reqParam.getFileDownUrl(), userKey);
            logger.info("查验发票，耗时：{}，请求参数：{}，返回结果：{}", new Date(), JSON.toJSONString(reqParam), strRst);
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, reqParam.getVerifyFlag(), ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"), "aws recognitionCheckInvoice", JSON.toJSONString(reqParam), strRst);
            // 解析发票JSON数据
            validateResult = JSON.parseObject(strRst, ValidateInvoiceRespParam.class);

        } catch (InvoiceCloudException e) {
            logger.error("AWS url recognitionCheckInvoice", e);
        }catch (Exception e){
            logger.error(e);
        }
        return validateResult;
    }


    @Override
    public RecognitionCheckInvoiceJsonRespParam recognitionCheckInvoiceReturnJson(InvoiceServiceProxyDynamicObject dynamicObjectProxy, RecognitionCheckReqExtParam reqParam) {
        // Created before the try, so a non-null result is always returned: after an exception or a
        // null parse it is just the default object.
        RecognitionCheckInvoiceJsonRespParam resultParam = new RecognitionCheckInvoiceJsonRespParam();
        try {
            String billNo = dynamicObjectProxy.getString("billno");
            Long pk = ErCommonUtils.getPk(dynamicObjectProxy.getPkValue());
            // 结合实体名、主键、billNo 构造识别发票的用户标识
            String userKey = APIHelper.getCommonUserKey(reqParam.getOrgId(), dynamicObjectProxy.getDataEntityType().getName() + '_' + pk, billNo);
            String strRst = APIHelper.uploadImageReply(reqParam.getFileDownUrl(), userKey);
            logger.info("识别查验发票(JSON)，耗时：{}，请求参数：{}，返回结果：{}", new Date(), JSON.toJSONString(reqParam), strRst);
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, reqParam.getVerifyFlag(), ResManager.loadKDString("查验发票", "ER-D-626800", "fi-er-business"), "aws recognitionCheckInvoiceReturnJson", JSON.toJSONString(reqParam), strRst);
            JSONObject jsonResult = JSON.parseObject(strRst);
            // pass is true only for errcode "0000", e.g. "1001" gives pass false with the
            // description as message. Only on a pass is the "data" array set, and a missing array
            // becomes an empty JSONArray.
            if (jsonResult != null) {
                // 发票站返回标识、发票站失败信息
                resultParam.setPass("0000".equals(jsonResult.getString("errcode")));
                resultParam.setMsg(jsonResult.getString("description"));
                if (resultParam.isPass()) {
                    // 返回发票 json 数据
                    JSONArray dataArray = jsonResult.getJSONArray("data");
                    resultParam.setInvoiceJsonArray(dataArray != null ? dataArray : new JSONArray());
                }
            }
        } catch (InvoiceCloudException e) {
            logger.error("AWS url recognitionCheckInvoiceReturnJson", e);
        } catch (Exception e) {
            logger.error(e);
        }
        return resultParam;
    }


    @Override
    public AsyncAiRecognitionRespParam asyncAiRecognition(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AsyncAiRecognitionReqExtParam reqParam) {
        // Returns a new empty response without calling any service or reading the arguments.
        return new AsyncAiRecognitionRespParam();
    }

    @Override
    public AiRecognitionResultRespParam getAiRecognitionResult(InvoiceServiceProxyDynamicObject dynamicObjectProxy, GetAiRecognitionResultReqExtParam reqParam) {
        // Returns a new empty result without calling any service or reading the arguments.
        return new AiRecognitionResultRespParam();
    }

    /**
     * 批量修改发票信息
     */
    @Override
    public EditInvoiceResp editInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, List<EditInvoiceReqParam> reqParams) {
        return null;
    }

    /**
     * 自动查询发票信息
     */
    @Override
    public List<InvoiceVO> autoQueryInvoice(InvoiceServiceProxyDynamicObject dynamicObjectProxy, AutoQueryInvoiceReqParam reqParam) {
        // Returns the shared immutable empty list for every input, so callers must not add to it.
        return Collections.emptyList();
    }

    @Override
    public JSONArray queryInvoiceJsonArrayBySerialNos(InvoiceServiceProxyDynamicObject dataEntityProxy, QueryInvoiceReqExtParam queryInvoiceReqExtParam) {
        // getSerialNos must not be null: String.join is called before the try and would throw
        // NullPointerException straight to the caller.
        Collection<String> serialNos = queryInvoiceReqExtParam.getSerialNos();
        QueryInvoiceDetailBO queryBO = new QueryInvoiceDetailBO();
        // Serial numbers are sent as one comma-joined string, e.g. ["S1", "S2"] becomes "S1,S2",
        // in the collection's iteration order.
        queryBO.setSerialNo(String.join(",", serialNos));
        queryBO.setCostCompany(String.valueOf(queryInvoiceReqExtParam.getInvoiceOrgId()));
        try {
            // A CommonInvoiceServiceImpl is created directly rather than looked up through
            // InvoiceServiceFactory, so a registered CommonInvoiceExtService extension does not
            // take part in this query.
            CommonInvoiceServiceImpl commonInvoiceService = new CommonInvoiceServiceImpl();
            return commonInvoiceService.batchQueryInvoiceJsonArrayBySerialNos(queryBO);
        } catch (Exception e) {
            writeErrorLog("", e);
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * Logs at error level with the exception attached; the query methods pass "" as the message,
     * relying on the stack trace alone.
     */
    private static void writeErrorLog(String msg, Exception e) {
        logger.error(msg, e);
    }
}
