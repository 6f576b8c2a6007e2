/*
 * Keeps the amounts of an expense row in step when one of them changes: tax from the amount and
 * rate, approved tax, untaxed approved price, input tax transferred out, trip totals and the
 * amount left to pay after loans are cleared.
 *
 * Taxes are taken out of tax-inclusive amounts: (amount - airport construction fee) x rate / (1 +
 * rate), with the rate held as a percentage and the result rounded half-even to the row currency's
 * precision. Rows of trip bills sit under a trip card and are addressed by row and parent row;
 * rows of other bills by row alone.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;

import org.apache.commons.lang3.StringUtils;

public class AmountChangeUtil {

    private AmountChangeUtil() {
    }

    /** The sum of the field over the rows; rows without a value count as zero. */
    public static BigDecimal sumAmountBy(Iterable<DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (rows != null) {
            for (DynamicObject row : rows) {
                Object value = row.get(field);
                if (value instanceof BigDecimal) {
                    sum = sum.add((BigDecimal) value);
                } else if (value instanceof Number) {
                    sum = sum.add(new BigDecimal(value.toString()));
                }
            }
        }
        return sum;
    }

    /**
     * The untaxed approved amount: the approved amount less the deductible tax when the approved
     * tax formula is "1", else less the approved tax.
     */
    public static BigDecimal getNoTaxAmount(BigDecimal approveAmount, BigDecimal deductibleTax, BigDecimal approveTax) {
        BigDecimal amount = zeroIfNull(approveAmount);
        if (StringUtils.equals(ErStdConfig.getApproveTaxFormulaType(), "1")) {
            return amount.subtract(zeroIfNull(deductibleTax));
        }
        return amount.subtract(zeroIfNull(approveTax));
    }

    /**
     * Quote type ("quoteType") and rate ("exchangeRate") from the row currency to the bill's local
     * currency, for the bill's company, cost company and date; type tells the kind of row.
     */
    public static Map<String, Object> getCurrentEntryExchangeRate(Long currencyId, IDataModel model, DynamicObject row, int type) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        Object costCompany = model.getProperty("costcompany") == null ? null : model.getValue("costcompany");
        Long localCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, currencyId, localCurrencyId, row,
                model.getValue("bizdate"), type);
    }

    /**
     * Recomputes the row's tax from its amount and rate (when recalculate is set) and its untaxed
     * amount as amount less tax.
     */
    public static void updateTaxAmount(IFormView view, int row, int parentRow, boolean recalculate) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType keys = ErEntityTypeUtils.getInvoiceMappingType(view);
        if (keys == null) {
            return;
        }
        BigDecimal amount = decimal(model, keys.amountKey, row, parentRow);
        BigDecimal tax = decimal(model, keys.taxAmountKey, row, parentRow);
        if (recalculate) {
            tax = taxOf(model, keys, amount, row, parentRow);
            setValue(model, keys.taxAmountKey, tax, row, parentRow);
        }
        if (ErCommonUtils.hasProperties(model, keys.noTaxAmountKey)) {
            setValue(model, keys.noTaxAmountKey, amount.subtract(tax), row, parentRow);
        }
    }

    /**
     * After the approved amount of a trip row changed: the approved tax follows from the approved
     * amount and rate (the row's tax when all is approved, zero without a rate).
     */
    public static void updateTripApproveInfo(IDataModel model, IFormView view, int parentRow, int row, boolean hasTaxRate) {
        InvoiceBillMappingType keys = ErEntityTypeUtils.getInvoiceMappingType(view);
        if (keys == null || !ErCommonUtils.hasProperties(model, keys.approveTaxKey)) {
            return;
        }
        BigDecimal approveTax = BigDecimal.ZERO;
        if (hasTaxRate) {
            BigDecimal amount = decimal(model, keys.amountKey, row, parentRow);
            BigDecimal approveAmount = decimal(model, keys.approveAmountKey, row, parentRow);
            approveTax = approveAmount.compareTo(amount) == 0 ? decimal(model, keys.taxAmountKey, row, parentRow)
                    : taxOf(model, keys, approveAmount, row, parentRow);
        }
        setValue(model, keys.approveTaxKey, approveTax, row, parentRow);
    }

    /**
     * Sets the row's untaxed approved price ("price") from its approved amount, deductible tax and
     * approved tax, and its local value ("curprice") through the row's rate and quote type,
     * rounded to the precision of the currency in currencyField.
     */
    public static void updatePrice(IDataModel model, IFormView view, String entryName, String approveAmountField, int row,
            int parentRow, String currencyField, ChangeField changeField) {
        if (!ErCommonUtils.hasProperties(model, "price")) {
            return;
        }
        BigDecimal price = getNoTaxAmount(decimal(model, approveAmountField, row, parentRow),
                decimal(model, "deductibletax", row, parentRow), decimal(model, "approvetax", row, parentRow));
        setValue(model, "price", price, row, parentRow);
        if (!ErCommonUtils.hasProperties(model, "curprice")) {
            return;
        }
        BigDecimal rate = decimal(model, "exchangerate", row, parentRow);
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        String quoteField = ErCommonUtils.hasProperties(model, "detailquotetype") ? "detailquotetype" : "expquotetype";
        Object quoteType = ErCommonUtils.hasProperties(model, quoteField) ? value(model, quoteField, row, parentRow) : null;
        int precision = precision(model, currencyField, row, parentRow);
        BigDecimal curPrice = AmountUtils.getCurrencyAmount(price, rate, precision, "1".equals(quoteType) ? "1" : "0");
        setValue(model, "curprice", curPrice, row, parentRow);
    }

    /** Recomputes the input tax transferred out ("iteminoutamount") of the row; see inOutAmount. */
    public static void updateInOutAmount(IDataModel model, int row, int parentRow, ChangeField changeField) {
        if (!ErCommonUtils.hasProperties(model, "iteminoutamount")) {
            return;
        }
        BigDecimal out = inOutAmount(decimal(model, "taxamount", row, parentRow),
                decimal(model, "approvetax", row, parentRow), decimal(model, "deductibletax", row, parentRow));
        setValue(model, "iteminoutamount", out, row, parentRow);
    }

    public static void updateInOutAmount(DynamicObject row, DynamicObject costCompany, DynamicObject company,
            ChangeField changeField) {
        if (!row.containsProperty("iteminoutamount")) {
            return;
        }
        row.set("iteminoutamount", inOutAmount(row.getBigDecimal("taxamount"), row.getBigDecimal("approvetax"),
                row.getBigDecimal("deductibletax")));
    }

    /**
     * The tax that cannot be deducted: the tax (transfer-out formula "1") or the approved tax,
     * less the deductible tax, never below zero.
     */
    static BigDecimal inOutAmount(BigDecimal tax, BigDecimal approveTax, BigDecimal deductibleTax) {
        BigDecimal base = StringUtils.equalsIgnoreCase(ErStdConfig.get("transferouttax.formula"), "1") ? tax : approveTax;
        BigDecimal out = zeroIfNull(base).subtract(zeroIfNull(deductibleTax));
        return out.signum() < 0 ? BigDecimal.ZERO : out;
    }

    /**
     * The amount left to pay after loans are cleared: the approved amount less the cleared loan
     * amounts (both in local currency), written to the payee row when the bill has a single payee.
     */
    public static void refreshPayAmount(IFormView view, IDataModel model, String loanCheckType) {
        BigDecimal approved = ErCommonUtils.hasProperties(model, "approveamount")
                ? zeroIfNull((BigDecimal) model.getValue("approveamount")) : BigDecimal.ZERO;
        BigDecimal cleared = ErCommonUtils.hasProperties(model, "loanclearamount")
                ? sumAmountBy(model.getEntryEntity("clearloanentry"), "loanclearamount") : BigDecimal.ZERO;
        BigDecimal payable = approved.subtract(cleared);
        if (payable.signum() < 0) {
            payable = BigDecimal.ZERO;
        }
        if (ErCommonUtils.hasProperties(model, "receiveamount") && model.getEntryRowCount("accountentry") == 1) {
            model.setValue("receiveamount", payable, 0);
            view.updateView("receiveamount", 0);
        }
    }

    private static BigDecimal taxOf(IDataModel model, InvoiceBillMappingType keys, BigDecimal amount, int row, int parentRow) {
        BigDecimal rate = decimal(model, "taxrate", row, parentRow).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        BigDecimal fee = ErCommonUtils.hasProperties(model, keys.airportConsFeeKey)
                ? decimal(model, keys.airportConsFeeKey, row, parentRow) : BigDecimal.ZERO;
        int precision = precision(model, keys.entryCurrencyKey, row, parentRow);
        return amount.subtract(fee).multiply(rate).divide(BigDecimal.ONE.add(rate), precision, RoundingMode.HALF_EVEN);
    }

    private static int precision(IDataModel model, String currencyField, int row, int parentRow) {
        Object currency = isHeadField(model, currencyField) ? model.getValue(currencyField)
                : value(model, currencyField, row, parentRow);
        if (currency instanceof DynamicObject && ((DynamicObject) currency).containsProperty("amtprecision")) {
            return ((DynamicObject) currency).getInt("amtprecision");
        }
        return 2;
    }

    private static boolean isHeadField(IDataModel model, String field) {
        return model.getDataEntity().getDynamicObjectType().getProperty(field) != null;
    }

    /** A row value; trip bills address detail rows inside their trip card. */
    static Object value(IDataModel model, String field, int row, int parentRow) {
        return isNested(model, parentRow) ? model.getValue(field, row, parentRow) : model.getValue(field, row);
    }

    static BigDecimal decimal(IDataModel model, String field, int row, int parentRow) {
        Object value = field == null ? null : value(model, field, row, parentRow);
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    static void setValue(IDataModel model, String field, Object value, int row, int parentRow) {
        if (isNested(model, parentRow)) {
            model.setValue(field, value, row, parentRow);
        } else {
            model.setValue(field, value, row);
        }
    }

    private static boolean isNested(IDataModel model, int parentRow) {
        return parentRow >= 0 && model.getProperty("tripentry") != null;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
