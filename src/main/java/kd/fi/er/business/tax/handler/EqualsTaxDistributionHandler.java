/*
 * Splits the tax of the selected invoice rows over the selected expense rows, in proportion to
 * each row's amount against the invoice total, for the case where both totals match.
 * beforeHandleTaxDistribution runs first and cancels the event when the selected expense amount
 * differs from the selected invoice total. handleTaxDistribution then walks the selected expense
 * rows in ascending id order. It rounds every share but the last, and gives the last row whatever
 * tax remains so the shares add up exactly to the invoice tax.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.tax.model.BeforeHandleEvent;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.utils.DetailExpenseModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据金额等于发票金额，税额分摊
 *
 */
public class EqualsTaxDistributionHandler extends AbstractTaxDistributionHandler {

    public EqualsTaxDistributionHandler(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        super(formView, selectExpenseRowIds, selectInvoiceRowIds);
    }

    @Override
    public void beforeHandleTaxDistribution(BeforeHandleEvent event) {
        // The parent check runs first; this override only adds the amount-equality rule on top of
        // it.
        super.beforeHandleTaxDistribution(event);
        IFormView formView = getFormView();
        IDataModel model = formView.getModel();
        DynamicObjectCollection invEntry = model.getEntryEntity("invoiceentry");
        List<DynamicObject> expEntry = getMappingType().getAllExpenseEntityEntities(model);
        //费用单据金额
        BigDecimal expTotalAmount =
            CollectionUtils.isNotEmpty(getSelectExpenseRowIds()) ? nullToZero(
                (BigDecimal)InvoiceUtils2.getFieldValueSum(expEntry, getMappingType().amountKey, BigDecimal.class,
                    getSelectExpenseRowIds())) : BigDecimal.ZERO;
        //发票总金额
        BigDecimal invTotalAmount =
            CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero(
                (BigDecimal)InvoiceUtils2.getFieldValueSum(invEntry, "totalamount", BigDecimal.class,
                    getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        // compareTo ignores scale, so 100.00 and 100.0 count as equal; an empty selection on
        // either side sums to zero, so two empty selections pass the check.
        if (expTotalAmount.compareTo(invTotalAmount) != 0) {
            event.setMsg(ResManager.loadKDString("税额分摊规则检查不通过，不进行税额分摊。", "ER-D-647584", "fi-er-business"));
            // The event is flagged cancelled with a tip-level message, not an error level.
            event.setErrLevel("tip");
            event.setCancel(true);
        }
    }

    @Override
    public Map<Long, BigDecimal> handleTaxDistribution() {
        IFormView formView = getFormView();
        IDataModel model = formView.getModel();
        DynamicObjectCollection invEntry = model.getEntryEntity("invoiceentry");
        //发票总金额
        BigDecimal invTotalAmount =
            CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero(
                (BigDecimal)InvoiceUtils2.getFieldValueSum(invEntry, "totalamount", BigDecimal.class,
                    getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        //发票总税额
        BigDecimal invoiceTaxAmount = CollectionUtils.isNotEmpty(getSelectInvoiceRowIds()) ? nullToZero(
            (BigDecimal)InvoiceUtils2.getFieldValueSum(invEntry, "taxamount_invoice", BigDecimal.class,
                getSelectInvoiceRowIds())) : BigDecimal.ZERO;
        Map<Long, DetailExpenseModel> indexesMap = InvoiceUtils2.getIndexesMap(model, getMappingType().expenseEntityKey);
        //最终是单据id，税额
        Map<Long, BigDecimal> taxDistributeMap = new HashMap<>();
        //已经分摊的税额
        BigDecimal totalDistributedTax = BigDecimal.ZERO;
        // Copying and sorting the ids gives a fixed order, so the row with the highest id always
        // absorbs the rounding remainder.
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
            // Scale 4 applies when the expense row has no currency; otherwise the currency's
            // amtprecision sets the rounding scale of each share.
            int amtprecision = 4;
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }
            // 本次的单据金额
            BigDecimal expAmount = nullToZero((BigDecimal)getObjValue(expObject, getMappingType().amountKey));
            // BigDecimal.divide throws ArithmeticException on a zero divisor, so every row before
            // the last needs a non-zero invoice total.
            BigDecimal expTaxAmount;
            // Example: tax 10.00, invoice total 300 and three rows of 100 at precision 2. The
            // first two get 10*100/300 = 3.33 each, 6.66 is distributed, and the last gets 10.00 -
            // 6.66 = 3.34. The remainder is not rounded again.
            if (i == size - 1) {
                // 最后一行取剩余税额，避免尾差
                expTaxAmount = invoiceTaxAmount.subtract(totalDistributedTax);
            } else {
                // 计算本次税额
                expTaxAmount =
                    invoiceTaxAmount.multiply(expAmount).divide(invTotalAmount, amtprecision, RoundingMode.HALF_UP);
                totalDistributedTax = totalDistributedTax.add(expTaxAmount);
            }
            // Keyed by the expense entry's primary key; rows missing from indexesMap or without an
            // object get no entry.
            taxDistributeMap.put(expId, expTaxAmount);
        }
        return taxDistributeMap;
    }

}
