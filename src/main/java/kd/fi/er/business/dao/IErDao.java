/*
 * Reads the records of one entity.
 */
package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads the records of one entity.
 */
public interface IErDao {

    /** The matching records with all their fields. */
    DynamicObject[] query(QFilter filter);

    /** The matching records with the selected fields. */
    DynamicObject[] query(String selectProperties, QFilter filter);
}
