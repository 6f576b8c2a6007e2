/*
 * Opens (registers) the company's account with a travel supplier.
 */
package kd.fi.er.business.trip.service.function;

/**
 * Opens (registers) the company's account with a travel supplier.
 */
public abstract class AbstractAutoOpenedInvoke extends AbstractTripPushInvoke {

    @Override
    protected String function() {
        return "autoopened";
    }
}
