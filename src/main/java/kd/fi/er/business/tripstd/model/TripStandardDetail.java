/*
 * One line of a user's trip standard (IErTripStdService.getTripStandardDetailList); no part of
 * the project reads it yet.
 */
package kd.fi.er.business.tripstd.model;

public class TripStandardDetail {
}
