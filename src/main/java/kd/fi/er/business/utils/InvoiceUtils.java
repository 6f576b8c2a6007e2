/*
 * Links between the invoices and the expense rows of a reimbursement bill, and the text rules of
 * invoice fields. A bill that maps invoices automatically ("automapinvoice") links them through
 * its invoice lines ("invoiceitementry": "invoiceheadentryid" to "itementryid"); otherwise through
 * its manual links ("invoiceandexpense": "invoiceentryid" to "expenseentryid").
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.formplugin.util.OffsetUtils;

public class InvoiceUtils {

    /** Longest texts the invoice fields of an expense row and an invoice row hold. */
    private static final int INVOICE_NO_LENGTH = 255;
    private static final int INVOICE_CODE_LENGTH = 255;
    private static final int VALIDATE_MESSAGE_LENGTH = 500;

    private InvoiceUtils() {
    }

    /** Invoice row id to the ids of the expense rows its lines map to. */
    public static Map<Long, Set<Long>> autoMapItemMappingInfo(DynamicObject bill) {
        return links(bill, "invoiceitementry", "invoiceheadentryid", "itementryid");
    }

    /** Invoice row id to the ids of the expense rows linked to it by hand. */
    public static Map<Long, Set<Long>> nonAutoMapItemMapingInfo(DynamicObject bill) {
        return links(bill, "invoiceandexpense", "invoiceentryid", "expenseentryid");
    }

    /**
     * The invoice-to-expense-row links of the bill, by its mapping mode. A form without invoices
     * of its own (such as a detail page) uses the bill of the page that opened it.
     */
    public static Map<Long, Set<Long>> getInvoiceMappingItemRelation(IFormView view, IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        if (!bill.containsProperty("invoiceentry")) {
            IFormView parent = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parent != null) {
                bill = parent.getModel().getDataEntity(true);
            }
        }
        return mapping(bill);
    }

    /** The invoices linked to any of the expense rows. */
    public static Set<Long> getInvoiceIdsOfItems(DynamicObject bill, Set<Long> itemIds) {
        Set<Long> invoiceIds = new HashSet<>();
        mapping(bill).forEach((invoiceId, items) -> {
            if (items.stream().anyMatch(itemIds::contains)) {
                invoiceIds.add(invoiceId);
            }
        });
        return invoiceIds;
    }

    /** The invoices linked to the expense row. */
    public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseId) {
        Set<Long> ids = new HashSet<>();
        ids.add(expenseId);
        return getInvoiceIdsOfItems(bill, ids);
    }

    private static Map<Long, Set<Long>> mapping(DynamicObject bill) {
        boolean auto = bill.containsProperty("automapinvoice") && bill.getBoolean("automapinvoice");
        return auto ? autoMapItemMappingInfo(bill) : nonAutoMapItemMapingInfo(bill);
    }

    private static Map<Long, Set<Long>> links(DynamicObject bill, String entry, String invoiceField, String itemField) {
        Map<Long, Set<Long>> links = new HashMap<>();
        if (!bill.containsProperty(entry)) {
            return links;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            Long invoiceId = ErCommonUtils.getPk(row.get(invoiceField));
            Long itemId = ErCommonUtils.getPk(row.get(itemField));
            if (invoiceId != null && itemId != null) {
                links.computeIfAbsent(invoiceId, k -> new HashSet<>()).add(itemId);
            }
        }
        return links;
    }

    /** Comma-joined invoice numbers cut to the field length, whole numbers only. */
    public static String getLimitedInvoiceNo(String invoiceNos) {
        return limitList(invoiceNos, INVOICE_NO_LENGTH);
    }

    /** Comma-joined invoice codes cut to the field length, whole codes only. */
    public static String getLimitedInvoiceCode(String invoiceCodes) {
        return limitList(invoiceCodes, INVOICE_CODE_LENGTH);
    }

    public static String getLimitedValidateMessage(String message) {
        if (message == null || message.length() <= VALIDATE_MESSAGE_LENGTH) {
            return message;
        }
        return message.substring(0, VALIDATE_MESSAGE_LENGTH);
    }

    private static String limitList(String text, int length) {
        if (text == null || text.length() <= length) {
            return text;
        }
        String cut = text.substring(0, length);
        int comma = text.charAt(length) == ',' ? length : cut.lastIndexOf(',');
        return comma > 0 ? cut.substring(0, comma) : cut;
    }

    /**
     * Text as it is compared in item mapping: full-width characters become their half-width
     * forms (for example "（Ａ）" becomes "(A)"), and the ends are trimmed; null becomes "".
     */
    public static String repeatSign(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '\u3000') {
                sb.append(' ');
            } else if (c >= '\uFF01' && c <= '\uFF5E') {
                sb.append((char) (c - 0xFEE0));
            } else if (c == '\u3010') {
                sb.append('[');
            } else if (c == '\u3011') {
                sb.append(']');
            } else {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /**
     * After the row's expense item changed: the row takes the item's tax rate and recomputes its
     * tax, unless invoices are linked to it (their tax stands). A taxpayer that may not deduct gets
     * a zero rate.
     */
    public static void updateTaxWhenItemChange(IFormView view, IDataModel model, BigDecimal taxRate, int row, int parentRow) {
        if (!OffsetUtils.gainInvoiceCount(model.getDataEntity(true), row, parentRow, model, view).isEmpty()) {
            return;
        }
        BigDecimal rate = taxRate == null || !InvoiceOffsetUtils.deductibleOfTaxPayer(model) ? BigDecimal.ZERO : taxRate;
        AmountChangeUtil.setValue(model, "taxrate", rate, row, parentRow);
        AmountChangeUtil.updateTaxAmount(view, row, parentRow, true);
        AmountChangeUtil.updateTripApproveInfo(model, view, parentRow, row, rate.signum() != 0);
    }

    /**
     * After the row's expense item changed: the row is offset when the item is, the taxpayer may
     * deduct, and either its linked invoices are deductible or, without invoices, the company lets
     * rows added by hand be offset; the deductible tax then follows.
     */
    public static void updateOffsetWhenItemChange(InvoiceBillMappingType mappingType, IFormView view, IDataModel model,
            Boolean itemOffset, int row, int parentRow) {
        if (mappingType == null || !ErCommonUtils.hasProperties(model, mappingType.offsetKey)) {
            return;
        }
        boolean offset = Boolean.TRUE.equals(itemOffset) && InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        if (offset) {
            Set<Long> invoiceIds = OffsetUtils.gainInvoiceCount(model.getDataEntity(true), row, parentRow, model, view);
            offset = invoiceIds.isEmpty()
                    ? SystemParamterUtil.manuallyaddexpenseoffset(ErCommonUtils.getPk(model.getValue(mappingType.companyKey)))
                    : InvoiceOffsetUtils.isInvoiceOffset(model, invoiceIds);
        }
        AmountChangeUtil.setValue(model, mappingType.offsetKey, offset, row, parentRow);
        OffsetUtils.updateDeductibleTax(view, row, parentRow, false, mappingType.offsetKey, mappingType);
    }
}
