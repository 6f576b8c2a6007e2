/*
 * Fills the "expenseentryentity" rows of dataModel from the context's ExpenseEntryBO list.
 * Depending on a standard config value, process may drop near-zero amounts. It then sorts by
 * happen date, reuses the row whose id matches each entry id or appends one, and hands the row to
 * the inherited genExpenseItemEntry. The createExpenseItemEntry override sets trip business
 * entries apart, giving them only id, source and invoice numbers, while normal entries get type,
 * date, currency, offset, amounts, tax fields and cost bearer. Normal writes go through
 * setValueIfExist, and the ids of touched rows collect in expenseEntryIds for the optional import
 * log.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.ObjectUtils;

public class CreateExpenseItemEntryServiceImpl extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);
    private final String EXPENSE_ITEM_ENTRY = "expenseentryentity";

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    /**
     * isOrgOffset chooses between the zero-tax branch and the real-tax branch in
     * createNormalExpense.
     */
    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // 配置为"0"时，金额为0的发票不生成费用明细
        String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
        // Only the config value "0" filters; any other value keeps zero amounts, and those then
        // produce rows. The filter keeps absolute values above 0.000001, so 0 is dropped and -3 is
        // kept.
        if (StringUtils.equals(zeroCreate, "0")) {
            expenseEntryBOs = expenseEntryBOs.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0).collect(Collectors.toList());
        }
        // 如没有任何有效发票,则不进行任何操作
        if (expenseEntryBOs.size() <= 0) {
            // Filtering runs before this check, so when filtering is on, a list holding only zero
            // amounts returns here.
            log.info("未导入任何有效发票");
            return;
        }
        // 获取明细已存在的发票分录
        DynamicObjectCollection expenseEntrys = dataModel.getDataEntity(true).getDynamicObjectCollection(EXPENSE_ITEM_ENTRY);
        // Maps each existing row's id to its position. The map is built once before the loop, so
        // rows appended during the loop are never matched.
        Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntrys.size());
        for (int i = 0; i < expenseEntrys.size(); i++) {
            rowIndexByEntryId.put(expenseEntrys.get(i).getLong("id"), i);
        }

        // 按发票日期进行排序
        expenseEntryBOs.sort((entry1, entry2) -> ObjectUtils
                .defaultIfNull(entry1.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))
                .compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))));

        // Entries run in ascending happen date, with a null date treated as today. A known entry
        // id reuses its row, an unknown one appends a new row, and -1 is passed as the parent
        // index.
        for (ExpenseEntryBO expenseEntryBO : expenseEntryBOs) {
            // 生成发票分录
            int rowIndex;
            if (rowIndexByEntryId.containsKey(expenseEntryBO.getEntryId())) {
                rowIndex = rowIndexByEntryId.get(expenseEntryBO.getEntryId());
            } else {
                rowIndex = dataModel.createNewEntryRow(EXPENSE_ITEM_ENTRY);
            }

            // 创建分录(费用承担部门、费用承担公司、项目)默认使用第一页签公司、部门和项目
            genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex, -1);
        }

        // 给分录加日志
        if (invoiceContext.getInvoiceConfig().isOutLog()) {
            // The entry collection is read again after the loop, then filtered down to the primary
            // keys gathered in expenseEntryIds during this run.
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY);
            List<DynamicObject> collect = entryEntity.stream().filter((entry) -> expenseEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", "create", SerializationUtils.toJsonString(collect));
        }

    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // Base logic runs first; the source field then picks the short trip business path or the
        // full normal path.
        super.createExpenseItemEntry(expenseEntryBO, rowIndex, parentIndex);

        String itemFrom = expenseEntryBO.getItemFrom();
        if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
            createTripBusinessExpense(expenseEntryBO, rowIndex, parentIndex);
        } else {
            createNormalExpense(expenseEntryBO, rowIndex, parentIndex);
        }
    }

    private void createTripBusinessExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        // Giving the row the entry id as its id is what lets a later process call reuse this row
        // through rowIndexByEntryId. The id is also kept for the log filter.
        expenseEntryIds.add(expenseEntryBO.getEntryId());
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());

        dataModel.setValue("itemfrom", ItemFrom.TripBusiness.getValue(), rowIndex);

        // 设置发票代码、发票号码
        dataModel.setValue("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        dataModel.setValue("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);
    }

    private void createNormalExpense(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        expenseEntryIds.add(expenseEntryBO.getEntryId());
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());

        // 币别
        setValueIfExist("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);

        setValueIfExist("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);

        // 发票类型、发票日期、费用明细
        setValueIfExist("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        setValueIfExist("invoicetypeiditem", expenseEntryBO.getInvoiceTypeId(), rowIndex);
        setValueIfExist("happendate", expenseEntryBO.getHappenDate(), rowIndex);
        setValueIfExist("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);

        // 是否抵扣：先在初始化状态下赋相反值，再赋实际值，确保触发值更新
        dataModel.beginInit();
        // Here the invoice's own offset flag is used as it stands, without regard to isOrgOffset.
        // The opposite value is written during init, so the real write that follows always changes
        // the value.
        setValueIfExist("offset", !expenseEntryBO.getIsOffset(), rowIndex);
        dataModel.endInit();
        setValueIfExist("offset", expenseEntryBO.getIsOffset(), rowIndex);
        setValueIfExist("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);

        // 机建燃油费
        setValueIfExist("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);

        // 税率、发票税额、不含税金额
        if (!isOrgOffset) {
            // Without org offset every tax-related field is zero and the pre-tax amount equals the
            // total; e.g. total 113 gives orientryamount 113 and taxamount 0.
            setValueIfExist("taxrate", BigDecimal.ZERO, rowIndex);
            setValueIfExist("taxamount", BigDecimal.ZERO, rowIndex);
            setValueIfExist("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
            setValueIfExist("approvetax", BigDecimal.ZERO, rowIndex);
            setValueIfExist("deductibletax", BigDecimal.ZERO, rowIndex);
            setValueIfExist("iteminoutamount", BigDecimal.ZERO, rowIndex);
        } else {
            // The rate is stored as a percent, so 0.13 becomes 13. The approved tax starts equal
            // to the invoice tax amount.
            setValueIfExist("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100L)), rowIndex);
            setValueIfExist("taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            setValueIfExist("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
            setValueIfExist("approvetax", expenseEntryBO.getTaxAmount(), rowIndex);
            setValueIfExist("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
            setValueIfExist("iteminoutamount", expenseEntryBO.getItemInOutAmount(), rowIndex);
        }

        // 是否专票
        setValueIfExist("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex);
        // 税额分类码
        setValueIfExist("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);
        // 发票号码联、发票代码联
        setValueIfExist("invoicelink", StringUtils.abbreviate(expenseEntryBO.getInvoiceCodeUnion(), 129), rowIndex);
        setValueIfExist("invoiceno_entry", StringUtils.abbreviate(expenseEntryBO.getInvoiceNoUnion(), 129), rowIndex);

        // 费用品名
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        if (goodsNameProp != null) {
            setValueIfExist("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }

        // 费用承担部门、费用承担公司、项目
        copyItem(rowIndex);

        // 备注
        setValueIfExist("remark", expenseEntryBO.getRemark(), rowIndex);

    }

    /**
     * With a selected item, its cost company, department and project overwrite the row. Without
     * one, only an empty cost company or department is filled from costcompany or costdept, and
     * the project is left as it is.
     */
    private void copyItem(int rowIndex) {
        if (Objects.nonNull(curSelectedItem)) {
            setValueIfExist("entrycostcompany", ErCommonUtils.getPk(curSelectedItem.get("entrycostcompany")), rowIndex);
            setValueIfExist("entrycostdept", ErCommonUtils.getPk(curSelectedItem.get("entrycostdept")), rowIndex);
            setValueIfExist("std_project", ErCommonUtils.getPk(curSelectedItem.get("std_project")), rowIndex);
        } else {
            Object entrycostcompany = getValueIfExist("entrycostcompany", rowIndex);
            if (null == entrycostcompany) {
                setValueIfExist("entrycostcompany", ErCommonUtils.getPk(getValueIfExist("costcompany")), rowIndex);
            }
            Object entrycostdept = getValueIfExist("entrycostdept", rowIndex);
            if (null == entrycostdept) {
                setValueIfExist("entrycostdept", ErCommonUtils.getPk(getValueIfExist("costdept")), rowIndex);
            }
        }
    }
}
