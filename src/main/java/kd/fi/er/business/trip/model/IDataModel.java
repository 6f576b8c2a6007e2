/*
 * Marks a model that an IDataHandleDao turns into stored data.
 */
package kd.fi.er.business.trip.model;

/**
 * Marks a model that an IDataHandleDao turns into stored data.
 */
public interface IDataModel {
}
