/*
 * The two kinds of item that an invoice line can be mapped to.
 */
package kd.fi.er.common.model.invoice.merge;

/**
 * The two kinds of item that an invoice line can be mapped to, with the base data entity that
 * holds them and the keys of its number and "tax can be offset" fields.
 */
public enum ItemEnum {

    EXPENSE_ITEM("er_expenseitemedit", "number", "offset"),
    TRIP_ITEM("er_tripexpenseitem", "number", "isoffset");

    private final String entityName;
    private final String numberName;
    private final String offsetName;

    ItemEnum(String entityName, String numberName, String offsetName) {
        this.entityName = entityName;
        this.numberName = numberName;
        this.offsetName = offsetName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getNumberName() {
        return numberName;
    }

    public String getOffsetName() {
        return offsetName;
    }
}
