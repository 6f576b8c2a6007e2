package kd.fi.er.business.ai.service.mutation;

/**
 * 通用单据控制闸门（Control Gateway）变更状态
 * 
 * <p>定义单据变更操作的各种状态，用于 MutationResult 中标识操作结果。</p>
 */
public enum MutationStatus {

	/**
	 * 需要目标单据编号
	 */
	NEED_TARGET,

	/**
	 * 需要用户选择
	 */
	NEED_CHOICE,

	/**
	 * 需要用户二次确认
	 */
	NEED_CONFIRM,

	/**
	 * 状态不允许执行该操作
	 */
	STATE_NOT_ALLOWED,

	/**
	 * 操作执行成功
	 */
	SUCCESS,

	/**
	 * 操作执行失败
	 */
	FAILED,

	/**
	 * 用户取消操作
	 */
	CANCELLED,

	/**
	 * 待确认操作已过期
	 */
	PENDING_EXPIRED,

	/**
	 * 待确认操作不匹配
	 */
	PENDING_MISMATCH,

	/**
	 * 参数无效
	 */
	INVALID_ARGUMENT
}
