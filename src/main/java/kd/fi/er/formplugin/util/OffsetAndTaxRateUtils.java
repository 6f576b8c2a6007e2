/*
 * Fills in the tax and deduction fields on each expense-detail row of a bill, changing the rows in
 * place. For each row it takes the tax rate from the expense item, computes tax amounts when the
 * row has no rate yet, and decides the offset flag from the bill, company and invoice settings. It
 * then refreshes amounts through AmountChangeUtil and computes the untaxed approved price and its
 * local-currency value. The company-level offset setting is read once before the loop and shared
 * by all rows.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 费用明细抵扣标识与税率设置工具类
 */
public class OffsetAndTaxRateUtils {

    /**
     * 设置抵扣和税率
     */
    public static void setOffsetAndTaxRate(DynamicObject targetBill) {
        DynamicObject company = targetBill.getDynamicObject("company");
        DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
        //判断是否配置了手工新增费用抵扣
        boolean configOffset = false;
        // Tells whether the bill's taxpayer can deduct input tax; when false, every row's rate is
        // treated as zero and no row can be offset.
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);

        if (company != null) {
            Long companyId = (Long)company.getPkValue();
            // Without a company the manual-offset setting stays false, so rows can only become
            // offset through the invoice branch below.
            configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        }

        DynamicObjectCollection expenseentryentity = targetBill.getDynamicObjectCollection("expenseentryentity");
        for (DynamicObject expenseEntry : expenseentryentity) {
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
            if (expenseitem == null) {
                // Rows without an expense item are left untouched.
                continue;
            }
            BigDecimal expenseTaxrate = expenseitem.getBigDecimal("taxrate");
            if (!isOrgOffset) {
                expenseTaxrate = BigDecimal.ZERO;
            }
            //税率标准转换
            BigDecimal computeTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            //费用项目是否抵扣
            boolean expenseOffset = expenseitem.getBoolean("offset");
            //审批金额
            BigDecimal expeapproveAmount = (BigDecimal)expenseEntry.get("expeapproveamount");
            //币别精度
            DynamicObject expenseCurrencyDO = expenseEntry.getDynamicObject("entrycurrency");
            if (expenseCurrencyDO == null) {
                // A row without a currency stops the whole method with an error, and rows already
                // processed keep their changes.
                throw new KDBizException(ResManager.loadKDString("费用明细的币种为空，请检查转换路线是否映射币种。", "EXP-E-868854", "fi-er-business", new Object[0]));
            }
            int precision = expenseCurrencyDO.getInt("amtprecision");
            //汇率
            BigDecimal exchangeRate = expenseEntry.getBigDecimal("exchangerate");
            //费用项目有税率且明细行未设置税率时，计算税额
            if (!(expenseTaxrate.compareTo(BigDecimal.ZERO) == 0) && (expenseEntry.getBigDecimal("taxrate") == null
                    || (expenseEntry.getBigDecimal("taxrate").compareTo(BigDecimal.ZERO) == 0))) {
                //费用金额
                BigDecimal expenseAmount = expenseEntry.getBigDecimal("expenseamount");
                //机建基金
                BigDecimal airportConstructionAmount = expenseEntry.getBigDecimal("airportconstructionfee");

                // Tax is taken out of the amount as an inclusive rate after the airport
                // construction fee is removed, rounded to the currency precision: amount 116, fee
                // 10 and rate 0.06 give 106 × 0.06 / 1.06 = 6.00. This block runs only when the
                // item rate is nonzero and the row rate is null or zero, so a rate already on the
                // row is kept.
                BigDecimal taxAmount = expenseAmount.subtract(airportConstructionAmount).multiply(computeTaxrate).divide(
                        BigDecimal.ONE.add(computeTaxrate), precision, RoundingMode.HALF_EVEN);
                // The untaxed amount subtracts the tax from the full amount with the fee included,
                // so the example above gives 110.00.
                BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
                // 费用明细-行-税额
                expenseEntry.set("taxamount", taxAmount);
                // 费用明细-行-税率
                expenseEntry.set("taxrate", expenseTaxrate);
                // 费用明细-行-不含税金额
                expenseEntry.set("orientryamount", noTaxAmount);

                //审批进项税额, 不含机建费的审批进项税额
                BigDecimal approveTax = expeapproveAmount.subtract(airportConstructionAmount).multiply(computeTaxrate).divide(
                        BigDecimal.ONE.add(computeTaxrate), precision, RoundingMode.HALF_EVEN);

                // approvetax uses the same formula on the approved amount and is set only in this
                // branch.
                expenseEntry.set("approvetax", approveTax);
            }
            //设置抵扣标识

            Boolean offset = isOrgOffset && expenseOffset && configOffset;
            Long expenseId = (Long)expenseEntry.getPkValue();
            //单据支持发票，且费用有关联的发票
            if (expenseId != null && expenseId != 0 && targetBill.getDynamicObjectType().getProperties().get("invoiceentry") != null) {
                //发票分摊场景处理
                Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(targetBill, expenseId);
                // For a saved row on a bill with an invoice entry and linked invoices, the company
                // setting is replaced by whether any linked invoice is marked offset_invoice, and
                // one such invoice is enough.
                if (!invoiceIds.isEmpty()) {
                    List<DynamicObject> invoiceList = targetBill.getDynamicObjectCollection("invoiceentry").stream()
                            .filter(obj -> invoiceIds.contains(obj.getPkValue()))
                            .collect(Collectors.toList());
                    boolean isInvoiceOffset = invoiceList.stream().anyMatch(obj -> obj.getBoolean("offset_invoice"));
                    offset = isOrgOffset && expenseOffset && isInvoiceOffset;
                }
            }

            if (offset) {
                expenseEntry.set("offset", true);
                // Reads taxamount after the branch above, so it holds either the tax just computed
                // or the value the row already carried.
                BigDecimal deductibletaxAmount = (BigDecimal)expenseEntry.get("taxamount");
                expenseEntry.set("deductibletax", deductibletaxAmount);
            } else {
                expenseEntry.set("offset", false);
                expenseEntry.set("deductibletax", BigDecimal.ZERO);
            }
            //刷新金额
            AmountChangeUtil.updateInOutAmount(expenseEntry, costcompany, company, ChangeField.All);
            // Formula type "1" subtracts only the deductible tax from the approved amount, so a
            // row that is not offset keeps its full approved amount as its price. Any other type
            // subtracts approvetax whatever the offset flag is.
            String formulaType = ErStdConfig.getApproveTaxFormulaType();
            // 计算申报未税金额
            BigDecimal price;
            // 拔筹
            if (StringUtils.equals(formulaType, "1")) {
                BigDecimal deductibleTax = expenseEntry.getBigDecimal("deductibletax");
                price = expeapproveAmount.subtract(deductibleTax);
            } else {// 未拔筹
                BigDecimal approveTax = expenseEntry.getBigDecimal("approvetax");
                price = expeapproveAmount.subtract(approveTax);
            }
            expenseEntry.set("price", price);

            // 刷新未税本位币金额
            String quoteType = ObjectUtils.defaultIfNull(expenseEntry.getString("expquotetype"), "0");
            BigDecimal curPrice;

            // The quote type defaults to "0" when missing. "1" divides by the rate and any other
            // value multiplies, both rounded half-up to the currency precision: price 700 with
            // rate 7 gives 100.00 under "1" and 4900.00 otherwise.
            if (StringUtils.equals("1", quoteType)) {
                curPrice = price.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                curPrice = price.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }
            expenseEntry.set("curprice", curPrice);
        }
    }
}
