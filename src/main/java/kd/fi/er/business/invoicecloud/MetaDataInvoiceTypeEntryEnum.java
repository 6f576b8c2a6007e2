/*
 * The invoice type drop-down fields of each reimbursement bill: the invoice row's type and the
 * expense row's invoice type, by the bill's (PC) entity id.
 */
package kd.fi.er.business.invoicecloud;

import java.util.ArrayList;
import java.util.List;

public enum MetaDataInvoiceTypeEntryEnum {
    DAILY_INVOICE("er_dailyreimbursebill", "invoicetype"),
    DAILY_EXPENSE("er_dailyreimbursebill", "invoicetypeitem"),
    PUBLIC_INVOICE("er_publicreimbursebill", "invoicetype"),
    PUBLIC_EXPENSE("er_publicreimbursebill", "invoicetypeitem"),
    TRIP_INVOICE("er_tripreimbursebill", "invoicetype"),
    TRIP_EXPENSE("er_tripreimbursebill", "invoicetypeitem"),
    CARDGRID_TRIP_INVOICE("er_tripreimburse_cardgrid", "invoicetype"),
    CARDGRID_TRIP_EXPENSE("er_tripreimburse_cardgrid", "invoicetypeitem");

    private final String entityId;
    private final String fieldName;

    MetaDataInvoiceTypeEntryEnum(String entityId, String fieldName) {
        this.entityId = entityId;
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The invoice type fields of the entity; empty for an entity without any.
     */
    public static List<MetaDataInvoiceTypeEntryEnum> getInvoiceTypeNode(String entityId) {
        List<MetaDataInvoiceTypeEntryEnum> nodes = new ArrayList<>();
        for (MetaDataInvoiceTypeEntryEnum node : values()) {
            if (node.entityId.equals(entityId)) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
