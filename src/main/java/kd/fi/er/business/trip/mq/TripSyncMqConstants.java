/*
 * Queue names of the travel-integration sync messages.
 */
package kd.fi.er.business.trip.mq;

public class TripSyncMqConstants {

    /** Meal application bills to push to the travel suppliers. */
    public static final String MEAL_APPLICATIONBILL_PUSH = "fi.er.tripsync.mealapplicationbill.push";

    private TripSyncMqConstants() {
    }
}
