/*
 * Reads the invoice settings of a travel supplier: the rows of the entry invoicesetentity on the
 * supplier's er_biz_info record (number = the supplier). A row says, for one business type
 * (operationtype) and service item (serviceitem, see Serviceitem), which invoice type the supplier
 * issues (invoicetype), its tax rate as a fraction (deductrate, e.g. 0.06) and whether its tax may
 * be deducted (isdeductible).
 */
package kd.fi.er.business.servicehelper.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GenerateInvoicerAssistant {

    private static final String ENTRY = "invoicesetentity";
    private static final String[] FIELDS = {"operationtype", "serviceitem", "invoicetype", "deductrate", "isdeductible"};

    private GenerateInvoicerAssistant() {
    }

    /**
     * One map per setting row, its fields as text ("true"/"false", "0.06"); a field without a
     * value is left out. Only the rows of operationType when it is not null. Empty when the
     * supplier has no settings.
     */
    public static List<Map<String, String>> getInvoiceSetting(String server, String operationType) {
        List<Map<String, String>> settings = new ArrayList<>();
        if (StringUtils.isBlank(server)) {
            return settings;
        }
        StringBuilder selector = new StringBuilder();
        for (String field : FIELDS) {
            selector.append(selector.length() == 0 ? "" : ",").append(ENTRY).append('.').append(field).append(' ').append(field);
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("number", "=", server));
        if (operationType != null) {
            filters.add(new QFilter(ENTRY + ".operationtype", "=", operationType));
        }
        for (DynamicObject row : QueryServiceHelper.query("er_biz_info", selector.toString(), filters.toArray(new QFilter[0]))) {
            if (StringUtils.isBlank(row.getString("operationtype"))) {
                continue;
            }
            Map<String, String> setting = new HashMap<>(8);
            for (String field : FIELDS) {
                Object value = row.get(field);
                if (value != null) {
                    setting.put(field, value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
                }
            }
            settings.add(setting);
        }
        return settings;
    }
}
