/*
 * The links of one row of the main side (an expense row or an invoice row).
 */
package kd.fi.er.common.invoice.model;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.er.common.utils.DetailExpenseModel;

/**
 * The links of one row of the main side (an expense row or an invoice row): where the row is, and
 * the ids and rows of the other side it is linked to.
 */
public class InvoiceRelation {

    private final Long mainViewId;
    private final int mainViewRowIndex;
    private final int mainViewParentIndex;
    private final Set<Long> otherViewIds = new LinkedHashSet<>();
    private final Set<DetailExpenseModel> otherViewModels = new LinkedHashSet<>();

    public InvoiceRelation(Long mainViewId, int mainViewRowIndex, int mainViewParentIndex) {
        this.mainViewId = mainViewId;
        this.mainViewRowIndex = mainViewRowIndex;
        this.mainViewParentIndex = mainViewParentIndex;
    }

    public Long getMainViewId() {
        return mainViewId;
    }

    public int getMainViewRowIndex() {
        return mainViewRowIndex;
    }

    public int getMainViewParentIndex() {
        return mainViewParentIndex;
    }

    public Set<Long> getOtherViewIds() {
        return otherViewIds;
    }

    public Set<DetailExpenseModel> getOtherViewModels() {
        return otherViewModels;
    }
}
