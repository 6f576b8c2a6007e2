/*
 * A detail row of a bill with its position.
 */
package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A detail row of a bill with its position: row index in its entry and, for rows nested in a
 * parent entry, the parent row index (-1 for rows of a top-level entry).
 */
public class DetailExpenseModel {

    private final DynamicObject dynamicObject;
    private final int rowIndex;
    private final int parentIndex;

    public DetailExpenseModel(DynamicObject dynamicObject, int rowIndex, int parentIndex) {
        this.dynamicObject = dynamicObject;
        this.rowIndex = rowIndex;
        this.parentIndex = parentIndex;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentIndex() {
        return parentIndex;
    }
}
