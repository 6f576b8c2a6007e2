/*
 * Opens bills, linked bills, lists and sub pages from a view.
 */
package kd.fi.er.common;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyView;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens bills, linked bills, lists and sub pages from a view. A page described by a map uses the
 * keys formId, formName, formType, customParam, needCallBack and appId (lists also templateId).
 */
public class ShowPageUtils {

    /** Custom parameter that tells a sub page the status of the bill that opened it. */
    public static final String FORM_STATUS = "status";

    private ShowPageUtils() {
    }

    /**
     * Opens the bill in a new tab of the given (host) view.
     */
    public static void openBill(String appId, String entityName, String billId, IFormView view) {
        BillShowParameter parameter = billParameter(entityName, billId);
        if (StringUtils.isNotBlank(appId)) {
            parameter.setAppId(appId);
        }
        parameter.setStatus(OperationStatus.EDIT);
        view.showForm(parameter);
    }

    /**
     * Opens a linked (source) bill read-only in a new tab.
     */
    public static void openLinkedForm(String billId, String billType, IFormView view) {
        BillShowParameter parameter = billParameter(billType, billId);
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }

    private static BillShowParameter billParameter(String formId, String billId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        if (StringUtils.isNumeric(billId)) {
            parameter.setPkId(Long.valueOf(billId));
        } else if (StringUtils.isNotBlank(billId)) {
            parameter.setPkId(billId);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /**
     * Puts the status a sub page of the view should open in: VIEW when the view is read-only or its
     * bill is no longer a draft or a rejected bill, otherwise the view's own status.
     */
    public static void setFormStatusToCustomParam(Map<String, Object> customParams, IFormView view) {
        OperationStatus status = view.getFormShowParameter().getStatus();
        DynamicObject bill = view.getModel() == null ? null : view.getModel().getDataEntity();
        if (bill != null && bill.containsProperty("billstatus")) {
            ErBillStatusEnum billStatus = ErBillStatusEnum.getEnum(bill.getString("billstatus"));
            if (billStatus != null && billStatus != ErBillStatusEnum.A && billStatus != ErBillStatusEnum.D) {
                status = OperationStatus.VIEW;
            }
        }
        customParams.put(FORM_STATUS, (status == null ? OperationStatus.VIEW : status).name());
    }

    /**
     * Opens the page the map describes from the plugin's view; with needCallBack, closing it calls
     * the plugin back with the form id as action id.
     */
    @SuppressWarnings("unchecked")
    public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        Object customParam = paramMap.get("customParam");
        FormModel formModel = new FormModel((String) paramMap.get("formId"), (String) paramMap.get("formName"),
                paramMap.get("formType") == null ? null : paramMap.get("formType").toString(),
                Boolean.TRUE.equals(paramMap.get("needCallBack")),
                customParam instanceof Map ? (Map<String, Object>) customParam : null);
        Object appId = paramMap.get("appId");
        if (appId != null) {
            formModel.getFormShowParameter().setAppId(appId.toString());
        }
        showPage(formModel, plugin, null);
    }

    /**
     * Opens the mobile list of the bill form the map names (formId), in the list template
     * (templateId, by default bos_moblist).
     */
    @SuppressWarnings("unchecked")
    public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin plugin) {
        MobileListShowParameter parameter = new MobileListShowParameter();
        Object templateId = paramMap.get("templateId");
        parameter.setFormId(templateId == null ? "bos_moblist" : templateId.toString());
        parameter.setBillFormId((String) paramMap.get("formId"));
        Object appId = paramMap.get("appId");
        if (appId != null) {
            parameter.setAppId(appId.toString());
        }
        Object customParam = paramMap.get("customParam");
        if (customParam instanceof Map) {
            parameter.setCustomParams((Map<String, Object>) customParam);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the form from the plugin's view. The given callback is used; without one, a model that
     * asks for a callback calls the plugin back with its form id as action id.
     */
    public static void showPage(FormModel formModel, AbstractFormPlugin plugin, CloseCallBack callBack) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        } else if (formModel.isCallBack()) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formModel.getFormId()));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the form from the view of an invoice service, with the given callback if any.
     */
    public static void showPage(FormModel formModel, InvoiceServiceProxyView view, CloseCallBack callBack) {
        FormShowParameter parameter = formModel.getFormShowParameter();
        if (callBack != null) {
            parameter.setCloseCallBack(callBack);
        }
        view.showForm(parameter);
    }
}
