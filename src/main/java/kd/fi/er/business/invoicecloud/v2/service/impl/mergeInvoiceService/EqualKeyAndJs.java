/*
 * Group of invoice items that share the merge rule's equality key and passed its script.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.util.Objects;

class EqualKeyAndJs {

    String key;
    String js;

    @Override
    public int hashCode() {
        return Objects.hash(key, js);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EqualKeyAndJs)) {
            return false;
        }
        EqualKeyAndJs other = (EqualKeyAndJs) obj;
        return Objects.equals(key, other.key) && Objects.equals(js, other.js);
    }
}
