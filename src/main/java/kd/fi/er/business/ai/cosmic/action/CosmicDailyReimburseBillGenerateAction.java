/*
 * Builds and saves a daily reimbursement bill from the AI-collected input by driving the entity's
 * mobile form view without a user interface. The last element of aiBillInput supplies billInfo and
 * the invoice JSON. These feed view creation and the quick-reimburse parameters. Data is then
 * loaded and the after-bind event is fired while the PACKAGE_IMPORT flag is set. Next the code
 * fills fields, splits cross-month expenses, sets the special-bill description and refreshes fee
 * standards, and then saves. An AI log and any attachments are then saved. The result map carries
 * success, billId and bill info, or an error message, and the view is always closed before
 * returning.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.EntrySplitUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;
import kd.fi.er.formplugin.util.SpecialReimbursebillUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销-时空宝-生成日常报销单action
 *
 */
public class CosmicDailyReimburseBillGenerateAction extends AbsCosmicDailyReimburseAction {
    private static final Log logger = LogFactory.getLog(CosmicDailyReimburseBillGenerateAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        String billInput = params.get("aiBillInput");
        String sessionId = params.get("sessionId");
        String files = params.get("attachmentFiles");

        JSONArray billInputList = JSONArray.parseArray(billInput);

        // aiBillInput is a JSON array of strings, and only its last element is used; each element
        // must be a string because of the cast.
        JSONObject billParam = JSON.parseObject((String) billInputList.get(billInputList.size() - 1));
        JSONObject billInfo = billParam.getJSONObject("billInfo");
        // 发票信息
        JSONObject obj = JSONObject.parseObject(billParam.getString("invoiceJson"));
        // When invoiceJson is absent, parseObject yields null and an empty selection string is
        // passed on.
        String selectInvoiceStr = obj == null ? "" : obj.toJSONString();

        String entityId = params.get("entityId");
        String bizItemNumber = billInfo.getString("bizitem.number");
        // Only the exact value "1" means invoices exist; any other value or null counts as none.
        boolean existInvoice = "1".equals(billInfo.getString("existInvoice"));

        // 构建移动端新建日常报销单视图
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("billInfo", JSONObject.toJSONString(billInfo));
        customParam.put("fromAiReimburse",String.valueOf(true));
        // The view is opened in add-new mode on the mobile form, named by appending "_mob" to
        // entityId.
        IFormView view = ErGenerateBillByAiUtil.createView(entityId + "_mob", customParam, OperationStatus.ADDNEW);
        try {

        // 获取报销单信息 {"data": {"BO_expense": {"sys_bizItem": {"number": "expense"}},"BO_invoices": {"sys_selectInvoicesInfo": ""}}}
        ErGenerateBillByAiUtil.buildQuickReimburseParam(view, existInvoice, customParam,
                RequestContext.get().getCurrUserId(), entityId, bizItemNumber, selectInvoiceStr);

        view.getPageCache().put("PACKAGE_IMPORT", "PACKAGE_IMPORT");
        // The custom parameters filled by buildQuickReimburseParam are merged into the show
        // parameter before loadData, so loading can read them.
        view.getFormShowParameter().getCustomParams().putAll(customParam);
        view.getService(IFormController.class).loadData();
        // 执行模型初始化数据
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        pluginProxy.fireAfterBindData(new EventObject(view));
        // The PACKAGE_IMPORT flag is in the page cache only during loadData and the after-bind
        // event, so plugins see it only in those two steps.
        view.getPageCache().remove("PACKAGE_IMPORT");
        IDataModel model = view.getModel();
        // 无发票时删除费用分录
        if(!existInvoice) {
            // Without invoices, every expense row created during loading is removed before
            // billInfo values are applied.
            model.deleteEntryData("expenseentryentity");
        }

        setBillFieldValue(existInvoice, model, billInfo);

        // 费用行日期跨两个月
        if ("expense".equals(bizItemNumber) && existInvoice) {
            EntrySplitUtil.splitReimburseMonth(view);
        }

        // 特殊报销单触发费用项字段修改事件，设置备注为[费用项]-[特殊报销单]
        if ("B".equals(model.getValue("specialbill"))
                && model.getEntryRowCount("expenseentryentity") > 0) {
            DynamicObject expenseitem = (DynamicObject) model.getValue("expenseitem", 0);
            if (expenseitem != null && expenseitem.getString("name") != null) {
                SpecialReimbursebillUtils.setDescriptionAfterChangeRow(expenseitem.getString("name"), model);
            }
        }

        // 计算费用标准
        IFormPlugin feeStandPlugin = pluginProxy.getPlugin("kd.fi.er.formplugin.amount.control.mob.FeeStandardControlFormPluginFirstPageMob");
        if (feeStandPlugin != null &&
                Arrays.asList("entertainment_bill","meetting_bill").contains(bizItemNumber)) {
            try {
                Method method = feeStandPlugin.getClass().getSuperclass().getDeclaredMethod("refreshFeeStand");
                ReflectionUtils.makeAccessible(method);
                method.invoke(feeStandPlugin);
            } catch (Exception ex) {
                logger.error(ex.getMessage(),ex);
            }
        }
        OperationResult save = view.invokeOperation("save");
        // 保存日志
        DynamicObject aiLog = ErAIUtils.generateAILog(ErCommonUtils.getPk(model.getDataEntity()), model.getDataEntity().getString("billno"), sessionId, model.getDataEntity().getDataEntityType().getName(), new HashMap<>(), billInfo);
        SaveServiceHelper.save(new DynamicObject[]{aiLog});

        // 附件
        if(StringUtils.isNotEmpty(files)){
            JSONArray fileArray = JSONObject.parseArray(files);
            List<Map<String, Object>> newAttachmentDatas = ErAIUtils.buildAttachmentData(entityId, ErCommonUtils.getPk(model.getDataEntity()), fileArray, new HashMap<>(1));
            AttachmentServiceHelper.upload(entityId, ErCommonUtils.getPk(model.getDataEntity()), "attachmentpanel", newAttachmentDatas);
        }

        // 处理视图返回的交互结果
        ErGenerateBillByAiUtil.resolveInvokeAction(view.getActionResult());

        Map<String, String> returnMap = new HashMap<>(4);
        // Success is judged only by a non-empty list of saved pks, and the first one is returned
        // as billId. The invoice cache flag for this session, set during file recognition, is then
        // cleared.
        if (save.getSuccessPkIds() != null && save.getSuccessPkIds().size() > 0) {
            Long pk = (Long)save.getSuccessPkIds().get(0);
            returnMap.put("errorMsg", "");
            returnMap.put("success", "true");
            returnMap.put("billId", String.valueOf(pk));
            AppCache.get("er").remove("er_reimburse_ai_invoices" + sessionId);
            // 构造单据信息json
            JSONObject bill = ErAIUtils.buildReimburseBillInfo(entityId, pk);
            returnMap.put("billInfo", bill.toJSONString());
        } else {
            // The failure message falls back in order: the save message, then all error and
            // validation messages joined with no separator, then the serialized results of the
            // view's interaction actions.
            String message = save.getMessage();
            if(StringUtils.isEmpty(message)) {
                List<IOperateInfo> allErrorOrValidateInfo = save.getAllErrorOrValidateInfo();
                message = allErrorOrValidateInfo.stream().map(info -> info.getMessage()).collect(Collectors.joining());
                if(StringUtils.isEmpty(message)) {
                    message = JSON.toJSONString(ErGenerateBillByAiUtil.resolveInvokeAction(view.getActionResult()));
                }
            }
            returnMap.put("errorMsg", message);
            returnMap.put("success", "false");
            returnMap.put("billId", "");
        }
        return returnMap;
        } finally {
            view.close();
        }
    }
}
