/*
 * Carries the outcome of one gateway call: a status name taken from MutationStatus, an ok flag, an
 * optional pending operation id, and two maps that separate what the user may see from what only
 * internal code uses. The static factories set ok and status together, and the overloads that take
 * a message also create a publicView holding just a "message" entry. The service often replaces
 * publicView or adds privateState afterwards through the setters, so the map a factory creates is
 * not guaranteed to survive.
 */
package kd.fi.er.business.ai.service.mutation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用单据控制闸门（Control Gateway）变更结果
 * 
 * <p>作为 ExpenseApplyMutationService 的统一返回结果，
 * 包含操作状态、待确认操作ID、公开视图和私有状态信息。</p>
 */
public class MutationResult implements Serializable {

	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 操作是否成功
	 */
	private boolean ok;

	/**
	 * 操作状态（取值为MutationStatus枚举的name）
	 */
	private String status;

	/**
	 * 待确认操作ID（prepare阶段生成，用于后续commit确认）
	 */
	private String pendingOperationId;

	/**
	 * 公开视图（返回给前端的用户可见信息）
	 */
	private Map<String, Object> publicView;

	/**
	 * 私有状态（仅供内部链路使用，不对用户展示）
	 */
	private Map<String, Object> privateState;

	// ==================== 静态工厂方法 ====================

	/**
	 * 创建成功结果
	 *
	 * @return 成功状态的MutationResult
	 */
	public static MutationResult success() {
		// success is the only factory that sets ok to true; every other status, including
		// NEED_CONFIRM and CANCELLED, leaves ok false, so callers must read status to tell a
		// result awaiting confirmation from a failure.
		MutationResult result = new MutationResult();
		result.ok = true;
		result.status = MutationStatus.SUCCESS.name();
		return result;
	}

	/**
	 * 创建失败结果（附带错误消息）
	 *
	 * @param message 错误消息
	 * @return 失败状态的MutationResult
	 */
	public static MutationResult failed(String message) {
		// Builds on the no-message factory, then installs a new publicView whose only key is
		// "message"; a null message is stored as a null value under that key.
		MutationResult result = failed();
		result.publicView = new HashMap<>();
		result.publicView.put("message", message);
		return result;
	}

	/**
	 * 创建失败结果
	 *
	 * @return 失败状态的MutationResult
	 */
	public static MutationResult failed() {
		// Without a message, publicView and privateState stay null, so anyone reading the maps
		// must allow for null.
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.FAILED.name();
		return result;
	}

	/**
	 * 创建状态不允许结果
	 *
	 * @param reason 不允许的原因
	 * @return 状态不允许的MutationResult
	 */
	public static MutationResult stateNotAllowed(String reason) {
		MutationResult result = stateNotAllowed();
		result.publicView = new HashMap<>();
		result.publicView.put("message", reason);
		return result;
	}

	/**
	 * 创建状态不允许结果
	 *
	 * @return 状态不允许的MutationResult
	 */
	public static MutationResult stateNotAllowed() {
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.STATE_NOT_ALLOWED.name();
		return result;
	}

	/**
	 * 创建需要确认结果（附带待确认操作ID和提示消息）
	 *
	 * @param pendingOperationId 待确认操作ID
	 * @param message 提示消息
	 * @return 需要确认状态的MutationResult
	 */
	public static MutationResult needConfirm(String pendingOperationId, String message) {
		MutationResult result = needConfirm(pendingOperationId);
		result.publicView = new HashMap<>();
		result.publicView.put("message", message);
		return result;
	}

	/**
	 * 创建需要确认结果（附带待确认操作ID）
	 *
	 * @param pendingOperationId 待确认操作ID
	 * @return 需要确认状态的MutationResult
	 */
	public static MutationResult needConfirm(String pendingOperationId) {
		// This is the only factory that fills pendingOperationId; the caller sends it back in a
		// later commit or cancel request.
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.NEED_CONFIRM.name();
		result.pendingOperationId = pendingOperationId;
		return result;
	}

	/**
	 * 创建已取消结果
	 *
	 * @return 已取消状态的MutationResult
	 */
	public static MutationResult cancelled() {
		// A CANCELLED result carries no message and no maps unless the caller adds them.
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.CANCELLED.name();
		return result;
	}

	/**
	 * 创建参数无效结果（附带错误消息）
	 *
	 * @param message 错误消息
	 * @return 参数无效状态的MutationResult
	 */
	public static MutationResult invalidArgument(String message) {
		MutationResult result = invalidArgument();
		result.publicView = new HashMap<>();
		result.publicView.put("message", message);
		return result;
	}

	/**
	 * 创建参数无效结果
	 *
	 * @return 参数无效状态的MutationResult
	 */
	public static MutationResult invalidArgument() {
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.INVALID_ARGUMENT.name();
		return result;
	}

	/**
	 * 创建待处理操作已过期结果（附带错误消息）
	 *
	 * @param message 错误消息
	 * @return 待处理操作已过期状态的MutationResult
	 */
	public static MutationResult pendingExpired(String message) {
		MutationResult result = pendingExpired();
		result.publicView = new HashMap<>();
		result.publicView.put("message", message);
		return result;
	}

	/**
	 * 创建待处理操作已过期结果
	 *
	 * @return 待处理操作已过期状态的MutationResult
	 */
	public static MutationResult pendingExpired() {
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.PENDING_EXPIRED.name();
		return result;
	}

	/**
	 * 创建待处理操作不匹配结果（附带错误消息）
	 *
	 * @param message 错误消息
	 * @return 待处理操作不匹配状态的MutationResult
	 */
	public static MutationResult pendingMismatch(String message) {
		MutationResult result = pendingMismatch();
		result.publicView = new HashMap<>();
		result.publicView.put("message", message);
		return result;
	}

	/**
	 * 创建待处理操作不匹配结果
	 *
	 * @return 待处理操作不匹配状态的MutationResult
	 */
	public static MutationResult pendingMismatch() {
		MutationResult result = new MutationResult();
		result.ok = false;
		result.status = MutationStatus.PENDING_MISMATCH.name();
		return result;
	}

	// ==================== Getters & Setters ====================

	/**
	 * 获取操作是否成功
	 *
	 * @return true表示成功
	 */
	public boolean isOk() {
		return ok;
	}

	/**
	 * 设置操作是否成功
	 *
	 * @param ok 是否成功
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
	}

	/**
	 * 获取操作状态
	 *
	 * @return 操作状态的name字符串（如 "SUCCESS", "FAILED" 等）
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * 设置操作状态
	 *
	 * @param status 操作状态的name字符串
	 */
	public void setStatus(String status) {
		// Any string is accepted here; the factories always store a MutationStatus name, and the
		// service sets NEED_TARGET through this setter with MutationStatus.NEED_TARGET.name().
		this.status = status;
	}

	/**
	 * 获取待确认操作ID
	 *
	 * @return 待确认操作ID
	 */
	public String getPendingOperationId() {
		return pendingOperationId;
	}

	/**
	 * 设置待确认操作ID
	 *
	 * @param pendingOperationId 待确认操作ID
	 */
	public void setPendingOperationId(String pendingOperationId) {
		this.pendingOperationId = pendingOperationId;
	}

	/**
	 * 获取公开视图（返回给前端的用户可见信息）
	 *
	 * @return 公开视图Map
	 */
	public Map<String, Object> getPublicView() {
		return publicView;
	}

	/**
	 * 设置公开视图
	 *
	 * @param publicView 公开视图Map
	 */
	public void setPublicView(Map<String, Object> publicView) {
		// The map is stored by reference, so changes the caller makes to it later show up in this
		// result.
		this.publicView = publicView;
	}

	/**
	 * 获取私有状态（仅供内部链路使用）
	 *
	 * @return 私有状态Map
	 */
	public Map<String, Object> getPrivateState() {
		return privateState;
	}

	/**
	 * 设置私有状态
	 *
	 * @param privateState 私有状态Map
	 */
	public void setPrivateState(Map<String, Object> privateState) {
		// Like publicView, the map is kept by reference, and the service fills it with internal
		// fields such as billId, statusCode and error details.
		this.privateState = privateState;
	}
}
