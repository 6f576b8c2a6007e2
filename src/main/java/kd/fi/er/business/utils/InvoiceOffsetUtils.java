/*
 * Input-tax deduction of the invoices on a reimbursement bill. An invoice line
 * ("invoiceitementry") is deductible by its own flag ("invoiceitemoffset") when the invoice
 * credits setting is on, else by the invoice cloud's flag ("invoicecloudoffset"); an invoice is
 * deductible when any of its lines is.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.formplugin.util.OffsetUtils;

public class InvoiceOffsetUtils {

    private InvoiceOffsetUtils() {
    }

    /** Whether the taxpayer of the bill (its cost-bearing company) may deduct input tax. */
    public static boolean deductibleOfTaxPayer(DynamicObject bill) {
        return KingdeeInvoiceCloudConfig.getDeductibleOfTaxPayer(KingdeeInvoiceCloudConfig.getCostCompanyId(bill));
    }

    public static boolean deductibleOfTaxPayer(IDataModel model) {
        return deductibleOfTaxPayer(model.getDataEntity());
    }

    public static boolean getInvoiceOffset(Stream<DynamicObject> invoiceLines) {
        String flag = offsetFlag();
        return invoiceLines.anyMatch(line -> line.containsProperty(flag) && line.getBoolean(flag));
    }

    /** The deductible lines among the invoice lines. */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> invoiceLines) {
        String flag = offsetFlag();
        return invoiceLines.filter(line -> line.containsProperty(flag) && line.getBoolean(flag));
    }

    /**
     * Whether any of the invoices (invoice row ids) is deductible; invoices without lines count
     * by their own row flag ("offset_invoice").
     */
    public static boolean isInvoiceOffset(IDataModel model, Set<Long> invoiceIds) {
        List<DynamicObject> lines = model.getProperty("invoiceitementry") == null ? List.of()
                : model.getEntryEntity("invoiceitementry").stream()
                        .filter(line -> invoiceIds.contains(line.getLong("invoiceheadentryid")))
                        .collect(Collectors.toList());
        if (!lines.isEmpty() && getInvoiceOffset(lines.stream())) {
            return true;
        }
        Set<Long> invoicesWithLines = lines.stream().map(line -> line.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());
        return model.getProperty("invoiceentry") != null && model.getEntryEntity("invoiceentry").stream()
                .filter(invoice -> invoiceIds.contains(ErCommonUtils.getPk(invoice)))
                .filter(invoice -> !invoicesWithLines.contains(ErCommonUtils.getPk(invoice)))
                .anyMatch(invoice -> invoice.getBoolean("offset_invoice"));
    }

    /**
     * Writes the row's offset state to its linked invoice rows: the deductible tax as the
     * invoice's offset amount and the transferred-out tax as the invoice's transfer-out amount.
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int row, int parentRow) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType keys = ErEntityTypeUtils.getInvoiceMappingType(view);
        if (keys == null || model.getProperty("invoiceentry") == null
                || !ErCommonUtils.hasProperties(model, keys.offsetKey, keys.deductibleTaxKey)) {
            return;
        }
        boolean offset = Boolean.TRUE.equals(AmountChangeUtil.value(model, keys.offsetKey, row, parentRow));
        BigDecimal deductibleTax = AmountChangeUtil.decimal(model, keys.deductibleTaxKey, row, parentRow);
        OffsetUtils.updateInvoiceOffsetAmount(row, parentRow, offset, deductibleTax, view);
        if (ErCommonUtils.hasProperties(model, keys.inOutAmountKey)) {
            OffsetUtils.updateInvoiceOutAmount(row, parentRow,
                    AmountChangeUtil.decimal(model, keys.inOutAmountKey, row, parentRow), view);
        }
    }

    private static String offsetFlag() {
        return ErStdConfig.getInvoicesCredits() ? "invoiceitemoffset" : "invoicecloudoffset";
    }
}
