/*
 * Builds and saves a reimbursement bill from invoice data in the parameter map, using a form view
 * with no screen. The view is created in ADDNEW or EDIT status and given the quick-reimburse
 * parameters. An existing bill is then loaded through the model, and a new bill through the form
 * controller. An empty description is filled in, the bill is saved, an AI log row is written, and
 * the save's action result becomes the success or error map. The parameters must be in place
 * before any loading step runs.
 */
package kd.fi.er.business.ai.cosmic.action.tripreim;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 国际差旅报销单生成
 */
public class CosmicInterTripReimburseBillGenerateAction implements IGPTAction {

    private final static Log logger = LogFactory.getLog(CosmicInterTripReimburseBillGenerateAction.class);

    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> map) {
        //处理发票参数
        String invoiceResult = map.get("invoicejson");
        JSONArray jsonArray = JSONObject.parseArray(invoiceResult);
        // Only the last element of the invoicejson array is used, and it must itself be a JSON
        // string holding an invoiceJson object; an empty array gives index -1 and throws.
        JSONObject invoice = JSONObject.parseObject((String) jsonArray.get(jsonArray.size() - 1));
        invoice = invoice.getJSONObject("invoiceJson");
        String entityId = map.get("entityId");
        // A missing or empty billId becomes 0, which means a new bill; any positive id switches
        // the flow below to loading and editing that bill.
        Long existBillId = StringUtils.isEmpty(map.get("billId")) ? 0L : Long.parseLong(map.get("billId"));
        String bizItemNumber = StringUtils.isNotEmpty(map.get("bizItemNumber"))? map.get("bizItemNumber"):"DomesticTravel";
        String sessionId = map.get("sessionId");
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("fromAiReimburse", String.valueOf(true));
        // The status follows existBillId, for example billId "123" gives EDIT and no billId gives
        // ADDNEW.
        IFormView view = ErGenerateBillByAiUtil.createView(entityId, customParam, existBillId>0 ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        ErGenerateBillByAiUtil.buildQuickReimburseParam(view, true, customParam, RequestContext.get().getCurrUserId(),
                entityId, bizItemNumber, invoice.toJSONString());
        // The parameters are copied after the builder has filled customParam, so the loading steps
        // below can read fromAiReimburse and the quick-reimburse settings.
        view.getFormShowParameter().getCustomParams().putAll(customParam);
        if (existBillId > 0) {
            //重新数据加载
            view.getFormShowParameter().getCustomParams().put("billId", existBillId);
            IBillModel model = (IBillModel) view.getModel();
            model.load(existBillId);
            // The PACKAGE_IMPORT flag lives only for the after-bind-data event fired by hand on
            // the loaded bill, and it is removed right after so later steps don't see it.
            view.getPageCache().put("PACKAGE_IMPORT", "PACKAGE_IMPORT");
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            pluginProxy.fireAfterBindData(new EventObject(view));
            view.getPageCache().remove("PACKAGE_IMPORT");
        } else {
            //进行快速报销单加载
            view.getService(IFormController.class).loadData();
        }

        IDataModel model = view.getModel();
        String descFormat = ResManager.loadKDString("报销出差%1$s的差旅费用", "EXP-P-420033",
                "fi-er-business", new Object[0]);
        String description = (String) model.getValue("description");
        // Only an empty description is replaced, so a description already on a loaded bill is
        // kept.
        if (StringUtils.isEmpty(description)) {
            // 报销单，事由
            model.setValue("description", String.format(descFormat, ErGenerateBillByAiUtil.buildTripReimbrseBillDescription(model)));
        }

        // 清除分录序号缓存后保存
        ThreadCache.remove("pkseqmap_entryentity");
        ThreadCache.remove("pkseqmap_invoiceentry");
        // The save result is not checked here; it is read later through view.getActionResult().
        view.invokeOperation("save");

        //记录ai关联日志
        DynamicObject aiLog = ErAIUtils.generateAILog(ErCommonUtils.getPk(model.getDataEntity()),
                model.getDataEntity().getString("billno"), sessionId,
                model.getDataEntity().getDataEntityType().getName(), new HashMap<>(), new JSONObject());
        SaveServiceHelper.save(new DynamicObject[]{aiLog});

        List<String> results = ErGenerateBillByAiUtil.resolveInvokeAction(view.getActionResult());
        // 构建返回结果
        Map<String, String> returnMap = new HashMap<>(4);
        // An empty message list counts as success.
        if (results.isEmpty()) {
            returnMap.put("errorMsg", "");
            returnMap.put("success", "true");
            returnMap.put("billId", String.valueOf(model.getDataEntity().getPkValue()));
            // The session's cached invoices are cleared only on success, so after a failure they
            // stay in the app cache.
            AppCache.get("er").remove("er_reimburse_ai_invoices" + sessionId);
            // The info is built for just the saved bill, with er_tripreqbill_inter passed as the
            // source entity.
            JSONArray reimBillInfos = ErGenerateBillByAiUtil.buildTripReimbrseBillInfo("er_tripreqbill_inter", entityId, new HashSet<>(Collections.singletonList(model.getDataEntity().getPkValue())));
            returnMap.put("reimBillInfos", reimBillInfos.toJSONString());
        } else {
            returnMap.put("errorMsg", JSON.toJSONString(results));
            returnMap.put("success", "false");
            returnMap.put("billId", "");
        }
        // The view is closed on both the success and error paths, but an exception thrown earlier
        // skips this line.
        view.close();
        return returnMap;
    }
}
