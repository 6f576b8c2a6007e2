/*
 * Backs two helper lookups: applier candidates limited by the platform's applier data-permission
 * filter and an optional keyword, and the current and next approval nodes of a bill. queryAppliers
 * fills in a default bill type and the caller's main department when these are missing, loads a
 * capped number of user records, and flattens each user and their job entries into maps.
 * queryProcessInfo loads the bill, rejects some statuses, and scans the workflow records for the
 * first two unexecuted nodes. Results are plain maps with ids as strings and a success flag where
 * a lookup can fail.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用辅助查询服务
 */
public class CommonQueryService {

    private static final Log logger = LogFactory.getLog(CommonQueryService.class);

    /**
     * Bill type passed to the permission filter when the caller gives none.
     */
    private static final String DEFAULT_BILLTYPE = "er_tripreqbill_inter";

    /**
     * Caps the users loaded per query; any further matches are not returned.
     */
    private static final int MAX_RESULT = 20;

    /**
     * 查询申请人候选（查询人员基础档案，直接筛选有数据权限的）
     * 使用 CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId 获取数据权限过滤条件
     */
    public List<Map<String, Object>> queryAppliers(String keyword, String billtype, Long deptId) {
        // 默认单据类型
        if (StringUtils.isBlank(billtype)) {
            // Null, empty and whitespace-only bill types all take the default.
            billtype = DEFAULT_BILLTYPE;
        }

        // 获取当前用户ID
        Long curUserId = CommonServiceHelper.getCurrentUserID();
        // 部门未传入时，自动获取当前人的主任职部门
        if (deptId == null || deptId == 0L) {
            // A department id of 0 counts as missing; if no main department is found, 0 is passed
            // on to the permission filter.
            deptId = getMainDeptId(curUserId);
        }

        logger.info("queryAppliers: curUser={}, dept={}, keyword={}", curUserId, deptId, keyword);

        // 调用标准平台方法获取申请人数据权限过滤条件
        QFilter permFilter = CoreBaseBillServiceHelper.getApplierSelectFilterByCurOrgId(deptId, billtype);

        // 构建查询条件：数据权限过滤 + 关键词过滤
        QFilter finalFilter = permFilter;
        if (StringUtils.isNotBlank(keyword)) {
            // Wraps the keyword in % so it matches anywhere in the name or the number, e.g. "li"
            // becomes "%li%"; any % or _ in the keyword also act as wildcards.
            QFilter keywordFilter = new QFilter("name", "like", "%" + keyword + "%")
                    .or(new QFilter("number", "like", "%" + keyword + "%"));
            // Joined with AND, so the keyword can only narrow the permitted set.
            finalFilter = finalFilter.and(keywordFilter);
        }

        // 查询人员基础档案
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user",
                "id,name,number,phone,entryentity,entryentity.dpt,"
                        + "entryentity.dpt.name,entryentity.ispartjob,entryentity.position",
                new QFilter[]{finalFilter},
                null,
                MAX_RESULT);

        return buildApplierResult(users);
    }

    /**
     * 获取用户的主任职部门（ispartjob=false）
     */
    private Long getMainDeptId(Long userId) {
        // A user missing from the cache gives 0, the same value as "no department".
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user == null) {
            return 0L;
        }
        DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
        // Takes the department of the first entry that is not a part-time job; a user with only
        // part-time entries gives 0.
        return entries.stream()
                .filter(e -> !e.getBoolean("ispartjob"))
                .map(e -> ErCommonUtils.getPk(e.getDynamicObject("dpt")))
                .findFirst()
                .orElse(0L);
    }

    /**
     * 构建申请人查询结果
     */
    private List<Map<String, Object>> buildApplierResult(DynamicObject[] users) {
        // Never returns null; a null user array gives an empty list.
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (users == null) {
            return result;
        }
        for (DynamicObject user : users) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("id", String.valueOf(user.getPkValue()));
            item.put("name", user.getString("name"));
            item.put("number", user.getString("number"));
            item.put("phone", user.getString("phone"));

            // 任职信息列表
            List<Map<String, Object>> depts = new ArrayList<>();
            DynamicObjectCollection entries = user.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    DynamicObject dpt = entry.getDynamicObject("dpt");
                    // Job entries without a department are skipped and do not appear in the
                    // departments list.
                    if (dpt == null) {
                        continue;
                    }
                    Map<String, Object> deptInfo = new HashMap<>(8);
                    deptInfo.put("deptId", String.valueOf(dpt.getPkValue()));
                    deptInfo.put("deptName", dpt.getString("name"));
                    deptInfo.put("isPartJob", entry.getBoolean("ispartjob"));
                    deptInfo.put("position", entry.getString("position"));
                    // 尝试解析company
                    Long cId = CoreBaseBillServiceHelper.initCompanyByDept(
                            ErCommonUtils.getPk(dpt));
                    deptInfo.put("companyId", String.valueOf(cId));
                    depts.add(deptInfo);
                }
            }
            item.put("departments", depts);
            result.add(item);
        }
        return result;
    }

    /**
     * 查询流程节点信息
     */
    public Map<String, Object> queryProcessInfo(String formId, Long id) {
        Map<String, Object> result = new HashMap<>(8);

        // A missing bill is reported as a failure result rather than an exception.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, formId);
        if (bill == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", "bill not found: " + id);
            return result;
        }

        String billStatus = bill.getString("billstatus");
        // 检查是否在审批中
        if (StringUtils.equalsAny(billStatus, "A", "D", "H", "I")) {
            result.put("success", Boolean.FALSE);
            result.put("message", "bill is not in approval process, billstatus=" + billStatus);
            return result;
        }

        // 查询审批进度
        List<Map<String, Object>> processDetail = WorkflowServiceHelper.getProcessWindowRecords(
                String.valueOf(id));

        if (processDetail == null || processDetail.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("message", "no process info found for bill: " + id);
            return result;
        }

        // 找当前节点和下一节点
        Map<String, Object> currentNode = null;
        Map<String, Object> nextNode = null;

        for (Map<String, Object> node : processDetail) {
            // Executed nodes and records with no executed flag are skipped.
            Boolean executed = (Boolean) node.get("executed");
            if (executed == null || executed) {
                continue;
            }

            // The first unexecuted node becomes current and the second becomes next; e.g. flags
            // [true, false, false] give records two and three, a single unexecuted node leaves
            // next null, and none leaves both null with success still true.
            if (currentNode != null) {
                // 第二个未处理节点 = 下一节点
                nextNode = buildNodeInfo(node);
                break;
            }
            currentNode = buildNodeInfo(node);
        }

        result.put("success", Boolean.TRUE);
        result.put("billId", String.valueOf(id));
        result.put("billNo", bill.getString("billno"));
        result.put("currentNode", currentNode);
        result.put("nextNode", nextNode);

        return result;
    }

    /**
     * Copies only the node name and assignee name from a workflow record.
     */
    private Map<String, Object> buildNodeInfo(Map<String, Object> node) {
        Map<String, Object> info = new HashMap<>(4);
        info.put("nodeName", node.get("nodeName"));
        info.put("assigneeName", node.get("assigneeName"));
        return info;
    }
}
