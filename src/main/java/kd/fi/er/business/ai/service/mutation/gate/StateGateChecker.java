/*
 * Decides whether an action may run on a bill in a given approval status, and builds the
 * user-facing denial text. isAllowed picks a status matrix for the bill type from
 * BillTypeRegistry, falling back to the built-in matrix, and looks up the status codes allowed for
 * the action. check calls isAllowed and, on refusal, tries a specific message for a known action
 * and status pair before using a generic template with four placeholders. Bill type names and
 * action names are localized through ResManager in fi-er-business. The static maps are built once
 * and wrapped unmodifiable, so instances hold no state of their own.
 */
package kd.fi.er.business.ai.service.mutation.gate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.ai.service.mutation.BillTypeRegistry;

/**
 * 状态闸门校验器
 *
 * 兜底状态机矩阵（未在 {@link BillTypeRegistry} 中登记矩阵时使用）：
 * - A + submit → 允许
 * - D + submit → 允许
 * - B + unsubmit → 允许
 * - B + invalid → 允许
 * - D + invalid → 允许
 * - E + push → 允许
 * - 其他所有组合 → 禁止
 *
 * 校验结果以 {@link GateDecision} 返回，拒绝时携带已本地化的原因文本。
 */
public class StateGateChecker implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 操作名 → 允许的状态码集合（兜底矩阵） */
    private static final Map<String, Set<String>> ALLOWED_STATUS_MAP;

    /** 操作名 → 本地化资源 key */
    private static final Map<String, String> ACTION_NAME_RES_KEY_MAP;

    /**
     * 状态不允许错误消息模板的资源 key。
     * <p>
     * 占位符顺序：%1$s 单据类型名、%2$s 单据编号、%3$s 当前状态、%4$s 操作名
     */
    private static final String STATE_NOT_ALLOWED_RES_KEY = "ExpenseApplyMutation_StateNotAllowed";

    static {
        // Each status set and the outer map are wrapped unmodifiable, so the shared fallback
        // matrix cannot change after class loading.
        Map<String, Set<String>> map = new HashMap<>();
        // submit（提交）允许从 A、D 状态执行
        map.put("submit", Collections.unmodifiableSet(new HashSet<>(
                Arrays.asList("A", "D"))));
        // unsubmit（撤销提交）允许从 B 状态执行
        map.put("unsubmit", Collections.unmodifiableSet(new HashSet<>(
                Collections.singletonList("B"))));
        // invalid（废弃）允许从 B、D 状态执行
        map.put("invalid", Collections.unmodifiableSet(new HashSet<>(
                Arrays.asList("B", "D"))));
        // push（下推生成报销单）允许从 E（审核通过）状态执行
        map.put("push", Collections.unmodifiableSet(new HashSet<>(
                Collections.singletonList("E"))));
        ALLOWED_STATUS_MAP = Collections.unmodifiableMap(map);

        // Display keys also cover pushChange and pushLoan, which have no entry in the fallback
        // matrix, so those two actions pass only where a registry matrix lists them.
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("submit", "ExpenseApplyMutation_ActionSubmit");
        keyMap.put("unsubmit", "ExpenseApplyMutation_ActionUnsubmit");
        keyMap.put("invalid", "ExpenseApplyMutation_ActionInvalid");
        keyMap.put("push", "ExpenseApplyMutation_ActionPush");
        // 变更单/借款单下推 key
        keyMap.put("pushChange", "MutationGateway_ActionPushChange");
        keyMap.put("pushLoan", "MutationGateway_ActionPushLoan");
        ACTION_NAME_RES_KEY_MAP = Collections.unmodifiableMap(keyMap);
    }

    /**
     * 判断指定操作在当前状态下是否允许（不指定单据类型）
     *
     * @param action     操作名（submit/unsubmit/invalid/push）
     * @param statusCode 审批状态码
     * @return true=允许, false=不允许
     */
    public boolean isAllowed(String action, String statusCode) {
        return isAllowed(null, action, statusCode);
    }

    /**
     * 判断指定操作在当前状态下是否允许（按单据类型选择状态机矩阵）
     *
     * @param billType   单据业务类型标识
     * @param action     操作名（submit/unsubmit/invalid/push）
     * @param statusCode 审批状态码
     * @return true=允许, false=不允许
     */
    public boolean isAllowed(String billType, String action, String statusCode) {
        // Every missing piece yields false: a null action, an action absent from the matrix, or a
        // null or empty status code. For example, push with status D fails because the fallback
        // set for push holds only E.
        if (action == null) {
            return false;
        }
        Map<String, Set<String>> matrix = getStateMatrixForBillType(billType);
        if (matrix == null) {
            return false;
        }
        Set<String> allowedStatuses = matrix.get(action);
        if (allowedStatuses == null) {
            return false;
        }
        if (statusCode == null || statusCode.isEmpty()) {
            return false;
        }
        return allowedStatuses.contains(statusCode);
    }

    /**
     * 执行完整的状态闸门校验并返回结构化决策结果（不指定单据类型）
     *
     * @param action     操作名（submit/unsubmit/invalid/push）
     * @param statusCode 审批状态码
     * @param billNo     单据编号
     * @param statusName 当前状态显示名
     * @return 闸门决策：放行或带本地化原因的拒绝
     */
    public GateDecision check(String action, String statusCode, String billNo, String statusName) {
        return check(null, action, statusCode, billNo, statusName);
    }

    /**
     * 执行完整的状态闸门校验并返回结构化决策结果（按单据类型）
     *
     * 不允许时优先返回已知状态组合的友好提示，否则使用通用状态不允许模板。
     *
     * @param billType   单据业务类型标识
     * @param action     操作名（submit/unsubmit/invalid/push/pushChange/pushLoan）
     * @param statusCode 审批状态码
     * @param billNo     单据编号
     * @param statusName 当前状态显示名
     * @return 闸门决策
     */
    public GateDecision check(String billType, String action, String statusCode, String billNo, String statusName) {
        if (isAllowed(billType, action, statusCode)) {
            return GateDecision.allowed();
        }
        // 不允许：优先尝试已知操作+状态码组合对应的友好提示
        String billTypeName = getLocalizedBillTypeName(billType);
        String friendly = getFriendlyDeniedMessage(action, statusCode, billNo, billTypeName);
        if (friendly != null) {
            // The already formatted text goes in as the reason key with no arguments, so
            // getLocalizedReason skips String.format for it.
            return GateDecision.denied(friendly);
        }
        // 兜底：使用通用状态不允许模板
        String actionName = getLocalizedActionName(action);
        // This is the same template that getStateNotAllowedTemplate returns. It is filled
        // positionally with the bill type name, billNo, statusName and then the localized action
        // name.
        String template = ResManager.loadKDString(
                "当前%1$s %2$s 为%3$s状态，不能执行%4$s操作",
                STATE_NOT_ALLOWED_RES_KEY,
                "fi-er-business");
        return GateDecision.denied(String.format(template, billTypeName, billNo, statusName, actionName));
    }

    /**
     * 按操作+状态码匹配已知友好错误消息
     *
     * 当状态组合已知时返回友好提示，否则返回 null 由调用方走通用模板。
     *
     * @param action     操作名
     * @param statusCode 审批状态码
     * @param billNo     单据编号
     * @param billTypeName 单据类型名称
     * @return 友好提示文案，无匹配时返回 null
     */
    private String getFriendlyDeniedMessage(String action, String statusCode, String billNo, String billTypeName) {
        // Only these pairs get specific text: invalid on H, submit on B or E, unsubmit on A, and
        // any action on I; everything else returns null. This runs only after isAllowed has
        // refused, so a pair that a registry matrix allows never reaches here.
        if (action == null || statusCode == null) {
            return null;
        }
        if ("invalid".equals(action) && "H".equals(statusCode)) {
            return String.format(ResManager.loadKDString(
                    "%1$s %2$s 已废弃，无需重复操作", "MutationGateway_AlreadyInvalid", "fi-er-business"),
                    billTypeName, billNo);
        }
        if ("submit".equals(action) && "B".equals(statusCode)) {
            return String.format(ResManager.loadKDString(
                    "%1$s %2$s 已提交，无需重复操作", "MutationGateway_AlreadySubmitted", "fi-er-business"),
                    billTypeName, billNo);
        }
        if ("unsubmit".equals(action) && "A".equals(statusCode)) {
            return String.format(ResManager.loadKDString(
                    "%1$s %2$s 未提交，无法撤销", "MutationGateway_NotSubmitted", "fi-er-business"),
                    billTypeName, billNo);
        }
        if ("submit".equals(action) && "E".equals(statusCode)) {
            return String.format(ResManager.loadKDString(
                    "%1$s %2$s 已审核通过，无需提交", "MutationGateway_AlreadyApproved", "fi-er-business"),
                    billTypeName, billNo);
        }
        if ("I".equals(statusCode)) {
            return String.format(ResManager.loadKDString(
                    "%1$s %2$s 已关闭，无法操作", "MutationGateway_AlreadyClosed", "fi-er-business"),
                    billTypeName, billNo);
        }
        return null;
    }

    /**
     * 获取操作名的本地化显示文本
     *
     * 返回 {@link #ACTION_NAME_RES_KEY_MAP} 中登记的本地化文本，
     * 未登记时返回原始 action。
     *
     * @param action 操作名
     * @return 本地化显示文本
     */
    public String getLocalizedActionName(String action) {
        if (action == null) {
            return "";
        }
        // An action with no registered key comes back unchanged; for example, an unknown action
        // named approve is shown as approve.
        String resKey = ACTION_NAME_RES_KEY_MAP.get(action);
        if (resKey == null) {
            return action;
        }
        // 每个 action 对应各自的默认文案
        switch (action) {
            case "submit":
                return ResManager.loadKDString("提交", resKey, "fi-er-business");
            case "unsubmit":
                return ResManager.loadKDString("撤销提交", resKey, "fi-er-business");
            case "invalid":
                return ResManager.loadKDString("废弃", resKey, "fi-er-business");
            case "push":
                return ResManager.loadKDString("下推生成报销单", resKey, "fi-er-business");
            case "pushChange":
                return ResManager.loadKDString("下推生成行程变更单", resKey, "fi-er-business");
            case "pushLoan":
                return ResManager.loadKDString("下推生成借款单", resKey, "fi-er-business");
            default:
                return action;
        }
    }

    /**
     * 获取状态不允许错误消息的资源文件模板
     *
     * 占位符顺序：%1$s 单据类型名、%2$s 单据编号、%3$s 当前状态、%4$s 操作名
     *
     * @return 资源文件模板字符串 "当前%1$s %2$s 为%3$s状态，不能执行%4$s操作"
     */
    public String getStateNotAllowedTemplate() {
        // Public copy of the generic template used in check, for callers that format the message
        // themselves with the same four placeholders.
        return ResManager.loadKDString(
                "当前%1$s %2$s 为%3$s状态，不能执行%4$s操作",
                STATE_NOT_ALLOWED_RES_KEY,
                "fi-er-business");
    }

    /**
     * 根据 billType 选择对应的状态机矩阵
     *
     * @param billType 单据业务类型标识
     * @return 状态机矩阵（永不为 null，未匹配到已知类型时退回兜底矩阵）
     */
    private Map<String, Set<String>> getStateMatrixForBillType(String billType) {
        // The bill type is normalized through BillTypeRegistry before lookup, matching
        // getLocalizedBillTypeName, so the matrix and the displayed name come from the same value.
        String normalized = BillTypeRegistry.normalize(billType);
        Map<String, Set<String>> matrix = BillTypeRegistry.getStateMatrix(normalized);
        if (matrix != null) {
            return matrix;
        }
        // Because this fallback is returned whenever the registry has no matrix, the method never
        // returns null.
        return ALLOWED_STATUS_MAP;
    }

    /**
     * 获取单据类型的本地化显示文本
     *
     * 用于在错误消息模板中填充 %1$s 占位符
     * 通过 {@link BillTypeRegistry#getBillNameResKey(String)} 取资源 key 后绑定本地化文本
     *
     * @param billType 单据业务类型标识
     * @return 本地化单据类型显示文本
     */
    public String getLocalizedBillTypeName(String billType) {
        String normalized = BillTypeRegistry.normalize(billType);
        String nameKey = BillTypeRegistry.getBillNameResKey(normalized);
        if (nameKey == null) {
            // With no registered name key, the text falls back to the daily apply bill name under
            // its own key.
            return ResManager.loadKDString("费用申请单", "MutationGateway_BillName_DailyApply", "fi-er-business");
        }
        // 每个单据类型对应各自的默认文案；未知类型使用费用申请单文案
        switch (normalized) {
            case "er_dailyapplybill":
                return ResManager.loadKDString("费用申请单", nameKey, "fi-er-business");
            case "er_tripreqbill_inter":
                return ResManager.loadKDString("全球出差申请单", nameKey, "fi-er-business");
            case "er_tripreimburse_cardgrid":
                return ResManager.loadKDString("全球差旅报销单", nameKey, "fi-er-business");
            case "er_dailyreimbursebill":
                return ResManager.loadKDString("费用报销单", nameKey, "fi-er-business");
            default:
                return ResManager.loadKDString("费用申请单", "MutationGateway_BillName_DailyApply", "fi-er-business");
        }
    }
}
