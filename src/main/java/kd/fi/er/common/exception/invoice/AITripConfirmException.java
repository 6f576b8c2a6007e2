/*
 * Stops an invoice import whose AI-built trips need the user to confirm them first.
 */
package kd.fi.er.common.exception.invoice;

public class AITripConfirmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AITripConfirmException(String message) {
        super(message);
    }
}
