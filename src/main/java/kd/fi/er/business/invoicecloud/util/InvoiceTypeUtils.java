/*
 * Reads the invoice types (er_invoicetype) and groups them. A type record has number (the invoice
 * cloud's type code), name, enable ("1" = enabled) and boolean flags that say which group it is
 * in: isvehicle (transport tickets), istravel (transport tickets that carry a route, a subset of
 * the vehicle types), isspecial (VAT special invoices), iselectronic (electronic invoices),
 * isproforma (proforma invoices) and excludeins (an air itinerary whose total leaves out the
 * insurance premium). The group loaders look at enabled types only.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

public class InvoiceTypeUtils {

    public static final String ENTITY = "er_invoicetype";
    private static final String FIELDS = "id,number,name,isvehicle,istravel,isspecial,iselectronic,isproforma,excludeins";

    private InvoiceTypeUtils() {
    }

    /**
     * The types matching the filters, as rows with id, number, name and the group flags.
     */
    public static DynamicObjectCollection loadInvoiceTypes(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY, FIELDS, filters);
    }

    /**
     * The first type matching the filters with the given fields, or null.
     */
    public static DynamicObject loadInvoiceTypes(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, selectFields, filters);
    }

    /**
     * All enabled types, in query order.
     */
    public static List<InvoiceTypeModel> loadInvoiceModels() {
        return loadEnabled().stream().map(InvoiceTypeModel::new).collect(Collectors.toList());
    }

    /**
     * The enabled type with this number, or null when there is none.
     */
    public static InvoiceTypeModel loadInvoiceModel(String number) {
        DynamicObjectCollection rows = loadInvoiceTypes(new QFilter[] {enabled(), new QFilter("number", "=", number)});
        return rows.isEmpty() ? null : new InvoiceTypeModel(rows.get(0));
    }

    public static Set<String> loadEInvoiceTypes() {
        return numbersOf("iselectronic");
    }

    public static Set<String> loadSpecialInvoiceTypes() {
        return numbersOf("isspecial");
    }

    public static Set<Long> loadSpecialInvoiceIds() {
        return flagged("isspecial").stream().map(row -> row.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static Set<String> loadVehicleInvoiceTypes() {
        return numbersOf("isvehicle");
    }

    public static List<InvoiceTypeModel> loadVehicleInvoiceTypeModels() {
        return modelsOf("isvehicle");
    }

    /**
     * Enabled types whose given flag is set, as models.
     */
    public static List<InvoiceTypeModel> modelsOf(String flag) {
        return flagged(flag).stream().map(InvoiceTypeModel::new).collect(Collectors.toList());
    }

    /**
     * Numbers of the enabled types whose given flag is set.
     */
    public static Set<String> numbersOf(String flag) {
        return flagged(flag).stream().map(row -> row.getString("number")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static List<DynamicObject> flagged(String flag) {
        return loadEnabled().stream().filter(row -> row.getBoolean(flag)).collect(Collectors.toList());
    }

    private static DynamicObjectCollection loadEnabled() {
        return loadInvoiceTypes(new QFilter[] {enabled()});
    }

    private static QFilter enabled() {
        return new QFilter("enable", "=", "1");
    }
}
