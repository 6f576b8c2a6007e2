/*
 * Looks up one bill by its bill number, in the form resolved from the bill type, and reduces it to
 * a snapshot of id, number, status code and localized status name. loadSnapshot calls the
 * overridable doInvokeSnapshot, which queries a single record and packs it into a string-keyed
 * map. loadSnapshot then reads that map back key by key, so an override must return the same keys.
 * Every failure, including a missing bill, becomes a failed SnapshotResult instead of an
 * exception.
 */
package kd.fi.er.business.ai.service.mutation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据对象快照提供器
 *
 * 获取单据当前快照（ID、编号、状态）
 *
 */
public class SnapshotProvider implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 获取单据快照
     * @param billNo 单据编号
     * @param userId 用户ID
     * @return 快照结果
     */
    public SnapshotResult loadSnapshot(String billNo, String userId) {
        // 不指定单据类型
        return loadSnapshot(null, billNo, userId);
    }

    /**
     * 获取单据快照（支持多单据类型）
     * @param billType 单据类型标识（无法解析时使用日常申请单）
     * @param billNo 单据编号
     * @param userId 用户ID
     * @return 快照结果
     */
    public SnapshotResult loadSnapshot(String billType, String billNo, String userId) {
        // Any exception from the lookup or the extraction ends in a failed result carrying the
        // exception message, so this method never throws to its caller. That includes the
        // not-found RuntimeException from doInvokeSnapshot.
        try {
            // 调用服务获取单据快照
            Map<String, Object> snapshotResponse = doInvokeSnapshot(billType, billNo, userId);

            String billId = extractStringField(snapshotResponse, "billId");
            String actualBillNo = extractStringField(snapshotResponse, "billNo");
            // The status is read through its own helper because it falls back to a billstatus key
            // when the statusCode key is absent.
            String statusCode = extractStatusCode(snapshotResponse);
            String statusName = extractStringField(snapshotResponse, "statusName");

            // An empty or missing number in the response is replaced by the requested number. For
            // example, a request for X whose map lacks billNo still yields X.
            if (actualBillNo == null || actualBillNo.isEmpty()) {
                actualBillNo = billNo;
            }

            return SnapshotResult.success(billId, actualBillNo, statusCode, statusName);

        } catch (Exception e) {
            return SnapshotResult.failed(String.format(
                    ResManager.loadKDString("获取单据快照失败: %1$s", "ExpenseApplyMutation_SnapshotError", "fi-er-business"),
                    e.getMessage()));
        }
    }

    /**
     * 调用快照服务（支持多单据类型）
     * @param billType 单据类型标识
     * @param billNo 单据编号
     * @param userId 用户ID
     * @return 服务返回结果
     */
    protected Map<String, Object> doInvokeSnapshot(String billType, String billNo, String userId) {
        // 根据 billType 获取 FormId
        String formId = BillTypeRegistry.getFormId(billType);
        // When the registry has no form id for billType, the query falls back to the daily
        // application bill form.
        if (formId == null) {
            // 默认使用日常申请单
            formId = BillTypeRegistry.getFormId("er_dailyapplybill");
        }
        // 使用 QueryServiceHelper 查询单据信息（billstatus 是业务状态字段）
        QFilter billNoFilter = new QFilter("billno", "=", billNo);
        // Only id, billno and billstatus are selected, and the sole filter is the bill number
        // within the resolved form.
        DynamicObject bill = QueryServiceHelper.queryOne(formId,
                "id,billno,billstatus",
                new QFilter[]{billNoFilter});

        // A missing bill is signalled by throwing, and loadSnapshot turns this into a failed
        // result with the not-found text.
        if (bill == null) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("单据不存在: %1$s", "ExpenseApplyMutation_BillNotFound", "fi-er-business"),
                    billNo));
        }

        Map<String, Object> result = new HashMap<>(8);
        // The id is stored as decimal text, so every value read back by extractStringField is
        // already a string; id 123 becomes "123".
        result.put("billId", String.valueOf(bill.getLong("id")));
        result.put("billNo", bill.getString("billno"));
        String statusCode = bill.getString("billstatus");
        result.put("statusCode", statusCode);
        // The label is derived here so the snapshot carries both the raw code and its localized
        // name.
        result.put("statusName", mapStatusName(statusCode));

        return result;
    }

    /**
     * 调用快照服务（不指定单据类型）
     * @param billNo 单据编号
     * @param userId 用户ID
     * @return 服务返回结果
     */
    protected Map<String, Object> doInvokeSnapshot(String billNo, String userId) {
        // A null billType takes the default-form path of the three-argument version.
        return doInvokeSnapshot(null, billNo, userId);
    }

    /**
     * 映射状态码为状态名称
     * @param statusCode 状态码
     * @return 状态名称
     */
    private String mapStatusName(String statusCode) {
        if (statusCode == null) {
            return ResManager.loadKDString("未知", "ExpenseApplyMutation_StatusUnknown", "fi-er-business");
        }
        switch (statusCode) {
            case "A":
                return ResManager.loadKDString("暂存", "ExpenseApplyMutation_StatusA", "fi-er-business");
            case "B":
                return ResManager.loadKDString("已提交", "ExpenseApplyMutation_StatusB", "fi-er-business");
            case "C":
                return ResManager.loadKDString("审核中", "ExpenseApplyMutation_StatusC", "fi-er-business");
            case "D":
                return ResManager.loadKDString("审核未通过", "ExpenseApplyMutation_StatusD", "fi-er-business");
            case "E":
                return ResManager.loadKDString("审核通过", "ExpenseApplyMutation_StatusE", "fi-er-business");
            case "H":
                return ResManager.loadKDString("废弃", "ExpenseApplyMutation_StatusH", "fi-er-business");
            case "I":
                return ResManager.loadKDString("关闭", "ExpenseApplyMutation_StatusI", "fi-er-business");
            default:
                return ResManager.loadKDString("未知", "ExpenseApplyMutation_StatusUnknown", "fi-er-business");
        }
    }

    /**
     * 提取状态码
     * @param response 服务响应
     * @return 状态码
     */
    private String extractStatusCode(Map<String, Object> response) {
        if (response == null) return null;

        // statusCode takes precedence, and billstatus is consulted only when statusCode is absent
        // or null.
        Object statusCode = response.get("statusCode");
        if (statusCode != null) return statusCode.toString();

        Object billStatus = response.get("billstatus");
        if (billStatus != null) return billStatus.toString();

        return null;
    }

    /**
     * 提取字符串字段
     * @param response 服务响应
     * @param fieldName 字段名
     * @return 字段值
     */
    private String extractStringField(Map<String, Object> response, String fieldName) {
        if (response == null || fieldName == null) return null;

        Object value = response.get(fieldName);
        // Non-string values are converted with toString. A missing key or null value gives null,
        // which loadSnapshot treats as absent.
        return value != null ? value.toString() : null;
    }
}
