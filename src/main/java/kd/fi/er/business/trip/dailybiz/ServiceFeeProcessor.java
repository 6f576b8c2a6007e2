/*
 * Adjusts expense entries when ticket service fees are split out, and supplies the lookups that
 * work needs. getCompanyId and isServiceFeeEnabled decide whether splitting applies to a bill's
 * company. collectExistingServiceOrderNums gathers the order numbers already carried by
 * service-fee entries. adjustEntryAmounts rewrites an entry's tax, total, converted and rate
 * fields, and resolveExchangeRate picks the rate map for converting an order's currency into the
 * target bill's. All methods are static and keep no state between calls.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.ExchangeRateDataKey;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 处理服务费拆分
 */
public class ServiceFeeProcessor {
    private static final Log logger = LogFactory.getLog(ServiceFeeProcessor.class);

    /**
     * Falls back to 0 when the bill has no company, so callers always receive a non-null id.
     */
    public static Long getCompanyId(DynamicObject bill) {
        DynamicObject company = bill.getDynamicObject("company");
        return company == null ? Long.valueOf(0L) : ErCommonUtils.getPk(company);
    }

    /**
     * Splitting counts as enabled only when the company parameter "ticketservicesplit" reads
     * exactly 1.
     */
    public static boolean isServiceFeeEnabled(Long companyId) {
        return SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit") == 1;
    }

    public static List<String> collectExistingServiceOrderNums(DynamicObjectCollection entrys) {
        List<String> list = new ArrayList<>();
        // One ordernum may list several orders separated by commas, e.g. "A1,A2" contributes both
        // A1 and A2. Blank ordernums are skipped before any lookup.
        for (DynamicObject entry : entrys) {
            String orderNum = entry.getString("ordernum");
            if (StringUtils.isNotBlank(orderNum)) {
                Long id = Optional.ofNullable(entry.getDynamicObject("expenseitem")).map(x -> x.getLong("id")).orElse(0L);
                // The key joins the expense item id with the request trace id, so each request
                // loads an item once and requests never share entries. An entry without an expense
                // item is looked up with id 0.
                DynamicObject tripexpenseitem = (DynamicObject) ActionLocalCache.get().get("kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil.TRIPEXPENSEITEM_DYNAMIC_OBJECT_MAP", id + RequestContext.get().getTraceId(), () -> BusinessDataServiceHelper.loadSingleFromCache(id, "er_tripexpenseitem"));
                // Only entries whose expense item's operationtype contains the G operation key are
                // counted.
                if (tripexpenseitem != null && tripexpenseitem.getString("operationtype").contains(AbstractOrderModel.OperationType.G.getKey())) {
                    list.addAll(Arrays.asList(orderNum.split(",")));
                }
            }
        }
        return list;
    }

    public static void adjustEntryAmounts(DynamicObject entry, BigDecimal serviceFee, BigDecimal serviceTax, boolean isAdd, String formId, Map<String, Object> invoiceSetMap, DynamicObject orderBill) {
        BigDecimal taxAmount = entry.getBigDecimal("taxamount");
        BigDecimal totalAmount = entry.getBigDecimal("orientryamount");
        int amountFieldPrecision = AmountUtils.getAmountFieldPrecision(entry, "entryamount");
        // When isAdd is false the stored tax and total stay unchanged, but every dependent field
        // below is still recomputed from them. Example: total 110, tax 10, fee 20, service tax 2
        // gives total 90, tax 8 and net 82.
        if (isAdd) {
            taxAmount = taxAmount.subtract(serviceTax);
            totalAmount = totalAmount.subtract(serviceFee);
        }
        entry.set("taxamount", taxAmount);
        entry.set("approvetax", taxAmount);
        entry.set("deductibletax", entry.getBoolean("offset") ? taxAmount : BigDecimal.ZERO);
        entry.set("orientryamount", totalAmount);
        // The total is converted with the entry's rate and quote type at entryamount's precision,
        // and the same value also fills entryappamount.
        BigDecimal curTotal = AmountUtils.getCurrencyAmount(totalAmount, entry.getBigDecimal("exchangerate"), amountFieldPrecision, entry.getString("detailquotetype"));
        entry.set("entryamount", curTotal);
        entry.set("orientryappamount", totalAmount);
        entry.set("entryappamount", curTotal);
        entry.set("notaxamount", totalAmount.subtract(taxAmount));
        entry.set("price", totalAmount.subtract(taxAmount));
        BigDecimal curPrice = AmountUtils.getCurrencyAmount(totalAmount.subtract(taxAmount), entry.getBigDecimal("exchangerate"), amountFieldPrecision, entry.getString("detailquotetype"));
        entry.set("curprice", curPrice);
        BigDecimal deductrate;
        // A plane bill of order type T takes the refund itinerary rate, another plane bill takes
        // the itinerary rate when it is not "0", and everything else takes the ticket rate.
        // Missing keys count as zero.
        if ("er_planebill".equals(formId) && AbstractOrderModel.OrderType.T.getKey().equals(orderBill.getString("ordertype"))) {
            deductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryRefundDeductrate", BigDecimal.ZERO);
        } else if ("er_planebill".equals(formId) && !"0".equals(invoiceSetMap.getOrDefault("itineraryDeductrate", "0").toString())) {
            deductrate = (BigDecimal) invoiceSetMap.getOrDefault("itineraryDeductrate", BigDecimal.ZERO);
        } else {
            deductrate = (BigDecimal) invoiceSetMap.getOrDefault("ticketDeductrate", BigDecimal.ZERO);
        }
        // Runs after the selection, so a train bill with any nonzero refundamount always ends with
        // a zero rate.
        if ("er_trainbill".equals(formId) && BigDecimal.ZERO.compareTo(orderBill.getBigDecimal("refundamount")) != 0) {
            deductrate = BigDecimal.ZERO;
        }
        // Rates are fractions in the map and percentages on the entry, e.g. 0.09 is stored as 9.
        entry.set("taxrate", deductrate.multiply(new BigDecimal(100)));
        entry.set("serviceamounttax", BigDecimal.ZERO);
    }

    public static Map<String, Object> resolveExchangeRate(Long companyId, DynamicObject orderbill, DynamicObject targetBill, OrderExpenseDetailContext ctx) {
        Map<String, Object> exchangeMap = new HashMap<>();
        // The preloaded rates are keyed by company, commit company (0 if absent), both currencies
        // (-1 if absent) and the target bill's bizdate. A key that was not preloaded yields an
        // empty map.
        if (ctx != null) {
            ExchangeRates exchangeRates = ctx.getExchangeRates();
            Long cosCompanyId = Optional.ofNullable(orderbill.get("expcommitcomnum")).map(ErCommonUtils::getPk).orElse(0L);
            Long currencyId = Optional.ofNullable(orderbill.get("currency")).map(ErCommonUtils::getPk).orElse(-1L);
            Long targetCurrencyId = Optional.ofNullable(targetBill.getDynamicObject("currency")).map(ErCommonUtils::getPk).orElse(-1L);
            ExchangeRateDataKey key = new ExchangeRateDataKey(companyId, cosCompanyId, currencyId, targetCurrencyId, (Date) targetBill.get("bizdate"));
            if (exchangeRates.exist(key)) {
                exchangeMap = exchangeRates.get(key).getExchangeRateMap();
            }
        } else {
            exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, orderbill.get("expcommitcomnum"), ErCommonUtils.getPk(orderbill.get("currency")), ErCommonUtils.getPk(targetBill.getDynamicObject("currency")), null, targetBill.get("bizdate"), 2);
        }
        return exchangeMap;
    }
}
