/*
 * Gives the DAO of an entity.
 */
package kd.fi.er.business.dao.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.IErDao;

/**
 * Gives the DAO of an entity.
 */
public class ErDaoFactory {

    private ErDaoFactory() {
    }

    /**
     * Each call builds a new DAO; nothing is cached between calls.
     */
    public static IErDao getInstance(String entityName) {
        return new EntityDao(entityName);
    }

    private static class EntityDao implements IErDao {

        private final String entityName;

        EntityDao(String entityName) {
            this.entityName = entityName;
        }

        @Override
        public DynamicObject[] query(QFilter filter) {
            // Full records load in two steps: the keys of all matches first (no sort, no limit),
            // then every field, entry and reference of those keys through the entity's metadata.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{filter}, null, -1);
            // No matching key returns an empty array without the second load.
            if (pks.isEmpty()) {
                return new DynamicObject[0];
            }
            return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
        }

        @Override
        public DynamicObject[] query(String selectProperties, QFilter filter) {
            // With chosen fields the records load in one call that filters and selects together.
            return BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{filter});
        }
    }
}
