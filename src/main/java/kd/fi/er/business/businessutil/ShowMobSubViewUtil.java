/*
 * Builds parameters for, and opens, mobile sub-forms from expense bill views. These are the
 * write-off (clear loan) page, the receiving-account entry page, a read-only view of the linked
 * trip request, and the mobile list after submit. The entity id of the current view selects the
 * target form id and entry key through ErEntityTypeUtils checks. The write-off and account helpers
 * either return their parameter maps to the caller or pass them to ShowPageUtils. Write-off
 * lookups throw IllegalStateException for an unrecognised bill type, while the receiving-entry
 * lookup falls back to the daily reimbursement form.
 */
package kd.fi.er.business.businessutil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:子表单 移动端表单显示工具类
 */
public class ShowMobSubViewUtil {

    /**
     * Write-off form ids returned by getShowFormId for each bill type; card-grid trip bills share
     * the trip form.
     */
    private static final String TRIP_REIM_WRITEOFF_FORM_ID = "er_tripreim_writeoff_mb";
    private static final String PUBIC_REIM_WRITEOFF_FORM_ID = "er_pubreim_writeoff_mb";
    private static final String DAILY_REIM_WRITEOFF_FORM_ID = "er_dailyreim_writeoff_mb";


    /**
     * 显示冲销页面
     *
     * @param view
     * @param rowIndex 选中行索引
     */
    public static Map<String, Object> showClearLoanPage(IFormView view, int rowIndex) {
        // Resolved first, so an unsupported bill type throws before any parameters are built.
        String identifier = getEntryIdentifier(view);
        Map<String, Object> showParams = new HashMap<>();

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("index", rowIndex);
        customParams.put("entryIdentifier", identifier);
        ShowPageUtils.setFormStatusToCustomParam(customParams, view);


        showParams.put("customParam", customParams);

        // Matching ignores case, and cexp wins when both licences exist because its check runs
        // last. For example, {EXP, CEXP} gives cexp and {exp} gives exp; with no licences, or
        // neither module, the value stays exp.
        Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
        String appid = "exp";
        if (CollectionUtils.isNotEmpty(licenseModules)) {
            if (licenseModules.stream().anyMatch(license -> "exp".equalsIgnoreCase(license))) {
                appid = "exp";
            }
            if (licenseModules.stream().anyMatch(license -> "cexp".equalsIgnoreCase(license))) {
                appid = "cexp";
            }
        }
        showParams.put("appId", appid);
        showParams.put("formId", getShowFormId(view));
        // The map is only returned; this method opens nothing itself.
        showParams.put("formType", "6");
        showParams.put("needCallBack", Boolean.TRUE);

        return showParams;
    }

    private static String getShowFormId(IFormView view) {
        String entityId = view.getEntityId();
        //公务单
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return PUBIC_REIM_WRITEOFF_FORM_ID;
        }
        //日常报销单、市内交通报销单
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return DAILY_REIM_WRITEOFF_FORM_ID;
        }
        //差旅报销单
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return TRIP_REIM_WRITEOFF_FORM_ID;
        }
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            return TRIP_REIM_WRITEOFF_FORM_ID;
        }
        // Any other bill type ends with an exception rather than a default form.
        throw new IllegalStateException(String.format("Invalid entity id : %s", entityId));


    }


    /**
     * 冲销的分录标识
     *
     * @param view
     * @return
     */
    public static String getEntryIdentifier(IFormView view) {
        // Public and daily bills write off through writeoffmoney and trip bills through
        // clearloanentry; the supported types match getShowFormId exactly.
        String entityId = view.getEntityId();
        //公务单
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "writeoffmoney";
        }
        //日常报销单、市内交通报销单
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "writeoffmoney";
        }
        //差旅报销单
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "clearloanentry";
        }
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            return "clearloanentry";
        }
        throw new IllegalStateException(String.format("Invalid entity id : %s", entityId));
    }


    /**
     * @param billView
     * @param index
     * @param formName
     */
    public static void showWriteoffApply(IFormView billView, int index, String formName) {
        IDataModel model = billView.getModel();
        String applyBillNo = (String) model.getValue("applybillno", index);
        String srcBillIdStr = (String) model.getValue("sourceapplybillid", index);
        QFilter qFilter = new QFilter("billno", "=", applyBillNo);
        // The id narrows the match only when the source id is all digits. For example, "123" adds
        // id = 123, while null or text with non-digits leaves the bill number as the only
        // condition.
        if (StringUtils.isNumeric(srcBillIdStr)) {
            qFilter.and("id", "=", Long.valueOf(srcBillIdStr));
        }
        // If no request bill matches, the method returns without showing anything.
        DynamicObject applyBill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{qFilter});
        if (applyBill != null) {
            Map<String, Object> customParam = new HashMap();
            // The floating host form er_dlbill_tabap_inh receives the request form id, view status
            // and bill id as custom params, instead of the request bill being opened directly.
            customParam.put("FormId", "er_tripreqbill_mob");
            customParam.put("Status", BillOperationStatus.VIEW.getValue());
            customParam.put("hiddenmtoolbarap", Boolean.TRUE.toString());
            customParam.put("isDrawPreViewBill", Boolean.TRUE);
            customParam.put("billId", applyBill.getLong("id"));
            MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
            formShowParameter.setCustomParams(customParam);
            formShowParameter.setFormId("er_dlbill_tabap_inh");
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The caption is set only when formName is non-empty.
            if (StringUtils.isNotEmpty(formName)) {
                formShowParameter.setCaption(formName);
            }
            billView.showForm(formShowParameter);

        }
    }

    /**
     * @param view
     * @param rowIndex
     * @param plugin
     */
    public static void showAccountPage(IFormView view, int rowIndex, String formName, AbstractFormPlugin plugin) {
        IDataModel model = view.getModel();
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("index", rowIndex);
        paramMap.put("formId", getReceiveEntryFormId(view));
        paramMap.put("formType", "5");
        if (StringUtils.isNotEmpty(formName)) {
            paramMap.put("formName", formName);
        }
        ShowPageUtils.setFormStatusToCustomParam(param, view);
        paramMap.put("customParam", param);
        paramMap.put("needCallBack", Boolean.TRUE);
        Object[] params = {view, model, param, paramMap};
        Boolean canShow = Boolean.TRUE;
        // Extension plugins for the before-show case can veto the page: a non-null first result
        // decides, while an empty result list or a null first result keeps the default of true.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM, plugin.getClass(), getReceiveEntryFormId(view), Boolean.FALSE, params);
        if (!result.isEmpty()) {
            if (null != result.get(0)) {
                canShow = (Boolean) result.get(0);
            }
        }
        // When the extension returns false, the page is suppressed without any message.
        if (canShow) {
            ShowPageUtils.showPage(paramMap, plugin);
        }
    }


    public static String getReceiveEntryFormId(IFormView view) {
        String entityId = view.getEntityId();
        //日常报销单、市内交通报销单
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            return "er_dailyreimrecentry_mb";
        }

        //公务报销单
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return "er_pubreimrecentry_mb";
        }


        //日常借款单
        if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            return "er_dailyloanrecentry_mb";
        }

        //差旅费报销单
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return "er_tripreimrecentry_mb";
        }

        //差旅费申请单
        if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            return "er_triploanrecentry_mb";
        }

        //预付款
        if (ErEntityTypeUtils.isPrePayBill(entityId)) {
            return "er_prepayrecentry_mb";
        }

        //付款申请单
        if (ErEntityTypeUtils.isApplyPayBill(entityId)) {
            return "er_applypayrecentry_mb";
        }

        return "er_dailyreimrecentry_mb";

    }


    /**
     * @param billView
     * @param index
     * @param formName
     */
    public static void showWriteoffApplyInter(IFormView billView, int index, String formName) {
        IDataModel model = billView.getModel();
        String applyBillNo = (String) model.getValue("applybillno", index);
        String srcBillIdStr = (String) model.getValue("sourceapplybillid", index);
        // The same lookup as showWriteoffApply, but against the international trip request, which
        // is opened directly as a mobile bill in view status.
        QFilter qFilter = new QFilter("billno", "=", applyBillNo);
        if (StringUtils.isNumeric(srcBillIdStr)) {
            qFilter.and("id", "=", Long.valueOf(srcBillIdStr));
        }
        DynamicObject applyBill = QueryServiceHelper.queryOne("er_tripreqbill_inter", "id", new QFilter[]{qFilter});
        if (applyBill != null) {
            MobileBillShowParameter formShowParameter = new MobileBillShowParameter();
            formShowParameter.setFormId("er_tripreq_inter_approval");
            formShowParameter.setPkId(applyBill.getLong("id"));
            formShowParameter.setBillStatus(BillOperationStatus.VIEW);
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            if (StringUtils.isNotEmpty(formName)) {
                formShowParameter.setCaption(formName);
            }
            billView.showForm(formShowParameter);
        }
    }


    /**
     * 单据提交后，跳转到移动列表界面
     *
     * @param billView billView
     */
    public static void showListAfterSubmit(IFormView billView, String appId, AbstractFormPlugin plugin) {
        FormShowParameter formShowParameter = billView.getFormShowParameter();
        // A parent page id means the bill was opened from another page, but only a parent that is
        // the mobile list counts as coming from a list.
        String parentPageId = formShowParameter.getParentPageId();
        boolean fromList = false;
        if (StringUtils.isNotBlank(parentPageId)) {
            IFormView parentView = billView.getViewNoPlugin(parentPageId);
            FormShowParameter parentViewFormShowParameter = parentView.getFormShowParameter();
            if ("bos_moblist".equals(parentViewFormShowParameter.getFormId())
                    && parentViewFormShowParameter instanceof MobileListShowParameter) {
                fromList = true;
                // The bill closes first, then the parent list is refreshed and its actions are
                // sent through billView.
                billView.close();
                parentView.invokeOperation("refresh");
                billView.sendFormAction(parentView);
            }
        }
        // A new list page opens only when the bill did not come from a mobile list and no
        // customRedirect flag exists in the thread cache; the list receives need_refresh=Y.
        if (!fromList && !ThreadCache.exists("customRedirect")) {
            Map<String, Object> paramMap = new HashMap(1);
            paramMap.put("formId", billView.getEntityId());
            paramMap.put("appId", appId);
            Map<String, Object> customParam = new HashMap(1);
            customParam.put("need_refresh", "Y");
            paramMap.put("customParam", customParam);
            paramMap.put("templateId", "bos_moblist");
            ShowPageUtils.showMobileBillList(paramMap, plugin);
            ThreadCache.remove("customRedirect");
        }
    }
}
