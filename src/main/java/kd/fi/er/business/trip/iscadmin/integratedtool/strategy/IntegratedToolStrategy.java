/*
 * Contract for one tab: getTabName gives the factory key, and integrate runs the tab's pull.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.strategy;

import kd.fi.er.business.trip.iscadmin.integratedtool.model.IntegratedToolParam;

public interface IntegratedToolStrategy {

    Boolean integrate(IntegratedToolParam integratedToolParam);

    String getTabName();
}
