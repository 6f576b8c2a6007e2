/*
 * The kinds of "my bills" queries.
 */
package kd.fi.er.common.enums;

/**
 * 我的单据查询类型
 */
public enum MyBillQueryTypeEnum {

    /**
     * 待处理（暂存、被驳回等待我处理的单据）
     */
    UNDOLIST,
    /**
     * 处理中（已提交、审批中的单据）
     */
    DOINGLIST
}
