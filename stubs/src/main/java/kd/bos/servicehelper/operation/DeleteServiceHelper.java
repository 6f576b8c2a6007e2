// Stand-in for the platform: deletes records from the MemoryStore and records them in the Journal.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : MemoryQuery.select(entity, filters, null, -1)) {
            pks.add(obj.getPkValue());
        }
        return delete(entity, pks.toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (MemoryStore.remove(entity, pk)) {
                Journal.deleted(entity, pk);
                count++;
            }
        }
        return count;
    }
}
