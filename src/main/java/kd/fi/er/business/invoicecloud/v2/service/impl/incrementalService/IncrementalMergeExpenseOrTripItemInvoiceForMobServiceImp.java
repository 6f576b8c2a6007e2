/*
 * Mobile variant of the incremental merge of expense or trip entries with invoices. The
 * constructor picks the mode from the form: expense mode when the model has expenseentryentity,
 * and trip mode otherwise. In expense mode changeVOToBO defers to the parent class. In trip mode
 * it builds the ExpenseEntryBO itself from the trip entry's fields. It then reads the parent
 * page's model to work out whether the invoices linked to the entry are offset and whether its
 * expense item is.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端：增量合并费用明细或行程明细与发票
 */
public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp extends IncrementalMergeExpenseOrTripItemInvoiceServiceImp {

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, int index, int parentIndex) {
        // The model comes from the context's view, so the context must have a view when this
        // constructor runs.
        super(invoiceContext, invoiceContext.getView().getModel());
        this.invoiceContext = invoiceContext;
        this.setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
        // Both remaining branches choose trip mode, so a form with neither entry is treated as a
        // trip form.
        if (this.getModel().getProperty("expenseentryentity") != null) {
            this.setTripItem(false);
        } else if (this.getModel().getProperty("tripentry") != null) {
            this.setTripItem(true);
        } else {
            this.setTripItem(true);
        }
    }

    @Override
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem) {
        if (!isTripItem()) {
            return super.changeVOToBO(oldItem);
        }
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        // The entry id field is named enpenseid here, and the same field later keys the invoice
        // lookup on the parent entity.
        expenseEntryBO.setEntryId(oldItem.getLong("enpenseid"));
        expenseEntryBO.setInvoiceType(oldItem.getString("invoicetypeitem"));
        DynamicObject invoiceTypeF7 = oldItem.getDynamicObject("invoicetypeiditem");
        expenseEntryBO.setInvoiceTypeId(ErCommonUtils.getPk(invoiceTypeF7));
        expenseEntryBO.setIsOffset(oldItem.getBoolean("offset"));
        expenseEntryBO.setIsSpecialInvoice(oldItem.getBoolean("isvactax"));
        expenseEntryBO.setOffsetAmount(oldItem.getBigDecimal("deductibletax"));
        expenseEntryBO.setItemInOutAmount(oldItem.getBigDecimal("iteminoutamount"));
        // Forms without happendate get the current time instead of a null date.
        if (oldItem.getDynamicObjectType().getProperty("happendate") != null) {
            expenseEntryBO.setHappenDate(oldItem.getDate("happendate"));
        } else {
            expenseEntryBO.setHappenDate(new Date());
        }
        // Without orientryamount the total amount is left unset on the BO.
        if (oldItem.getDynamicObjectType().getProperty("orientryamount") != null) {
            expenseEntryBO.setTotalAmount(oldItem.getBigDecimal("orientryamount"));
        }
        expenseEntryBO.setAirportConstructionFee(oldItem.getBigDecimal("airportconstructionfee"));
        // The form stores the rate as a percentage, so 6 becomes 0.06; dividing by 100 always
        // terminates, so no rounding mode is needed.
        expenseEntryBO.setTaxRate(oldItem.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)));
        expenseEntryBO.setTaxAmount(oldItem.getBigDecimal("taxamount"));
        // 税收分类编码
        DynamicObject taxClassCode = oldItem.getDynamicObject("taxclasscode");
        if (taxClassCode != null) {
            expenseEntryBO.setTaxClassCodeId((Long) taxClassCode.getPkValue());
        }
        // 代码
        expenseEntryBO.setInvoiceCodeUnion(oldItem.getString("invoicelink"));
        // 号码
        expenseEntryBO.setInvoiceNoUnion(oldItem.getString("invoiceno_entry"));
        if (oldItem.getDynamicObjectType().getProperty("expensegoodsname") != null) {
            expenseEntryBO.setGoodName(oldItem.getString("expensegoodsname"));
        }
        // comment takes precedence over remark when both properties exist.
        if (oldItem.getDynamicObjectType().getProperty("comment") != null) {
            expenseEntryBO.setRemark(oldItem.getString("comment"));
        } else if (oldItem.getDynamicObjectType().getProperty("remark") != null) {
            expenseEntryBO.setRemark(oldItem.getString("remark"));
        }
        // 费用项目及其对应的席别
        if (oldItem.getDynamicObjectType().getProperty("expenseitem") != null) {
            DynamicObject item = oldItem.getDynamicObject("expenseitem");
            // The expense item id and seat grades are set only when the item has an attribute
            // property.
            if (item != null && item.getDynamicObjectType().getProperty("attribute") != null) {
                expenseEntryBO.setExpenseItemId((Long) item.getPkValue());
                String attribute = item.getString("attribute");
                DynamicObjectCollection seatGradeDC = oldItem.getDynamicObjectCollection("mulseatgrade");
                // Collects the names of the selected seat-grade base data, with duplicates
                // collapsing in the set.
                Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
                // Only attributes 2 and 4 store the seats, each under its own code; any other
                // attribute leaves an empty map on the BO.
                if (StringUtils.equals(attribute, "2")) {
                    seatGrades.put("2", seat);
                } else if (StringUtils.equals(attribute, "4")) {
                    seatGrades.put("4", seat);
                }
                expenseEntryBO.setSeatGrades(seatGrades);
            }
        }
        // The invoice links live on the parent page's entity, so its model is fetched through the
        // parent page id, without plugins.
        String parentPageId = invoiceContext.getView().getFormShowParameter().getParentPageId();
        IDataModel parentDataModel = invoiceContext.getView().getViewNoPlugin(parentPageId).getModel();
        DynamicObject parentObj = parentDataModel.getDataEntity(true);
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(parentObj, oldItem.getLong("enpenseid"));
        Boolean isInvoiceOffset = null;
        // With no linked invoices the offset flag stays null rather than false.
        if(!CollectionUtils.isEmpty(invoiceHeadIds)){
            isInvoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(parentDataModel, invoiceHeadIds);
        }
        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
        DynamicObject expenseItem = oldItem.getDynamicObject("expenseitem");
        // A null from getItemOffset leaves the BO's flag untouched, while a missing expense item
        // sets it to false.
        if(expenseItem != null){
            Boolean expenseItemOffset = getItemOffset(expenseItem);
            if (expenseItemOffset != null) {
                expenseEntryBO.setExpenseItemIsOffset(expenseItemOffset);
            }
        }else{
            // 费用项目未录入、默认不抵扣
            expenseEntryBO.setExpenseItemIsOffset(false);
        }
        return expenseEntryBO;
    }
}
