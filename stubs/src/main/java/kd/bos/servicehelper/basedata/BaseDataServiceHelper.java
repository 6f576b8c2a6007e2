// Stand-in for the platform: which base data an org may use; the stand-in holds no control rules, so an org may use
// every record of the entity in the store ("id in" all their ids).
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataProFilter(entity, orgId, "id");
    }

    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        return getBaseDataProFilter(entity, orgId, "id");
    }

    /** A filter on a property that refers to the entity: the property is one of the records the org may use. */
    public static QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject obj : MemoryStore.records(entity)) {
            ids.add(obj.getPkValue());
        }
        return new QFilter(property, "in", ids);
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter,
            String selectFields) {
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields,
                new QFilter[] {filter, getBaseDataFilter(entity, orgId)});
    }
}
