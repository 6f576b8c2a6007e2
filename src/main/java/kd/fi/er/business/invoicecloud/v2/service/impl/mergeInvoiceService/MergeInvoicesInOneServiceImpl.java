/*
 * Turns every invoice in the context into a single expense entry per invoice currency, so all
 * details of one currency merge into one row. process groups the invoices by currency and picks an
 * expense item. For each group it calls genExpenseEntryBOByInvoiceItemBO, links the details to the
 * resulting ExpenseEntryBO, appends it to the context's shared list, and finally calls
 * updateLinkDetail. The builder fills the date, fees, tax code, goods name, tax rate, amounts,
 * offset flag, invoice type, seat grades and travel data, reading the invoice config, the data
 * model and the context caches. A nonzero expenseOrTripItemEntryId is reused as the id of every
 * entry built.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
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
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceTypeGroup;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

//发票全部合并为一行
public class MergeInvoicesInOneServiceImpl extends MergeInvoiceService {

    /**
     * When nonzero, this becomes the entry id of every generated expense entry; zero makes the
     * builder generate a fresh id per entry instead.
     */
    private long expenseOrTripItemEntryId;

    /**
     * Takes the use-expense-date flag from the invoice config rather than from the caller.
     */
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        this.setModel(model);
        this.setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * entityName is not used; the id is fixed at zero, so every entry gets a generated id.
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = 0;
        this.setModel(model);
        this.setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * The explicit useExpenseDate argument replaces the value the invoice config would supply.
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        this.setModel(model);
        this.setUseExpenseDate(useExpenseDate);
    }

    /**
     * entityName is not used; the id is zero and the caller's useExpenseDate flag is applied.
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = 0;
        this.setModel(model);
        this.setUseExpenseDate(useExpenseDate);
    }

    @Override
    public void process() {
        // The result is registered in the context under the class name before any work, so even
        // the empty-input message below is reported.
        ipr = new InvoiceProcessResult();
        ipr.setServiceName(getClass().getName());
        invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no invoices, no entry is created and updateLinkDetail is never reached.
        if (invoiceEntryBOs.isEmpty()) {
            this.ipr.getProcessResult().add(new InvoiceProcessMessage("no invoices, skip merge", "info"));
            return;
        }
        //按照币别分组
        Map<Long, List<InvoiceEntryBO>> invoiceGroupByCurrency = invoiceEntryBOs.stream().collect(Collectors.groupingBy(bo -> bo.getInvoiceCurrencyId()));
        //费用类型
        DynamicObject selectItem = null;
        // Only the first selected item is considered, even when several are selected.
        List<DynamicObject> selectItems = invoiceContext.getSelectItem();
        if (selectItems != null && !selectItems.isEmpty()) {
            selectItem = selectItems.get(0);
        }
        //产生费用分录
        for (Map.Entry<Long, List<InvoiceEntryBO>> sameCurrencyInvoiceEntry : invoiceGroupByCurrency.entrySet()) {
            List<InvoiceEntryBO> invoiceEntryList = sameCurrencyInvoiceEntry.getValue();
            //收集所有的发票明细
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryList.stream().map(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs()).flatMap(invoiceEntry -> invoiceEntry.stream()).collect(Collectors.toList());
            // Since everything collapses into one row, the goods code and invoice type parts of
            // the key are left blank.
            GroupKey groupKey = new GroupKey();

            // 全部融合在一行，不需要特殊符号拼接
            groupKey.setGoodCode("");
            groupKey.setInvoiceType("");

            // The selected item's expense item wins; otherwise the first detail's expense item is
            // used, or 0 when that is null. This assumes the currency group has at least one
            // detail line.
            Long itemId = null;
            if (selectItem != null) {
                DynamicObject expenseitem = selectItem.getDynamicObject("expenseitem");
                if (expenseitem != null) {
                    itemId = (Long) expenseitem.getPkValue();
                }
            }
            if (itemId == null) {
                //取第一个明细的费用类型
                groupKey.setItemId(ObjectUtils.defaultIfNull(invoiceItemEntryBOs.get(0).getExpenseItemId(), 0L));
            } else {
                //使用所选的费用项目
                groupKey.setItemId(ObjectUtils.defaultIfNull(itemId, 0L));
            }
            //合并发票明细成一个费用分录
            ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItemEntryBOs);
            //reset费用分录
            invoiceItemEntryBOs.forEach((invoiceItemBO) -> {
                //排除金额为0的发票
                if (invoiceItemBO.getInvoiceEntryBO().getTotalAmount().compareTo(BigDecimal.ZERO) != 0) {
                    // Details of invoices whose total amount is zero are not linked back to the
                    // entry, though they still feed its detail list and aggregates.
                    invoiceItemBO.setExpenseEntryBO(expenseEntryBO);
                }
            });
            // The entry is appended to the context's shared list, which is later read by
            // updateLinkDetail.
            invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
        }
        //更新明细行
        updateLinkDetail();
        // The reported count is the size of the whole shared list, so it includes any entries
        // already present before this service ran.
        List<ExpenseEntryBO> allExpenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        this.ipr.getProcessResult().add(new InvoiceProcessMessage(String.format("merge all in one result: %d currency groups, generated %d ExpenseEntryBOs", invoiceGroupByCurrency.size(), allExpenseEntryBOs.size()), "result"));
    }

    /**
     * 根据发票明细构建费用分录
     *
     * @param groupedInvoiceItemEntryBOs 分组后的发票明细
     */
    private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(GroupKey groupKey, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Distinct parent invoices of the details, passed to setAmount for the invoice-level
        // totals.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).distinct().collect(Collectors.toList());
        //设置明细id
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        long expenseEntryId;
        // Zero means no fixed id, so a new long id is generated for the view's entity.
        if (this.expenseOrTripItemEntryId == 0) {
            expenseEntryId = ORM.create().genLongId(invoiceContext.getView().getEntityId());
        } else {
            expenseEntryId = this.expenseOrTripItemEntryId;
        }
        expenseEntryBO.setEntryId(expenseEntryId);
        //设置费用类型
        expenseEntryBO.setExpenseItemId(groupKey.getItemId());
        //单据配置取表头日期且启用消费日期时，取表头业务日期
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
            expenseEntryBO.setHappenDate((Date) (getModel().getValue("bizdate")));
        } else {
            //否则优先取报销日期，没有则取该行发票明细中最早的日期
            Date reimDate = getFirstReimDate(groupedInvoiceItemEntryBOs);
            expenseEntryBO.setHappenDate(reimDate != null ? reimDate : getEarliestDate(groupedInvoiceItemEntryBOs));
        }
        //设置机建费
        BigDecimal airportConstructionFeeAmount = invoiceEntryBOs.stream().map(invoiceBo -> ObjectUtils.defaultIfNull(invoiceBo.getAirportConstructionFee(), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // The fee is summed once per distinct parent invoice, so an invoice with a fee of 50 and
        // two details adds 50; missing fees count as zero.
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        //是否价税分离
        expenseEntryBO.setIsPriceAndTaxSeperated(true);

        //收集发票明细
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        //收集税收分类编码
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodsCodeOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsCode())).findFirst();
        // The first detail with a non-blank goods code supplies the code looked up by mergecode in
        // er_taxclasscode; the id stays 0 when no record matches.
        String goodsCode = "";
        if (invoiceItemBOWithGoodsCodeOP.isPresent()) {
            goodsCode = invoiceItemBOWithGoodsCodeOP.get().getGoodsCode();
        }
        DynamicObject taxClassCodeDO = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", "id", new QFilter[]{new QFilter("mergecode", "=", goodsCode)});
        Long taxClassCodeId = 0L;
        if (taxClassCodeDO != null) {
            taxClassCodeId = (Long) taxClassCodeDO.getPkValue();
        }
        expenseEntryBO.setTaxClassCodeId(taxClassCodeId);
        //收集商品名
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsName())).findFirst();
        // The first non-blank goods name among the details is used; the name is empty when none
        // has one.
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGoodsName());
        } else {
            expenseEntryBO.setGoodName("");
        }
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // The entry is special only when every detail's invoice type is in the special-type set;
        // one ordinary invoice makes it non-special.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);
        // 发票号码/代码联合记录，并使用","分隔
        // 去重
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        // Numbers and codes are deduplicated through sets before joining with commas, so their
        // order in the joined string follows set iteration, not detail order.
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        //记录联合发票号码
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        //记录联合发票代码
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));
        //设置发票税率
        Set<BigDecimal> taxRates;
        // When non-deductible tax amounts are imported, all details contribute rates. Otherwise
        // only details flagged by getInvoiceItemOffset (credits config on) or
        // getInvoiceCloudOffset (credits config off) contribute.
        if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
            //取所有明细的税率
            taxRates = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getInvoiceItemTaxRate).collect(Collectors.toSet());
        } else{
            Stream<InvoiceItemEntryBO> entryBOStream;
            //按冲红配置筛选明细后取税率
            if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter((v) -> v.getInvoiceItemOffset());
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter((v) -> v.getInvoiceCloudOffset());
            }
            taxRates = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxRate()).collect(Collectors.toSet());
        }
        // Exactly one distinct rate is copied to the entry. Any other count gives rate 0 and a
        // remark listing each rate as a rounded percentage; rates 0.06 and 0.13 give a remark such
        // as "6, 13".
        if (taxRates != null) {
            //只有一个税率时设置该税率，否则税率置0并在备注中列出各税率
            if (taxRates.size() == 1) {
                expenseEntryBO.setTaxRate(taxRates.iterator().next());
            } else {
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
                expenseEntryBO.setRemark(taxRates.stream().map(r -> r.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString())
                        .collect(Collectors.joining(", ")));

            }
        }
        //设置聚合金额
        setAmount(invoiceEntryBOs, groupedInvoiceItemEntryBOs, expenseEntryBO);
        //不含税金额
        expenseEntryBO.setNotIncludeTaxAmount(expenseEntryBO.getTotalAmount().subtract(expenseEntryBO.getTaxAmount()));
        //设置正负标识
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        //设置发票分类，如果明细里有多种类型，取NULL类型
        InvoiceTypeGroup invoiceTypeGroup = invoiceContext.getDbCache().getInvoiceTypeGroup();
        // Maps invoice type codes to their type models for the id lookup below.
        Map<String, InvoiceTypeModel> invoiceTypeModelMap = invoiceTypeGroup.loadInvoiceTypeModelMap();
        Set<String> invoiceTypeSet = groupedInvoiceItemEntryBOs.stream().map(invoiceItemBO -> invoiceItemBO.getInvoiceEntryBO().getInvoiceType()).collect(Collectors.toSet());
        String invoiceType = InvoiceTypeEnum.NULL.getValue();
        long invoiceTypeId = 0L;
        // A single shared type supplies its code and model id, or id 0 when the type has no model.
        // Mixed types keep the NULL type and id 0.
        if (invoiceTypeSet.size() == 1) {
            invoiceType = invoiceTypeSet.iterator().next();
            InvoiceTypeModel invoiceTypeModel = invoiceTypeModelMap.get(invoiceType);
            invoiceTypeId = invoiceTypeModel == null ? 0L : invoiceTypeModel.getId().longValue();
        }
        expenseEntryBO.setInvoiceType(invoiceType);
        expenseEntryBO.setInvoiceTypeId(invoiceTypeId);

        // Seat grades are gathered from all invoices in the context, not just this currency group.
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);
        // 币别
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());

        // Travel data is filled last, after amounts, type and seat grades are set.
        setTravel(groupedInvoiceItemEntryBOs, expenseEntryBO);
        return expenseEntryBO;
    }

    /**
     * Collects distinct seat grades per transport kind into a map keyed "2", "4" and "7". Air
     * invoices are types key_10 and key_28, train invoices key_9 and key_29, and ship invoices
     * key_20. Because it reads every invoice in the context, each currency's entry receives the
     * same map.
     */
    private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);

        // 机票处理
        Set<String> airSeatGrade = invoiceEntryBOs.stream()
                .filter((invoice) -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue(), InvoiceTypeEnum.key_28.getValue()))
                .map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);

        // 火车票处理
        Set<String> trainSeatGrade = invoiceEntryBOs.stream()
                .filter((invoice) -> StringUtils.equalsAny(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue(), InvoiceTypeEnum.key_29.getValue()))
                .map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);

        // 客船票
        Set<String> shipSeatGrade = invoiceEntryBOs.stream()
                .filter((invoice) -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue()))
                .map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);

        // Each key is present even when its set is empty, since all three puts run
        // unconditionally.
        expenseEntryBO.setSeatGrades(seatGrades);
    }
}
