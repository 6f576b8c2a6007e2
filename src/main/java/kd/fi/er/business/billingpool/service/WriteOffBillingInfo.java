/*
 * Carries the working state of one write-off of a bill against an invoice pool record. This state
 * is the write-back arguments, the loaded pool entity, its totals, the computed execution amounts,
 * and flags telling later steps whether to delete the pool record or take another target action.
 * Direction is fixed at construction and is forward for operate types "submit" and "audit".
 * WriteOffBillingService fills the amounts and the entity before validation and write-back read
 * them. getLogInfo collects the key flags for the log.
 */
package kd.fi.er.business.billingpool.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * @className WriteOffBillingInfo
 */
public class WriteOffBillingInfo {
    /**
     * 更新的pool单据实体
     */
    private Object dataEntity;

    /**
     * 目标操作枚举定义
     */
    public enum PoolTargetAction {
        /**
         * 无
         */
        NONE,
        /**
         * 删除pool单
         */

        DELETE,
        /**
         * 作废pool单
         */
        INVALID,
        /**
         * 反审核pool单
         */
        UNAUDIT

    }

    ;
    /**
     * 删除pool单据的标识
     */
    private boolean needDelete = false;

    /**
     * 存储pool的目标操作标识
     */
    private PoolTargetAction poolTargetAction = PoolTargetAction.NONE;

    /**
     * pool单是否需要被删除
     *
     * @return boolean
     **/
    public boolean isNeedDelete() {
        return needDelete;
    }

    public PoolTargetAction getPoolTargetAction() {
        return poolTargetAction;
    }

    public void setPoolTargetAction(PoolTargetAction poolTargetAction) {
        this.poolTargetAction = poolTargetAction;
    }

    /**
     * The set is shared by all instances, and membership alone decides forwardness, so a null or
     * unlisted operate type counts as reverse.
     */
    private static final Set<String> forwardTypes = Sets.newHashSet("submit", "audit");

    /**
     * 判断是正向写入还是反向写入
     * true -- 正向
     * false —— 反向
     *
     * @param operateType 操作类型
     * @return boolean
     **/
    public static boolean forwardOperateType(String operateType) {
        return forwardTypes.contains(operateType);
    }

    public void setNeedDelete(boolean needDelete) {
        this.needDelete = needDelete;
    }

    @Deprecated
    public BillingWrtieBackArgs getWriteOffArgs() {
        // Returns the first argument in the list, which is the one passed to the constructor, or
        // null if the list is empty.
        return writeOffArgList.size() > 0 ? writeOffArgList.get(0) : null;
    }

    /**
     * The list is sized for one element. The constructor adds the first entry and the deprecated
     * setter appends any more.
     */
    private List<BillingWrtieBackArgs> writeOffArgList = Lists.newArrayListWithExpectedSize(1);
    /**
     * pool单是否费用同步
     */
    private boolean expensesync;

    private Long currency;

    private BigDecimal totalAmt;

    private BigDecimal balanceAmt;

    private BigDecimal execAmount;

    private BigDecimal execOffsetAmount;

    /**
     * The service sets both reason strings to the args' text on forward operations and to an empty
     * string on reverse ones.
     */
    private String nodeductionreason;

    private BigDecimal execInOutAmount;

    private String reasonfortransferout;

    private boolean offsetexpense;

    private Map<String, Object> extMap;

    /**
     * Stays null when no pool config is found for the accounting org.
     */
    private BillingPoolConfigModel configModel;

    public List<BillingWrtieBackArgs> getWriteOffArgList() {
        return writeOffArgList;
    }

    public boolean isExpensesync() {
        return expensesync;
    }

    public void setExpensesync(boolean expensesync) {
        this.expensesync = expensesync;
    }

    public boolean isOffsetexpense() {
        return offsetexpense;
    }

    public void setOffsetexpense(boolean offsetexpense) {
        this.offsetexpense = offsetexpense;
    }

    /**
     * 是否正向写入
     **/
    private boolean forward;

    public boolean isForward() {
        return forward;
    }

    @Deprecated
    public void setWriteOffArgs(BillingWrtieBackArgs writeOffArgs) {
        // Appends rather than replaces, so getWriteOffArgs still returns the constructor's
        // argument after this call.
        this.writeOffArgList.add(writeOffArgs);
    }

    public void setTotalAmt(BigDecimal totalAmt) {
        this.totalAmt = totalAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public void setExecAmount(BigDecimal execAmount) {
        this.execAmount = execAmount;
    }

    public void setHistoryList(List<WriteOffBillingInfo> historyList) {
        this.historyList = historyList;
    }

    /**
     * The arguments must be non-null, because their operate type is read here to fix forward for
     * the object's lifetime.
     */
    public WriteOffBillingInfo(BillingWrtieBackArgs writeOffArgs) {

        this.writeOffArgList.add(writeOffArgs);
        this.forward= forwardOperateType(writeOffArgs.getOperateType());
    }

    public BigDecimal getTotalAmt() {
        return totalAmt;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    /**
     * Used amount is total minus balance; for example, a total of 100 with a balance of 35 gives
     * 65. Both must have been set first, which the service does when it loads the pool record.
     */
    public BigDecimal getUsedAmt() {
        return totalAmt.subtract(balanceAmt);
    }

    public BigDecimal getExecAmount() {
        return execAmount;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public BigDecimal getExecOffsetAmount() {
        return execOffsetAmount;
    }

    public void setExecOffsetAmount(BigDecimal execOffsetAmount) {
        this.execOffsetAmount = execOffsetAmount;
    }

    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public void setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
    }

    public BigDecimal getExecInOutAmount() {
        return execInOutAmount;
    }

    public void setExecInOutAmount(BigDecimal execinOutAmount) {
        this.execInOutAmount = execinOutAmount;
    }

    public String getReasonfortransferout() {
        return reasonfortransferout;
    }

    public void setReasonfortransferout(String reasonfortransferout) {
        this.reasonfortransferout = reasonfortransferout;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public List<WriteOffBillingInfo> getHistoryList() {
        return historyList;
    }

    /**
     * Stays null unless setHistoryList is called; nothing in this class fills it.
     */
    private List<WriteOffBillingInfo> historyList;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BillingPoolConfigModel getConfigModel() {
        return configModel;
    }

    public void setConfigModel(BillingPoolConfigModel configModel) {
        this.configModel = configModel;
    }

    /**
     * The map holds the shared forwardTypes set itself, so every serialised entry logs "submit"
     * and "audit".
     */
    public Map getLogInfo(){
        Map map = new HashMap(5);
        map.put("needDelete", needDelete);
        map.put("writeOffArgList", getWriteOffArgList());
        map.put("expensesync", expensesync);
        map.put("forward", forward);
        map.put("forwardTypes", forwardTypes);
        return map;
    }
}
