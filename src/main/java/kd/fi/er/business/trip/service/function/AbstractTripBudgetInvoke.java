/*
 * Pushes the approved budget of a travel request bill (params "billId") to a travel supplier.
 */
package kd.fi.er.business.trip.service.function;

/**
 * Pushes the approved budget of a travel request bill (params "billId") to a travel supplier.
 */
public abstract class AbstractTripBudgetInvoke extends AbstractTripPushInvoke {

    @Override
    protected String function() {
        return "er_tripreqbill_budget";
    }
}
