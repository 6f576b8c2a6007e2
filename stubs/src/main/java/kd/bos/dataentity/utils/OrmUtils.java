// Stand-in for the platform: deep copies of DynamicObjects, and the type of a class.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy (entries and references copied); clearPk leaves the ids of the object and its entry rows empty. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPk) {
        // onlyDbProperty is ignored in this stub, so every stored value is copied, unlike the
        // platform, where true leaves out properties that are not saved to the database.
        return copy(obj, clearPk);
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getName());
    }

    private static DynamicObject copy(DynamicObject obj, boolean clearPk) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> e : obj.getDataStorage().entrySet()) {
            if (clearPk && "id".equals(e.getKey())) {
                continue;
            }
            copy.getDataStorage().put(e.getKey(), value(e.getValue(), copy, clearPk));
        }
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase() && !clearPk);
        return copy;
    }

    private static Object value(Object v, DynamicObject owner, boolean clearPk) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = rows instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, clearPk));
            }
            return copy;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v, false);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).clone();
        }
        return v instanceof Collection ? new ArrayList<>((Collection<?>) v) : v;
    }
}
