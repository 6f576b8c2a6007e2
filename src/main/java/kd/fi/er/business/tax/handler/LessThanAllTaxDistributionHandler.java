/*
 * Spreads the entire tax of the selected invoice rows over the selected expense rows, in
 * proportion to each row's share of the selected expense total, for expenses that amount to less
 * than the invoices. Nothing is distributed when no invoice row is selected. Rows are processed in
 * ascending id order, and every share but the last is rounded to the row currency's precision. The
 * last row receives the remaining tax, so the shares sum exactly to the invoice tax.
 */
package kd.fi.er.business.tax.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据金额小于发票金额，税额分摊
 *
 */
public class LessThanAllTaxDistributionHandler extends AbstractTaxDistributionHandler {

    public LessThanAllTaxDistributionHandler(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        super(formView, selectExpenseRowIds, selectInvoiceRowIds);
    }

    @Override
    public Map<Long, BigDecimal> handleTaxDistribution() {
        IFormView formView = getFormView();
        IDataModel model = formView.getModel();
        List<DynamicObject> allExpenseEntityEntities = getMappingType().getAllExpenseEntityEntities(model);

        DynamicObjectCollection invEntry = model.getEntryEntity("invoiceentry");
        // Without selected invoice rows there is no tax to spread, so an empty map is returned
        // before any sums are taken.
        if (CollectionUtils.isEmpty(getSelectInvoiceRowIds())) {
            return new HashMap<>(0);
        }

        //发票总金额
        BigDecimal invTotalAmount =
            CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero(
                (BigDecimal)InvoiceUtils2.getFieldValueSum(invEntry, "totalamount", BigDecimal.class,
                    getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        //费用单据金额
        BigDecimal expTotalAmount =
            CollectionUtils.isNotEmpty(getSelectExpenseRowIds()) ? nullToZero(
                (BigDecimal)InvoiceUtils2.getFieldValueSum(allExpenseEntityEntities, getMappingType().amountKey,
                    BigDecimal.class, getSelectExpenseRowIds())) : BigDecimal.ZERO;
        //发票总税额
        BigDecimal invoiceTotalTaxAmount = CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero(
            (BigDecimal)InvoiceUtils2.getFieldValueSum(invEntry, "taxamount_invoice", BigDecimal.class,
                getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, getMappingType().expenseEntityKey);
        //最终是单据id，税额
        Map<Long, BigDecimal> taxDistributeMap = new HashMap<>();
        //已经分摊的税额
        BigDecimal totalDistributedTax = BigDecimal.ZERO;
        // Sorting fixes which row, the one with the highest id, absorbs the rounding remainder.
        List<Long> expenseRowIds = new ArrayList<>(getSelectExpenseRowIds());
        Collections.sort(expenseRowIds);
        int size = expenseRowIds.size();
        for (int i = 0; i < size; i++) {
            Long selectexpenseRowId = expenseRowIds.get(i);
            DetailExpenseModel expenseModel = indexesMap.get(selectexpenseRowId);
            if (expenseModel == null) {
                continue;
            }
            DynamicObject expObject = expenseModel.getDynamicObject();
            if (expObject == null) {
                continue;
            }
            Long expId = (Long)expObject.getPkValue();
            //为了计算精度，需要用单据金额的币种精度
            DynamicObject currency = (DynamicObject)getObjValue(expObject, getMappingType().entryCurrencyKey);
            // Defaults to scale 4 when the row has no currency; otherwise the currency's
            // amtprecision is used.
            int pricePrec = 4;
            if (currency != null) {
                pricePrec = currency.getInt("amtprecision");
            }
            // 本次的单据金额
            BigDecimal expAmount = nullToZero((BigDecimal)getObjValue(expObject, getMappingType().amountKey));
            // 计算本次税额
            BigDecimal expTaxAmount;
            // Example: invoice tax 13 and two rows of 60 and 40 (expense total 100) at precision
            // 2. The first gets 13*60/100 = 7.80 and the last 13 - 7.80 = 5.20, so all 13 is
            // assigned even though the invoice total is larger.
            if (i == size - 1) {
                expTaxAmount = invoiceTotalTaxAmount.subtract(totalDistributedTax);
            } else {
                // The divisor is the expense total, not the invoice total; a zero expense total
                // makes divide throw ArithmeticException for any row before the last.
                expTaxAmount = invoiceTotalTaxAmount.multiply(expAmount).divide(expTotalAmount, pricePrec, RoundingMode.HALF_UP);
                totalDistributedTax = totalDistributedTax.add(expTaxAmount);
            }
            // Keyed by the expense entry's primary key; rows missing from indexesMap or without an
            // object get no entry.
            taxDistributeMap.put(expId, expTaxAmount);
        }
        return taxDistributeMap;
    }

}
