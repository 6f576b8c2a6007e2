/*
 * Contract for one clearing method: supports matches a strategy name, and clear runs it for a
 * task.
 */
package kd.fi.er.business.trip.task.tripboards.cleartask.service;

import kd.fi.er.business.trip.task.tripboards.cleartask.model.ClearTask;

public interface ClearStrategy {
    boolean supports(String strategy);
    void clear(ClearTask task) throws Exception;
}
