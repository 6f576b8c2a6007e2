/*
 * Collects the findings of invoice checks. A result passes exactly when it holds no items, so
 * severity only matters to hasError and hasWarningOnly. Results are combined with merge, which
 * never changes either operand.
 */
package kd.fi.er.business.invoicecloud.validate.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class InvoiceValidateResult {

    private final List<InvoiceValidateItem> items;

    private InvoiceValidateResult(List<InvoiceValidateItem> items) {
        // A null list becomes an empty one, so fail(null) or fail with an empty list behaves like
        // pass().
        this.items = items == null ? Collections.emptyList() : items;
    }

    public static InvoiceValidateResult pass() {
        return new InvoiceValidateResult(Collections.emptyList());
    }

    public static InvoiceValidateResult fail(List<InvoiceValidateItem> items) {
        return new InvoiceValidateResult(items);
    }

    public boolean isPassed() {
        return items.isEmpty();
    }

    public boolean hasError() {
        return items.stream().anyMatch(item -> ErrorLevel.Error == item.getLevel());
    }

    /**
     * True when at least one item exists and none is Error, for example two Warning items.
     */
    public boolean hasWarningOnly() {
        return !isPassed() && !hasError();
    }

    public List<InvoiceValidateItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Returns this unchanged when other is null or passed; otherwise copies both item lists into a
     * new result, with this result's items first.
     */
    public InvoiceValidateResult merge(InvoiceValidateResult other) {
        if (other == null || other.isPassed()) {
            return this;
        }
        List<InvoiceValidateItem> merged = new ArrayList<>(items);
        merged.addAll(other.items);
        return new InvoiceValidateResult(merged);
    }
}
