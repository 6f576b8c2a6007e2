/*
 * Static, read-only lookup of the expense bill types that mutation actions may target. For each
 * registered type it holds a form id, the allowed action names, a matrix from action to the bill
 * states it may start from, and a name resource key. All of these are built once in the static
 * initializer and wrapped as unmodifiable, so the public getters can hand out shared views. Most
 * getters resolve a null type to the default type, and return null or an empty set for unknown
 * types.
 */
package kd.fi.er.business.ai.service.mutation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Bill type registry.
 * Maintains mapping from bill types to form IDs, supported actions, state matrices and name resource keys.
 */
public class BillTypeRegistry implements Serializable {

    /**
     * Only static state exists, so a serialized instance carries no registry data.
     */
    private static final long serialVersionUID = 1L;

    // ==================== 单据类型常量 ====================

    /**
     * 日常费用申请单
     */
    public static final String DAILY_APPLY = "er_dailyapplybill";

    /**
     * 行程申请单(国际差旅)
     */
    public static final String TRIP_REQ_INTER = "er_tripreqbill_inter";

    /**
     * 差旅报销单(刷卡式)
     */
    public static final String TRIP_REIMBURSE = "er_tripreimburse_cardgrid";

    /**
     * 日常费用报销单
     */
    public static final String DAILY_REIMBURSE = "er_dailyreimbursebill";

    /**
     * 默认单据类型
     */
    public static final String DEFAULT_BILL_TYPE = "er_dailyapplybill";

    // ==================== 静态映射表（不可变） ====================

    /**
     * Form ID映射：单据类型 → formId
     */
    private static final Map<String, String> FORM_ID_MAP;

    /**
     * 支持的Action列表：单据类型 → Set&lt;Action&gt;
     */
    private static final Map<String, Set<String>> SUPPORTED_ACTIONS_MAP;

    /**
     * 业务规则矩阵：单据类型 → Action → 允许的状态集合
     */
    private static final Map<String, Map<String, Set<String>>> STATE_MATRIX_MAP;

    /**
     * 单据名称资源键映射：单据类型 → 资源键
     */
    private static final Map<String, String> BILL_NAME_RES_KEY_MAP;

    /**
     * 已注册的单据类型集合（用于O(1)验证）
     */
    private static final Set<String> REGISTERED_BILL_TYPES;

    // ==================== 静态初始化块 ====================

    static {
        // 初始化Form ID映射
        Map<String, String> formIdTemp = new HashMap<>();
        // Each form id is currently the same string as its bill type key.
        formIdTemp.put(DAILY_APPLY, "er_dailyapplybill");
        formIdTemp.put(TRIP_REQ_INTER, "er_tripreqbill_inter");
        formIdTemp.put(TRIP_REIMBURSE, "er_tripreimburse_cardgrid");
        formIdTemp.put(DAILY_REIMBURSE, "er_dailyreimbursebill");
        FORM_ID_MAP = Collections.unmodifiableMap(formIdTemp);

        // 初始化支持的Action映射
        Map<String, Set<String>> actionsTemp = new HashMap<>();
        // Each inner set is wrapped as unmodifiable as well as the outer map, so a set returned by
        // getSupportedActions cannot be changed by callers. Only this type accepts "push", while
        // the international trip request splits it into pushChange and pushLoan.
        actionsTemp.put(DAILY_APPLY, Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList("submit", "unsubmit", "invalid", "push"))));
        actionsTemp.put(TRIP_REQ_INTER, Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList("submit", "unsubmit", "invalid", "pushChange", "pushLoan"))));
        actionsTemp.put(TRIP_REIMBURSE, Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList("submit", "unsubmit", "invalid"))));
        actionsTemp.put(DAILY_REIMBURSE, Collections.unmodifiableSet(
                new HashSet<>(Arrays.asList("submit", "unsubmit", "invalid"))));
        SUPPORTED_ACTIONS_MAP = Collections.unmodifiableMap(actionsTemp);

        // 初始化状态矩阵
        Map<String, Map<String, Set<String>>> matrixTemp = new HashMap<>();

        // er_dailyapplybill 状态矩阵
        Map<String, Set<String>> dailyApplyMatrix = new HashMap<>();
        // The matrix rows must use the same action names as SUPPORTED_ACTIONS_MAP. For example,
        // submit on this type is allowed only from state A or D.
        dailyApplyMatrix.put("submit", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("A", "D"))));
        dailyApplyMatrix.put("unsubmit", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("B"))));
        dailyApplyMatrix.put("invalid", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("B", "D"))));
        dailyApplyMatrix.put("push", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("E"))));
        matrixTemp.put(DAILY_APPLY, Collections.unmodifiableMap(dailyApplyMatrix));

        // er_tripreqbill_inter 状态矩阵
        Map<String, Set<String>> tripReqMatrix = new HashMap<>();
        // Both push variants share a single allowed state, E.
        tripReqMatrix.put("submit", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("A", "D"))));
        tripReqMatrix.put("unsubmit", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("B"))));
        tripReqMatrix.put("invalid", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("B", "D"))));
        tripReqMatrix.put("pushChange", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("E"))));
        tripReqMatrix.put("pushLoan", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("E"))));
        matrixTemp.put(TRIP_REQ_INTER, Collections.unmodifiableMap(tripReqMatrix));

        // er_tripreimburse_cardgrid 状态矩阵
        Map<String, Set<String>> tripReimburseMatrix = new HashMap<>();
        // Both reimbursement types define no push action, matching their supported-action sets.
        tripReimburseMatrix.put("submit", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("A", "D"))));
        tripReimburseMatrix.put("unsubmit", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("B"))));
        tripReimburseMatrix.put("invalid", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("B", "D"))));
        matrixTemp.put(TRIP_REIMBURSE, Collections.unmodifiableMap(tripReimburseMatrix));

        // er_dailyreimbursebill 状态矩阵
        Map<String, Set<String>> dailyReimburseMatrix = new HashMap<>();
        dailyReimburseMatrix.put("submit", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("A", "D"))));
        dailyReimburseMatrix.put("unsubmit", Collections.unmodifiableSet(new HashSet<>(Collections.singletonList("B"))));
        dailyReimburseMatrix.put("invalid", Collections.unmodifiableSet(new HashSet<>(Arrays.asList("B", "D"))));
        matrixTemp.put(DAILY_REIMBURSE, Collections.unmodifiableMap(dailyReimburseMatrix));

        STATE_MATRIX_MAP = Collections.unmodifiableMap(matrixTemp);

        // 初始化单据名称资源键映射
        Map<String, String> billNameTemp = new HashMap<>();
        billNameTemp.put(DAILY_APPLY, "MutationGateway_BillName_DailyApply");
        billNameTemp.put(TRIP_REQ_INTER, "MutationGateway_BillName_TripReq");
        billNameTemp.put(TRIP_REIMBURSE, "MutationGateway_BillName_TripReimburse");
        billNameTemp.put(DAILY_REIMBURSE, "MutationGateway_BillName_DailyReimburse");
        BILL_NAME_RES_KEY_MAP = Collections.unmodifiableMap(billNameTemp);

        // 初始化已注册单据类型集合
        Set<String> registeredTypes = new HashSet<>();
        // The registered set is derived only from FORM_ID_MAP keys, so it must be built after that
        // map. A type added to the other maps but not given a form id would never count as
        // registered.
        registeredTypes.addAll(FORM_ID_MAP.keySet());
        REGISTERED_BILL_TYPES = Collections.unmodifiableSet(registeredTypes);
    }

    // ==================== 核心方法 ====================

    /**
     * 检查单据类型是否已注册
     * <p>
     * O(1)时间复杂度，通过Set.contains()实现
     *
     * @param billType 单据类型，null或空白时返回false
     * @return 如果单据类型已注册返回true，否则返回false
     */
    public static boolean isRegistered(String billType) {
        // Unlike the other lookups, null does not fall back to the default type. Empty or blank
        // strings also return false, because they are not keys.
        if (billType == null) {
            return false;
        }
        return REGISTERED_BILL_TYPES.contains(billType);
    }

    /**
     * 获取表单ID
     * <p>
     * 根据单据类型返回对应的formId
     *
     * @param billType 单据类型，null时返回默认单据类型(er_dailyapplybill)
     * @return 表单ID，未注册的单据类型返回null
     */
    public static String getFormId(String billType) {
        // A null type resolves to "er_dailyapplybill", and so does its form id. An unregistered
        // type gives null, so callers must check the result.
        if (billType == null) {
            billType = DEFAULT_BILL_TYPE;
        }
        return FORM_ID_MAP.get(billType);
    }

    /**
     * 获取单据类型支持的Action列表
     * <p>
     * 返回该单据类型支持的所有Action集合
     *
     * @param billType 单据类型，null时返回默认单据类型(er_dailyapplybill)的Action
     * @return 支持的Action集合，未注册的单据类型返回空集合
     */
    public static Set<String> getSupportedActions(String billType) {
        if (billType == null) {
            billType = DEFAULT_BILL_TYPE;
        }
        Set<String> actions = SUPPORTED_ACTIONS_MAP.get(billType);
        // For an unknown type this returns an empty set instead of null, so callers such as
        // isActionSupported can call contains without a null check.
        return actions != null ? actions : Collections.emptySet();
    }

    /**
     * 检查指定Action是否被单据类型支持
     * <p>
     * 复用getSupportedActions方法，不重复定义映射表
     *
     * @param billType 单据类型，null时使用默认单据类型(er_dailyapplybill)
     * @param action   操作名称（如submit/unsubmit/invalid等），null返回false
     * @return 如果Action被支持返回true，否则返回false
     */
    public static boolean isActionSupported(String billType, String action) {
        // Example: ("er_tripreimburse_cardgrid", "push") gives false, since that type only allows
        // submit, unsubmit and invalid. A null action is never in any of these sets, so it also
        // gives false.
        return getSupportedActions(billType).contains(action);
    }

    /**
     * 获取状态矩阵
     * <p>
     * 返回指定单据类型的完整状态矩阵
     * 状态矩阵格式：Map&lt;Action, Set&lt;AllowedStates>>
     *
     * @param billType 单据类型，null时返回默认单据类型(er_dailyapplybill)的状态矩阵
     * @return 状态矩阵，未注册的单据类型返回null
     */
    public static Map<String, Set<String>> getStateMatrix(String billType) {
        if (billType == null) {
            billType = DEFAULT_BILL_TYPE;
        }
        // Unlike getSupportedActions, an unknown type returns null here. A registered type returns
        // an unmodifiable map, and an action missing from that map also looks up to null.
        return STATE_MATRIX_MAP.get(billType);
    }

    /**
     * 获取单据名称资源键
     * <p>
     * 用于国际化，返回单据名称的资源键
     *
     * @param billType 单据类型，null时返回默认单据类型(er_dailyapplybill)的资源键
     * @return 资源键，未注册的单据类型返回null
     */
    public static String getBillNameResKey(String billType) {
        if (billType == null) {
            billType = DEFAULT_BILL_TYPE;
        }
        // The returned value is a key for localisation, not display text. An unknown type returns
        // null.
        return BILL_NAME_RES_KEY_MAP.get(billType);
    }

    /**
     * 获取所有已注册的单据类型
     * <p>
     * 返回不可变的单据类型集合
     *
     * @return 已注册的单据类型集合（不可变）
     */
    public static Set<String> getAllRegisteredTypes() {
        // This returns the shared unmodifiable set itself. Callers can read it, but any attempt to
        // add or remove throws UnsupportedOperationException.
        return REGISTERED_BILL_TYPES;
    }

    /**
     * 规范化单据类型字段
     * <p>
     * 如果billType为null或空字符串，返回默认单据类型er_dailyapplybill
     *
     * @param billType 单据类型，可为null或空字符串
     * @return 规范化后的单据类型，永不为null
     */
    public static String normalize(String billType) {
        // Only null and the empty string are replaced. A whitespace-only value or an unregistered
        // type is returned unchanged, so pair this with isRegistered when validity matters.
        if (billType == null || billType.isEmpty()) {
            return DEFAULT_BILL_TYPE;
        }
        return billType;
    }

}
