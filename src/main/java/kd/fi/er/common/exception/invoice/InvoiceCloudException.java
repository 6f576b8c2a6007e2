/*
 * Failure while exchanging data with the invoice cloud.
 */
package kd.fi.er.common.exception.invoice;

/**
 * Failure while exchanging data with the invoice cloud.
 */
public class InvoiceCloudException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }

    public InvoiceCloudException(String message, Throwable cause) {
        super(message, cause);
    }
}
