/*
 * Query input for quota lookups: an expense item id, the date the expense happened, and a list of
 * bill ids to leave out.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class QuotaQueryReqModel implements Serializable {

    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 费用项目ID
     */
    private Long expenseItemId;

    /**
     * 费用发生日期
     */
    private Date happenDate;

    /**
     * 需排除的单据ID
     */
    private List<Long> excludeBillIds;

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }

    public List<Long> getExcludeBillIds() {
        return excludeBillIds;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show
     * through the getter.
     */
    public void setExcludeBillIds(List<Long> excludeBillIds) {
        this.excludeBillIds = excludeBillIds;
    }
}
