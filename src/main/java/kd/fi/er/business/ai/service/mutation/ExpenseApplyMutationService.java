/*
 * Routes single-bill control requests through a two-step confirm protocol: prepare checks the
 * bill's current status and records a pending operation; commit re-reads the status and only then
 * runs the write through InternalToolAdapter; cancel marks the pending operation cancelled. Every
 * request first passes validateRequest, which normalizes billType in place and rejects malformed
 * input before any branch runs. The pending operation id is the only state carried between calls,
 * and it ties commit or cancel to the same user and to the action, bill and type fixed at prepare.
 * Each exit path writes one JSON-shaped audit line through logAudit.
 */
package kd.fi.er.business.ai.service.mutation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.service.mutation.adapter.InternalToolAdapter;
import kd.fi.er.business.ai.service.mutation.adapter.WriteResult;
import kd.fi.er.business.ai.service.mutation.gate.GateDecision;
import kd.fi.er.business.ai.service.mutation.gate.StateGateChecker;
import kd.fi.er.business.ai.service.mutation.pending.PendingOperation;
import kd.fi.er.business.ai.service.mutation.pending.PendingOperationManager;

/**
 * 通用单据控制闸门（Control Gateway）
 * 
 * 单据状态管控入口，处理单据级控制操作（提交/撤回/作废/下推）的准备、确认与取消。
 * 支持通过 BillTypeRegistry 注册的单据类型。
 */
public class ExpenseApplyMutationService implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(ExpenseApplyMutationService.class);

	/** 占用 pendingOperation 时使用的锁 */
	private static final Object COMMIT_LOCK = new Object();

	/** 允许的 mode 值 */
	private static final Set<String> VALID_MODES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("prepare", "commit", "cancel")));

	/** 允许的 action 值 */
	private static final Set<String> VALID_ACTIONS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("submit", "unsubmit", "invalid", "push")));

	/** 资源Key常量 */
	private static final String RES_MODULE = "fi-er-business";
	private static final String RES_KEY_PENDING_EXPIRED = "ExpenseApplyMutation_PendingExpired";
	private static final String RES_KEY_SNAPSHOT_FAILED = "ExpenseApplyMutation_SnapshotFailed";
	private static final String RES_KEY_NEED_CONFIRM = "ExpenseApplyMutation_NeedConfirm";
	private static final String RES_KEY_SUCCESS = "ExpenseApplyMutation_Success";

	/**
	 * These final references are shared by all three modes, and prepare and commit must reach the
	 * same pending-operation data for a prepared id to be found again at commit.
	 */
	private final StateGateChecker stateGateChecker;
	private final PendingOperationManager pendingOperationManager;
	private final SnapshotProvider snapshotProvider;
	private final InternalToolAdapter internalToolAdapter;

	/**
	 * 构造函数（使用默认组件）
	 */
	public ExpenseApplyMutationService() {
		// Each instance built this way creates its own collaborators; the four-argument
		// constructor lets callers supply their own instead.
		this.stateGateChecker = new StateGateChecker();
		this.pendingOperationManager = new PendingOperationManager();
		this.snapshotProvider = new SnapshotProvider();
		this.internalToolAdapter = new InternalToolAdapter();
	}

	/**
	 * 构造函数（支持依赖注入，便于单元测试）
	 * 
	 * @param stateGateChecker 状态闸门检查器
	 * @param pendingOperationManager 待确认操作管理器
	 * @param snapshotProvider 单据快照提供者
	 * @param internalToolAdapter 内部工具适配器
	 */
	public ExpenseApplyMutationService(
			StateGateChecker stateGateChecker,
			PendingOperationManager pendingOperationManager,
			SnapshotProvider snapshotProvider,
			InternalToolAdapter internalToolAdapter) {
		// No null checks are made here, so a null collaborator surfaces only when a mode that uses
		// it runs.
		this.stateGateChecker = stateGateChecker;
		this.pendingOperationManager = pendingOperationManager;
		this.snapshotProvider = snapshotProvider;
		this.internalToolAdapter = internalToolAdapter;
	}

	/**
	 * 执行单据变更请求
	 * 
	 * <p><strong>模式分支入口：</strong>提取 mode 参数，判断 prepare/commit/cancel 三种模式分支。</p>
	 * 
	 * <p>三种模式的处理流程：</p>
	 * <ul>
	 *   <li><strong>prepare 模式（准备并评估）：</strong> 加载单据快照 → 状态闸门检查 → 
	 *       状态不允许时返回 STATE_NOT_ALLOWED → 状态允许时生成 pendingOperationId → 
	 *       返回 NEED_CONFIRM（不调用内部 Tool）</li>
	 *   <li><strong>commit 模式（确认执行）：</strong> 根据 pendingOperationId 读取待确认操作 → 
	 *       不存在、已消费或已取消返回 PENDING_MISMATCH → 过期返回 PENDING_EXPIRED → 
	 *       commit 前重新加载最新状态并再次走状态闸门 → 允许时才调用内部 Tool</li>
	 *   <li><strong>cancel 模式（取消）：</strong> 清理待确认操作（标记已取消），不调用任何内部 Tool</li>
	 * </ul>
	 * 
	 * @param request 变更请求对象，包含 mode、action、billNo、billType 等参数
	 * @return 变更结果对象，包含 status、pendingOperationId、publicView 等信息
	 */
	public MutationResult execute(MutationRequest request) {
		// ===== 步骤1：请求参数预校验 =====
		MutationResult validationResult = validateRequest(request);
		// Validation failures are audited here because they never reach a handler, while each
		// handler writes its own audit line; request may still be null at this point, and logAudit
		// records empty fields for it.
		if (validationResult != null) {
			logAudit(request, validationResult, null, null, false, null);
			return validationResult;
		}

		String mode = request.getMode();

		MutationResult result;
		// ===== 步骤2：模式分支路由 =====
		switch (mode) {
			case "prepare":
				// prepare 模式：准备并评估
				result = handlePrepare(request);
				break;
			case "commit":
				// commit 模式：确认执行
				result = handleCommit(request);
				break;
			case "cancel":
				// cancel 模式：取消操作
				result = handleCancel(request);
				break;
			// Unreachable while VALID_MODES holds exactly the three cases above; a mode added to
			// that set without a matching case would end here as INVALID_ARGUMENT.
			default:
				// 未知模式（已在 validateRequest 中校验，此处为防御性兜底）
				String unsupportedMsg = String.format(
						ResManager.loadKDString("不支持的 mode: %1$s",
								"ExpenseApplyMutation_UnsupportedMode", RES_MODULE),
						mode);
				result = MutationResult.invalidArgument(unsupportedMsg);
				logAudit(request, result, null, null, false, null);
				break;
		}
		return result;
	}

	/**
	 * 请求参数预校验
	 * <p>使用 BillTypeRegistry 校验单据类型与操作。</p>
	 * 
	 * @param request 变更请求对象
	 * @return 校验失败时返回对应的错误结果，校验通过时返回 null
	 */
	private MutationResult validateRequest(MutationRequest request) {
		// Checks run in a fixed order and the first failure wins: null request, mode, bill type,
		// then the mode-specific fields, so a prepare with an unregistered type and no billNo gets
		// the unsupported-type error rather than NEED_TARGET.
		if (request == null) {
			return MutationResult.invalidArgument(
					ResManager.loadKDString("请求不能为空",
							"ExpenseApplyMutation_RequestNull", RES_MODULE));
		}

		String mode = request.getMode();
		// 校验 mode 取值
		if (mode == null || !VALID_MODES.contains(mode)) {
			return MutationResult.invalidArgument(
					ResManager.loadKDString("mode 必须为 prepare/commit/cancel 之一",
							"ExpenseApplyMutation_InvalidMode", RES_MODULE));
		}

		// 校验 billType：规范化后写回请求
		String billType = BillTypeRegistry.normalize(request.getBillType());
		// The normalized value replaces the caller's billType, so later code and the audit line
		// see the normalized form; this runs for every mode, so commit and cancel also need a
		// registered type even though commit later takes its type from the pending operation.
		request.setBillType(billType);

		// 校验单据类型是否已注册
		if (!BillTypeRegistry.isRegistered(billType)) {
			return MutationResult.invalidArgument(
					String.format(
							ResManager.loadKDString("不支持的单据类型: %1$s", "MutationGateway_UnsupportedBillType", RES_MODULE),
							billType));
		}

		String action = request.getAction();

		// prepare 模式：action 必填
		if ("prepare".equals(mode)) {
			// Action is checked only for prepare; commit takes the action from the stored pending
			// operation, and cancel uses it only in the audit line.
			if (action == null || action.isEmpty()) {
				return MutationResult.invalidArgument(
						ResManager.loadKDString("action 不能为空",
								"ExpenseApplyMutation_InvalidAction", RES_MODULE));
			}
			// 校验 action 是否被支持
			if (!BillTypeRegistry.isActionSupported(billType, action)) {
				return MutationResult.invalidArgument(
						String.format(
								ResManager.loadKDString("单据类型 %1$s 不支持操作: %2$s", "MutationGateway_ActionNotSupported", RES_MODULE),
								billType, action));
			}
		}

		// commit 模式：pendingOperationId 必填
		if ("commit".equals(mode) && (request.getPendingOperationId() == null || request.getPendingOperationId().isEmpty())) {
			return MutationResult.invalidArgument(
					ResManager.loadKDString("commit 模式下 pendingOperationId 不能为空",
							"ExpenseApplyMutation_PendingIdNull", RES_MODULE));
		}

		// prepare 模式：billNo 为空时返回 NEED_TARGET
		if ("prepare".equals(mode) && (request.getBillNo() == null || request.getBillNo().isEmpty())) {
			// NEED_TARGET is built by hand because MutationResult has no factory for it; ok stays
			// false and publicView holds only the request for a bill number. It comes after the
			// action checks, so a prepare missing both action and billNo gets INVALID_ARGUMENT.
			MutationResult result = new MutationResult();
			result.setOk(false);
			result.setStatus(MutationStatus.NEED_TARGET.name());
			java.util.Map<String, Object> publicView = new java.util.HashMap<>();
			publicView.put("message", ResManager.loadKDString("请提供要处理的单据编号。",
					"MutationGateway_NeedTarget", RES_MODULE));
			result.setPublicView(publicView);
			return result;
		}

		// cancel 模式：pendingOperationId 必填
		if ("cancel".equals(mode) && (request.getPendingOperationId() == null || request.getPendingOperationId().isEmpty())) {
			return MutationResult.invalidArgument(
					ResManager.loadKDString("cancel 模式下 pendingOperationId 不能为空",
							"ExpenseApplyMutation_CancelPendingIdNull", RES_MODULE));
		}

		// Null means every check passed; execute treats any non-null value as the final response.
		return null;
	}

	/**
	 * 处理 prepare 模式
	 * <ol>
	 *   <li>加载单据最新状态快照（通过 SnapshotProvider）</li>
	 *   <li>状态闸门检查：判断当前单据状态是否允许执行目标操作</li>
	 *   <li>状态不允许：返回 STATE_NOT_ALLOWED + 具体状态说明</li>
	 *   <li>状态允许：生成 pendingOperationId，返回 NEED_CONFIRM</li>
	 * </ol>
	 *
	 * <p><strong>禁止事项：</strong>不调用内部提交 Tool</p>
	 *
	 * @param request 变更请求（含 action、billNo、billType）
	 * @return 变更结果，状态为 FAILED、STATE_NOT_ALLOWED 或 NEED_CONFIRM
	 */
	public MutationResult handlePrepare(MutationRequest request) {
		String action = request.getAction();
		String billNo = request.getBillNo();
		String billType = request.getBillType();
		// The current user's id as a string keys the snapshot lookup, the pending operation's
		// owner and the cleanup of that user's earlier pending operations.
		String userId = String.valueOf(RequestContext.get().getCurrUserId());

		// ===== 步骤1：加载单据最新状态快照 =====
		SnapshotResult snapshot = snapshotProvider.loadSnapshot(billType, billNo, userId);
		// A failed snapshot stops prepare before the gate, so no pending operation is created; the
		// snapshot's own error goes only into privateState, while the user sees a generic retry
		// message.
		if (!snapshot.isSuccess()) {
			// 快照加载失败，返回 FAILED 状态
			String errorMsg = ResManager.loadKDString(
					"获取单据最新状态失败，请稍后重试",
					RES_KEY_SNAPSHOT_FAILED, RES_MODULE);
			MutationResult result = MutationResult.failed(errorMsg);
			java.util.Map<String, Object> privateState = new java.util.HashMap<>();
			privateState.put("action", action);
			privateState.put("billNo", billNo);
			privateState.put("billType", billType);
			privateState.put("snapshotError", snapshot.getErrorMessage());
			result.setPrivateState(privateState);

			logAudit(request, result, null, null, false, null);
			return result;
		}

		// From here on, the snapshot's values are used instead of the request's: the snapshot's
		// bill number, not the one sent, goes to the gate, the pending record and the messages.
		String billId = snapshot.getBillId();
		String statusCode = snapshot.getStatusCode();
		String statusName = snapshot.getStatusName();
		String actualBillNo = snapshot.getBillNo();

		// ===== 步骤2：状态闸门检查 =====
		GateDecision decision = stateGateChecker.check(billType, action, statusCode, actualBillNo, statusName);
		// A denial returns before any pending operation is touched, so the user's earlier pending
		// operations stay as they were; passing the reason to logAudit makes the audit decision
		// read DENIED.
		if (!decision.isAllowed()) {
			// 状态闸门拦截，返回 STATE_NOT_ALLOWED
			String localizedReason = decision.getLocalizedReason();
			MutationResult result = MutationResult.stateNotAllowed(localizedReason);

			// publicView 仅包含用户可见消息
			java.util.Map<String, Object> publicView = new java.util.HashMap<>();
			publicView.put("message", localizedReason);
			publicView.put("billNo", actualBillNo);
			publicView.put("statusName", statusName);
			result.setPublicView(publicView);

			// privateState 仅供内部链路使用，不对用户展示
			java.util.Map<String, Object> privateState = new java.util.HashMap<>();
			privateState.put("action", action);
			privateState.put("billId", billId);
			privateState.put("billNo", actualBillNo);
			privateState.put("billType", billType);
			privateState.put("statusCode", statusCode);
			privateState.put("statusName", statusName);
			result.setPrivateState(privateState);

			logAudit(request, result, billId, statusCode, false, localizedReason);
			return result;
		}

		// ===== 步骤3：状态允许执行，生成 pendingOperationId =====
		// 生成前清理该用户的旧 pending
		pendingOperationManager.invalidateByUser(userId, null);

		// The pending record fixes action, bill number, bill id, type and the status code seen
		// now; commit later reads action and type from this record, not from its own request.
		PendingOperation pending = pendingOperationManager.create(
				userId, action, actualBillNo, billId, statusCode, billType);

		// 使用本地化的单据类型名称和动作名称构造提示信息
		String billTypeName = stateGateChecker.getLocalizedBillTypeName(billType);
		String actionName = stateGateChecker.getLocalizedActionName(action);
		String confirmTemplate = ResManager.loadKDString(
				"确认要对%1$s %2$s 执行%3$s操作吗？",
				RES_KEY_NEED_CONFIRM, RES_MODULE);
		// Arguments follow the template's slots: the bill type name fills %1$s, the bill number
		// %2$s and the action name %3$s.
		String confirmMessage = String.format(confirmTemplate, billTypeName, actualBillNo, actionName);
		// needConfirm already puts the message into publicView, but the map set just below
		// replaces it with one that also carries billNo and statusName.
		MutationResult result = MutationResult.needConfirm(pending.getPendingOperationId(), confirmMessage);

		// publicView 仅包含用户可见消息
		java.util.Map<String, Object> publicView = new java.util.HashMap<>();
		publicView.put("message", confirmMessage);
		publicView.put("billNo", actualBillNo);
		publicView.put("statusName", statusName);
		result.setPublicView(publicView);

		// privateState 仅供内部链路使用，不对用户展示
		java.util.Map<String, Object> privateState = new java.util.HashMap<>();
		privateState.put("action", action);
		privateState.put("billId", billId);
		privateState.put("billNo", actualBillNo);
		privateState.put("billType", billType);
		privateState.put("statusCode", statusCode);
		privateState.put("statusName", statusName);
		result.setPrivateState(privateState);

		// 注意：prepare 模式下不调用内部 Tool
		logAudit(request, result, billId, statusCode, false, null);
		return result;
	}

	/**
	 * 处理 commit 模式
	 * <ol>
	 *   <li>根据 pendingOperationId 读取待确认操作</li>
	 *   <li>未过期、未消费、未取消才允许放行</li>
	 *   <li>commit 前重新加载最新状态并再次走状态闸门，允许时才调用内部 Tool</li>
	 * </ol>
	 *
	 * @param request 变更请求（含 pendingOperationId）
	 * @return 变更结果，状态为 PENDING_MISMATCH/PENDING_EXPIRED/FAILED/STATE_NOT_ALLOWED/SUCCESS
	 */
	public MutationResult handleCommit(MutationRequest request) {
		String pendingOperationId = request.getPendingOperationId();

		// ===== 步骤1：根据 pendingOperationId 读取待确认操作 =====
		PendingOperation pending = pendingOperationManager.load(pendingOperationId);

		// ----- 不存在或不属于当前用户 → PENDING_MISMATCH -----
		String currentUserId = String.valueOf(RequestContext.get().getCurrUserId());
		// A pending operation owned by another user gets the same not-found message as a missing
		// one, and neither case records a bill id in the audit.
		if (pending == null || !currentUserId.equals(pending.getUserId())) {
			MutationResult result = MutationResult.pendingMismatch(
					ResManager.loadKDString("待确认操作不存在，请重新发起",
							"ExpenseApplyMutation_PendingNotFound", RES_MODULE));
			logAudit(request, result, null, null, false, null);
			return result;
		}

		// ===== 步骤2：校验有效性（未过期、未消费、未作废）=====
		if (!pending.isValid()) {
			MutationResult result;
			// 过期 → PENDING_EXPIRED
			if (pending.isExpired()) {
				String expiredMsg = ResManager.loadKDString("操作确认已超时，请重新发起",
						RES_KEY_PENDING_EXPIRED, RES_MODULE);
				result = MutationResult.pendingExpired(expiredMsg);
			} else if (pending.isConsumed()) {
				// 已消费 → PENDING_MISMATCH
				result = MutationResult.pendingMismatch(
						ResManager.loadKDString("操作已执行",
								"ExpenseApplyMutation_PendingConsumed", RES_MODULE));
			} else {
				// 已作废 → PENDING_MISMATCH
				result = MutationResult.pendingMismatch(
						ResManager.loadKDString("操作已取消",
								"ExpenseApplyMutation_PendingCancelled", RES_MODULE));
			}

			logAudit(request, result, pending.getBillId(), pending.getStatusCodeAtPrepare(), false, null);
			return result;
		}

		// ===== 步骤3：commit 前重新加载最新单据状态 =====
		String billType = pending.getBillType();
		SnapshotResult snapshot = snapshotProvider.loadSnapshot(
				billType, pending.getBillNo(), pending.getUserId());

		if (!snapshot.isSuccess()) {
			// 查询失败，不乐观执行，返回 FAILED
			// 标记 pendingOperation 为已消费（查询失败后不可复用）
			pendingOperationManager.consume(pendingOperationId);

			String errorMsg = ResManager.loadKDString(
					"获取单据最新状态失败，请稍后重试",
					RES_KEY_SNAPSHOT_FAILED, RES_MODULE);
			MutationResult result = MutationResult.failed(errorMsg);
			logAudit(request, result, pending.getBillId(), pending.getStatusCodeAtPrepare(), false, null);
			return result;
		}

		// 最新快照中的单据信息
		String currentBillId = snapshot.getBillId();
		String currentStatusCode = snapshot.getStatusCode();
		String currentStatusName = snapshot.getStatusName();
		String currentBillNo = snapshot.getBillNo();

		// ===== 步骤4：状态再校验（通过 SnapshotProvider 获得的新状态再次走 StateGateChecker）=====
		GateDecision decision = stateGateChecker.check(
				billType, pending.getAction(), currentStatusCode, currentBillNo, currentStatusName);
		if (!decision.isAllowed()) {
			// 状态变化导致不允许执行 → STATE_NOT_ALLOWED
			// 标记 pendingOperation 为已消费
			pendingOperationManager.consume(pendingOperationId);

			String localizedReason = decision.getLocalizedReason();
			MutationResult result = MutationResult.stateNotAllowed(localizedReason);

			java.util.Map<String, Object> publicView = new java.util.HashMap<>();
			publicView.put("message", localizedReason);
			publicView.put("billNo", currentBillNo);
			publicView.put("statusName", currentStatusName);
			result.setPublicView(publicView);

			java.util.Map<String, Object> privateState = new java.util.HashMap<>();
			privateState.put("action", pending.getAction());
			privateState.put("billId", currentBillId);
			privateState.put("billNo", currentBillNo);
			privateState.put("billType", billType);
			privateState.put("statusCode", currentStatusCode);
			privateState.put("statusName", currentStatusName);
			result.setPrivateState(privateState);

			logAudit(request, result, currentBillId, currentStatusCode, false, localizedReason);
			return result;
		}

		// ===== 步骤5：状态再校验通过，先占用 pendingOperation（标记为已消费），再调用内部 Tool =====
		synchronized (COMMIT_LOCK) {
			PendingOperation latest = pendingOperationManager.load(pendingOperationId);
			if (latest == null || !latest.isValid()) {
				MutationResult result = MutationResult.pendingMismatch(
						ResManager.loadKDString("操作已执行",
								"ExpenseApplyMutation_PendingConsumed", RES_MODULE));
				logAudit(request, result, pending.getBillId(), pending.getStatusCodeAtPrepare(), false, null);
				return result;
			}
			pendingOperationManager.consume(pendingOperationId);
		}

		WriteResult writeResult = internalToolAdapter.execute(
				billType,
				pending.getAction(),
				currentBillId,
				request.getPayload()
		);

		// ===== 步骤6：组装最终返回结果 =====
		if (writeResult.isSuccess()) {
			// 成功
			String billTypeName = stateGateChecker.getLocalizedBillTypeName(billType);
			String actionName = stateGateChecker.getLocalizedActionName(pending.getAction());
			String successTemplate = ResManager.loadKDString(
					"%1$s %2$s %3$s操作成功",
					"MutationGateway_Success", RES_MODULE);
			String successMessage = String.format(successTemplate, billTypeName, currentBillNo, actionName);
			MutationResult result = MutationResult.success();

			java.util.Map<String, Object> publicView = new java.util.HashMap<>();
			publicView.put("message", successMessage);
			publicView.put("billNo", currentBillNo);
			publicView.put("statusName", currentStatusName);
			result.setPublicView(publicView);

			java.util.Map<String, Object> privateState = new java.util.HashMap<>();
			privateState.put("action", pending.getAction());
			privateState.put("billId", currentBillId);
			privateState.put("billNo", currentBillNo);
			privateState.put("billType", billType);
			privateState.put("statusCode", currentStatusCode);
			privateState.put("statusName", currentStatusName);
			result.setPrivateState(privateState);

			// Success and failure both pass internalToolCalled as true, so the audit decision
			// reads ALLOWED even when the write failed; resultStatus tells the two apart.
			logAudit(request, result, currentBillId, currentStatusCode, true, null);
			return result;
		} else {
			// 失败 → FAILED + 错误原因摘要
			MutationResult result = MutationResult.failed(writeResult.getMessage());

			java.util.Map<String, Object> privateState = new java.util.HashMap<>();
			privateState.put("action", pending.getAction());
			privateState.put("billId", currentBillId);
			privateState.put("billNo", currentBillNo);
			privateState.put("billType", billType);
			privateState.put("statusCode", currentStatusCode);
			privateState.put("statusName", currentStatusName);
			privateState.put("toolError", writeResult.getMessage());
			result.setPrivateState(privateState);

			logAudit(request, result, currentBillId, currentStatusCode, true, null);
			return result;
		}
	}

	/**
	 * 处理 cancel 模式
	 * <ol>
	 *   <li>清理 pendingOperation，标记已作废</li>
	 *   <li>返回 CANCELLED</li>
	 * </ol>
	 *
	 * <p><strong>禁止事项：</strong>不调用内部提交 Tool</p>
	 *
	 * @param request 变更请求（含 pendingOperationId）
	 * @return CANCELLED 状态结果
	 */
	public MutationResult handleCancel(MutationRequest request) {
		String pendingOperationId = request.getPendingOperationId();

		// A missing pending record is not refused; only a record owned by another user is, and in
		// every other case cancel is called with the id and CANCELLED is returned.
		PendingOperation pending = pendingOperationManager.load(pendingOperationId);
		String currentUserId = String.valueOf(RequestContext.get().getCurrUserId());
		if (pending != null && !currentUserId.equals(pending.getUserId())) {
			MutationResult mismatch = MutationResult.pendingMismatch(
					ResManager.loadKDString("待确认操作不存在，请重新发起",
							"ExpenseApplyMutation_PendingNotFound", RES_MODULE));
			logAudit(request, mismatch, null, null, false, null);
			return mismatch;
		}

		// 清理 pendingOperation（标记为已作废）
		pendingOperationManager.cancel(pendingOperationId);

		MutationResult result = MutationResult.cancelled();

		logAudit(request, result, null, null, false, null);
		return result;
	}

	/**
	 * 审计日志记录（只允许低敏字段）
	 * <p>仅记录：userId, mode, action, billNo, billId, statusCodeBefore,
	 * decision, pendingOperationId, internalToolName, internalToolCalled,
	 * resultStatus, blockedReason</p>
	 * <p>不记录：完整 payload、单据全文明细</p>
	 * 
	 * @param request 变更请求
	 * @param result 变更结果
	 * @param billId 单据ID（可为null）
	 * @param statusCodeBefore 变更前状态编码（可为null）
	 * @param internalToolCalled 是否调用了内部Tool
	 * @param blockedReason 拦截原因（可为null）
	 */
	private void logAudit(MutationRequest request, MutationResult result,
	                      String billId, String statusCodeBefore,
	                      boolean internalToolCalled, String blockedReason) {
		// Any failure while building or writing the audit line is caught and logged, so auditing
		// never changes the result returned to the caller.
		try {
			// The user id comes from the request context, not from the request, so it is filled in
			// even when request is null.
			String userId = String.valueOf(RequestContext.get().getCurrUserId());
			String mode = request != null ? nullToEmpty(request.getMode()) : "";
			String action = request != null ? nullToEmpty(request.getAction()) : "";
			String billNo = request != null ? nullToEmpty(request.getBillNo()) : "";
			String pendingOperationId = request != null ? nullToEmpty(request.getPendingOperationId()) : "";
			String resultStatus = result != null ? nullToEmpty(result.getStatus()) : "";
			String internalToolName = "";
			// action has already passed through nullToEmpty, so the null test never fires and the
			// check only skips an empty action.
			if (internalToolCalled && action != null && !action.isEmpty()) {
				internalToolName = nullToEmpty(internalToolAdapter.getToolName(action));
			}

			StringBuilder logBuilder = new StringBuilder();
			logBuilder.append("{");
			logBuilder.append("\"userId\":\"").append(escapeJson(userId)).append("\",");
			logBuilder.append("\"mode\":\"").append(escapeJson(mode)).append("\",");
			logBuilder.append("\"action\":\"").append(escapeJson(action)).append("\",");
			logBuilder.append("\"billNo\":\"").append(escapeJson(billNo)).append("\",");
			logBuilder.append("\"billId\":\"").append(escapeJson(nullToEmpty(billId))).append("\",");
			logBuilder.append("\"statusCodeBefore\":\"").append(escapeJson(nullToEmpty(statusCodeBefore))).append("\",");
			// The decision is derived as follows: if the tool was called, ALLOWED; otherwise a
			// non-null blockedReason gives DENIED; otherwise N/A. For example, a gate refusal at
			// prepare passes false with a reason, giving DENIED, and a successful prepare passes
			// false with null, giving N/A.
			logBuilder.append("\"decision\":\"").append(internalToolCalled ? "ALLOWED" : (blockedReason != null ? "DENIED" : "N/A")).append("\",");
			logBuilder.append("\"pendingOperationId\":\"").append(escapeJson(pendingOperationId)).append("\",");
			logBuilder.append("\"internalToolName\":\"").append(escapeJson(internalToolName)).append("\",");
			// internalToolCalled is written as a bare JSON boolean, while every other field is a
			// quoted string.
			logBuilder.append("\"internalToolCalled\":").append(internalToolCalled).append(",");
			logBuilder.append("\"resultStatus\":\"").append(escapeJson(resultStatus)).append("\",");
			logBuilder.append("\"blockedReason\":\"").append(escapeJson(nullToEmpty(blockedReason))).append("\"");
			logBuilder.append("}");

			logger.info("[MutationGateway-Audit] " + logBuilder.toString());
		} catch (Exception e) {
			logger.error("审计日志记录异常", e);
		}
	}

	/**
	 * 将 null 转换为空字符串
	 * 
	 * @param value 待转换的字符串
	 * @return 非null的字符串
	 */
	private String nullToEmpty(String value) {
		// Lets each audit field be appended without its own null test; null and missing values
		// both become an empty string.
		return value != null ? value : "";
	}

	/**
	 * 简单的 JSON 字符串转义（防止注入）
	 * 
	 * @param value 待转义的字符串
	 * @return 转义后的字符串
	 */
	private String escapeJson(String value) {
		// Backslashes are doubled before quotes are escaped; in the opposite order, the backslash
		// added before each quote would itself be doubled. For example, a"b\c becomes a\"b\\c.
		if (value == null) {
			return "";
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
