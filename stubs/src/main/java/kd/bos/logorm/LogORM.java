// Stand-in for the platform: writes log records; they go into the MemoryStore and the Journal.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> records) {
        for (DynamicObject obj : records) {
            MemoryStore.put(obj);
            Journal.saved(obj.getDataEntityType().getName(), obj.getPkValue());
        }
    }
}
