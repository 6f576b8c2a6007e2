// Stand-in for the platform: saves objects (a copy each, ids given where missing) into the MemoryStore and records them in the Journal.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.bos.orm.ORM;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            ORM.create().setPrimaryKey(obj);
            MemoryStore.put((DynamicObject) OrmUtils.clone(obj, false, false));
            obj.getDataEntityState().setFromDatabase(true);
            Journal.saved(obj.getDataEntityType().getName(), obj.getPkValue());
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        DynamicObject[] array = new DynamicObject[objs.length];
        System.arraycopy(objs, 0, array, 0, objs.length);
        return save(array);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }
}
