/*
 * Keeps the tax-deduction figures of a reimbursement bill's expense detail rows in step with the
 * invoice rows linked to them. Detail-side methods such as updateDeductibleTax, setInvoiceOffset
 * and updateOutAmount compute a row's deductible tax and transfer-out amount.
 * changeInvoiceOffsetForReimBill, updateInvoiceOutAmount and updateInvoice copy the row's offset
 * flag, amounts and reason texts onto its invoice rows. Each of these write-backs first resolves
 * the row to its linked invoice head ids with gainInvoiceCount. It then classifies the link with
 * itemIsOne2One, itemIsN2One or itemIsOne2N, because summed detail values are copied only for
 * one-to-one and many-to-one links. Most invoice write-backs run only when
 * ErStdConfig.getInvoiceCloudDeductible() is on, and trip bills nest details under tripentry, so
 * rows are addressed by an index plus a parent index.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.PublicReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.WithholdingInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

// This class contains methods related to offset.
public class OffsetUtils {

    private static final Log log = LogFactory.getLog(OffsetUtils.class);

    /**
     * @desc 查询日常报销单发票是否全部抵扣
     */
    @Deprecated
    @SdkDeprecated
    public static boolean isInvoiceOffsetForDailyReimBill(DynamicObject dataEntity, int expenseItemRowIndex) {
        // Reads the primary key of the row at the given index from expenseentryentity, so this
        // check only fits bills with a flat detail entry; an index past the end throws.
        Long expenseEntryId = (Long) dataEntity.getDynamicObjectCollection("expenseentryentity")
                .get(expenseItemRowIndex).getPkValue();
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(dataEntity, expenseEntryId);

        // allMatch makes the answer true only when every linked invoice row has offset_invoice
        // set; when no invoice is linked the stream is empty and allMatch returns true.
        boolean invoiceOffset = dataEntity.getDynamicObjectCollection("invoiceentry")
                .stream()
                .filter(v -> invoiceHeadIds.contains(v.getPkValue()))
                .allMatch(v -> v.getBoolean("offset_invoice"));

        return invoiceOffset;
    }

    /**
     * @desc 支持发票云扣减功能
     * 差旅/费用报销单明细
     * 可抵扣勾选后
     */
    @Deprecated
    public static void setInvoiceOffset(ChangeData[] valueSet, DynamicObject dataEntity, int rowIndex, IDataModel model, IFormView view) {
        // rowIndex is ignored; the four-argument overload takes the row and parent row indexes
        // from the first ChangeData instead.
        setInvoiceOffset(valueSet, dataEntity, model, view);
    }

    @SdkDeprecated
    public static void setInvoiceOffset(ChangeData[] valueSet, DynamicObject dataEntity, IDataModel model, IFormView view) {
        // Only valueSet[0] is read; the cast expects the changed field to be a boolean, and a null
        // new value fails on unboxing.
        boolean offsetNewValue = (Boolean) valueSet[0].getNewValue();

        int index = valueSet[0].getRowIndex();
        int parentIndex = valueSet[0].getParentRowIndex();
        // With no linked invoice, invoiceOffset stays true, so the row's new checkbox value alone
        // decides the deductible tax.
        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, index, parentIndex, model, view);
        boolean invoiceOffset = true;
        if (!invoiceHeadIds.isEmpty()) {
            invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds);
        }

        // Deductible tax becomes the row's taxamount only when the new value and the invoice check
        // are both true; in every other case zero is written, so unchecking always clears it.
        BigDecimal deductibletax = BigDecimal.ZERO;
        if (offsetNewValue && invoiceOffset) {
            deductibletax = (BigDecimal) model.getValue("taxamount", index, parentIndex);
        }
        model.setValue("deductibletax", deductibletax, index, parentIndex);

        log.info("差旅/费用明细可抵扣修改联动发票抵扣，offsetNewValue： " + offsetNewValue + "， 抵扣税额 deductibletax："
                + model.getValue("deductibletax", index));
    }

    /**
     * @desc 支持发票云扣减功能
     * 差旅/费用报销单明细
     * 可抵扣勾选后
     */
    public static void setInvoiceOffset(boolean offSet, DynamicObject dataEntity, int rowIndex, int parentIndex, IDataModel model, IFormView view) {
        // isInvoiceOffsetForBill below calls gainInvoiceCount again, so the invoice lookup runs
        // twice when invoices are linked.
        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, rowIndex, parentIndex, model, view);
        int invoiceCount = invoiceHeadIds.size();
        boolean invoiceOffset = true;
        if (invoiceCount > 0) {
            // Unlike the ChangeData overload, this uses anyMatch over the linked invoice rows, so
            // one deductible invoice is enough to keep the row deductible.
            invoiceOffset = isInvoiceOffsetForBill(dataEntity, rowIndex, parentIndex, model, view);
        }
        // 增加系统参数判断，设置发票中的是否抵扣和发票/明细中是否抵扣的关联关系
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if(invoiceCloudDeductible){
            // With the invoice-cloud deductible parameter on, the invoice check is replaced by the
            // row's own new value: the row then drives the invoices, which are updated at the end
            // of this method, rather than being limited by them.
            invoiceOffset = offSet;
        }

        // A company parameter picks the source of the deductible tax: approvetax when it is set,
        // taxamount otherwise. The cast reads the company's primary key, so a bill with an empty
        // company field throws here.
        boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue("company")).getPkValue());
        BigDecimal deductibletax = BigDecimal.ZERO;
        // Example: offset checked, parameter set, approvetax 6.00 and taxamount 6.50 give
        // deductibletax 6.00; without the parameter it is 6.50; with offset unchecked it is 0
        // either way.
        if (offSet && invoiceOffset) {
            if (amountToDeductibletax)
                deductibletax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
            else
                deductibletax = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        }
        model.setValue("deductibletax", deductibletax, rowIndex, parentIndex);
        // 联动发票抵扣
        if(invoiceCloudDeductible){
            // Runs after deductibletax is written because the invoice update sums the detail rows'
            // current deductibletax and iteminoutamount values.
            changeInvoiceOffsetForReimBill(dataEntity, rowIndex, parentIndex, offSet, model, view);
        }
    }

    /**
     * @desc 更新可抵扣税额
     * 如果不存在税额差异，可抵扣税额=税额;
     * 如果存在税额差异，可抵扣税额 =（核准金额 – 机场建设费）* 税率 /（1 + 税率）
     */
    public static void updateDeductibleTax(IFormView view, int index, int parentIndex,
                                           boolean needRecalculate, String changeProp) {
        // Resolves the bill's invoice mapping type from the view and delegates; callers that
        // already hold the type can call the six-argument overload and skip this lookup.
        InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        updateDeductibleTax(view, index, parentIndex, needRecalculate, changeProp, invoiceMappingType);
    }


    public static void updateDeductibleTax(IFormView view, int index, int parentIndex,
                                           boolean needRecalculate, String changeProp, InvoiceBillMappingType mappingType) {
        IDataModel model = view.getModel();

        InvoiceBillMappingType invoiceMappingType;

        // A null mappingType falls back to resolving it from the view, so both overloads end up
        // with the same type for the same bill.
        if (mappingType != null) {
            invoiceMappingType = mappingType;
        } else {
            invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(view);
        }

        // Only daily, public, trip and withholding reimbursement mappings are handled. The type is
        // compared by identity with the instance each mapping class returns, so any other bill
        // returns without writing anything.
        boolean isNeedCalBill = invoiceMappingType == DailyReimburseInvoiceMappingType.getInvoiceBillMappingType()
                || invoiceMappingType == PublicReimburseInvoiceMappingType.getInvoiceBillMappingType()
                || invoiceMappingType == TripReimburseInvoiceMappingType.getInvoiceBillMappingType()
                || invoiceMappingType == WithholdingInvoiceMappingType.getInvoiceBillMappingType();

        if (!isNeedCalBill) {
            return;
        }

        // Bills whose model lacks the offset or deductible-tax field return early, so the later
        // reads and the final write of those keys always find their fields.
        if (!ErCommonUtils.hasProperties(model, invoiceMappingType.offsetKey, invoiceMappingType.deductibleTaxKey)) {
            return;
        }

        // Tolerance from configuration: when the approved amount equals the original amount and
        // the computed value is at most this much below the tax amount, the tax amount is kept
        // instead.
        BigDecimal difClear = ErStdConfig.taxDifferenceClear();
        boolean amountToDeductibleTax = SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue(invoiceMappingType.companyKey)).getPkValue());
        // Unboxed by the if below, so a row whose offset value is null would throw there.
        Boolean offset = (Boolean) model.getValue(invoiceMappingType.offsetKey, index, parentIndex);
        BigDecimal deductibletax = BigDecimal.ZERO;
        boolean needCal = true;
        // needCal ends up equal to the company parameter, so recalculation from the approved
        // amount happens only for companies that derive deductible tax from it; otherwise the tax
        // amount is copied.
        if (amountToDeductibleTax) {
            if (changeProp.equals(invoiceMappingType.approveAmountKey)) {
                needCal = true;
            }
        } else {
            needCal = false;
        }
        // When offset is false, deductibletax stays zero and is written below, so unchecking the
        // row always clears the field.
        if (offset) {
            BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
            // The recalculated value is (approved amount − airport construction fee) × rate ÷ (1 +
            // rate), rounded half-even to the row currency's amount precision.
            if (needRecalculate && needCal) {
                BigDecimal amount = ErCommonUtils.getFieldValue(model, invoiceMappingType.amountKey, index, parentIndex, BigDecimal.class, BigDecimal.ZERO);
                // Bills without an approved-amount field use the plain amount field instead, and
                // bills without an airport-fee field treat the fee as zero.
                BigDecimal approveAmount = ErCommonUtils.hasProperties(model, invoiceMappingType.approveAmountKey) ? (BigDecimal) model.getValue(invoiceMappingType.approveAmountKey, index, parentIndex) : (BigDecimal) model.getValue(invoiceMappingType.amountKey, index, parentIndex);
                BigDecimal airportConstructFee = ErCommonUtils.hasProperties(model, invoiceMappingType.airportConsFeeKey) ? (BigDecimal) model.getValue(invoiceMappingType.airportConsFeeKey, index, parentIndex) : BigDecimal.ZERO;
                BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
                // taxrate is held as a percentage; dividing by 100 to four places turns 9 into
                // 0.0900, and a null rate throws here.
                taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
                DynamicObject entryCurrency = (DynamicObject) model.getValue(invoiceMappingType.entryCurrencyKey, index, parentIndex);
                // Without a row currency there is no precision to round to, so the method returns
                // before writing anything.
                if (entryCurrency == null) {
                    log.error("error:TripReimburseBill.DETAIL_ENTRYCURRENCY is null, return.");
                    return;
                }
                int precision = entryCurrency.getInt("amtprecision");
                // Example: approved amount 109.00, fee 0 and rate 0.09 give 109.00 × 0.09 ÷ 1.09 =
                // 9.00 at precision 2.
                deductibletax = approveAmount.subtract(airportConstructFee).multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);

                // 计算值大于税额，或金额未调整且与税额的差不超过配置值时，取税额
                if (deductibletax.compareTo(taxAmount) > 0
                        || (amount.compareTo(approveAmount) == 0
                        && taxAmount.subtract(deductibletax).compareTo(difClear) <= 0)) {
                    // Example: tax 9.01, amount and approved amount both 109.00, computed 9.00 and
                    // a tolerance of 0.05: the gap 0.01 is within it, so 9.01 is kept. A computed
                    // value above the tax amount is always cut back to the tax amount.
                    deductibletax = taxAmount;
                }
            } else if (changeProp.equals(invoiceMappingType.offsetKey) || changeProp.equals(invoiceMappingType.taxAmountKey)) {
                // Without recalculation, only a change of the offset flag or of the tax amount
                // copies the tax amount across.
                deductibletax = taxAmount;
            } else {
                // Any other changed field leaves the stored deductible tax as it is.
                return;
            }
        }

        // Written at both row and parent index, so trip rows nested under tripentry are addressed
        // through their trip row.
        model.setValue(invoiceMappingType.deductibleTaxKey, deductibletax, index, parentIndex);
        log.info("updateDeductibleTax deductibletax："
                + deductibletax + ",index：" + index + " ,parentIndex："
                + parentIndex + " ,needRecalculate：" + needRecalculate + " ,changeProp："
                + changeProp);
    }

    /**
     * 根据明细的可抵扣税额更新明细的进项转出金额，可抵扣税额超过税额时改为税额
     */
    @Deprecated
    @SdkDeprecated
    public static void updateOutAmount(ChangeData value, IDataModel model, IFormView view) {
        // Trip bills are told apart from flat bills by whether the entity type declares tripentry;
        // a bill with neither entry only gets zero written below.
        DynamicObject dataEntity = model.getDataEntity(true);
        int index = value.getRowIndex();
        int parentIndex = value.getParentRowIndex();

        // 转出金额计算公式类型：1 按税额；其他 按核准税额
        String transferOutTaxFormula = ErStdConfig.get("transferouttax.formula");

        // Starts at zero, which is also the value written when the deductible tax has to be
        // capped.
        BigDecimal outAmount = BigDecimal.ZERO;
        // 差旅报销单
        if (model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null) {
            // Trip detail rows live in the entryentity collection of the tripentry row at
            // parentIndex.
            DynamicObject item = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(index);
            boolean offset = item.getBoolean("offset");
            BigDecimal offsetAmount = item.getBigDecimal("deductibletax");// 可抵扣税额
            BigDecimal taxAmount = item.getBigDecimal("taxamount");// 税额
            BigDecimal approveTax = item.getBigDecimal("approvetax"); // 核准税额

            log.info("明细抵扣税额联动转出金额，抵扣金额大于税额时自动填充为税额。 offsetAmount： " + offsetAmount + "， taxAmount:"
                    + taxAmount);
            // The absolute value is compared with the tax, so a deductible tax of −7 against a tax
            // of 6 also triggers the cap.
            if (offsetAmount.abs().compareTo(taxAmount) > 0) {
                // The cap is written inside beginInit/endInit, the model's initialisation mode, so
                // the cell is refreshed explicitly with updateView afterwards.
                model.beginInit();
                // Only rows marked offset are capped; an unmarked row keeps its oversized value,
                // and in both cases the transfer-out amount stays zero.
                if (offset) {
                    model.setValue("deductibletax", taxAmount, index, parentIndex);
                }
                model.endInit();
                log.info("update view deductibletax, index {}， parentIndex {}", index, parentIndex);
                view.updateView("deductibletax", index, parentIndex);
            } else {
                // Formula "1" subtracts the deductible tax from the tax amount, any other value
                // from the approved tax. Example: tax 6.00, approved tax 5.50 and deductible 4.00
                // give 2.00 under "1" and 1.50 otherwise.
                if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
                    outAmount = taxAmount.subtract(offsetAmount);
                } else {
                    outAmount = approveTax.subtract(offsetAmount);
                }
            }
            // A negative result, such as an approved tax below the deductible tax, is floored at
            // zero.
            if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
                outAmount = BigDecimal.ZERO;
            }

        }
        // 日常、公务、交通报销单
        else if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
            // Flat bills read the row at index directly from expenseentryentity.
            DynamicObject item = dataEntity.getDynamicObjectCollection("expenseentryentity").get(index);
            boolean offset = item.getBoolean("offset");
            BigDecimal offsetAmount = item.getBigDecimal("deductibletax");// 可抵扣税额
            BigDecimal taxAmount = item.getBigDecimal("taxamount");// 税额
            BigDecimal approveTax = item.getBigDecimal("approvetax"); // 核准税额

            log.info("明细抵扣税额联动转出金额，抵扣金额大于税额时自动填充为税额。 offsetAmount： " + offsetAmount + "， taxAmount:"
                    + taxAmount);
            if (offsetAmount.abs().compareTo(taxAmount) > 0) {
                model.beginInit();
                if (offset) {
                    // Flat bills address the row by index alone, without a parent index.
                    model.setValue("deductibletax", taxAmount, index);
                }
                model.endInit();
                view.updateView("deductibletax", index);
            } else {
                if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
                    outAmount = taxAmount.subtract(offsetAmount);
                } else {
                    outAmount = approveTax.subtract(offsetAmount);
                }
            }
            if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
                outAmount = BigDecimal.ZERO;
            }
        }
        // Written for both bill kinds, even when neither entry exists, in which case the value is
        // zero.
        model.setValue("iteminoutamount", outAmount, index, parentIndex);
    }

    /**
     * 根据明细的可抵扣税额更新明细的进项转出金额，可抵扣税额超过税额时改为税额
     */
    @Deprecated
    public static void updateOutAmount(IDataModel model, IFormView view, int index, int parentIndex) {
        // Same computation as the ChangeData overload, with the row and parent index passed in
        // directly instead of being taken from a change event.
        DynamicObject dataEntity = model.getDataEntity(true);

        // 转出金额计算公式类型：1 按税额；其他 按核准税额
        String transferOutTaxFormula = ErStdConfig.get("transferouttax.formula");

        BigDecimal outAmount = BigDecimal.ZERO;
        // 差旅报销单
        if (model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null) {
            DynamicObject item = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(index);
            boolean offset = item.getBoolean("offset");
            BigDecimal offsetAmount = item.getBigDecimal("deductibletax");// 可抵扣税额
            BigDecimal taxAmount = item.getBigDecimal("taxamount");// 税额
            BigDecimal approveTax = item.getBigDecimal("approvetax"); // 核准税额

            log.info("差旅明细可抵扣修改联动联动发票可抵扣-联动更新进项转出金额，offsetAmount: " + offsetAmount + "， taxAmount: " + taxAmount);
            // As in the overload above, a deductible tax whose absolute value exceeds the tax is
            // cut back to the tax on offset rows, and the transfer-out amount then stays zero.
            if (offsetAmount.abs().compareTo(taxAmount) > 0) {
                model.beginInit();
                if (offset) {
                    model.setValue("deductibletax", taxAmount, index, parentIndex);
                }
                model.endInit();
                log.info("update view deductibletax, index {}， parentIndex {}", index, parentIndex);
                view.updateView("deductibletax", index, parentIndex);
            } else {
                // Formula "1" takes the tax amount as the base, any other value the approved tax,
                // and the result is floored at zero below.
                if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
                    outAmount = taxAmount.subtract(offsetAmount);
                } else {
                    outAmount = approveTax.subtract(offsetAmount);
                }
            }
            if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
                outAmount = BigDecimal.ZERO;
            }

        }
        // 日常、公务、交通报销单
        else if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
            DynamicObject item = dataEntity.getDynamicObjectCollection("expenseentryentity").get(index);
            boolean offset = item.getBoolean("offset");
            BigDecimal offsetAmount = item.getBigDecimal("deductibletax");// 可抵扣税额
            BigDecimal taxAmount = item.getBigDecimal("taxamount");// 税额
            BigDecimal approveTax = item.getBigDecimal("approvetax"); // 核准税额

            log.info("费用明细可抵扣修改联动联动发票可抵扣-联动更新进项转出金额，offsetAmount: " + offsetAmount + "， taxAmount: " + taxAmount);
            if (offsetAmount.abs().compareTo(taxAmount) > 0) {
                model.beginInit();
                if (offset) {
                    model.setValue("deductibletax", taxAmount, index);
                }
                model.endInit();
                view.updateView("deductibletax", index);
            } else {
                if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
                    outAmount = taxAmount.subtract(offsetAmount);
                } else {
                    outAmount = approveTax.subtract(offsetAmount);
                }
            }
            if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
                outAmount = BigDecimal.ZERO;
            }
        }
        // The row and parent index are passed for both bill kinds when writing the transfer-out
        // amount.
        model.setValue("iteminoutamount", outAmount, index, parentIndex);
    }


    /**
     * 支持发票云扣减功能
     * 明细只关联一张发票且该发票只关联这一条明细时，将明细的可抵扣税额写入发票的抵扣税额。
     *
     * @param deductibleTax 明细的可抵扣税额
     */
    @Deprecated
    public static void updateInvoiceOffsetAmount(int expenseItemRowIndex, int parentIndex, boolean offset, BigDecimal deductibleTax, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 只在系统参数开启，控制发票金额回写
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        // Invoice rows are never written unless the invoice-cloud deductible parameter is on.
        if (!invoiceCloudDeductible) {
            return;
        }
        Long pkValue = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
        log.info("pkValue" + pkValue + ": " + invoiceHeadIds);
        // Proceeds only when the detail is linked to exactly one invoice head; no invoice or
        // several invoices leave every invoice row unchanged.
        if (invoiceHeadIds.size() != 1) {
            log.info(pkValue + " 明细关联的发票行 != 1   ,不更新");
            return;
        }

        // The size check above guarantees this single id is present.
        Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
        boolean autoInvoice = false;
        // automapinvoice decides whether the automatic or the manual invoice-to-item mapping is
        // read; both are keyed by invoice head id.
        if (dataEntity.containsProperty("automapinvoice")) {
            autoInvoice = dataEntity.getBoolean("automapinvoice");
        }
        Set<Long> itemIds;
        if (autoInvoice) {
            itemIds = InvoiceUtils.autoMapItemMappingInfo(dataEntity).get(invoiceHeadId);
        } else {
            itemIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceHeadId);

        }
        // The invoice must map back to exactly one detail row, otherwise the detail's deductible
        // tax would not be the invoice's alone and nothing is written.
        if (itemIds == null || itemIds.size() != 1) {
            log.info("明细行<1不更新");
            return;
        }

        // The one-to-one result is stored on the invoice row as islinkagedetail next to the copied
        // amount.
        boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);

        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoiceEntry.size(); i++) {
            // Invoice rows are matched by primary key, so the write lands at the row index whose
            // id is the linked head id.
            Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
            if (invoiceHeadIds.contains(invoiceObjID)) {
                model.setValue("islinkagedetail", isOne2One, i);
                model.setValue("offsetamount", deductibleTax, i);
                log.info("费用抵扣税额联动发票抵扣税额，第 " + i + " 行 " + "deductibleTax：" + deductibleTax + " invoiceOffsetAmount: " + model.getValue("offsetamount", i));
            }
        }
    }

    @Deprecated
    public static void updateInvoiceOffsetBeforeOpe(IDataModel dataModel) {
    }

    /**
     * Before an operation, copies every detail row's offset flag onto its linked invoice rows in
     * one pass over the whole bill, only when the invoice-cloud deductible parameter is on.
     */
    @SdkDeprecated
    public static void updateInvoiceOffsetBeforeOpe(IFormView view, IDataModel dataModel) {
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if (!invoiceCloudDeductible) {
            return;
        }
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        // The property collection is handed to each helper so it can check that its entry exists
        // before reading it; a missing entry yields an empty map.
        DataEntityPropertyCollection propertyColl = dataEntity.getDynamicObjectType().getProperties();
        //行上是否可抵扣
        Map<Long, Boolean> expenseItemOffsetMap = tripOrDailyExpenseItemOffset(dataEntity, propertyColl);
        //费用明细行对应发票id
        Map<Long, Set<Long>> expenseItemInvoiceMap = expenseItemMapInvoice(dataEntity, propertyColl);
        //发票的id和索引关系
        Map<Long, Integer> invocieIndexMap = invoiceIdAndIndex(dataEntity, propertyColl);
        //更新发票是否可抵扣
        updateInvoiceEntry(view, dataModel, expenseItemOffsetMap, expenseItemInvoiceMap, invocieIndexMap);
    }

    /**
     * 发票上是否抵扣.
     */
    public static void updateInvoiceEntry(IFormView view, IDataModel dataModel, Map<Long, Boolean> expenseItemOffsetMap,
                                          Map<Long, Set<Long>> expenseItemInvoiceMap, Map<Long, Integer> invocieIndexMap) {
        // Walks each detail row with its linked invoices; invoice rows are written only for
        // one-to-one links, so other link shapes leave invoices as they were.
        for (Map.Entry<Long, Set<Long>> entry : expenseItemInvoiceMap.entrySet()) {
            Long itemId = entry.getKey();
            Set<Long> invoiceSet = entry.getValue();

            // itemIsOne2One is false for any set that is not exactly one invoice, so a detail with
            // several invoices is skipped entirely.
            boolean isOne2One = itemIsOne2One(view, dataModel, invoiceSet);
            //明细行是否可抵扣
            Boolean itemOffset = expenseItemOffsetMap.get(itemId);
            // A detail id found in the invoice-item entry but missing from the offset map is
            // skipped.
            if (itemOffset != null) {
                for (Long invoiceId : invoiceSet) {
                    Integer invoiceIndex = invocieIndexMap.get(invoiceId);
                    // invoiceIndex is null when the linked invoice id has no row in invoiceentry,
                    // and then nothing is written.
                    if (invoiceIndex != null && isOne2One) {
                        dataModel.setValue("islinkagedetail", isOne2One, invoiceIndex);
                        dataModel.setValue("offset_invoice", itemOffset, invoiceIndex);
                    }
                }
            }
        }
    }

    /**
     * 发票行和id的,对应关系.
     */
    public static Map<Long, Integer> invoiceIdAndIndex(DynamicObject dataEntity,DataEntityPropertyCollection propertyColl) {
        // Maps each invoiceentry row's primary key to its position, so callers can address the row
        // through model.setValue by index; the map is empty when the entry is absent.
        Map<Long, Integer> itemIdOfinvoiceId = Maps.newHashMap();
        if (propertyColl.get("invoiceentry") != null) {
            //获取发票实体,id和索引对应关系
            DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
            for (int index = 0; index < invoiceEntry.size(); index++) {
                DynamicObject invoiceItem = invoiceEntry.get(index);
                itemIdOfinvoiceId.put((Long) invoiceItem.getPkValue(), index);
            }
        }
        return itemIdOfinvoiceId;
    }


    /**
     * 费用明细和发票关联关系.
     */
    public static Map<Long, Set<Long>> expenseItemMapInvoice(DynamicObject dataEntity, DataEntityPropertyCollection propertyColl) {
        // Groups invoiceitementry lines by itementryid into sets of invoiceheadentryid; the sets
        // drop duplicates when several lines of one invoice point at the same detail.
        Map<Long, Set<Long>> itemIdOfinvoiceId = Maps.newHashMap();
        if (propertyColl.get("invoiceitementry") != null) {
            DynamicObjectCollection invoiceItemEntry = dataEntity.getDynamicObjectCollection("invoiceitementry");
            invoiceItemEntry.stream().forEach(item -> {
                Long itemId = item.getLong("itementryid");
                Long invoiceId = item.getLong("invoiceheadentryid");

                Set<Long> invocieIdSet = itemIdOfinvoiceId.get(itemId);
                // Creates the set the first time a detail id is seen, then keeps adding to it.
                if (invocieIdSet == null) {
                    invocieIdSet = Sets.newHashSet();
                    itemIdOfinvoiceId.put(itemId, invocieIdSet);
                }
                invocieIdSet.add(invoiceId);
            });
        }
        return itemIdOfinvoiceId;
    }

    /**
     * 行上是否抵扣.
     */
    public static Map<Long, Boolean> tripOrDailyExpenseItemOffset(DynamicObject dataEntity, DataEntityPropertyCollection propertyColl) {
        // Flattens all detail rows into id → offset flag; tripentry is checked first and every
        // trip's entryentity is walked, so a bill with tripentry never reads expenseentryentity.
        Map<Long, Boolean> entryIDOfOffsetMap = Maps.newHashMap();
        //差旅报销单实体
        if (propertyColl.get("tripentry") != null) {
            DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripEntry : tripEntryColl) {
                DynamicObjectCollection entryEntityColl = tripEntry.getDynamicObjectCollection("entryentity");
                entryEntityColl.stream().forEach(item -> {
                    entryIDOfOffsetMap.put((Long) item.getPkValue(), item.getBoolean("offset"));

                });
            }
        } else if (propertyColl.get("expenseentryentity") != null) {//获取实体数据.
            DynamicObjectCollection expenseEntryColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
            expenseEntryColl.stream().forEach(item -> {
                entryIDOfOffsetMap.put((Long) item.getPkValue(), item.getBoolean("offset"));

            });
        }
        return entryIDOfOffsetMap;
    }

    /**
     * 已废弃，不做处理
     */
    @Deprecated
    public static void updateInvoiceEntry(ChangeData valueSet[], int rowIndex, IDataModel model) {
    }

    /**
     * 已废弃，不做处理
     */
    @Deprecated
    public static void updateInvoicEntry(ChangeData valueSet[], int rowIndex, IDataModel model) {
    }

    /**
     * @desc 查询明细关联的发票是否存在可抵扣
     */
    public static boolean isInvoiceOffsetForBill(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model, IFormView view) {
        // Uses the same invoice lookup as the write-back methods, so the answer covers invoices
        // linked through a split-source row and through a parent form.
        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
        // anyMatch: true when at least one linked invoice row is deductible, false when none is or
        // no invoice is linked.
        boolean invoiceOffset = dataEntity.getDynamicObjectCollection("invoiceentry")
                .stream()
                .filter(v -> invoiceHeadIds.contains(v.getPkValue()))
                .anyMatch(v -> v.getBoolean("offset_invoice"));

        return invoiceOffset;
    }

    /**
     * @desc 支持发票云扣减功能
     * 差旅/费用报销单明细
     * 可抵扣勾选后
     */
    public static void changeInvoiceOffsetForReimBill(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, boolean offset, IDataModel model, IFormView view) {
        // The invoice rows to update are exactly those whose ids gainInvoiceCount returns for this
        // detail row.
        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);

        //如果当前的费用明细，关联不到发票,不进行更新.
        if (invoiceHeadIds.size() < 1) {
            log.info("当前费用明细关联发票行<1不更新");
            return;
        }

        // The bill type decides whether getExpenseItemsOffsetInfoMap walks tripentry or
        // expenseentryentity when summing detail values.
        String entityId = view.getModel().getDataEntityType().getName();
        BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);

        // The link shape is tested in the order one-to-one, many-to-one, one-to-many, and each
        // later test runs only when the earlier ones failed, so at most one flag is true.
        boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
        boolean isN2One = false;
        boolean isOne2N = false;
        if (!isOne2One) {
            isN2One = itemIsN2One(view, model, invoiceHeadIds);
            if (!isN2One) {
                isOne2N = itemIsOne2N(view, model, invoiceHeadIds);
            }
        }

        //获取发票实体中的行数量
        int invoiceDownCount = model.getEntryRowCount("invoiceentry");
        for (int i = 0; i < invoiceDownCount; i++) {
            // Invoice rows are read through the model by position and matched to the linked ids by
            // primary key.
            Long invoiceObjID = (Long) ((DynamicObjectCollection) model.getValue("invoiceentry")).get(i).getPkValue();
            if (invoiceHeadIds.contains(invoiceObjID)) {
                // 是否可抵扣
                boolean invoiceOffset = isInvoiceOffset(dataEntity,invoiceObjID);
                model.setValue("islinkagedetail", isOne2One, i);

                // When the invoice belongs to this detail alone, or to a group of details that
                // share only this invoice, its flag, deductible amount and transfer-out amount
                // become the OR and the sums over those details. Example: two details with
                // deductible tax 3.00 and 2.00, only one of them offset, give offset_invoice true
                // and offsetamount 5.00.
                if (isOne2One || isN2One) {
                    // Both shapes require exactly one linked invoice, so the first id is the only
                    // one.
                    Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
                    Set<Long> itemIds = InvoiceUtils.getInvoiceMappingItemRelation(view, model).get(invoiceHeadId);
                    //可抵扣信息从关联明细汇总获取
                    Map<String, Object> valueMap = getExpenseItemsOffsetInfoMap(model, itemIds, type);
                    // An empty map means no mapped details were found, and the invoice row then
                    // keeps its values.
                    if (!MapUtils.isEmpty(valueMap)) {
                        model.setValue("offset_invoice", valueMap.get("offset"), i);
                        model.setValue("offsetamount", valueMap.get("deductibletax"), i);
                        model.setValue("inoutamount", valueMap.get("iteminoutamount"), i);
                    }
                } else if (isOne2N) {
                    // One detail over several invoices: each invoice is deductible only when the
                    // detail is checked and the invoice's own lines allow it, and its amount is
                    // the tax of its deductible lines, not a share of the detail's figure.
                    boolean offsetValue = offset && invoiceOffset;
                    BigDecimal offsetAmount = offsetValue ? invoiceOffsetAmount(dataEntity, invoiceObjID) : BigDecimal.ZERO;
                    model.setValue("offset_invoice", offsetValue, i);
                    model.setValue("offsetamount", offsetAmount, i);
                } else {
                    // Many-to-many: checking the detail marks the invoice according to its own
                    // deductibility; unchecking keeps the invoice deductible while any other
                    // detail mapped to it is still marked offset.
                    boolean offsetValue;
                    if (offset) {
                        // 发票上可抵扣 + 页面上可抵扣
                        offsetValue = offset && invoiceOffset;
                    } else {
                        // 发票上可抵扣 + 发票关联明细，任意的明细上存在可抵扣
                        boolean existItemOffset = isExistItemOffset(dataEntity,
                                getInvoiceItems(model, invoiceObjID), model, view);
                        offsetValue = existItemOffset && invoiceOffset;
                    }
                    BigDecimal offsetAmount = offsetValue ? invoiceOffsetAmount(dataEntity, invoiceObjID) : BigDecimal.ZERO;
                    model.setValue("offset_invoice", offsetValue, i);
                    model.setValue("offsetamount", offsetAmount, i);
                }
            }
        }
    }

    /**
     * Hands this invoice's item lines to InvoiceOffsetUtils.getInvoiceOffset, which decides from
     * them whether the invoice is deductible.
     */
    private static boolean isInvoiceOffset(DynamicObject bill, Long invoiceHeadId) {
        return InvoiceOffsetUtils.getInvoiceOffset(bill.getDynamicObjectCollection("invoiceitementry")
                .stream()
                .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid"))));
    }


    /**
     * 判断明细行是否有一项是可抵扣的
     */
    public static boolean isExistItemOffset(DynamicObject bill, Set<Long> itemIds, IDataModel model, IFormView view) {
        // For trip bills only the trip row that currently has focus in the grid is searched, so
        // details under other trips never count.
        DynamicProperty tripEntries = bill.getDynamicObjectType().getProperty("tripentry");
        Stream<DynamicObject> stream;
        if (tripEntries != null) {
            int curTrip = model.getEntryCurrentRowIndex("tripentry");
            DynamicObject tripEntry = bill.getDynamicObjectCollection("tripentry").get(curTrip);
            stream = tripEntry.getDynamicObjectCollection("entryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
        } else {
            stream = bill.getDynamicObjectCollection("expenseentryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
        }
        // Returns false when no listed detail is marked offset, including when none of the ids is
        // found.
        return stream.anyMatch(v -> v.getBoolean("offset"));
    }

    /**
     * 判断明细行是否有一项是可抵扣的
     */
    public static boolean isExistItemOffset(IDataModel dataModel, Set<Long> itemIds, IDataModel model, IFormView view) {
        // Same check reading the entries through dataModel; model is used only to find the focused
        // trip row.
        DynamicProperty tripEntries = dataModel.getDataEntity().getDynamicObjectType().getProperty("tripentry");
        Stream<DynamicObject> stream;
        if (tripEntries != null) {
            int curTrip = model.getEntryCurrentRowIndex("tripentry");
            DynamicObject tripEntry = dataModel.getEntryEntity("tripentry").get(curTrip);
            stream = tripEntry.getDynamicObjectCollection("entryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
        } else {
            stream = dataModel.getEntryEntity("expenseentryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
        }
        return stream.anyMatch(v -> v.getBoolean("offset"));
    }

    /**
     * @desc 获取明细关联的发票行ID
     */
    public static Set<Long> gainInvoiceCount(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model, IFormView view) {
        // The parent page's view is fetched without plugins; when this form was opened from
        // another bill, that bill's invoice links are merged into the result further down.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        IDataModel pModel = null;
        if (parentView != null) {
            pModel = parentView.getModel();
        }

        Set<Long> expenseIdSet = new HashSet<>();
        // May be null for a trip bill whose row index lies past the end of its trip's details, in
        // which case the automatic-mapping filter matches no line through this id.
        Long expenseEntryId = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);

        // automapinvoice is read from this model first and from the parent model only when this
        // form has no such field.
        Boolean autoInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) model.getValue("automapinvoice");
        } else if (pModel != null && pModel.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) pModel.getValue("automapinvoice");
        }
        // splitline holds another detail row's id as a string (the code elsewhere calls it
        // parentId); both ids are searched, so invoices linked to that row are included.
        String parentId = (String) model.getValue("splitline", expenseItemRowIndex, parentIndex);
        expenseIdSet.add(expenseEntryId);
        if (StringUtils.isNotEmpty(parentId)) {
            expenseIdSet.add(Long.parseLong(parentId));
        }
        Set<Long> invoiceHeadIds = new HashSet<>();

        if (autoInvoice) {
            // A per-thread cache of detail id → invoice head ids replaces the entry scan when it
            // is filled; an empty cache is treated the same as a missing one.
            Map<Long, Set<Long>> autoMapInvoiceMappingInfo = (Map<Long, Set<Long>>) ThreadCache.get("autoMapInvoiceMappingInfo");
            if (autoMapInvoiceMappingInfo == null || autoMapInvoiceMappingInfo.isEmpty()) {
                // Without the cache, automatic mapping reads invoiceitementry lines whose
                // itementryid is this row or its splitline row.
                invoiceHeadIds = model.getEntryEntity("invoiceitementry")
                        .stream()
                        .filter(v -> expenseIdSet.contains(v.getLong("itementryid"))).map(v -> v.getLong("invoiceheadentryid")).collect(Collectors.toSet());
            } else {
                for (Long id : expenseIdSet) {
                    Set<Long> ids = autoMapInvoiceMappingInfo.get(id);
                    if (CollectionUtils.isNotEmpty(ids)) {
                        invoiceHeadIds.addAll(ids);
                    }
                }
            }
        } else {
            Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = (Map<Long, Set<Long>>) ThreadCache.get("nonAutoMapInvoiceMappingInfo");
            if (nonAutoMapInvoiceMappingInfo == null || nonAutoMapInvoiceMappingInfo.isEmpty()) {
                // Manual mapping without the cache reads the invoiceandexpense entry, which
                // matches only this row's own id, not its splitline id.
                Set<Long> invoiceHeadIdsForInvoiceAndExpense = gainInvoiceCountForInvoiceandExpense(dataEntity, expenseItemRowIndex, parentIndex, model);
                for (Long invoiceHeadId : invoiceHeadIdsForInvoiceAndExpense) {
                    invoiceHeadIds.add(invoiceHeadId);
                }
            } else {
                for (Long id : expenseIdSet) {
                    Set<Long> ids = nonAutoMapInvoiceMappingInfo.get(id);
                    if (CollectionUtils.isNotEmpty(ids)) {
                        invoiceHeadIds.addAll(ids);
                    }
                }
            }
        }

        if (pModel != null) {
            IDataEntityProperty tripEntry = pModel.getProperty("tripentry");
            IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
            if (invoiceEntryProp != null) {
                // For a trip parent the row index is reused as given; otherwise the parent row
                // comes from the form's custom parameter "index", and a missing parameter skips
                // the merge.
                Integer index = tripEntry != null ? Integer.valueOf(expenseItemRowIndex) : (Integer) view.getFormShowParameter().getCustomParam("index");
                if (index != null) {
                    if (autoInvoice) {
                        Set<Long> pInvoiceHeadIds = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry")
                                .stream()
                                .filter(v -> expenseIdSet.contains(v.getLong("itementryid"))).map(v -> v.getLong("invoiceheadentryid")).collect(Collectors.toSet());
                        if (pInvoiceHeadIds != null && !pInvoiceHeadIds.isEmpty()) {
                            invoiceHeadIds.addAll(pInvoiceHeadIds);
                        }
                    } else {
                        // Manual mapping asks the parent model at that index, passing the same
                        // parentIndex.
                        Set<Long> pInvoiceHeadIdsForInvoiceAndExpense = gainInvoiceCountForInvoiceandExpense(pModel.getDataEntity(true), index, parentIndex, pModel);
                        if (pInvoiceHeadIdsForInvoiceAndExpense != null && !pInvoiceHeadIdsForInvoiceAndExpense.isEmpty()) {
                            invoiceHeadIds.addAll(pInvoiceHeadIdsForInvoiceAndExpense);
                        }
                    }
                }
            }
        }
        // Always a non-null set; it is empty when nothing is linked, and callers test its size to
        // choose a branch.
        return invoiceHeadIds;
    }

    /**
     * 根据发票与费用关联分录获取明细关联的发票行ID
     */
    public static Set<Long> gainInvoiceCountForInvoiceandExpense(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model) {
        Long expenseEntryId = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
        // A missing row id gives an empty, immutable set, so callers must not add to the result.
        if (expenseEntryId == null) {
            return Collections.emptySet();
        }
        // Matches on expenseentryid and collects invoiceentryid, dropping duplicates.
        Set<Long> invoiceHeadIdsForInvoiceAndExpense = model.getEntryEntity("invoiceandexpense")
                .stream()
                .filter(v -> Objects.equals(expenseEntryId, v.getLong("expenseentryid"))).map(v -> v.getLong("invoiceentryid")).collect(Collectors.toSet());

        return invoiceHeadIdsForInvoiceAndExpense;
    }


    /**
     * 发票中的可抵扣金额
     */
    public static BigDecimal invoiceOffsetAmount(DynamicObject dataEntity, Long invoiceHeadId) {
        // Sums invoiceitemtaxamout over the lines of this invoice that
        // InvoiceOffsetUtils.getOffsetInvoiceItem keeps, or zero when none remain. Example: lines
        // taxed 3.00 and 1.00 with only the first kept give 3.00.
        return InvoiceOffsetUtils.getOffsetInvoiceItem(dataEntity.getDynamicObjectCollection("invoiceitementry")
                                .stream()
                                .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid"))))
                .map(v -> v.getBigDecimal("invoiceitemtaxamout"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }


    /**
     * 发票中的可抵扣金额
     */
    public static BigDecimal invoiceOffsetAmount(IDataModel dataModel, Long invoiceHeadId) {
        // Same sum, read from the data model's entry rather than from a data entity.
        return InvoiceOffsetUtils.getOffsetInvoiceItem(dataModel.getEntryEntity("invoiceitementry")
                                .stream()
                                .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid"))))
                .map(v -> v.getBigDecimal("invoiceitemtaxamout"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * 发票中的税额和.
     */
    public static BigDecimal invoiceTaxAmount(IDataModel dataModel, Long invoiceHeadId) {
        // Sums the tax of every line of the invoice, whether deductible or not; zero when the
        // invoice has no lines.
        return dataModel.getEntryEntity("invoiceitementry")
                .stream()
                .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid")))
                .map(v -> v.getBigDecimal("invoiceitemtaxamout"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * 获取抵扣相关属性
     */
    public static Map<String, Object> getExpenseItemsOffsetInfoMap(IDataModel model, Set<Long> expenseItemIds, BillExpenseInfoFildKeyType type) {
        // Null or empty ids give an empty map, which callers take as nothing to write.
        if (expenseItemIds == null || expenseItemIds.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Object> offsetMap = new HashMap<>();
        boolean offset = false;
        BigDecimal deductibleTax = BigDecimal.ZERO;
        BigDecimal itemInOutAmount = BigDecimal.ZERO;
        // Trip bills scan the details of every trip, not only the focused one.
        if (type == BillExpenseInfoFildKeyType.TripReimburse) {

            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int tripIndex = 0; tripIndex < tripEntry.size(); tripIndex++) {
                DynamicObjectCollection entryEntity = tripEntry.get(tripIndex).getDynamicObjectCollection("entryentity");
                for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
                    DynamicObject expenseItem = entryEntity.get(expenseIndex);

                    Long pkValue = (Long) expenseItem.getPkValue();
                    String splitline = expenseItem.getString("splitline");
                    // A row matches when its own id or its splitline id is requested, so rows
                    // split from a requested row are summed with it.
                    Long parentId = StringUtils.isEmpty(splitline) ? null : Long.parseLong(splitline);
                    if (expenseItemIds.contains(pkValue) || expenseItemIds.contains(parentId)) {
                        // offset is ORed and the amounts are added: one marked row makes the whole
                        // group deductible.
                        offset = expenseItem.getBoolean("offset") || offset;
                        deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
                        itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
                    }
                }
            }
        } else {
            DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
            for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
                DynamicObject expenseItem = entryEntity.get(expenseIndex);
                Long pkValue = (Long) expenseItem.getPkValue();
                String splitline = expenseItem.getString("splitline");
                Long parentId = StringUtils.isEmpty(splitline) ? null : Long.parseLong(splitline);
                if (expenseItemIds.contains(pkValue) || expenseItemIds.contains(parentId)) {
                    offset = expenseItem.getBoolean("offset") || offset;
                    deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
                    itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
                }
            }
        }
        // The keys are fixed names regardless of the bill's field keys, and callers read them by
        // those names.
        offsetMap.put("offset", offset);
        offsetMap.put("deductibletax", deductibleTax);
        offsetMap.put("iteminoutamount", itemInOutAmount);
        return offsetMap;
    }

    /**
     * 获取抵扣相关属性
     */
    public static Map<String, Object> getExpenseItemsOffsetInfoMap(IDataModel model, Set<Long> expenseItemIds, InvoiceBillMappingType mappingType) {
        // Variant driven by the mapping type, which supplies both the detail rows and the field
        // keys; a null type also gives an empty map.
        if (expenseItemIds == null || expenseItemIds.isEmpty() || mappingType == null) {
            return new HashMap<>();
        }
        List<DynamicObject> allExpenseEntityEntities = mappingType.getAllExpenseEntityEntities(model);
        // Child rows are those whose splitline parses to a requested id; an empty splitline
        // becomes 0, so it matches only when 0 is requested.
        Set<Long> sonIdSet = allExpenseEntityEntities.stream().filter(expenseItem -> {
            if (expenseItem.containsProperty("splitline")) {
                String splitLine = expenseItem.getString("splitline");
                Long parentId = StringUtils.isEmpty(splitLine) ? 0L : Long.parseLong(splitLine);
                return expenseItemIds.contains(parentId);
            }
            return false;
        }).map(expenseItem -> (Long) expenseItem.getPkValue()).collect(Collectors.toSet());

        // Requested ids and their child ids together decide which rows are summed.
        Set<Long> allIdSet = new HashSet<>();
        allIdSet.addAll(expenseItemIds);
        allIdSet.addAll(sonIdSet);

        Map<String, Object> offsetMap = new HashMap<>();
        Map<String, Class> fieldTypeMap = new HashMap<>();
        fieldTypeMap.put(mappingType.offsetKey, Boolean.class);
        fieldTypeMap.put(mappingType.deductibleTaxKey, BigDecimal.class);
        fieldTypeMap.put(mappingType.inOutAmountKey, BigDecimal.class);
        // InvoiceUtils2.getFieldValueSum totals the three fields, typed as listed, over the rows
        // whose ids are in allIdSet.
        Map<String, Object> fieldValueSum = InvoiceUtils2.getFieldValueSum(allExpenseEntityEntities, allIdSet, fieldTypeMap);

        boolean offset = (Boolean) fieldValueSum.get(mappingType.offsetKey);
        BigDecimal deductibleTax = (BigDecimal) fieldValueSum.get(mappingType.deductibleTaxKey);
        BigDecimal itemInOutAmount = (BigDecimal) fieldValueSum.get(mappingType.inOutAmountKey);
        // Same key names as the BillExpenseInfoFildKeyType overload, so callers can use either.
        offsetMap.put("offset", offset);
        offsetMap.put("deductibletax", deductibleTax);
        offsetMap.put("iteminoutamount", itemInOutAmount);
        return offsetMap;
    }


    /**
     * 获取费用分录ID
     * 差旅报销单不能从 expenseentryentity 取
     */
    public static Long gainExpenseEntryId(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model) {
        // Trip detection uses the model's entity type while rows are read from dataEntity, so both
        // must describe the same bill.
        boolean isTrip = model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null;
        if (isTrip) {
            DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
            // An empty trip list or an empty detail list gives null, as does a row index past the
            // end of the details.
            if (CollectionUtils.isEmpty(tripEntries)) {
                return null;
            }
            // parentIndex has no range check here, so an out-of-range value throws from get.
            DynamicObject tripEntry = tripEntries.get(parentIndex);
            DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
            if (entryEntity == null || entryEntity.isEmpty()) {
                return null;
            }
            Long expenseEntryId = null;
            if (entryEntity.size() > expenseItemRowIndex) {
                expenseEntryId = (Long) entryEntity.get(expenseItemRowIndex).getPkValue();
            }
            return expenseEntryId;
        } else {
            // Flat bills have no such guard: an out-of-range index throws.
            Long expenseEntryId = (Long) dataEntity.getDynamicObjectCollection("expenseentryentity")
                    .get(expenseItemRowIndex).getPkValue();
            return expenseEntryId;
        }
    }

    @Deprecated
    public static void updateInvoiceOutAmount(int rowIndex, BigDecimal inoutAmount, IFormView view) {
    }

    /**
     * 如果费用明细关联了发票，将进项转出金额写入发票上.
     */
    @Deprecated
    @SdkDeprecated
    public static void updateInvoiceOutAmount(int expenseItemRowIndex, int parentIndex, BigDecimal inoutAmount, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 只在系统参数开启，控制发票金额回写
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        // Transfer-out amounts are written to invoice rows only when the invoice-cloud deductible
        // parameter is on.
        if (!invoiceCloudDeductible) {
            return;
        }
        // Whether the taxpayer may deduct decides between writing real transfer-out amounts and
        // writing zero.
        boolean deductibleOfTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(view.getModel());

        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
        //如果当前的费用明细，关联不到发票,不进行更新.
        if (invoiceHeadIds.size() < 1) {
            log.info("当前费用明细未关联发票");
            return;
        }

        // Only the first linked invoice is checked for mapped details; the loop below still writes
        // to every linked invoice.
        Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
        Set<Long> itemIds = InvoiceUtils.getInvoiceMappingItemRelation(view, model).get(invoiceHeadId);
        if (itemIds == null || itemIds.size() < 1) {
            log.info("发票未关联明细");
            return;
        }

        // Many-to-many links fall to the else branch below, which computes from the invoice row
        // itself.
        boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
        boolean isN2One = false;
        if (!isOne2One) {
            isN2One = itemIsN2One(view, model, invoiceHeadIds);
        }

        String entityId = view.getModel().getDataEntityType().getName();
        BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);

        // Bills whose entity name maps to no bill type are skipped before any row is touched.
        if (type == null) {
            log.info(entityId + "未匹配到合适的类型,不联动发票信息分录.");
            return;
        }

        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        Map<String, Object> valueMap;
        boolean isexportLog = ErStdConfig.isExportLog();
        for (int i = 0; i < invoiceEntry.size(); i++) {
            Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
            if (invoiceHeadIds.contains(invoiceObjID)) {
                // One-to-one and many-to-one invoices take the summed iteminoutamount of their
                // mapped details.
                if (isOne2One || isN2One) {
                    if (deductibleOfTaxPayer) {
                        valueMap = getExpenseItemsOffsetInfoMap(model, itemIds, type);
                        if (MapUtils.isEmpty(valueMap)) {
                            continue;
                        }
                        log.info("1 for 1 updateInvoiceOutAmount deductibleOfTaxPayer true " + valueMap.get("iteminoutamount"));
                        model.setValue("inoutamount", valueMap.get("iteminoutamount"), i);
                    } else {
                        log.info("1 for 1 updateInvoiceOutAmount deductibleOfTaxPayer false 0");
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                } else {
                    // Other shapes compute from the invoice row itself: tax minus offset amount,
                    // floored at zero. Example: taxamount_invoice 10.00 and offsetamount 7.00 give
                    // 3.00, while an offset of 12.00 gives 0.
                    BigDecimal taxAmount = invoiceEntry.get(i).getBigDecimal("taxamount_invoice");
                    BigDecimal offsetAmount = invoiceEntry.get(i).getBigDecimal("offsetamount");
                    BigDecimal outAmount = BigDecimal.ZERO;
                    if (offsetAmount.compareTo(taxAmount) < 0) {
                        outAmount = taxAmount.subtract(offsetAmount);
                    }

                    // The inoutAmount argument only appears in the log; the value written is the
                    // one computed from the invoice row.
                    if (deductibleOfTaxPayer) {
                        if (isexportLog) {
                            log.info("updateInvoiceOutAmount deductibleOfTaxPayer true " + inoutAmount);
                        }
                        model.setValue("inoutamount", outAmount, i);
                    } else {
                        if (isexportLog) {
                            log.info("updateInvoiceOutAmount deductibleOfTaxPayer false 0");
                        }
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                }
                // islinkagedetail is refreshed on every matched invoice row, whichever branch ran.
                model.setValue("islinkagedetail", isOne2One, i);
            }
        }

    }

    @SdkDeprecated
    public static void updateInvoiceOutReason(int expenseItemRowIndex, int parentIndex, String reasonfortransferout, IFormView view) {
       // Writes the reason text into reasonfortransferout on the detail's linked invoice row.
       updateInvoice(expenseItemRowIndex,parentIndex,reasonfortransferout,view,"reasonfortransferout");
    }

    @Deprecated
    public static void updateInvoiceOutReason(int rowindex, String reasonfortransferout, IFormView view) {
    }

    public static void updateInvoiceNoDeductionReason(int expenseItemRowIndex, int parentIndex, String itemNoDeductionReason, IFormView view) {
        // Writes the reason text into nodeductionreason on the detail's linked invoice row.
        updateInvoice(expenseItemRowIndex,parentIndex,itemNoDeductionReason,view,"nodeductionreason");
    }

    private static void updateInvoice(int expenseItemRowIndex, int parentIndex, String reasonfortransferout, IFormView view, String fieldName) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 只在系统参数开启，控制发票金额回写
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        // Reason texts reach the invoice rows only when the invoice-cloud deductible parameter is
        // on.
        if (!invoiceCloudDeductible) {
            return;
        }

        Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
        // More than one linked invoice leaves them all unchanged; with none linked the loop below
        // matches no row.
        if (invoiceHeadIds.size() > 1) {
            return;
        }

        boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
        //获取发票实体中的行数量
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoiceEntry.size(); i++) {
            Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
            if (invoiceHeadIds.contains(invoiceObjID)) {
                model.setValue("islinkagedetail", isOne2One, i);
                // fieldName chooses the invoice column, so one routine serves both reason fields.
                model.setValue(fieldName, reasonfortransferout, i);
            }
        }
    }


    /**
     * 发票中的可抵扣金额之和放到报账单头中
     */
    @Deprecated
    public static void setHeadSumOffsetAmount(IDataModel model) {
        // Sums offsetamount over all invoice rows, giving zero when there are none.
        if (model.getProperty("invoiceoffsetamount") != null) {
            BigDecimal invoiceOffsetAmount = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry")
                    .stream().map(v -> v.getBigDecimal("offsetamount")).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
            model.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
        }
    }

    /**
     * 可抵扣勾选时，可抵扣税额取税额，否则置为0
     */
    public static void setWithholdingOffset(IDataModel model, ChangeData[] valueSet) {
        // Only the first change is read, and the row is addressed by index alone, which fits a
        // flat detail entry.
        int rowIndex = valueSet[0].getRowIndex();
        boolean offset = (Boolean) valueSet[0].getNewValue();
        // Example: checking a row with taxamount 6.00 sets deductibletax to 6.00, and unchecking
        // sets it to 0.
        if (offset) {
            model.setValue("deductibletax", model.getValue("taxamount", rowIndex), rowIndex);
        } else {
            model.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * 判断明细与发票是否一对一.
     */
    public static boolean itemIsOne2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
        // One-to-one means exactly one invoice id, with that invoice mapped to exactly one detail
        // row in the cached mapping.
        boolean isOne2One = false;
        if (invoiceHeadIds.size() == 1) {
            Boolean autoInvoice = false;
            if (model.getProperty("automapinvoice") != null) {
                autoInvoice = (Boolean) model.getValue("automapinvoice");
            }
            Set<Long> itemIds;
            Map<Long, Set<Long>> mapItemMapping;
            Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
            // The automatic mapping is read only when a view is present; without one, the manual
            // mapping cache is used even when automapinvoice is set.
            if (autoInvoice && view != null) {
                mapItemMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
            } else {
                mapItemMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
            }
            // A null or empty mapping for the invoice leaves the result false.
            itemIds = mapItemMapping.get(invoiceEntryId);
            if (itemIds != null && itemIds.size() == 1) {
                isOne2One = true;
            }
        }
        return isOne2One;
    }

    /**
     * 判断多个明细关联一张发票
     * condition:
     * 1.发票的id 有且只有一条数据
     * 2.映射的明细有两条或者两条以上
     * 3.这些明细关联的发票只有当前这一张
     **/
    public static boolean itemIsN2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
        // The data entity is used to find every invoice linked to the mapped details.
        DynamicObject dataEntity = model.getDataEntity(true);

        if (invoiceHeadIds.size() == 1) {

            // Requires exactly one invoice id; any other count returns false at the end.
            Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
            Boolean autoInvoice = false;
            if (model.getProperty("automapinvoice") != null) {
                autoInvoice = (Boolean) model.getValue("automapinvoice");
            }

            Set<Long> itemIds;
            Map<Long, Set<Long>> mapItemMapping;
            if (autoInvoice && view != null) {
                mapItemMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
            } else {
                mapItemMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
            }
            // Details mapped to this invoice, from the same cache choice as itemIsOne2One.
            itemIds = mapItemMapping.get(invoiceEntryId);

            // 映射的明细行小于等于1，不多对一
            if (itemIds != null && itemIds.size() <= 1) {
                // A single mapped detail is one-to-one, not many-to-one.
                return false;
            }
            // 明细关联的发票行
            Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity,itemIds);

            // 映射明细的发票行==1，并且包含当前界面的发票行
            if(invoiceIds.size()==1 && invoiceIds.contains(invoiceEntryId)){
                // The mapped details must share only this invoice; if any of them also links
                // another invoice, the shape is many-to-many and false is returned.
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * 判断一个明细关联多张发票
     * condition:
     * 1.发票的id 大于一条数据
     * 2.映射的明细只有一条
     **/
    public static boolean itemIsOne2N(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
        // Unions the details mapped to each linked invoice; fewer than two invoices returns false
        // at once.
        if (invoiceHeadIds.size() > 1) {
            Set<Long> itemIds = new HashSet<>();
            Boolean autoInvoice = false;
            if (model.getProperty("automapinvoice") != null) {
                autoInvoice = (Boolean) model.getValue("automapinvoice");
            }
            for (Long invoiceEntryId : invoiceHeadIds) {
                if (autoInvoice && view != null) {
                    Set<Long> auto = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo").get(invoiceEntryId);
                    if (auto != null) {
                        itemIds.addAll(auto);
                    }
                } else {
                    Set<Long> nonAuto = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo").get(invoiceEntryId);
                    if (nonAuto != null) {
                        itemIds.addAll(nonAuto);
                    }
                }
            }
            // Item ids 0 and null are discarded before counting.
            itemIds.remove(0L);
            itemIds.remove(null);
            // Example: invoices A and B both mapped only to detail 5 give {5}, so the shape is
            // one-to-many; a second detail on either invoice makes it false.
            if (itemIds.size() == 1) {
                return true;
            }

        }
        return false;
    }

    /**
     * 计算明细与发票之间的关联关系
     */
    public static ItemInvoiceRelationEnum getItemInvoiceRelation(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
        // 一对一
        if (itemIsOne2One(view, model, invoiceHeadIds)) {
            // Tried first; the one-to-many and many-to-one tests run only when it fails, in that
            // order.
            return ItemInvoiceRelationEnum.IsOneForOne;
        }

        // 一对多
        if (itemIsOne2N(view, model, invoiceHeadIds)) {
            return ItemInvoiceRelationEnum.IsOneForN;
        }

        // 多对一
        if (itemIsN2One(view, model, invoiceHeadIds)) {
            return ItemInvoiceRelationEnum.IsNForOne;
        }

        // Everything matching none of the three, including an empty id set, is reported as
        // many-to-many.
        return ItemInvoiceRelationEnum.IsNForN;
    }


    /**
     * 获取发票行关联的明细行ID
     */
    public static Set<Long> getInvoiceItems(IDataModel model, Long invoiceEntryId) {
        // Reads the mappings from the data entity directly rather than from the view caches.
        DynamicObject dataEntity = model.getDataEntity(true);
        boolean autoInvoice = false;
        if (dataEntity.containsProperty("automapinvoice")) {
            autoInvoice = dataEntity.getBoolean("automapinvoice");
        }
        Set<Long> itemIds;
        if (autoInvoice) {
            itemIds = InvoiceUtils.autoMapItemMappingInfo(dataEntity).get(invoiceEntryId);
        } else {
            itemIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceEntryId);
        }
        // Map.get returns null when the invoice maps to no detail, so callers receive null in that
        // case.
        return itemIds;
    }

    @Deprecated
    public static void calculateOffset(int index, boolean needRecalculate, IDataModel dataModel, IFormView view) {
        // Works on flat detail rows addressed by index alone, with expenseamount as the gross
        // amount.
        BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", index);
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", index);
        // taxrate is a percentage, so 9 becomes 0.0900 here.
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4,
                RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel
                .getValue("entrycurrency", index);
        // The row currency gives the rounding precision; a row without a currency throws.
        int precision = expenseCurrencyDO.getInt("amtprecision");
        BigDecimal taxAmount;
        if (needRecalculate) {
            BigDecimal airportConstructionAmount = (BigDecimal) dataModel
                    .getValue("airportconstructionfee", index);
            // With recalculation, the tax is derived from the gross amount minus the airport fee.
            // Example: 218.00, fee 0, rate 0.09 give 218.00 × 0.09 ÷ 1.09 = 18.00 at precision 2.
            taxAmount = expenseAmount.subtract(airportConstructionAmount)
                    .multiply(expenseTaxrate)
                    .divide(BigDecimal.ONE.add(expenseTaxrate), precision,
                            RoundingMode.HALF_EVEN);

        } else {
            taxAmount = (BigDecimal) dataModel.getValue("taxamount", index);
        }
        // The net amount is the gross amount minus the tax, so the airport fee stays in it: 218.00
        // − 18.00 = 200.00.
        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
        // Every write up to endInit happens in the model's initialisation mode, which is why each
        // field is refreshed with updateView at the end.
        dataModel.beginInit();

        String itemFrom = (String) dataModel.getValue("itemfrom", index);
        boolean autoInvoice = false;
        if (dataModel.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
        }
        //自动匹配发票且明细来源于发票云时，按公司参数决定是否允许修改税额、税率
        boolean isFromInCloud = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
        // Invoice-cloud rows on auto-mapped bills keep their tax when the company does not allow
        // editing tax and rate; only the net amount is then recomputed from the existing tax.
        boolean notAllowEdit = autoInvoice && isFromInCloud &&
                !ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(dataModel.getValue("company")));

        if (!notAllowEdit) {
            dataModel.setValue("taxamount", taxAmount, index);
            dataModel.setValue("approvetax", taxAmount, index);
            dataModel.setValue("orientryamount", noTaxAmount, index);
            // Deductible tax follows the offset flag: the full tax when checked, zero otherwise.
            if ((boolean) dataModel.getValue("offset", index)) {
                dataModel.setValue("deductibletax", taxAmount, index);
            } else {
                dataModel.setValue("deductibletax", BigDecimal.ZERO, index);
            }
            // Transfer-out is recalculated only when the detail entry declares iteminoutamount.
            if (dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity").getDynamicObjectType()
                    .getProperties().get("iteminoutamount") != null) {
                AmountChangeUtil.updateInOutAmount(dataModel, index, -1, ChangeField.DEDUCTIBLE_TAX);// 进项转出金额
            }
            AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity","expeapproveamount", index, -1, "currency", ChangeField.All);// 不含税价
        } else {
            BigDecimal oldtaxAmount = (BigDecimal) dataModel.getValue("taxamount", index);
            BigDecimal newTaxAmount = expenseAmount.subtract(oldtaxAmount);
            dataModel.setValue("orientryamount", newTaxAmount, index);
        }
        // Rows imported from entries always get the computed tax and net amount, even when editing
        // is otherwise blocked. Deductible tax is set only for offset rows with a positive rate,
        // and transfer-out is then zeroed.
        if (StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {
            dataModel.setValue("taxamount", taxAmount, index);
            dataModel.setValue("orientryamount", noTaxAmount, index);
            if ((boolean) dataModel.getValue("offset", index)
                    && (expenseTaxrate.compareTo(BigDecimal.ZERO) > 0)) {
                dataModel.setValue("deductibletax", taxAmount, index);
                if (dataModel.getDataEntityType().getProperties().get("iteminoutamount") != null) {
                    dataModel.setValue("iteminoutamount", BigDecimal.ZERO, index);// 进项转出金额
                }
                AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", index, -1, "currency", ChangeField.All);
            }
        }
        // The linked invoice rows are refreshed for this row, with parent index 0, before
        // initialisation mode ends.
        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, index, 0);
        dataModel.endInit();

        view.updateView("taxamount", index);
        view.updateView("orientryamount", index);
        view.updateView("approvetax", index);
        view.updateView("deductibletax", index);
        view.updateView("iteminoutamount", index);
        view.updateView("price", index);
    }

    /**
     * 更新不含税价
     */
    @Deprecated
    @SdkDeprecated
    public static void updatePrice(IDataModel dataModel, IFormView view, int rewIndex) {
        // The net price comes from AmountChangeUtil.getNoTaxAmount over the approved amount,
        // deductible tax and approved tax, and setPrice then also fills the converted price.
        BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rewIndex);
        BigDecimal deductibletax = (BigDecimal) dataModel.getValue("deductibletax", rewIndex);
        BigDecimal approveTax = (BigDecimal) dataModel.getValue("approvetax", rewIndex);
        BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeApproveAmount, deductibletax, approveTax);
        setPrice(dataModel, view, price, rewIndex);
    }

    /**
     * 赋值不含税价，并按汇率换算赋值换算后的不含税价
     */
    @Deprecated
    @SdkDeprecated
    public static void setPrice(IDataModel dataModel, IFormView view, BigDecimal price, int rewIndex) {
        dataModel.setValue("price", price, rewIndex);
        // The converted price is derived from the price just written, so both fields stay in step.
        setCurPrice(dataModel, view, price, rewIndex);
    }

    @Deprecated
    public static void setCurPrice(IDataModel dataModel, IFormView view, BigDecimal price, int rewIndex) {
        IDataEntityProperty curPriceProp = dataModel.getProperty("curprice");
        // Skipped when price is null or the form has no curprice field.
        if (price != null && curPriceProp != null) {
            BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate", rewIndex);
            // A missing or zero exchange rate becomes 1, so the conversion never divides by zero
            // and the converted price then equals the price.
            if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                exchangeRate = BigDecimal.ONE;
            }

            // The quote type falls back to "0" when the field is absent or its value is null.
            String quoteType = !StringUtils.isEmpty("expquotetype") && dataModel.getProperty("expquotetype") != null ? ObjectUtils.defaultIfNull((String) dataModel.getValue("expquotetype", rewIndex), "0") : "0";
            BigDecimal curPrice;
            // Quote type "1" divides by the rate, any other type multiplies. Example: price 100.00
            // and rate 0.5 give 200.00 under "1" and 50.00 otherwise, rounded half-up to the
            // precision of the currency field.
            if (StringUtils.equals("1", quoteType)) {
                curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
            } else {
                curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
            }

            dataModel.setValue("curprice", curPrice, rewIndex);
            view.updateView("curprice", rewIndex);
        }
    }

    /**
     * @desc 校验可抵扣金额
     * 可抵扣负数大于税额或者是可抵扣金额小于0，提示
     */
    public static boolean checkDeductibletax(BigDecimal taxAmount, BigDecimal deductibletax) {
        // For a non-negative tax, valid means 0 ≤ deductible ≤ tax; for a negative tax, tax ≤
        // deductible ≤ 0. Example: tax 6 accepts 0 to 6 and rejects 7 or −1, while tax −6 accepts
        // −6 to 0 and rejects −7 or 1. Null arguments throw.
        if ((taxAmount.compareTo(BigDecimal.ZERO) >= 0
                && ((taxAmount.subtract(deductibletax)).compareTo(BigDecimal.ZERO) < 0 || deductibletax.compareTo(BigDecimal.ZERO) < 0))
                || (taxAmount.compareTo(BigDecimal.ZERO) < 0
                && ((taxAmount.subtract(deductibletax)).compareTo(BigDecimal.ZERO) > 0 || deductibletax.compareTo(BigDecimal.ZERO) > 0))) {
            return false;
        }
        return true;
    }

    /**
     * invoice offset amount.
     *
     * @param dynamicObject the dynamic object
     * @param rowindex      the rowindex
     * @return always BigDecimal.ZERO
     **/
    @Deprecated
    public static BigDecimal invoiceOffsetAmountForDailyReimBill(DynamicObject dynamicObject, int rowindex) {
        return BigDecimal.ZERO;
    }
}
