/*
 * What an invoice mapping round maps to.
 */
package kd.fi.er.common.model.invoice;

import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * What an invoice mapping round maps to: expense items (org from the bill's cost company, factors
 * from er_rel_expense_ratetype) or trip items (org from the bill's company, factors from
 * er_rel_tripitem_ratetype). The item is the key of the item field on the mapping configuration.
 */
public enum InvoiceMappingItemType {

    EXPENSE_ITEM("1", "expenseitem", ItemEnum.EXPENSE_ITEM, "costcompany", "er_rel_expense_ratetype"),
    TRIP_ITEM("2", "tripitem", ItemEnum.TRIP_ITEM, "company", "er_rel_tripitem_ratetype");

    private final String type;
    private final String item;
    private final ItemEnum itemEnum;
    private final String orgColumn;
    private final String entityId;

    InvoiceMappingItemType(String type, String item, ItemEnum itemEnum, String orgColumn, String entityId) {
        this.type = type;
        this.item = item;
        this.itemEnum = itemEnum;
        this.orgColumn = orgColumn;
        this.entityId = entityId;
    }

    public String getType() {
        return type;
    }

    public String getItem() {
        return item;
    }

    public ItemEnum getItemEnum() {
        return itemEnum;
    }

    public String getOrgColumn() {
        return orgColumn;
    }

    public String getEntityId() {
        return entityId;
    }
}
