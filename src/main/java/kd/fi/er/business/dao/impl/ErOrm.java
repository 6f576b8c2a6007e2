/*
 * Loads whole records (all fields, entries and references) of an entity that match filters, in
 * the store's order.
 */
package kd.fi.er.business.dao.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErOrm {

    /**
     * An empty array when nothing matches.
     */
    public static DynamicObject[] load(String entityName, QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }
}
