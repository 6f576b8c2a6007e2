/*
 * One message of an invoice import step: the text and its level ("info", "warn", "result", ...).
 */
package kd.fi.er.common.model.invoice;

public class InvoiceProcessMessage {

    private String message;
    private String level;

    public InvoiceProcessMessage(String message, String level) {
        this.message = message;
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
