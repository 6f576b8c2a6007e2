/*
 * Controls which fields a mobile bill form lets an approver edit during approval. The two
 * setWorkFlowParams methods first copy the approval mode, task id, pc/mobile flag and field list
 * into a parameter map. setWorkFlowEditView later reads that map back. In the workflow mode it
 * asks WorkflowServiceHelper which fields the task allows; in the ssc mode it takes the field list
 * as given. It then strips the entry prefix from each field path and changes the matching controls
 * according to the bill type. When at least one field was changed, it also adjusts the toolbar or
 * save controls.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @description 移动端单据工作流审批时可修改字段的控制
 */
public class ErMobWorkFlowOtherViewEditUtils {
    private final static Log logger = LogFactory.getLog(ErMobWorkFlowOtherViewEditUtils.class);

    /**
     * Custom-parameter key on the show parameter whose value selects the approval mode; it is
     * stored under workflow_settings.
     */
    private static String workflow_key = "Trip_card_hiding_and_modification_settings";

    /**
     * Mode values compared with workflow_settings: workflow selects the workflow-service lookup,
     * ssc the field list passed in directly.
     */
    private static String workflow_value = "workflow";

    private static String sscflow_value = "ssc";

    /**
     * 参数设置
     *
     * @param customParam
     * @param view
     */
    public static void setWorkFlowParams(Map<String, Object> customParam, IFormView view) {
        // All four values are copied whatever they are, and the ModifiableFields entry is renamed
        // to the modifiableFields key that setWorkFlowEditView reads.
        customParam.put("workflow_settings", view.getFormShowParameter().getCustomParam(workflow_key));
        Object modifiableFields = view.getFormShowParameter().getCustomParam("ModifiableFields");
        customParam.put("modifiableFields", modifiableFields);
        customParam.put("taskid", view.getFormShowParameter().getCustomParam("taskid"));
        customParam.put("pcShow", view.getFormShowParameter().getCustomParam("pcShow"));

        logger.info("setWorkFlowParams workflow_settings:{},modifiableFields:{}", view.getFormShowParameter().getCustomParam(workflow_key), modifiableFields == null ? "null" : modifiableFields);
    }

    /**
     * 参数设置
     *
     * @param mapCustomParam
     * @param mapCustomParams
     */
    public static void setWorkFlowParams(Map<String, Object> mapCustomParam, Map<String, Object> mapCustomParams) {
        // A missing mode becomes the empty string, which matches neither mode, so only
        // workflow_settings is written.
        String workflow_settings = mapCustomParams.get("workflow_settings") == null ? "" : String.valueOf(mapCustomParams.get("workflow_settings"));
        mapCustomParam.put("workflow_settings", workflow_settings);

        if (StringUtils.equals(workflow_value, workflow_settings)) {
            // Only the workflow mode carries taskid and pcShow, which setWorkFlowEditView needs
            // for its service query; taskid must be a Long or the cast throws.
            Long taskid = (Long) mapCustomParams.get("taskid");
            mapCustomParam.put("taskid", taskid);
            mapCustomParam.put("pcShow", mapCustomParams.get("pcShow"));
        } else if (StringUtils.equals(sscflow_value, workflow_settings)) {
            // Only the ssc mode carries the field list, read under its capitalized source key and
            // stored under the lower-case key.
            mapCustomParam.put("modifiableFields", mapCustomParams.get("ModifiableFields"));
            logger.info("setWorkFlowParams workflow_settings:{},modifiableFields:{}", workflow_settings, mapCustomParams.get("ModifiableFields") == null ? "null" : mapCustomParams.get("ModifiableFields"));
        }
    }

    /**
     * 查询界面修改状态
     *
     * @param view
     * @param customParams
     * @param model
     * @param billType     1 费用申请单:ER_EXPENSEREQBILL  3  申请借款单:ER_BORROWBILL  4  报销单:ER_EXPENSEBILL 5  小额贷款单:ER_LOANBILL
     */
    public static void setWorkFlowEditView(IFormView view, Map<String, Object> customParams, IDataModel model, int billType) {
        // split stays empty unless one of the two modes supplies field paths.
        String workflow_settings = customParams.get("workflow_settings") == null ? "" : String.valueOf(customParams.get("workflow_settings"));
        String[] split = new String[0];

        logger.info("setWorkFlowEditView workflow_settings:{},modifiableFields:{}", workflow_settings, customParams.get("modifiableFields") == null ? "null" : customParams.get("modifiableFields"));

        //传统工作流
        if (StringUtils.equals(workflow_value, workflow_settings)) {
            Long taskid = (Long) customParams.get("taskid");
            // pcShow selects the pc or the mobile field set for the task; it must be a non-null
            // Boolean for the unboxing to succeed.
            String showType = (Boolean) customParams.get("pcShow") ? "pc" : "mobile";
            @SuppressWarnings("unchecked")
            List<Map<String, String>> auditAllowModifiedFields = WorkflowServiceHelper.getAuditAllowModifiedFields(taskid, showType);
            // Only the first map of the result is used; its keys hold comma-separated field paths.
            if (auditAllowModifiedFields.size() > 0) {
                Map<String, String> modifiedFieldsMap = auditAllowModifiedFields.get(0);
                for (String s : modifiedFieldsMap.keySet()) {
                    split = s.split(",");
                }
            }
        } else if (StringUtils.equals(sscflow_value, workflow_settings)) {
            // In ssc mode a missing list counts as empty, which leads to the early return below.
            List<String> strings = (List<String>) (customParams.get("modifiableFields") == null ? new ArrayList<>() : customParams.get("modifiableFields"));
            split = strings.toArray(new String[0]);
            logger.info("setWorkFlowEditView size:{}, modifiableFields:{}", strings.size(),strings);
        }
        //没有可修改的字段时，不控制审批字段
        if (split.length == 0) {
            return;
        }
        Boolean isModify = false;
        // One shared metadata patch, passed to updateControlMetadata for each matching field and
        // later for the toolbar controls.
        Map<String, Object> prop = new HashMap<>();
        prop.put("l", 0);
        prop.put("vi", 63);
        // Each path is an entry key, a dot and a field key. Stripping the prefix from
        // expenseentryentity.f gives f. Paths whose field has no model property or no control are
        // skipped, and billType decides which prefix counts.
        for (String s : split) {
            if (billType == 1) {
                if (s.contains("expenseentryentity")) {
                    String fildkey = s.replace("expenseentryentity.", "");
                    if(model.getProperty(fildkey) == null || view.getControl(fildkey) == null){
                        continue;
                    }
                    view.updateControlMetadata(fildkey, prop);
                    isModify = true;
                }
            } else if (billType == 2) {
                // Bill type 2 checks only the model property, and it enables and shows the field
                // instead of applying the metadata patch.
                if (s.contains("tripentry")) {
                    String fildkey = s.replace("tripentry.", "");
                    if(model.getProperty(fildkey) == null){
                        continue;
                    }
                    view.setEnable(Boolean.valueOf(true), new String[]{fildkey});
                    view.setVisible(true, new String[]{fildkey});
                    isModify = true;
                }
            } else if (billType == 3 || billType == 4) {//申请借款单:ER_BORROWBILL 报销单:ER_EXPENSEBILL
                if (s.contains("tripentry")) {
                    String fildkey = s.replace("tripentry.", "");
                    if(model.getProperty(fildkey) != null && view.getControl(fildkey) != null){
                        view.updateControlMetadata(fildkey, prop);
                        view.setEnable(Boolean.valueOf(true), new String[]{fildkey});
                        view.setVisible(true, new String[]{fildkey});
                        isModify = true;
                    }
                }
                if (s.contains("entryentity")) {
                    String fildkey = s.replace("entryentity.", "");
                    if(model.getProperty(fildkey) == null || view.getControl(fildkey) == null){
                        continue;
                    }
                    if(view.getControl(fildkey) != null){
                        view.updateControlMetadata(fildkey, prop);
                    }
                    isModify = true;
                }
            }else if (billType == 5) {
                if (s.contains("entryentity")) {
                    String fildkey = s.replace("entryentity.", "");
                    if(model.getProperty(fildkey) == null || view.getControl(fildkey) == null){
                        continue;
                    }
                    view.updateControlMetadata(fildkey, prop);
                    isModify = true;
                }
            }
        }
        // Toolbar or button controls change only when at least one field was updated, and their
        // keys differ by bill type; type 2 shows btnok and btncancel instead.
        if (isModify) {
            if (billType == 1 || billType == 4 || billType == 5) {
                view.updateControlMetadata("mtoolbarap", prop);
                view.updateControlMetadata("btn_save", prop);
            } else if (billType == 2) {
                view.setVisible(true, new String[]{"btnok", "btncancel"});
            } else if (billType == 3) {
                view.updateControlMetadata("toolbar", prop);
                view.updateControlMetadata("bar_save", prop);
            }
        }
    }
}
