/*
 * Pushes one source bill to a target entity through Botp conversion, then re-saves the target
 * through a form view and returns a small result map. checkAndPush first confirms the source id
 * exists, then calls pushAndSave. pushAndSave runs doPush, which converts and auto-saves, then
 * reloadAndSaveAsPush, which opens the target in a view, flags it as push-changed, fires
 * afterBindData on the view's plugins and invokes save. Every failure is caught in pushAndSave and
 * turned into failResult's map, and the view opened for the second save is closed in its finally
 * block, or by reloadAndSaveAsPush itself when that fails.
 */
package kd.fi.er.business.ai.service;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * OpenApi Botp 源单下推 + 重载数据 + 保存 统一流程辅助类。
 *
 * <p>将以下流程统一封装：
 * <ol>
 *   <li>Botp push 生成目标单</li>
 *   <li>加载目标单数据</li>
 *   <li>setPushChanged(true) 标记为下推变更</li>
 *   <li>fireAfterBindData 触发插件绑定数据后逻辑</li>
 *   <li>invokeOperation("save") 保存</li>
 * </ol>
 * </p>
 */
public class OpenApiBotpPushHelper {

    private static final Log logger = LogFactory.getLog(OpenApiBotpPushHelper.class);

    /**
     * Static-only helper; cannot be instantiated.
     */
    private OpenApiBotpPushHelper() {}

    /**
     * 校验源单存在后，完成 push + 保存。
     *
     * @param sourceEntityNumber 源单实体标识
     * @param targetEntityNumber 目标单实体标识
     * @param sourceBillId 源单id
     * @return 下推结果 Map
     */
    public static Map<String, Object> checkAndPush(String sourceEntityNumber, String targetEntityNumber, Long sourceBillId) {
        // Only the id is queried, just to test existence; a missing bill returns a failure map and
        // no push is attempted.
        DynamicObject sourceBill = QueryServiceHelper.queryOne(sourceEntityNumber, "id",
                new QFilter[]{new QFilter("id", QCP.equals, sourceBillId)});
        if (sourceBill == null) {
            return failResult("Source bill(" + sourceEntityNumber + ") not found, please check the billId");
        }
        return pushAndSave(sourceEntityNumber, targetEntityNumber, sourceBillId);
    }

    /**
     * 执行 push + 完整保存流程。
     *
     * @param sourceEntityNumber 源单实体标识
     * @param targetEntityNumber 目标单实体标识
     * @param sourceBillId       源单主键
     * @return 结果 Map，含 success / message / billId / billNo
     */
    public static Map<String, Object> pushAndSave(String sourceEntityNumber, String targetEntityNumber, Long sourceBillId) {
        IFormView view = null;
        try {
            Object targetBillId = doPush(sourceEntityNumber, targetEntityNumber, sourceBillId);
            // The id comes back as an Object and is parsed through its string form; a non-numeric
            // id throws and is reported as a failure like any other error.
            view = reloadAndSaveAsPush(targetEntityNumber, Long.valueOf(targetBillId.toString()));
            String billNo = String.valueOf(view.getModel().getValue("billno"));
            // A success map carries success, billId and billNo but no message key; failure maps
            // carry only success and message.
            Map<String, Object> result = new HashMap<>(4);
            result.put("success", true);
            result.put("billId", String.valueOf(targetBillId));
            result.put("billNo", billNo);
            return result;
        } catch (Exception e) {
            logger.error("Failed to push {} to {}, sourceBillId={}", sourceEntityNumber, targetEntityNumber, sourceBillId, e);
            // The exception message becomes the returned message, so callers see the conversion
            // report or save error text thrown below; it may be null.
            return failResult(e.getMessage());
        } finally {
            if (view != null) {
                view.close();
            }
        }
    }

    /** push 目标单并自动保存 */
    private static Object doPush(String sourceEntityNumber, String targetEntityNumber, Long sourceBillId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // The conversion itself persists the target, so a target id exists before the view-based
        // save runs.
        pushArgs.setAutoSave(true);
        // Requests the conversion report so that getBillReports can supply the error text used
        // below.
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(Collections.singletonList(new ListSelectedRow(sourceBillId)));
        ConvertOperationResult convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
        // A conversion that reports success but produced no target ids is treated as a failure;
        // with several ids only the first is used.
        if (convertResult.isSuccess() && !convertResult.getTargetBillIds().isEmpty()) {
            return convertResult.getTargetBillIds().iterator().next();
        }
        // Prefers the first bill report's text; otherwise composes a message from the entity
        // numbers, the source id and the conversion message.
        String errMsg = convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()
                ? convertResult.getBillReports().get(0).toString()
                : "Failed to push " + sourceEntityNumber + " to " + targetEntityNumber + ", sourceBillId=" + sourceBillId + ", message=" + convertResult.getMessage();
        throw new RuntimeException(errMsg);
    }

    /**
     * 重新载入目标单并保存为下推。
     *
     * <p>核心流程：加载目标单 → setPushChanged(true) → fireAfterBindData → invokeOperation("save")</p>
     *
     * @param targetEntityNumber 目标单实体标识
     * @param targetBillId       目标单主键
     * @return 已打开的 IFormView（调用方须 finally {@link IFormView#close()}）
     */
    private static IFormView reloadAndSaveAsPush(String targetEntityNumber, Long targetBillId) {


        IFormView view = ErAIUtils.getView(targetEntityNumber);
        try {
            // 加载目标单数据
            IDataModel model = ErAIUtils.getModel(view, targetBillId);

            // 标记为下推变更
            model.getDataEntity().getDataEntityState().setPushChanged(true);

            // 触发 afterBindData
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            pluginProxy.fireAfterBindData(new EventObject(view));

            // 执行保存
            OperateOption option = OperateOption.create();
            // These three variables are passed to the save operation as the string "true".
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignorewarn", "true");
            option.setVariableValue("ignoreinteraction", "true");
            OperationResult saveResult = view.invokeOperation("save", option);
            if (!saveResult.isSuccess()) {
                List<IOperateInfo> errorInfos = saveResult.getAllErrorOrValidateInfo();
                // Only the first error or validation message is surfaced; with none, a generic "Save
                // failed" is thrown.
                String errMsg = errorInfos != null && !errorInfos.isEmpty()
                        ? errorInfos.get(0).getMessage()
                        : "Save failed";
                throw new RuntimeException(errMsg);
            }
            // The view is returned still open so pushAndSave can read billno from its model before
            // closing it.
            return view;
        } catch (Throwable e) {
            view.close();
            throw e;
        }
    }

    /**
     * Shared by checkAndPush and pushAndSave for every failure path.
     */
    public static Map<String, Object> failResult(String message) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", false);
        result.put("message", message);
        return result;
    }
}
