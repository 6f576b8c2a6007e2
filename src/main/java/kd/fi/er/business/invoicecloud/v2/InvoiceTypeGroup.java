/*
 * The enabled invoice types and their groups for one import run, read through InvoiceTypeUtils on
 * first use and kept afterwards (see InvoiceTypeUtils for the er_invoicetype flags).
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;

public class InvoiceTypeGroup {

    private final Map<String, Object> loaded = new HashMap<>(8);

    public List<InvoiceTypeModel> loadInvoiceTypeModels() {
        return cached("all", InvoiceTypeUtils::loadInvoiceModels);
    }

    /**
     * Enabled types by number; the first type wins when two share a number.
     */
    public Map<String, InvoiceTypeModel> loadInvoiceTypeModelMap() {
        return cached("map", () -> {
            Map<String, InvoiceTypeModel> map = new LinkedHashMap<>();
            loadInvoiceTypeModels().forEach(model -> map.putIfAbsent(model.getNumber(), model));
            return map;
        });
    }

    public Set<String> loadVehicleInvoiceTypes() {
        return cached("vehicle", () -> InvoiceTypeUtils.numbersOf("isvehicle"));
    }

    public Set<String> loadProformaInvoiceTypes() {
        return cached("proforma", () -> InvoiceTypeUtils.numbersOf("isproforma"));
    }

    /**
     * Transport tickets that carry a route (from, to and time), which the trip building reads.
     */
    public List<InvoiceTypeModel> loadDetailedTravelInvoiceTypeModels() {
        return cached("travelModels", () -> InvoiceTypeUtils.modelsOf("istravel"));
    }

    public Set<String> loadDetailedTravelInvoiceTypes() {
        return cached("travel", () -> InvoiceTypeUtils.numbersOf("istravel"));
    }

    /** Not computeIfAbsent: a loader may itself read another cached group (the map reads "all"). */
    @SuppressWarnings("unchecked")
    private <T> T cached(String key, Supplier<T> loader) {
        Object value = loaded.get(key);
        if (value == null) {
            value = loader.get();
            loaded.put(key, value);
        }
        return (T) value;
    }
}
