/*
 * Base of the mobile travel boards: the boards of TripFinanceBoardPlugin, queried by a button
 * click instead of a toolbar item; their bars show their results as ProgressBarConfig says.
 */
package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;

public abstract class TripFinanceBoardMobPlugin extends TripFinanceBoardPlugin {
}
