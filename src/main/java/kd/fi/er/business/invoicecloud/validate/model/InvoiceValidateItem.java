/*
 * Immutable record of one validation finding, holding its severity, the message shown and the code
 * of the rule that raised it.
 */
package kd.fi.er.business.invoicecloud.validate.model;

import kd.bos.entity.validate.ErrorLevel;

public class InvoiceValidateItem {

    private final ErrorLevel level;
    private final String message;
    private final String ruleCode;

    public InvoiceValidateItem(ErrorLevel level, String message, String ruleCode) {
        this.level = level;
        this.message = message;
        this.ruleCode = ruleCode;
    }

    /**
     * Error-level items are the only ones InvoiceValidateResult.hasError counts.
     */
    public static InvoiceValidateItem error(String message, String ruleCode) {
        return new InvoiceValidateItem(ErrorLevel.Error, message, ruleCode);
    }

    /**
     * A Warning item makes a result fail isPassed while hasError stays false.
     */
    public static InvoiceValidateItem warning(String message, String ruleCode) {
        return new InvoiceValidateItem(ErrorLevel.Warning, message, ruleCode);
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getRuleCode() {
        return ruleCode;
    }
}
