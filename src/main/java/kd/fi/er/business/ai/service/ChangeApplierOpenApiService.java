/*
 * Two open-API operations on a bill's applier: changing it, and listing the users it may be
 * changed to. Both first get a form view, either by creating one and loading the bill by billId,
 * which wins when non-zero and is closed in finally, or by taking an existing session page by
 * pageId. Both then ask CoreBaseBillServiceHelper for the selectable applier ids of the bill's org
 * and formid. changeApplier checks the new applier against that set, snapshots head and entries,
 * runs ChangeApplierServiceHelper.doChangeApplier on the view, and diffs the snapshots into
 * changedValues. Failures are reported as a result map or an empty list, never thrown.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.ai.service.dto.ChangeApplierReqModel;
import kd.fi.er.business.ai.service.dto.SelectableApplierDTO;
import kd.fi.er.business.ai.service.dto.SelectableApplierReqModel;
import kd.fi.er.business.servicehelper.ChangeApplierServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放接口 - 变更申请人服务类
 * <ul>
 *   <li>调用 CoreBaseBillServiceHelper.getSelectableApplierIds 校验可变人范围</li>
 *   <li>调用 ChangeApplierServiceHelper.doChangeApplier 执行申请人变更</li>
 *   <li>通过 OpenApiSnapshotUtils 对比变更前后单据快照，返回变化字段（changedValues 格式）</li>
 * </ul>
 * 表头变化判断时会传入变更写入的字段（applier、tel、applierpositionstr）。
 */
public class ChangeApplierOpenApiService {

    private static final Log logger = LogFactory.getLog(ChangeApplierOpenApiService.class);

    /**
     * 申请人变更接口
     *
     * @param reqModel 变更申请人请求参数
     * @return 变更结果（success/changedValues，失败时包含 message）
     */
    public Map<String, Object> changeApplier(ChangeApplierReqModel reqModel) {
        // The request is read before the try block, so a null reqModel throws instead of producing
        // a failure map.
        Long billId = reqModel.getBillId();
        String pageId = reqModel.getPageId();
        String formId = reqModel.getFormId();
        Long newApplierId = reqModel.getNewApplierId();
        Long deptId = reqModel.getDeptId();

        Map<String, Object> result = new HashMap<>(4);
        IFormView view = null;
        boolean needClose = false;

        try {
            // 获取 view 和 model
            if (billId != null && billId != 0L) {
                // 通过 billId 加载并创建 view
                view = ErAIUtils.createView(formId, null);
                // Loads the bill into the new view's model. needClose is set only on this path, so
                // views taken from the session are never closed here.
                ErAIUtils.getModel(view, billId);
                needClose = true; // 使用完成后需关闭 view
            } else if (StringUtils.isNotEmpty(pageId)) {
                // 通过 pageId 从 session 获取 view
                view = SessionManager.getCurrent().getView(pageId);
            }

            // Reached when billId is null or 0 and pageId is empty, or when the session has no
            // view for that pageId.
            if (view == null) {
                result.put("success", false);
                result.put("message", "view not found, billId and pageId are both invalid");
                return result;
            }

            IDataModel model = view.getModel();

            // 1. 校验可变人范围：newApplierId 必须在该单据可变人范围内
            Map<String, Object> returnData = buildReturnData(newApplierId, deptId);
            DynamicObject currentDept = (DynamicObject) model.getValue("org");
            // A bill with no org passes dept id 0 to the range lookup.
            Long currentDeptId = currentDept != null ? (Long) currentDept.getPkValue() : 0L;
            String currentFormId = (String) model.getValue("formid");
            Set<Long> selectableIds = CoreBaseBillServiceHelper.getSelectableApplierIds(currentDeptId, currentFormId);
            // A null set means no range restriction, so any applier passes; a non-null set, even
            // an empty one, rejects every id it does not contain.
            if (selectableIds != null && !selectableIds.contains(newApplierId)) {
                result.put("success", false);
                result.put("message", "newApplierId " + newApplierId + " is not in the selectable applier range");
                return result;
            }

            // 2. 快照变更前
            DynamicObject beforeEntity = model.getDataEntity(true);
            // The head and entry snapshots are taken before the change runs, so the diff shows
            // only what doChangeApplier changed.
            Map<String, Object> headBefore = OpenApiSnapshotUtils.snapshotHead(beforeEntity);
            Map<String, Object> entriesBefore = OpenApiSnapshotUtils.snapshotAllEntries(beforeEntity);

            // 3. 执行变更逻辑
            ChangeApplierServiceHelper.doChangeApplier(view, returnData, null);

            // 4. 快照变更后
            DynamicObject afterEntity = model.getDataEntity(true);
            Map<String, Object> headAfter = OpenApiSnapshotUtils.snapshotHead(afterEntity);
            Map<String, Object> entriesAfter = OpenApiSnapshotUtils.snapshotAllEntries(afterEntity);

            // 5. 计算变化字段，返回 changedValues 格式
            Set<String> inputHeadFields = buildInputHeadFields();
            Map<String, Object> changedValues = new LinkedHashMap<>();
            // The fields doChangeApplier writes (applier, tel, applierpositionstr) are passed to
            // diffHead as the input head fields.
            Map<String, Object> headDiff = OpenApiSnapshotUtils.diffHead(headBefore, headAfter, afterEntity, inputHeadFields);
            // "head" is added only when something changed, so an unchanged head leaves no key.
            if (!headDiff.isEmpty()) {
                changedValues.put("head", headDiff);
            }
            // No entry fields count as inputs, so an empty map is passed; diffAllEntries writes
            // its entry differences into changedValues itself.
            Map<String, Set<String>> inputFieldsMap = Collections.emptyMap();
            OpenApiSnapshotUtils.diffAllEntries(entriesBefore, entriesAfter, afterEntity, changedValues, inputFieldsMap);
            result.put("success", true);
            result.put("changedValues", changedValues);

        } catch (Exception e) {
            // The error is logged with billId and newApplierId, and the exception message, which
            // may be null, becomes "message".
            logger.error("changeApplier error, billId={}, newApplierId={}", billId, newApplierId, e);
            result.put("success", false);
            result.put("message", e.getMessage());
            // 异常路径：不抛出，返回错误结构
        } finally {
            // Runs on every path, including the early returns above, so a view created from billId
            // is always closed.
            if (needClose && view != null) {
                view.close();
            }
        }

        return result;
    }

    /**
     * 构建 ChangeApplierServiceHelper.doChangeApplier 所需的 returnData Map
     *
     * @param newApplierId 新申请人用户ID
     * @param deptId       新申请人部门ID
     * @return returnData Map
     */
    private Map<String, Object> buildReturnData(Long newApplierId, Long deptId) {
        // The deptId argument only feeds this lookup; the department id put into returnData comes
        // from the "org" the user map returns.
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(newApplierId, deptId, false);

        // 从 userMap 中提取部门ID，若有则作为 deptId
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // With no org in the user map, 0 is used both as deptId and for the company lookup below.
        Long realDeptId = dept != null ? (Long) dept.getPkValue() : 0L;

        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(realDeptId);

        Map<String, Object> returnData = new HashMap<>(8);
        // The ids are passed as strings, while newCompanyId stays a Long.
        returnData.put("consignorId", String.valueOf(newApplierId));
        returnData.put("deptId", String.valueOf(realDeptId));
        // A missing tel or position becomes an empty string.
        returnData.put("newtel", userMap.getOrDefault("tel", ""));
        returnData.put("newPositionStr", userMap.getOrDefault("applierpositionstr", ""));
        returnData.put("newCompanyId", companyId);
        return returnData;
    }

    /**
     * 构建申请人变更时写入的 head 字段名集合
     * <p>
     * 对应 returnData 中的：
     * - applier（consignorId）
     * - tel（newtel）
     * - applierpositionstr（newPositionStr）
     * </p>
     *
     * @return 变更时写入的字段名集合
     */
    private Set<String> buildInputHeadFields() {
        // These names must match the head fields that doChangeApplier writes, or diffHead is given
        // the wrong set of inputs.
        Set<String> fields = new HashSet<>(8);
        fields.add("applier");            // consignorId
        fields.add("tel");                    // newtel
        fields.add("applierpositionstr");  // newPositionStr
        return fields;
    }

    /**
     * 查询当前单据所能变人的人员候选列表
     * <p>
     * 与 changeApplier 使用一致的可变人范围 API
     * （CoreBaseBillServiceHelper.getSelectableApplierIds）。
     * </p>
     *
     * @param reqModel 请求参数
     * @return 可变人候选列表（SelectableApplierDTO 列表）
     */
    public List<SelectableApplierDTO> querySelectableAppliers(SelectableApplierReqModel reqModel) {
        // The view is obtained, and closed, the same way as in changeApplier.
        Long billId = reqModel.getBillId();
        String pageId = reqModel.getPageId();
        String formId = reqModel.getFormId();
        String applierName = reqModel.getApplierName();
        String applierNumber = reqModel.getApplierNumber();

        IFormView view = null;
        boolean needClose = false;

        try {
            // 获取 view 和 model
            if (billId != null && billId != 0L) {
                view = ErAIUtils.createView(formId, null);
                ErAIUtils.getModel(view, billId);
                needClose = true;
            } else if (StringUtils.isNotEmpty(pageId)) {
                view = SessionManager.getCurrent().getView(pageId);
            }

            if (view == null) {
                // A missing view yields the same empty list as "no matching users", with nothing
                // to tell the two apart.
                return Collections.emptyList();
            }

            IDataModel model = view.getModel();

            // 获取当前单据的组织和表单ID，调用可变人范围 API
            DynamicObject currentDept = (DynamicObject) model.getValue("org");
            Long currentDeptId = currentDept != null ? (Long) currentDept.getPkValue() : 0L;
            String currentFormId = (String) model.getValue("formid");
            Set<Long> selectableIds = CoreBaseBillServiceHelper.getSelectableApplierIds(currentDeptId, currentFormId);

            // 构建查询条件：enable=true + name/number 关键字搜索；selectableIds 不为空时再加 id in 过滤
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter keywordFilter = null;
            // With both name and number given, a user matches when either one matches; each is a
            // contains-style like search.
            if (StringUtils.isNotBlank(applierName) && StringUtils.isNotBlank(applierNumber)) {
                // 两参数都传：OR 条件（名称或工号模糊匹配）
                keywordFilter = new QFilter("name", "like", "%" + applierName + "%")
                        .or(new QFilter("number", "like", "%" + applierNumber + "%"));
            } else if (StringUtils.isNotBlank(applierName)) {
                keywordFilter = new QFilter("name", "like", "%" + applierName + "%");
            } else if (StringUtils.isNotBlank(applierNumber)) {// number不为空
                keywordFilter = new QFilter("number", "like", "%" + applierNumber + "%");
            }
            // Only enabled users are returned and, when a keyword is given, only those matching it.
            QFilter combinedFilter = keywordFilter != null ? enableFilter.and(keywordFilter) : enableFilter;
            // With a null range every enabled user matching the keyword is returned; otherwise the
            // result is limited to the range ids.
            if (selectableIds != null) {
                combinedFilter = combinedFilter.and(new QFilter("id", "in", selectableIds));
            }

            // The department entry fields, including dpt.name, are loaded here so
            // buildApplierResult can read them from the loaded objects.
            DynamicObject[] users = BusinessDataServiceHelper.load(
                    "bos_user",
                    "id,name,number,phone,entryentity,entryentity.dpt,entryentity.dpt.name,entryentity.ispartjob,entryentity.position",
                    new QFilter[]{combinedFilter}
            );

            return buildApplierResult(users);

        } catch (Exception e) {
            // Any failure is logged and returns an empty list, like "no matches".
            logger.error("querySelectableAppliers error", e);
            return Collections.emptyList();
        } finally {
            if (needClose && view != null) {
                view.close();
            }
        }
    }

    /**
     * 将查询结果转换为 SelectableApplierDTO 列表
     */
    private List<SelectableApplierDTO> buildApplierResult(DynamicObject[] users) {
        if (users == null || users.length == 0) {
            return Collections.emptyList();
        }
        List<SelectableApplierDTO> result = new ArrayList<>(users.length);
        for (DynamicObject user : users) {
            SelectableApplierDTO dto = new SelectableApplierDTO();
            // The primary key is returned as a string.
            dto.setId(String.valueOf(user.getPkValue()));
            dto.setName(user.getString("name"));
            dto.setNumber(user.getString("number"));
            dto.setPhone(user.getString("phone"));

            // 收集该用户的所有部门分录（一个用户可能属于多个部门）
            DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
            if (entries != null && !entries.isEmpty()) {
                List<SelectableApplierDTO.DeptInfo> depts = new ArrayList<>(entries.size());
                // Entry rows without a department are skipped, so a user can have fewer
                // departments than entry rows.
                for (DynamicObject entry : entries) {
                    DynamicObject dpt = entry.getDynamicObject("dpt");
                    if (dpt == null) {
                        continue;
                    }
                    SelectableApplierDTO.DeptInfo deptInfo = new SelectableApplierDTO.DeptInfo();
                    deptInfo.setDeptId(String.valueOf(dpt.getPkValue()));
                    deptInfo.setDeptName(dpt.getString("name"));
                    deptInfo.setIsPartJob(entry.getBoolean("ispartjob"));
                    deptInfo.setPosition(entry.getString("position"));
                    depts.add(deptInfo);
                }
                // Departments are set only when the user has entry rows; otherwise the DTO's
                // departments are left unset.
                dto.setDepartments(depts);
            }
            result.add(dto);
        }
        return result;
    }
}
