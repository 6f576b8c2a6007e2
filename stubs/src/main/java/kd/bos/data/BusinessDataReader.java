// Stand-in for the platform: fills references that hold only an id with the stored record they name.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.host.MemoryStore;

public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object o : dataEntities) {
            for (Map.Entry<String, Object> e : ((DynamicObject) o).getDataStorage().entrySet()) {
                if (e.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    DynamicObject stored = MemoryStore.find(ref.getDataEntityType().getName(), ref.getPkValue());
                    if (stored != null) {
                        e.setValue(OrmUtils.clone(stored, false, false));
                    }
                }
            }
        }
    }
}
