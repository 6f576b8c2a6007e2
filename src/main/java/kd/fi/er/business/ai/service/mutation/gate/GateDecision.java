/*
 * Carries the outcome of a gate check: allowed() builds a pass with no reason, and denied() builds
 * a refusal holding a resource key and optional format arguments. getLocalizedReason resolves the
 * key through ResManager in the fi-er-business project and fills in the arguments with
 * String.format when there are any. The setters keep the class usable as a serializable bean.
 */
package kd.fi.er.business.ai.service.mutation.gate;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 闸门决策结果（值对象）
 *
 * 放行时只带 allowed=true；拒绝时携带资源文件 key 及占位参数，
 * 由 {@link #getLocalizedReason()} 取本地化后的拒绝原因。
 */
public class GateDecision implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否放行 */
    private boolean allowed;

    /** 拒绝时的资源文件 key（仅 allowed=false 时有效） */
    private String reasonKey;

    /** 拒绝时的占位参数 */
    private Object[] reasonArgs;

    /** 构造"放行"决策 */
    public static GateDecision allowed() {
        GateDecision d = new GateDecision();
        d.allowed = true;
        return d;
    }

    /**
     * 构造"拒绝"决策
     *
     * @param reasonKey 资源文件 key（如 "ExpenseApplyMutation_StateNotAllowed"）
     * @param reasonArgs 占位参数（如 操作名、当前状态 等）
     */
    public static GateDecision denied(String reasonKey, Object... reasonArgs) {
        GateDecision d = new GateDecision();
        d.allowed = false;
        d.reasonKey = reasonKey;
        d.reasonArgs = reasonArgs;
        return d;
    }

    /**
     * 返回已本地化的拒绝原因文本；放行或无原因 key 时返回 null
     */
    public String getLocalizedReason() {
        if (allowed || reasonKey == null) {
            return null;
        }
        // The key is also passed as the default text, so the returned template falls back to the
        // key itself.
        String template = ResManager.loadKDString(reasonKey, reasonKey,
                "fi-er-business");
        // Without arguments the template is returned unformatted, so a literal % in it is never
        // read as a format specifier.
        if (reasonArgs == null || reasonArgs.length == 0) {
            return template;
        }
        return String.format(template, reasonArgs);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getReasonKey() {
        return reasonKey;
    }

    public void setReasonKey(String reasonKey) {
        this.reasonKey = reasonKey;
    }

    public Object[] getReasonArgs() {
        return reasonArgs;
    }

    public void setReasonArgs(Object[] reasonArgs) {
        this.reasonArgs = reasonArgs;
    }
}
