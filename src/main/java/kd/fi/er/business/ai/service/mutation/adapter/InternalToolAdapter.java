/*
 * Routes write actions (submit, unsubmit, invalid and the push variants) for four expense bill
 * types to the matching bill service, and wraps each map response in a WriteResult. execute first
 * normalizes the bill type, checks registration and action support with BillTypeRegistry, and
 * rejects an empty billId. It then calls the overridable doInvokeTool, which parses the id and
 * switches on bill type, then on action. A response counts as success only when its success entry
 * is Boolean TRUE, and any exception becomes a failed result naming billType.action. A second
 * doInvokeTool, keyed by tool name, serves the daily application bill alone.
 */
package kd.fi.er.business.ai.service.mutation.adapter;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.ai.service.AbstractBillOpenApiService;
import kd.fi.er.business.ai.service.DailyApplyBillOpenApiService;
import kd.fi.er.business.ai.service.DailyReimBillOpenApiService;
import kd.fi.er.business.ai.service.TripReimBillOpenApiService;
import kd.fi.er.business.ai.service.TripReqBillOpenApiService;
import kd.fi.er.business.ai.service.mutation.BillTypeRegistry;

/**
 * 内部工具适配器
 *
 * 将写操作转换为系统内部工具调用
 * 确保完全复用现有 BillOpenApiService 业务逻辑
 *
 * 支持四种单据类型：
 * - er_dailyapplybill（日常申请单）
 * - er_tripreqbill_inter（差旅申请单）
 * - er_tripreimburse_cardgrid（差旅报销单）
 * - er_dailyreimbursebill（日常报销单）
 *
 */
public class InternalToolAdapter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 操作类型到日常申请单内部工具名称的映射（使用不可变 Map）
     */
    private static final Map<String, String> ACTION_TOOL_MAP;
    static {
        // The map is filled while mutable and then wrapped read-only, so any later put on
        // ACTION_TOOL_MAP throws UnsupportedOperationException.
        Map<String, String> map = new HashMap<>();
        map.put("submit", "submitDailyApplyBill");
        map.put("unsubmit", "unsubmitDailyApplyBill");
        map.put("invalid", "invalidDailyApplyBill");
        map.put("push", "pushReimburse");
        ACTION_TOOL_MAP = Collections.unmodifiableMap(map);
    }

    /** 资源键 - 不支持的操作类型 */
    private static final String RES_KEY_UNSUPPORTED_ACTION = "MutationGateway_UnsupportedAction";
    /** 资源键 - 单据ID为空 */
    private static final String RES_KEY_BILLID_NULL = "ExpenseApplyMutation_BillIdNull";
    /** 资源键 - 操作失败 */
    private static final String RES_KEY_OPERATION_FAILED = "ExpenseApplyMutation_OperationFailed";
    /** 资源键 - 工具调用异常 */
    private static final String RES_KEY_TOOL_EXCEPTION = "MutationGateway_ToolException";
    /** 资源键 - 未知工具 */
    private static final String RES_KEY_UNKNOWN_TOOL = "ExpenseApplyMutation_UnknownTool";
    /** 资源键 - 不支持的单据类型 */
    private static final String RES_KEY_UNSUPPORTED_BILLTYPE = "MutationGateway_UnsupportedBillType";

    // 四种单据类型的服务实例
    private final DailyApplyBillOpenApiService dailyApplyService;
    private final TripReqBillOpenApiService tripReqService;
    private final TripReimBillOpenApiService tripReimService;
    private final DailyReimBillOpenApiService dailyReimService;

    /**
     * 构造函数
     *
     * 初始化各单据类型的服务实例
     */
    public InternalToolAdapter() {
        // Each dedicated service is created once per adapter and reused for every call. The trip
        // and daily reimbursement services are used only for submit.
        this.dailyApplyService = new DailyApplyBillOpenApiService();
        this.tripReqService = new TripReqBillOpenApiService();
        this.tripReimService = new TripReimBillOpenApiService();
        this.dailyReimService = new DailyReimBillOpenApiService();
    }

    /**
     * 执行操作（不指定单据类型）
     * @param action 操作类型（submit/unsubmit/invalid/push）
     * @param billId 单据ID
     * @param payload 操作载荷
     * @return 执行结果
     */
    public WriteResult execute(String action, String billId, Map<String, Object> payload) {
        // Passes a null billType, leaving the choice of bill type to BillTypeRegistry.normalize.
        return execute(null, action, billId, payload);
    }

    /**
     * 执行操作（支持多单据类型）
     * @param billType 单据类型标识
     * @param action 操作类型（submit/unsubmit/invalid/push/pushLoan/pushChange）
     * @param billId 单据ID
     * @param payload 操作载荷
     * @return 执行结果
     */
    public WriteResult execute(String billType, String action, String billId, Map<String, Object> payload) {
        // 验证 billType
        String normalizedBillType = BillTypeRegistry.normalize(billType);
        // The checks run in this order: registration, then action support for that type, then
        // billId. So an unknown type is reported even when the action or the id is also bad.
        if (!BillTypeRegistry.isRegistered(normalizedBillType)) {
            return WriteResult.failed(String.format(
                    ResManager.loadKDString("不支持的单据类型: %1$s", RES_KEY_UNSUPPORTED_BILLTYPE, "fi-er-business"),
                    normalizedBillType));
        }

        // 验证操作类型是否支持
        if (!BillTypeRegistry.isActionSupported(normalizedBillType, action)) {
            return WriteResult.failed(String.format(
                    ResManager.loadKDString("不支持的操作类型: %1$s", RES_KEY_UNSUPPORTED_ACTION, "fi-er-business"),
                    action));
        }

        // 验证 billId
        if (billId == null || billId.isEmpty()) {
            return WriteResult.failed(
                    ResManager.loadKDString("billId 不能为空", RES_KEY_BILLID_NULL, "fi-er-business"));
        }

        // 调用内部服务
        try {
            // billId must parse as a long. For example, "abc" throws NumberFormatException inside
            // doInvokeTool and is reported by the catch below as a tool exception for
            // er_dailyapplybill.submit.
            Map<String, Object> toolResponse = doInvokeTool(normalizedBillType, action, billId, payload);
            // 校验服务返回是否成功
            Boolean serviceSuccess = (Boolean) toolResponse.get("success");
            if (Boolean.TRUE.equals(serviceSuccess)) {
                return WriteResult.success(toolResponse);
            } else {
                // 服务返回失败，提取错误信息
                String message = toolResponse.get("message") != null
                        ? String.valueOf(toolResponse.get("message"))
                        : ResManager.loadKDString("操作失败", RES_KEY_OPERATION_FAILED, "fi-er-business");
                return WriteResult.failed(message);
            }
        } catch (Exception e) {
            // The name in the error comes from the normalized type and the action, not from
            // ACTION_TOOL_MAP. For example, er_tripreqbill_inter with pushLoan gives
            // er_tripreqbill_inter.pushLoan.
            String toolName = getToolName(normalizedBillType, action);
            return WriteResult.failed(String.format(
                    ResManager.loadKDString("内部工具调用异常 [%1$s]: %2$s", RES_KEY_TOOL_EXCEPTION, "fi-er-business"),
                    toolName, e.getMessage()));
        }
    }

    /**
     * 映射操作类型到内部工具名称（日常申请单）
     * @param action 操作类型
     * @return 工具名称
     */
    public String getToolName(String action) {
        // Returns null for any action other than submit, unsubmit, invalid and push, because only
        // daily application bill names are mapped.
        return ACTION_TOOL_MAP.get(action);
    }

    /**
     * 映射操作类型到内部工具名称（支持多单据类型）
     * @param billType 单据类型标识
     * @param action 操作类型
     * @return 工具名称（格式：billType.action）
     */
    public String getToolName(String billType, String action) {
        // No registry lookup is made, so an unsupported type and action pair still yields a name.
        String normalizedBillType = BillTypeRegistry.normalize(billType);
        return normalizedBillType + "." + action;
    }

    /**
     * 调用内部工具（支持多单据类型）
     * @param billType 单据类型标识
     * @param action 操作类型
     * @param billId 单据ID
     * @param payload 操作载荷
     * @return 工具返回结果
     */
    protected Map<String, Object> doInvokeTool(String billType, String action, String billId, Map<String, Object> payload) {
        // Parsing happens before dispatch, so a non-numeric id fails even when the type has no
        // branch below.
        Long id = Long.parseLong(billId);

        // 根据 billType 分发到对应的服务
        switch (billType) {
            case "er_dailyapplybill":
                return invokeDailyApplyService(action, id);

            case "er_tripreqbill_inter":
                return invokeTripReqService(action, id);

            case "er_tripreimburse_cardgrid":
                return invokeTripReimburseService(action, id);

            case "er_dailyreimbursebill":
                return invokeDailyReimburseService(action, id);

            // Reached when a type passes the registry checks but has no branch here. It is
            // reported as a failed response map, not an exception.
            default:
                Map<String, Object> errorResult = new HashMap<>(4);
                errorResult.put("success", false);
                errorResult.put("message", String.format(
                        ResManager.loadKDString("不支持的单据类型: %1$s", RES_KEY_UNSUPPORTED_BILLTYPE, "fi-er-business"),
                        billType));
                return errorResult;
        }
    }

    /**
     * 调用日常申请单服务
     */
    private Map<String, Object> invokeDailyApplyService(String action, Long id) {
        // Only this type maps push, to pushToReimburse, and its submit passes null as the second
        // argument.
        switch (action) {
            case "submit":
                return dailyApplyService.submitBill(id, null);
            case "unsubmit":
                return dailyApplyService.unsubmitBill(id);
            case "invalid":
                return dailyApplyService.invalidBill(id);
            case "push":
                return dailyApplyService.pushToReimburse(id);
            default:
                return buildUnknownActionResult(action);
        }
    }

    /**
     * 调用差旅申请单服务
     */
    private Map<String, Object> invokeTripReqService(String action, Long id) {
        // Trip requests accept pushChange and pushLoan but not push, and submit receives an empty
        // JSONObject instead of null.
        switch (action) {
            case "submit":
                return tripReqService.submitBill(id, new JSONObject());
            case "unsubmit":
                return tripReqService.unsubmitBill(id);
            case "invalid":
                return tripReqService.invalidBill(id);
            case "pushChange":
                // 下推变更单
                return tripReqService.pushChangeBill(id);
            case "pushLoan":
                // 下推借款单
                return tripReqService.pushLoanBill(id);
            default:
                return buildUnknownActionResult(action);
        }
    }

    /**
     * 调用差旅报销单服务
     * unsubmit/invalid 使用通用服务调用
     */
    private Map<String, Object> invokeTripReimburseService(String action, Long id) {
        // Only submit uses the dedicated trip reimbursement service. unsubmit and invalid go
        // through a generic adapter bound to this type's form id, and any push action gets the
        // unknown-tool result.
        switch (action) {
            case "submit":
                return tripReimService.submitBill(id, null, new JSONObject());
            case "unsubmit":
                // 通过 AbstractBillOpenApiService 子类的方式调用
                return getGenericServiceAdapter("er_tripreimburse_cardgrid")
                        .unsubmitBill(id);
            case "invalid":
                return getGenericServiceAdapter("er_tripreimburse_cardgrid")
                        .invalidBill(id);
            default:
                return buildUnknownActionResult(action);
        }
    }

    /**
     * 调用日常报销单服务
     */
    private Map<String, Object> invokeDailyReimburseService(String action, Long id) {
        // Same split as trip reimbursement: the dedicated service handles submit, and the generic
        // adapter handles unsubmit and invalid.
        switch (action) {
            case "submit":
                return dailyReimService.submitBill(id, null, new JSONObject());
            case "unsubmit":
                return getGenericServiceAdapter("er_dailyreimbursebill")
                        .unsubmitBill(id);
            case "invalid":
                return getGenericServiceAdapter("er_dailyreimbursebill")
                        .invalidBill(id);
            default:
                return buildUnknownActionResult(action);
        }
    }

    /**
     * 获取通用服务适配器
     *
     * 创建一个临时的 AbstractBillOpenApiService 实例来调用基类方法
     */
    private AbstractBillOpenApiService getGenericServiceAdapter(String billType) {
        // Each call builds a new anonymous subclass. It overrides getFormId to return the
        // registry's form id for billType and getEntryKey to return an empty string, so the
        // inherited unsubmitBill and invalidBill run against that form.
        String formId = BillTypeRegistry.getFormId(billType);
        // 匿名内部类，仅用于调用基类的通用方法
        return new AbstractBillOpenApiService() {
            @Override
            protected String getFormId() { return formId; }
            @Override
            protected String getEntryKey() { return ""; }
        };
    }

    /**
     * 构建未知操作类型的错误结果
     */
    private Map<String, Object> buildUnknownActionResult(String action) {
        // This has the same shape as a service response (success false plus a message), so execute
        // reports it through its ordinary failure branch.
        Map<String, Object> errorResult = new HashMap<>(4);
        errorResult.put("success", false);
        errorResult.put("message", String.format(
                ResManager.loadKDString("未知工具: %1$s", RES_KEY_UNKNOWN_TOOL, "fi-er-business"),
                action));
        return errorResult;
    }

    /**
     * 构建工具参数（当前未被调用）
     */
    @SuppressWarnings("unused")
    private Map<String, Object> buildToolParams(String action, String billId, Map<String, Object> payload) {
        // The map starts with billId and then payload entries are copied over it. So a payload
        // that carries its own billId, such as "9", replaces the given one.
        Map<String, Object> params = new HashMap<>();
        params.put("billId", billId);

        // 合并 payload
        if (payload != null && !payload.isEmpty()) {
            params.putAll(payload);
        }

        return params;
    }

    /**
     * 按工具名称调用内部工具（仅日常申请单）
     * @param toolName 工具名称
     * @param toolParams 工具参数
     * @return 工具返回结果
     */
    protected Map<String, Object> doInvokeTool(String toolName, Map<String, Object> toolParams) {
        // toolParams must hold billId as a String. Another type fails the cast, and a missing key
        // makes parseLong throw NumberFormatException.
        String billId = (String) toolParams.get("billId");
        Long id = Long.parseLong(billId);

        // 根据工具名称分发到服务实例（不使用反射）
        switch (toolName) {
            case "submitDailyApplyBill":
                return dailyApplyService.submitBill(id, null);

            case "unsubmitDailyApplyBill":
                return dailyApplyService.unsubmitBill(id);

            case "invalidDailyApplyBill":
                return dailyApplyService.invalidBill(id);

            case "pushReimburse":
                return dailyApplyService.pushToReimburse(id);

            default:
                Map<String, Object> errorResult = new HashMap<>(4);
                errorResult.put("success", false);
                errorResult.put("message", String.format(
                        ResManager.loadKDString("未知工具: %1$s", RES_KEY_UNKNOWN_TOOL, "fi-er-business"), toolName));
                return errorResult;
        }
    }
}
