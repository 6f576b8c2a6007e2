/*
 * A trip detail row that also reads the fields of the rows it sits in.
 */
package kd.sdk.fi.er.extpoint.tripstd.v2.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A trip detail row that also reads the fields of the rows it sits in: a key the row lacks is
 * looked up on its parent (the trip row), then on the bill head.
 */
public class DetailEntryDynamicObjectWrapper {

    private final DynamicObject entry;

    public DetailEntryDynamicObjectWrapper(DynamicObject entry) {
        this.entry = entry;
    }

    /**
     * The value of the key on the nearest of the row, its parent rows and the bill head that has
     * it; null when none has it.
     */
    public Object getValueSafe(String key) {
        DynamicObject obj = entry;
        while (obj != null) {
            if (obj.containsProperty(key)) {
                return obj.get(key);
            }
            Object parent = obj.getParent();
            obj = parent instanceof DynamicObject ? (DynamicObject) parent : null;
        }
        return null;
    }
}
