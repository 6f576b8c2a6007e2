/*
 * Turns each invoice line item in the shared InvoiceContext into its own expense entry, except for
 * items whose grouping key matches a non-positive item, which are merged per key. process() first
 * maps goods codes to tax class code ids. It then builds entries through
 * genExpenseEntryBOByInvoiceItemBO, appends them to the context's expense list and links each item
 * back to its entry. NegtiveInvoiceItemKey supplies the equality that decides which items share an
 * entry. The model and the expense-date flag set in the constructors are read later when each
 * entry's date is chosen.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @说明 : 通知单明细一对一
 */
public class NoMergeInvoiceServiceImpl extends MergeInvoiceService {

    /**
     * 通知单明细实体
     */
    private String entityName;

    /**
     * Reads the expense-date flag from the context's invoice configuration, so the model must be
     * usable before process() runs because the head date is read from it.
     */
    public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        // 补充属性
        setModel(model);
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * Same as the main constructor except the expense-date flag comes from the caller instead of
     * the invoice configuration.
     */
    @Deprecated
    public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model,
                                     boolean useExpenseDate) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        // 补充属性
        setModel(model);
        setUseExpenseDate(useExpenseDate);
    }

    @Override
    public void process() {
        this.ipr = new InvoiceProcessResult();
        this.ipr.setServiceName(this.getClass().getName());
        // Registers this run's result under the class name in the context, so a later run of the
        // same class replaces the earlier result.
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), this.ipr);

        this.ipr.getProcessResult().add(new InvoiceProcessMessage("mode: no merge (one item per invoice detail)", "info"));

        // 获取发票明细及税收分类编码
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        // Collects the distinct goods codes so one cached query can resolve all tax class codes at
        // once.
        Set<String> goodCodeSet = invoiceItemEntryBOs.stream().map(invoiceItemEntry -> invoiceItemEntry.getGoodsCode()).collect(Collectors.toSet());
        Map<Object, DynamicObject> taxClassCodeDOs = BusinessDataServiceHelper.loadFromCache("er_taxclasscode",
            "id, mergecode", new QFilter[] { new QFilter("mergecode", "in", goodCodeSet)});
        Map<String, Long> mergeCodeToIds = new HashMap<>();
        // Keys the map by merge code with the entity id as a Long; if two records share a merge
        // code, the later one in iteration wins.
        taxClassCodeDOs.forEach((k,v)->mergeCodeToIds.put(v.getString("mergecode"), Long.valueOf(k.toString())));

        // 将所有负数发票明细先筛选出
        Set<NegtiveInvoiceItemKey> negtiveInvoiceItemKeys = invoiceItemEntryBOs.stream().filter(
            invoiceItemBO -> ErStdConfig.isMergeNegtiveInvoiceItem() && invoiceItemBO.getExcludeAmount().compareTo(BigDecimal.ZERO)<=0)
            .map(invoiceItemBO -> genNegtiveGroupBy(invoiceItemBO)).collect(Collectors.toSet());
        List<InvoiceItemEntryBO> negtiveInvoiceItemEntryBO = Lists.newArrayList();

        // 按照不合并分组生成费用明细
        for (InvoiceItemEntryBO invoiceItemBO : invoiceItemEntryBOs) {
            // The same key is built for every item, so an item is routed to the merge path even
            // when its own amount is positive, as long as some non-positive item shares all five
            // key fields. When the negative-merge setting is off, the key set is empty and every
            // item gets its own entry.
            NegtiveInvoiceItemKey groupKey = genNegtiveGroupBy(invoiceItemBO);
            if (negtiveInvoiceItemKeys.contains(groupKey)){
                negtiveInvoiceItemEntryBO.add(invoiceItemBO);
                continue;
            }

            // A goods code with no matching tax class record yields id 0.
            Long taxCodeId = mergeCodeToIds.getOrDefault(groupKey.getGoodCode(), 0L);
            ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, Collections.singletonList(invoiceItemBO), taxCodeId);
            invoiceItemBO.setExpenseEntryBO(expenseEntryBO);
            // Entries are appended to the shared context list, after any entries it already held.
            invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
        }

        // 负数发票明细按照发票类型、费用项目、税率、税收分类编码、流水号合并
        if (!negtiveInvoiceItemEntryBO.isEmpty()) {
            // Groups the diverted items by the same key, so each distinct key produces exactly one
            // merged entry carrying all its items.
            Map<NegtiveInvoiceItemKey, List<InvoiceItemEntryBO>> keyToInvoiceItemEntryBOs = negtiveInvoiceItemEntryBO.stream().collect(
                Collectors.groupingBy(invoiceItemBO -> genNegtiveGroupBy(invoiceItemBO)));
            keyToInvoiceItemEntryBOs.forEach((groupKey, invoiceItems) -> {
                Long taxCodeId = mergeCodeToIds.getOrDefault(groupKey.getGoodCode(), 0L);
                ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItems, taxCodeId);
                // Every item in the group points at the same entry object.
                invoiceItems.forEach(invoiceItem->invoiceItem.setExpenseEntryBO(expenseEntryBO));
                invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
            });
        }

        // 更新关联明细
        updateLinkDetail();

        // The count covers the whole context list, including entries that were there before this
        // call.
        List<ExpenseEntryBO> allExpenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        ipr.getProcessResult().add(new InvoiceProcessMessage(
            String.format("no merge result: generated %d ExpenseEntryBOs",
            Integer.valueOf(allExpenseEntryBOs.size())), "result"));
    }

    /**
     * 生成发票明细的合并分组键（商品编码、发票类型、费用项目、税率、流水号）
     */
    private NegtiveInvoiceItemKey genNegtiveGroupBy(InvoiceItemEntryBO invoiceItemBO) {
        // Builds a fresh key each call; grouping relies on equals and hashCode, not on identity.
        NegtiveInvoiceItemKey groupKey = new NegtiveInvoiceItemKey();
        InvoiceEntryBO invoiceHeadBO = invoiceItemBO.getInvoiceEntryBO();
        groupKey.setGoodCode(invoiceItemBO.getGoodsCode());
        groupKey.setInvoiceType(invoiceHeadBO.getInvoiceType());
        groupKey.setItemId(invoiceItemBO.getExpenseItemId());
        groupKey.setTaxRate(invoiceItemBO.getInvoiceItemTaxRate());
        // 增加按照发票流水号分组
        groupKey.setSerialNo(invoiceHeadBO.getSerialNo());
        return groupKey;
    }

    /**
     * 将同一分组的发票明细转成接口费用
     * @param groupKey 分组键，itemId属性表示费用项目
     * @param groupedInvoiceItemEntryBOs 同一分组的发票明细列表
     * @param taxClassCodeId 税收分类编码ID
     */
    private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(GroupKey groupKey,
                                            List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, Long taxClassCodeId) {
        // Keeps each invoice header once even when several of its items fall into this group, and
        // this header list is what setAmount receives.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).distinct().collect(Collectors.toList());
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();

        // The entry id is taken from the id sequence of the entity name passed to the constructor.
        long entryId = ORM.create().genLongId(entityName);
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        expenseEntryBO.setEntryId(entryId);
        // 费用明细上的费用项目
        expenseEntryBO.setExpenseItemId(groupKey.getItemId());
        //费用日期取值
        if(Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && this.getUseExpenseDate()){
            // The head business date is used only when the configuration selects the head option
            // and the expense-date flag is on; otherwise the date comes from the items.
            expenseEntryBO.setHappenDate((Date)this.getModel().getValue("bizdate"));
        }else {
            //费用明细费用日期
            Date reimDate = getFirstReimDate(groupedInvoiceItemEntryBOs);
            // Falls back to the first item's invoice date when no item has a reimbursement date,
            // so the group must not be empty.
            expenseEntryBO.setHappenDate(reimDate != null ? reimDate : groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate());
        }

        // 通知单明细【机场建设费】=同一行明细对应的所有发票【机场建设费】的总和
        BigDecimal airportConstructionFeeAmount = invoiceEntryBOs.stream()
            .map(invoiceBo -> ObjectUtils.defaultIfNull(invoiceBo.getAirportConstructionFee(), BigDecimal.ZERO))
            .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Missing fees count as zero; for items from invoices with fees 50 and null the total is
        // 50, and each invoice's fee is counted once however many of its items are grouped.
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        // 统一设置红字发票标识和红字标识
        Boolean isOffset;
        if ( invoicesCredits ) {
            // One offset item is enough to mark the whole merged entry as offset; which item flag
            // is read depends on the credits setting.
            isOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceItemOffset());
        } else {
            isOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
        }

        expenseEntryBO.setInvoiceIsOffset(isOffset);
        // Both offset flags on the entry always carry the same value.
        expenseEntryBO.setIsOffset(isOffset);
        // 统一设置特殊发票标识
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // The entry is special only when every item's invoice type is in the special set; one
        // ordinary item makes it false.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream()
            .allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);
        // 中转字段，跟接口费用明细一对一关联
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        expenseEntryBO.setTaxClassCodeId(taxClassCodeId);

        // 商品名取第一个不为空值
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP =
            groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsName()))
                .findFirst();
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGoodsName());
        } else {
            // Stores an empty string rather than leaving the name unset when no item has a
            // non-blank goods name.
            expenseEntryBO.setGoodName("");
        }

        // 设置发票号合集和发票代码合集
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        // Numbers and codes are de-duplicated by the set, so their order in the joined text is not
        // fixed.
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));

        Set<BigDecimal> taxRates;
        // With non-deductible tax import on, all items' rates count; otherwise only the offset
        // items' rates are collected.
        if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
            // 导入不可抵扣税额时取全部明细的税率
            taxRates = groupedInvoiceItemEntryBOs.stream()
                                .map(InvoiceItemEntryBO::getInvoiceItemTaxRate)
                                .collect(Collectors.toSet());
        } else {
            Stream<InvoiceItemEntryBO> entryBOStream;
            // 按红字标识过滤发票明细
            if ( invoiceContext.getInvoiceConfig().isInvoicesCredits() ) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter( v -> v.getInvoiceItemOffset() );
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter( v -> v.getInvoiceCloudOffset() );
            }
            taxRates = entryBOStream
                            .map( invoiceItem -> invoiceItem.getInvoiceItemTaxRate() )
                            .collect( Collectors.toSet() );
        }

        if (taxRates != null){
            if (taxRates.size() == 1) {
                // A single distinct rate is copied as is.
                expenseEntryBO.setTaxRate(taxRates.iterator().next());
            } else {
                // Several rates give rate zero plus a remark of the percentages, e.g. rates 0.13
                // and 0.06 give "13, 6" in set order; an empty set also lands here, giving zero
                // and an empty remark.
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
                expenseEntryBO.setRemark(taxRates.stream()
                    .map(r -> r.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString())
                    .collect(Collectors.joining(", ")));
            }
        }

        setAmount(invoiceEntryBOs, groupedInvoiceItemEntryBOs, expenseEntryBO);

        //不含税金额=价税合计 - 税额
        expenseEntryBO.setNotIncludeTaxAmount(expenseEntryBO.getTotalAmount().subtract(expenseEntryBO.getTaxAmount()));

        // Runs after the amount fields are filled and after the offset flags were set earlier.
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        //获取发票类型ID
        InvoiceTypeGroup invoiceTypeGroup = invoiceContext.getDbCache().getInvoiceTypeGroup();
        Map<String, InvoiceTypeModel> invoiceTypeModelMap = invoiceTypeGroup.loadInvoiceTypeModelMap();
        expenseEntryBO.setInvoiceType(groupKey.getInvoiceType());
        InvoiceTypeModel invoiceTypeModel = invoiceTypeModelMap.get(groupKey.getInvoiceType());
        // An invoice type with no model in the cached map gets id 0.
        long invoiceTypeId = invoiceTypeModel == null ? 0L : invoiceTypeModel.getId();
        expenseEntryBO.setInvoiceTypeId(invoiceTypeId);
        //电子发票的原始币种=金额本位币
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        //发票明细的出行人处理
        setTravel(groupedInvoiceItemEntryBOs,expenseEntryBO);
        // The entry is returned without being added anywhere; the caller appends it to the context
        // and links the items.
        return expenseEntryBO;
    }

    /**
     * 发票明细分组
     *
     */
    static class NegtiveInvoiceItemKey extends GroupKey {
        /**
         * Adds the invoice serial number to the inherited goods code, invoice type, expense item
         * and tax rate, so items from different invoices with equal other fields stay in separate
         * groups.
         */
        private String serialNo;

        @Override
        public int hashCode() {
            // Combines all five key fields with the usual 31-multiplier scheme, treating null as
            // 0.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((goodCode == null) ? 0 : goodCode.hashCode());
            result = prime * result + ((invoiceType == null) ? 0 : invoiceType.hashCode());
            result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
            result = prime * result + ((serialNo == null) ? 0 : serialNo.hashCode());
            result = prime * result + ((taxRate == null) ? 0 : taxRate.stripTrailingZeros().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Requires the exact same class, so a key of any other GroupKey subclass never
            // matches.
            if (getClass() != obj.getClass()) {
                return false;
            }
            NegtiveInvoiceItemKey other = (NegtiveInvoiceItemKey) obj;
            if (goodCode == null) {
                if (other.goodCode != null) {
                    return false;
                }
            } else if (!goodCode.equals(other.goodCode)) {
                return false;
            }
            if (invoiceType == null) {
                if (other.invoiceType != null) {
                    return false;
                }
            } else if (!invoiceType.equals(other.invoiceType)) {
                return false;
            }
            if (itemId == null) {
                if (other.itemId != null) {
                    return false;
                }
            } else if (!itemId.equals(other.itemId)) {
                return false;
            }
            if (serialNo == null) {
                if (other.serialNo != null) {
                    return false;
                }
            } else if (!serialNo.equals(other.serialNo)) {
                return false;
            }
            if (taxRate == null) {
                if (other.taxRate != null) {
                    return false;
                }
            } else if (taxRate.compareTo(other.taxRate) != 0) {
                return false;
            }
            return true;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

    }

}
