/*
 * Maps each configured comparison key to a function that reduces an invoice item to a string, so
 * two items count as equal on that field when their strings match. The static keyToValue table is
 * filled once from values() and lets of resolve a key to its constant. getFiledValue then applies
 * that constant's extractor to an InvoiceItemEntryBO.
 */
package kd.fi.er.business.invoicecloud.v2.mergerule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 字段相同项
 */
public enum EqualFiledCalc {

    INVOICE_EQUAL("invoiceequal", item -> item.getInvoiceEntryBO().getSerialNo()),
    GOODCODE_EQUAL("goodcodeequal", item -> item.getGoodsCode()),
    GOODNAME_EQUAL("goodnameequal", item -> item.getGoodsName()),
    /**
     * Scales the rate to a whole percentage with banker's rounding: 0.13 becomes "13", and 0.065
     * gives 6.5, which rounds to "6".
     */
    TAXRATE_EQUAL("taxrateequal", item -> item.getInvoiceItemTaxRate().multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString()),
    TAXNUM_EQUAL("taxnumequal", item -> item.getInvoiceEntryBO().getBuyerTaxNo()),
    BUYER_NAME_EQUAL("buyernameequal", item -> item.getInvoiceEntryBO().getBuyerOrgName()),
    SALER_NAME_EQUAL("salernameequal", item -> item.getInvoiceEntryBO().getMakeOutCompanyName()),
    PASSENGER_EQUAL("passengerequal", item -> item.getInvoiceEntryBO().getPassengerName()),
    /**
     * Items without an expense item all produce "0" and therefore match each other.
     */
    ITEM_EQUAL("itemequal", item -> item.getExpenseItemId() == null ? "0" : item.getExpenseItemId().toString()),

    /**
     * Only year and month count, so the 3rd and 28th of the same month match; items with no date
     * all produce "null" and match each other.
     */
    INVOICEDATE_EQUAL("invoicedateequal",item -> {
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM") : "null";
    }),
    INVOICEDATEDETAIL_EQUAL("invoicedatedetailequal",item -> {
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM-dd") : "null";
    }),
    /**
     * The global ErStdConfig switch decides whether the item's own offset or the invoice cloud
     * offset is compared.
     */
    OFFSET_EQUAL("offsetequal", item -> ErStdConfig.getInvoicesCredits() ? String.valueOf(item.getInvoiceItemOffset()) : String.valueOf(item.getInvoiceCloudOffset())),
    FROM_EQUAL("fromequal", item -> item.getInvoiceEntryBO().getFrom()),
    TO_EQUAL("toequal", item -> item.getInvoiceEntryBO().getTo()),
    AMOUNT_EQUAL("amountequal", item -> item.getTotalAmount().toString()),
    SEATGRADE_EQUAL("seatgradequal", item -> item.getInvoiceEntryBO().getSeatGrade()),
    CURRENCY_EQUAL("currencyequal", item -> String.valueOf(item.getInvoiceEntryBO().getInvoiceCurrencyId())),
    /**
     * A null or blank station becomes "", so both match each other.
     */
    TRIP_STATION("tripstationequal",item -> {
        String station = item.getInvoiceEntryBO().getInvoiceTripStation();
        return StringUtils.defaultIfBlank(station, "");
    }),
    /**
     * The date is compared only for goods names containing 运输服务; every other item returns "", so
     * all of them match regardless of date.
     */
    SAME_TRANSPORT_DATE("sametransportdate",item -> {
        String goodsName = item.getGoodsName();
        boolean match = goodsName != null && goodsName.contains("运输服务");
        if(match){
           Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
            return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM-dd") : "";
        }
        return "";
    }),
    REIMDATE_EQUAL("reimdateequal",item -> {
        Date invoiceDate = item.getReimDate();
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM") : "null";
    })
    ;

    private String key;
    private Function<InvoiceItemEntryBO, String> func;
    /**
     * Filled in the static block below, which runs after all constants exist; a duplicate key
     * would let the later constant overwrite the earlier one.
     */
    private static final Map<String, EqualFiledCalc> keyToValue = new HashMap<>();

    static {
        for (EqualFiledCalc operatorSymbol : values()) {
            keyToValue.put(operatorSymbol.key, operatorSymbol);
        }
    }

    EqualFiledCalc(String key, Function<InvoiceItemEntryBO, String> func) {
        this.key = key;
        this.func = func;
    }

    public String getFiledValue(InvoiceItemEntryBO invoiceItemEntryBO) {
        return func.apply(invoiceItemEntryBO);
    }

    /**
     * Returns null for an unknown or null key, so callers must check before calling getFiledValue.
     */
    public static EqualFiledCalc of(String key) {
        return keyToValue.get(key);
    }
}
