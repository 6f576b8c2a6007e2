/*
 * A failed step of a travel-integration sync (fetching, converting or saving supplier data),
 * shown to the user as a business error with its message.
 */
package kd.fi.er.business.trip.exception;

import kd.bos.exception.KDBizException;

public class TripException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TripException(String message) {
        super(message);
    }
}
