/*
 * Distributes only the part of the invoice tax that matches the expense amount. The selected
 * invoice tax is first scaled by the ratio of the selected expense total to the selected invoice
 * total. That reduced tax is then split over the selected expense rows by each row's share of the
 * expense total. Rows are handled in ascending id order, and every share but the last is rounded
 * to the row currency's precision. The last row takes the remainder, so the shares add up to the
 * scaled tax.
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
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 按单据金额占发票金额的比例，税额分摊
 *
 */
public class LessThanPartOfTaxDistributionHandler extends AbstractTaxDistributionHandler {

    public LessThanPartOfTaxDistributionHandler(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        super(formView, selectExpenseRowIds, selectInvoiceRowIds);
    }

    @Override
    public Map<Long, BigDecimal> handleTaxDistribution() {
        IFormView formView = getFormView();
        IDataModel model = formView.getModel();
        List<DynamicObject> allExpenseEntityEntities = getMappingType().getAllExpenseEntityEntities(model);
        DynamicObjectCollection invEntry = model.getEntryEntity("invoiceentry");

        //发票总金额
        BigDecimal invTotalAmount = CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero((BigDecimal) InvoiceUtils2.getFieldValueSum(invEntry, "totalamount", BigDecimal.class, getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        //费用单据金额
        BigDecimal expTotalAmount = CollectionUtils.isNotEmpty(getSelectExpenseRowIds()) ? nullToZero((BigDecimal) InvoiceUtils2.getFieldValueSum(allExpenseEntityEntities, getMappingType().amountKey, BigDecimal.class, getSelectExpenseRowIds())) : BigDecimal.ZERO;

        // Both totals serve as divisors below, so a zero on either side, including an empty
        // selection, returns an empty map instead of dividing by zero.
        if (invTotalAmount.compareTo(BigDecimal.ZERO) == 0 || expTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
            return new HashMap<>(0);
        }
        //发票总税额
        BigDecimal invoiceTotalTaxAmount = CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero((BigDecimal) InvoiceUtils2.getFieldValueSum(invEntry, "taxamount_invoice", BigDecimal.class, getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        //按单据金额占发票金额的比例折算待分摊税额
        invoiceTotalTaxAmount = invoiceTotalTaxAmount.multiply(expTotalAmount).divide(invTotalAmount, 8, RoundingMode.HALF_UP);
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
            if (expenseModel == null) continue;
            DynamicObject expObject = expenseModel.getDynamicObject();
            if (expObject == null) continue;

            Long expId = ErCommonUtils.getPk(expObject.getPkValue());
            //为了计算精度，需要用单据金额的币种精度
            DynamicObject currency = (DynamicObject) getObjValue(expObject, getMappingType().entryCurrencyKey);
            // Defaults to scale 4 when the row has no currency; otherwise the currency's
            // amtprecision is used.
            int amtprecision = 4;
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }

            // 本次的单据金额
            BigDecimal expAmount = nullToZero((BigDecimal) getObjValue(expObject, getMappingType().amountKey));
            BigDecimal expTaxAmount;
            // Example: invoice total 200 with tax 26 and rows of 60 and 40 at precision 2. The
            // scaled tax is 26*100/200 = 13.00000000, and the first row gets 13*60/100 = 7.80. The
            // last gets 5.20000000, because the remainder keeps the scale 8 used when scaling.
            if (i == size - 1) {
                expTaxAmount = invoiceTotalTaxAmount.subtract(totalDistributedTax);
            } else {
                expTaxAmount = invoiceTotalTaxAmount.multiply(expAmount).divide(expTotalAmount, amtprecision, RoundingMode.HALF_UP);
                totalDistributedTax = totalDistributedTax.add(expTaxAmount);
            }
            // The key comes from ErCommonUtils.getPk on the entry's primary key; rows missing from
            // indexesMap or without an object get no entry.
            taxDistributeMap.put(expId, expTaxAmount);
        }
        return taxDistributeMap;
    }

}
