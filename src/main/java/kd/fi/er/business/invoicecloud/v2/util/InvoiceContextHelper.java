/*
 * Builds a snapshot of the invoice entry grid in a form data model, keyed by each row's serial
 * number and holding the non-blank string values of the requested fields. Requested names are
 * first filtered against the entry type's properties, so unknown names are ignored rather than
 * read. Missing input, a failed read or nothing to keep all yield an immutable empty map, while a
 * populated result is a mutable HashMap.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

public class InvoiceContextHelper {

    private InvoiceContextHelper() {
    }

    /**
     * Example: fields (invoiceno, amount, foo), where foo is not an entry property, and a row with
     * serialno A, invoiceno 123 and blank amount give {A={invoiceno=123}}. Rows without a serial
     * number, or with no non-blank values, are left out, and a repeated serial number keeps the
     * last row.
     */
    public static Map<String, Map<String, String>> buildInvoiceEntrySnapshot(IDataModel model, String... fieldNames) {
        if (model == null || fieldNames == null || fieldNames.length == 0) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection invoiceEntries;
        try {
            invoiceEntries = model.getEntryEntity("invoiceentry");
        } catch (Exception e) {
            return Collections.emptyMap();
        }
        if (invoiceEntries == null || invoiceEntries.isEmpty()) {
            return Collections.emptyMap();
        }
        DataEntityPropertyCollection properties = invoiceEntries.getDynamicObjectType().getProperties();
        List<String> validFields = new ArrayList<>(fieldNames.length);
        for (String fieldName : fieldNames) {
            if (properties.containsKey(fieldName)) {
                validFields.add(fieldName);
            }
        }
        if (validFields.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, String>> snapshot = new HashMap<>(invoiceEntries.size());
        for (DynamicObject entry : invoiceEntries) {
            String serialNo = entry.getString("serialno");
            if (StringUtils.isBlank(serialNo)) {
                continue;
            }
            Map<String, String> fieldMap = new HashMap<>(validFields.size());
            for (String fieldName : validFields) {
                String val = entry.getString(fieldName);
                if (StringUtils.isNotBlank(val)) {
                    fieldMap.put(fieldName, val);
                }
            }
            if (!fieldMap.isEmpty()) {
                snapshot.put(serialNo, fieldMap);
            }
        }
        return snapshot;
    }
}
