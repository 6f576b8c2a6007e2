/*
 * The grouping key of a quota check: expense item, currency and reimbursing person or department.
 */
package kd.fi.er.business.reimamountctl.model;

import java.util.Objects;

/**
 * 额度校验分组键：费用项目、币别、报销人或部门，以及单据中的费用项目数
 */
public class ExpItemCurrencyReimerBO {

    private final Long expItemId;
    private final Long currencyId;
    private final Long userOrDeptId;
    /**
     * The count is part of equality, so keys that share item, currency and target but differ in
     * count form separate groups.
     */
    private final int expItemSize;

    public ExpItemCurrencyReimerBO(Long expItemId, Long currencyId, Long userOrDeptId, int expItemSize) {
        this.expItemId = expItemId;
        this.currencyId = currencyId;
        this.userOrDeptId = userOrDeptId;
        this.expItemSize = expItemSize;
    }

    public Long getExpItemId() {
        return expItemId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public int getExpItemSize() {
        return expItemSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpItemCurrencyReimerBO)) {
            return false;
        }
        ExpItemCurrencyReimerBO that = (ExpItemCurrencyReimerBO) o;
        // Compares all four fields, with Objects.equals treating two nulls as equal. A key whose
        // item, currency or target is null can therefore still match another.
        return expItemSize == that.expItemSize && Objects.equals(expItemId, that.expItemId)
                && Objects.equals(currencyId, that.currencyId) && Objects.equals(userOrDeptId, that.userOrDeptId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, which keeps the two consistent when the key is
        // used in hash maps and sets.
        return Objects.hash(expItemId, currencyId, userOrDeptId, expItemSize);
    }
}
