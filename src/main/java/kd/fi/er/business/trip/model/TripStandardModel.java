/*
 * A user's trip standard as a whole (IErTripStdService.getUserTripStandard); no part of the
 * project reads it yet.
 */
package kd.fi.er.business.trip.model;

public class TripStandardModel {
}
