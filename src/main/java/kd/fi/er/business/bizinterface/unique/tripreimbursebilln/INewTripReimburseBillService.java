/*
 * Default methods for a travel reimbursement bill form, mixed into a plugin through this
 * interface. The bill holds trip cards ("tripentry"), and each card holds expense detail rows
 * ("entryentity"); it also has loan clearing rows ("clearloanentry") and a summary entry
 * ("summaryamountentry"). Field-change handlers pass amounts along a chain: the bill amount drives
 * the local amount, the tax and the approved amount, and totals then roll up into trip card fields
 * and a summary grouped by currency, expense item and monthly settlement. Many writes sit inside
 * beginInit/endInit or save and restore the data-changed flag, so that filled-in defaults do not
 * count as user edits. A page cache flag carries state from copyTripBefore to copyTripAfter.
 */
package kd.fi.er.business.bizinterface.unique.tripreimbursebilln;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.SettlementTypeEnum;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Extends the common trip reimbursement contract with default methods only, so any implementing
 * form plugin gets these handlers and can override single steps such as calcuTripAmount.
 */
public interface INewTripReimburseBillService extends ITripReimburseBillService {

    /**
     * Fields in an interface are implicitly public static final, so this one logger is shared by
     * every implementer.
     */
    Log log = LogFactory.getLog(INewTripReimburseBillService.class);

    /**
     * 计算金额
     *
     * @param model model
     */
    default BigDecimal calcuAmount(IDataModel model, int parentIndex) {
        // With parentIndex negative, the detail amounts of every trip card are summed; otherwise
        // only the card at parentIndex counts. For example, card 0 with details of 100 and 50 and
        // card 1 with a detail of 30 gives 180 for parentIndex -1 and 30 for parentIndex 1. An
        // index past the last card matches nothing and returns zero.
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
        for (int i = 0; i < tripentry.size(); i++) {
            if (parentIndex < 0 || parentIndex == i) {
                DynamicObject d = tripentry.get(i);
                // The reduce starts at zero, so a card with no detail rows adds nothing.
                amount = amount.add(d.getDynamicObjectCollection("entryentity").stream().map(m -> m.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
        }
        return amount;
    }


    /**
     * 事件描述:
     * 《方法功能》 各种超链接点击事件
     */
    default void linkClick(IFormView view, HyperLinkClickEvent hyperLinkClickEvent) {
        IDataModel model = view.getModel();
        String openBillId = null;
        String openBillType = null;
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // Only three hyperlink fields are handled. Any other field falls through to the final else
        // and returns without opening anything.
        if ("loanbillno".equals(hyperLinkClickEvent.getFieldName())) {
            // The loan bill id may be numeric, so it is turned into a string, and a missing id
            // becomes the empty string. That empty string is then caught by the check below.
            openBillId = model.getValue("loanbillid", rowIndex) != null ? String.valueOf(model.getValue("loanbillid", rowIndex)) : "";
            openBillType = (String) model.getValue("srcbilltype", rowIndex);
        } else if ("applybillno".equals(hyperLinkClickEvent.getFieldName())) {
            openBillId = (String) model.getValue("sourceapplybillid", rowIndex);
            openBillType = (String) model.getValue("srcapplybilltype", rowIndex);
        } else if ("applyamount".equals(hyperLinkClickEvent.getFieldName())) {
            // This branch reads the current row of "writeoffapply" rather than the clicked row
            // index. It opens its own modal form and returns, so the generic linked-form code
            // below is never reached for it.
            int currentRowIndex = model.getEntryCurrentRowIndex("writeoffapply");
            String applybillNo = (String) model.getValue("applybillno", currentRowIndex);
            String srcBillIdStr = (String) model.getValue("sourceapplybillid", currentRowIndex);
            String srcapplybilltype = (String) model.getValue("srcapplybilltype", currentRowIndex);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("er_tripreqbilltravelroute");
            formShowParameter.setCustomParam("billno", applybillNo);
            formShowParameter.setCustomParam("billno", applybillNo);
            formShowParameter.setCustomParam("srcapplybilltype", srcapplybilltype);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(formShowParameter);
            return;
        } else {
            return;
        }
        // A missing upstream id raises a notification and returns. Otherwise the form is opened
        // whenever the bill type is non-blank.
        if (openBillId == null || StringUtils.isEmpty(openBillId)) {
            view.showErrorNotification(ResManager.loadKDString("业务转换规则配置有误：业务转换规则中未配置上游单据ID。请联系管理员。", "ErDailyReimburseBotpUpPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isNotBlank(openBillType)) {
            ShowPageUtils.openLinkedForm(openBillId, openBillType, view);
        }
    }

    /**
     * 描述：删除费用头时，更新主单费用归属
     *
     * @param view
     * @param e    kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs
     */
    default void setHeadCost(IFormView view, AfterDeleteRowEventArgs e) {
        IDataModel model = view.getModel();
        int[] rowIndexs = e.getRowIndexs();
        // If deleting left no trip cards, there is no new first card to copy cost ownership from,
        // so nothing is changed.
        int count = model.getEntryRowCount("tripentry");
        if (count == 0) {
            return;
        }
        for (int row : rowIndexs) {
            // Only a deletion that included index 0 matters. After the delete, row 0 is the card
            // that moved up, and its cost fields become the header's.
            if (row == 0) {
                DynamicObject company = (DynamicObject) model.getValue("company");
                int showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
                Object entrycostcompany = model.getValue("entrycostcompany", 0);
                Object costDept = model.getValue("entrycostdept", 0);
                // Show type 2 copies both the department and the company from the first card; type
                // 3 copies only the department. Any other type, or a blank card department, leaves
                // the header untouched. The company is copied only when the department is present
                // too.
                if (costDept != null && (showType == 2 || showType == 3)) {
                    // The department is written in init mode, and the view is refreshed explicitly
                    // afterwards. The company, by contrast, is set normally, so its change
                    // handling runs.
                    model.beginInit();
                    model.setValue("costdept", costDept);
                    model.endInit();
                    view.updateView("costdept");
                    if (entrycostcompany != null && showType == 2) {
                        model.setValue("costcompany", entrycostcompany);
                    }
                }
            }
        }
    }

    /**
     * 描述： 借款冲销金额变化
     *
     * @param view
     * @param fieldName
     * @param rowIndex
     */
    default void loanClearAamountChange(IFormView view, String fieldName, BigDecimal old, BigDecimal newValue, int rowIndex) {
        IDataModel model = view.getModel();
        // The loan check type decides whether the currency check and the local-amount
        // recalculation run. The payment and total refresh at the end always run unless a branch
        // returned early.
        String loanType = getLoanCheckType(model);
        if ("loanclearoriamount".equals(fieldName)) {
            BigDecimal loanBalanceAMount = (BigDecimal) model.getValue("loanoribalanceamount", rowIndex);
            // A clearing amount above the remaining original balance is rejected by restoring the
            // old value. For example, with a balance of 500, a new value of 600 is put back to the
            // old value and nothing else is refreshed.
            if (loanBalanceAMount.compareTo(newValue) < 0) {
                model.setValue("loanclearoriamount", old, rowIndex);
                return;
            }

            if (StringUtils.equals("1", loanType)) {
                // The set collects the currency ids used by any detail row on any trip card. A
                // loan may only be cleared in one of those currencies.
                Set<Long> currencyIds = model.getDataEntity(true)
                        .getDynamicObjectCollection("tripentry").stream()
                        .flatMap(card -> card.getDynamicObjectCollection("entryentity").stream())
                        .map((DynamicObject row) -> ErCommonUtils.getPk(row.get("entrycurrency"))).collect(Collectors.toSet());
                BigDecimal clearAmount = (BigDecimal) model.getValue("loanclearoriamount", rowIndex);
                // A loan row in a currency not used by the details may stay at zero. A positive
                // amount is reset to zero in both the original and the local field, with a tip
                // shown.
                if (!currencyIds.contains(ErCommonUtils.getPk(model.getValue("loancurrency", rowIndex))) && clearAmount.compareTo(BigDecimal.ZERO) > 0) {
                    view.showTipNotification(ResManager.loadKDString("该币种不在差旅明细中，不能冲销。", "ErReimburseBaseBillEdit_2", "fi-er-formplugin", new Object[0]));
                    model.setValue("loanclearoriamount", 0.0D, rowIndex);
                    model.setValue("loanclearamount", 0.0D, rowIndex);
                    return;
                }

                // The local clearing amount is derived from the new original amount, the row's
                // loan exchange rate and its quote type. This runs in init mode, and the column is
                // then refreshed by hand.
                model.beginInit();
                AmountUtils.refreshCurrAmount(model, newValue, "loanclearamount", "loanexchangerate", "loanentryquotetype", rowIndex);
                model.endInit();
                view.updateView("loanclearamount", rowIndex);
            }
        } else if ("loanclearamount".equals(fieldName)) {
            BigDecimal loanBalance = (BigDecimal) model.getValue("loanaccbalanceamount", rowIndex);
            // This checks the same balance rule as above but in local currency, against
            // "loanaccbalanceamount". A local amount above the balance is reverted.
            if (loanBalance.compareTo(newValue) < 0) {
                model.setValue("loanclearamount", old, rowIndex);
                return;
            }

            // The original amount is written in init mode, so setting it does not count as a user
            // edit that would run the loanclearoriamount branch again.
            model.beginInit();
            BigDecimal loanexchangerate = (BigDecimal) model.getValue("loanexchangerate", rowIndex);
            BigDecimal loanclearamount = (BigDecimal) model.getValue("loanclearamount", rowIndex);
            BigDecimal loanclearoriamount = BigDecimal.ZERO;
            // A rate whose absolute value is at most 0.000001 is treated as no rate, and the
            // original amount stays zero. Otherwise it is computed back from the local amount,
            // using the precision of the row's loanclearoriamount field and its quote type.
            if (loanexchangerate.abs().compareTo(BigDecimal.valueOf(1.0E-6D)) > 0) {
                DynamicObject curClearLoanEntry = model.getDataEntity(true).getDynamicObjectCollection("clearloanentry").get(rowIndex);
                int precision = AmountUtils.getAmountFieldPrecision(curClearLoanEntry, "loanclearoriamount");
                loanclearoriamount = AmountUtils.getOriAmount(loanclearamount, loanexchangerate, precision, (String) model.getValue("loanentryquotetype", rowIndex));
            }

            model.setValue("loanclearoriamount", loanclearoriamount, rowIndex);
            model.endInit();
        }

        AmountChangeUtil.refreshPayAmount(view, model, loanType);
        // The header check-loan amount always ends up as the sum of loanclearamount over every
        // clearing row, whichever field changed.
        BigDecimal totalClearLoanAmount = AmountUtils.getEntryAmount(model, "clearloanentry", "loanclearamount");
        model.setValue("checkloanamount", totalClearLoanAmount);
    }

    /**
     * 描述： 费用分录申请金额变化
     *
     * @param view
     * @param name
     * @param changeData
     */
    default void orientryAppAmountChange(IFormView view, String name, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // The new value is assumed to be a BigDecimal. A null would fail at the compareTo below.
        BigDecimal reimburseAppAmountOri = (BigDecimal) newValue;
        BigDecimal oriEntryAmount = (BigDecimal) model.getValue("orientryamount", rowIndex, parentIndex);
        // An approved amount above the bill amount is neither applied nor reverted: the handler
        // returns before refreshing anything. For example, with a bill amount of 100, entering 120
        // leaves the local and tax figures as they were.
        if (reimburseAppAmountOri.compareTo(oriEntryAmount) > 0) {
            return;
        }
        // A non-zero tax rate is passed as the flag for the tax-related refreshes that follow. A
        // rate of zero means the detail is handled as untaxed.
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        // 刷新本币金额
        AmountUtils.refreshCurrAmount(model, (BigDecimal) newValue, "entryappamount", "exchangerate",
                "detailquotetype", rowIndex, parentIndex);
        // 报销或退票后更新单据不含税金额/单据可抵扣税额/单据本次抵扣税额
        AmountChangeUtil.updateTripApproveInfo(model, view, parentIndex, rowIndex, BigDecimal.ZERO.compareTo(taxRate) != 0);
        // The deductible tax refresh gets the changed field's name, so it can tell which edit
        // triggered it.
        OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, name);
        // 更新计淮单价
        AmountChangeUtil.updatePrice(model, view, "entryentity", "orientryappamount", rowIndex,
                parentIndex, "entrycurrency", ChangeField.ORIENTRYAPP_AMOUNT);

    }

    /**
     * 描述： 税额字段改变
     *
     * @param view
     * @param name
     * @param changeData
     */
    default void taxamountChange(IFormView view, String name, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        changeData.getNewValue();
        // 刷新单据含税金额
        AmountChangeUtil.updateTaxAmount(view, rowIndex, parentIndex, false);
        // 本次审核税额 据单据税额
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        // The approved tax always follows the bill tax after a manual tax edit, so any earlier
        // separate approval of tax is overwritten.
        model.setValue("approvetax", taxAmount, rowIndex, parentIndex);
        // 单据可抵扣税额
        OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, false, name);
        // 更新报销单据进出项税额
        AmountChangeUtil.updateInOutAmount(model, rowIndex, parentIndex, ChangeField.TAX_AMOUNT);

    }

    /**
     * 描述： 费用项目修改
     *
     * @param view
     * @param changeData
     */
    default void expenseitemChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntryCollection = dataEntity.getDynamicObjectCollection("tripentry");
        // The indexes come from the change event and are checked against the live collections, so
        // a stale or negative index just ends the handler.
        if (tripEntryCollection == null || tripEntryCollection.size() <= parentIndex || parentIndex < 0) {
            return;
        }
        DynamicObject tripEntry = tripEntryCollection.get(parentIndex);
        DynamicObjectCollection entryEntityCollection = tripEntry.getDynamicObjectCollection("entryentity");
        if (entryEntityCollection == null || entryEntityCollection.size() <= rowIndex || rowIndex < 0) {
            return;
        }
        Object settlementType = model.getValue("settlementtype", rowIndex, parentIndex);
        // Monthly settlement rows, with settlement type "2", are skipped entirely, so their item
        // and tax settings stay as they are.
        if ("2".equals(settlementType)) {
            return;
        }
        // Clearing the expense item is undone by restoring the previous item. If there was no
        // previous item, the field is left empty.
        if (newValue == null) {
            if (oldValue != null) {
                model.setValue("expenseitem", oldValue, rowIndex, parentIndex);
            }
        }
        if (newValue != null) {
            // A new item brings its own tax rate and its "isoffset" setting onto the row, using
            // the trip reimbursement invoice mapping.
            InvoiceUtils.updateTaxWhenItemChange(view, model, newValue.getBigDecimal("taxrate"), rowIndex, parentIndex);
            InvoiceUtils.updateOffsetWhenItemChange(TripReimburseInvoiceMappingType.getInvoiceBillMappingType(), view, model, Boolean.valueOf(newValue.getBoolean("isoffset")), rowIndex, parentIndex);
            String attribute = newValue.getString("attribute");
            // Any item whose attribute is not "2" cannot carry an airport construction fee, so
            // that fee is zeroed.
            if (!StringUtils.equals(attribute, "2")) {
                model.setValue("airportconstructionfee", BigDecimal.ZERO, rowIndex, parentIndex);
            }
        }
    }

    /**
     * 描述： 本次抵扣税额修改
     */
    default void deductibletaxChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
        // When the check on the bill tax and the proposed deductible tax fails, the old deductible
        // tax is restored and none of the refreshes below run.
        if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) newValue)) {
            model.setValue("deductibletax", oldValue, rowIndex, parentIndex);
            return;
        }
        // 更新含税计淮单价
        AmountChangeUtil.updatePrice(model, view, "entryentity", "orientryappamount", rowIndex,
                parentIndex, "entrycurrency", ChangeField.DEDUCTIBLE_TAX);
        // 更新报销单据进出项税额
        AmountChangeUtil.updateInOutAmount(model, rowIndex, parentIndex, ChangeField.DEDUCTIBLE_TAX);
        // 刷新进项税抵扣金额和可用费用项目金额
        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentIndex);
    }

    /**
     * 描述： 是否抵扣变化
     */
    default void offSetChange(IFormView view, String name, ChangeData changeData) {
        IDataModel model = view.getModel();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        // A toggle of the deduction flag recomputes the deductible tax, using a non-zero tax rate
        // as the tax flag. It then refreshes the input-tax offset and the usable item amounts.
        OffsetUtils.updateDeductibleTax(view, rowIndex, parentIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, name);
        // 刷新进项税抵扣金额和可用费用项目金额
        InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentIndex);
    }

    /**
     * 描述： 单据金额变化
     *
     * @param view
     * @param changeData
     */
    default void orientryamountChange(IFormView view, ChangeData changeData) {
        IDataModel model = view.getModel();
        Object newValue = changeData.getNewValue();
        int parentIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        // 刷新本币币金额
        AmountUtils.refreshCurrAmount(model, (BigDecimal) newValue, "entryamount", "exchangerate",
                "detailquotetype", rowIndex, parentIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex, parentIndex);
        //刷新单据税额
        AmountChangeUtil.updateTaxAmount(view, rowIndex, parentIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
        //更新单据申请金额
        model.setValue("orientryappamount", (BigDecimal) newValue, rowIndex, parentIndex);
    }

    default void copyTripBefore(IFormView view, BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the copy-row operation sets the flag. The grid to inspect is "entryentity" unless
        // the operation parameters name another entry.
        if (StringUtils.equals(operateKey, "copyentryentityrow")) {
            String entryId = "entryentity";
            CopyEntryRow copyEntryRow = (CopyEntryRow) args.getSource();
            if (copyEntryRow.getParameter().containsKey("entryId")) {
                entryId = copyEntryRow.getParameter().get("entryId").toString();
            }
            EntryGrid grid = (EntryGrid) view.getControl(entryId);
            int[] rowsIndex = grid.getSelectRows();
            // The flag is set only when rows are selected. copyTripAfter reads it while rows are
            // being added.
            if (rowsIndex.length > 0) {
                view.getPageCache().put("istripentrycopy", "true");
            }
        }

    }

    /**
     * 描述： 复制行程后事件
     *
     * @param view
     * @param e
     */
    default void copyTripAfter(IFormView view, AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        IDataModel model = view.getModel();
        // The flag is read and removed at once, so it affects only the first row-add event after
        // the copy operation. A later ordinary add sees no flag.
        Boolean isCopy = Boolean.valueOf(view.getPageCache().get("istripentrycopy"));
        view.getPageCache().remove("istripentrycopy");
        isCopy = isCopy == null ? Boolean.FALSE : isCopy;
        // Only rows added to the detail entry are handled. Their parent is taken to be the current
        // trip card.
        if (StringUtils.equals(entryName, "entryentity")) {
            int parentIndex = model.getEntryCurrentRowIndex("tripentry");
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length <= 0) {
                return;
            }
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                if (isCopy) {
                    BigDecimal amount = BigDecimal.ZERO;
                    try {
                        // If the copied row has no readable amount, zero is used.
                        amount = rowDataEntity.getDataEntity().getBigDecimal("orientryamount");
                    } catch (Exception msg) {
                        amount = BigDecimal.ZERO;
                    }
                    // Setting zero first makes the second assignment a real change from zero to
                    // the copied amount. That way, whatever reacts to orientryamount changes
                    // recomputes for the copied row. A copied amount of zero ends as no net
                    // change.
                    model.setValue("orientryamount", BigDecimal.ZERO, rowIndex, parentIndex);
                    model.setValue("orientryamount", amount, rowIndex, parentIndex);
                }
            }
        }

    }

    /**
     * 描述： 刷新报销总金额信息
     *
     * @param view
     * @param rowIndex
     * @param tripIndex
     */
    default void calcuReimburseAmount(IFormView view, int rowIndex, int tripIndex) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
        // A trip or detail index past the end returns quietly. The size is checked again on the
        // fetched collection before it is read.
        if (tripEntrySize <= 0 || tripEntrySize <= tripIndex) {
            return;
        }
        DynamicObjectCollection tripentrys = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripentrys.size() <= tripIndex) {
            return;
        }
        DynamicObjectCollection reimburseDetails = tripentrys.get(tripIndex).getDynamicObjectCollection("entryentity");
        if (reimburseDetails.size() <= rowIndex) {
            return;
        }
        DynamicObject reimburseDetail = reimburseDetails.get(rowIndex);
        BigDecimal reimburseAmountOri = reimburseDetail.getBigDecimal("orientryamount");
        BigDecimal reimburseAppAmountOri = reimburseDetail.getBigDecimal("orientryappamount");
        BigDecimal exchangeRate = reimburseDetail.getBigDecimal("exchangerate");
        // A missing quote type falls back to "0". The precision comes from the header "currency"
        // field, not from the row's own currency.
        String detailQuoteType = ObjectUtils.defaultIfNull(reimburseDetail.getString("detailquotetype"), "0");
        int precision = AmountUtils.getCurrencyPrecision(model, "currency");
        // The bill amount and the approved amount are both converted with the same rate and quote
        // type. They therefore always stay on the same basis.
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(reimburseAmountOri, exchangeRate, precision, detailQuoteType);
        BigDecimal currencyAppAmount = AmountUtils.getCurrencyAmount(reimburseAppAmountOri, exchangeRate, precision, detailQuoteType);
        model.setValue("entryamount", currencyAmount, rowIndex, tripIndex);
        model.setValue("entryappamount", currencyAppAmount, rowIndex, tripIndex);
    }

    /**
     * 描述： 更新行程金额信息，默认不处理
     *
     * @param view
     * @param rowIndex
     * @param tripIndex
     */
    default void calcuTripAmount(IFormView view, int rowIndex, int tripIndex) {
    }

    /**
     * 描述： 设置费用明细默认值
     *
     * @param model
     * @param rowIndex
     * @param tripIndex
     */
    default void setExpenseEntryDefaultValue(IDataModel model, int rowIndex, int tripIndex) {
        DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripIndex);
        tripEntry.getInt("tripday");
        DynamicObjectCollection tripTravlers = tripEntry.getDynamicObjectCollection("travelers");
        DynamicObjectCollection expenseEntry = tripEntry.getDynamicObjectCollection("entryentity");
        // Defaults are applied only when the detail row exists in the card at the given index.
        if (expenseEntry != null && !expenseEntry.isEmpty() && expenseEntry.size() > rowIndex) {
            // Monthly settlement rows keep their own travellers and count. Other rows take the
            // card's travellers, with a count of 0 when the card has none.
            if (!SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(model.getValue("settlementtype", rowIndex, tripIndex))) {
                model.setValue("trip2travelers", tripTravlers, rowIndex, tripIndex);
                model.setValue("trip2travelerscount", Integer.valueOf(tripTravlers == null ? 0 : tripTravlers.size()), rowIndex, tripIndex);
            }
            // The row currency defaults to the header currency. The card's cost company,
            // department, date, expense item and cost centre are then copied into the row's travel
            // fields.
            model.setValue("entrycurrency", model.getValue("currency"), rowIndex, tripIndex);
            setExpenseByTrip(model, "entrycostcompany", "travelcostcompany", rowIndex, tripIndex);
            setExpenseByTrip(model, "entrycostdept", "travelcostdept", rowIndex, tripIndex);
            setExpenseByTrip(model, "triphappendate", "travelhappendate", rowIndex, tripIndex);
            setExpenseByTrip(model, "tripexpenseitem", "travelexpenseitem", rowIndex, tripIndex);
            setExpenseByTrip(model, "std_entrycostcenter", "travelcostcenter", rowIndex, tripIndex);
        }

        // The row gets a fresh id, generated from the "t_er_nreimburseentry" sequence and set
        // straight on the data object. It therefore has a known id before it is saved.
        if (expenseEntry != null && expenseEntry.size() > rowIndex) {
            long[] ids = DBServiceHelper.genLongIds("t_er_nreimburseentry", 1);
            expenseEntry.get(rowIndex).set("id", ids[0]);
        }

    }

    /**
     * The first property name is read from the trip card, and the second is written into the
     * detail rows. A row of -1 copies the value into every detail row of the card, and a row at or
     * beyond the count is ignored.
     */
    default void setExpenseByTrip(IDataModel model, String modelPropertyName, String propertyName, int row, int tripIndex) {
        DynamicObject tripEntry = model.getEntryRowEntity("tripentry", tripIndex);
        DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
        int size = entryEntity.size();
        if (row == -1) {
            for (int i = 0; i < size; ++i) {
                model.setValue(propertyName, tripEntry.get(modelPropertyName), i, tripIndex);
            }
        } else if (row < size) {
            model.setValue(propertyName, tripEntry.get(modelPropertyName), row, tripIndex);
        }

    }

    /**
     * 描述： 更新当前行的预算管控部门
     *
     * @param model
     */
    default void setQuotaDeptId(IDataModel model, int tripIndex, int rowIndex) {
        // The budget control department is derived from this detail row's cost department and
        // expense item and stored on the same row. It should be called again whenever either of
        // them changes.
        DynamicObject entryEntity = model.getEntryRowEntity("entryentity", rowIndex, tripIndex);
        DynamicObject entryCostdept = entryEntity.getDynamicObject("travelcostdept");
        DynamicObject entryExpenseitem = entryEntity.getDynamicObject("travelexpenseitem");
        Long quotaDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(entryExpenseitem, entryCostdept, model);
        model.setValue("travelquotactldept", quotaDeptId, rowIndex, tripIndex);
    }


    /**
     * 描述： 更新单行程金额信息
     *
     * @param model
     * @param tripIndex
     */
    default void updateTripEntryAmount(IDataModel model, int tripIndex) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(tripIndex).getDynamicObjectCollection("entryentity");
        // Init mode keeps these roll-up writes from starting further change handling while the
        // card totals are rebuilt.
        model.beginInit();
        //含税/不含税金额
        model.setValue("taxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"), tripIndex);
        model.setValue("notaxamounttotalori", AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"), tripIndex);
        // 表头不含税金额/可抵扣税额
        boolean ischanged = model.getDataChanged();
        model.setValue("tripappnottaxamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "curprice"), tripIndex);
        model.setValue("tripdeductibletax", AmountChangeUtil.sumAmountBy(reimburseDetails, "deductibletax"), tripIndex);
        model.setDataChanged(ischanged);
        model.endInit();
        // The trip amount and trip approved amount are set after endInit, so their change handling
        // runs normally, unlike the totals above.
        model.setValue("tripamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryamount"), tripIndex);
        model.setValue("tripappamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryappamount"), tripIndex);

    }

    /**
     * 描述： 报销汇总金额信息界面
     *
     * @param bill
     */
    default void sumAmountInfo(DynamicObject bill) {
        // Detail rows from all trip cards are gathered into one list. With none, the summary is
        // emptied and nothing else happens.
        List<DynamicObject> entrys = bill.getDynamicObjectCollection("tripentry").stream().flatMap(card ->
                card.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
        DynamicObjectCollection sumEntry = bill.getDynamicObjectCollection("summaryamountentry");
        if (entrys.size() == 0) {
            sumEntry.clear();
            return;
        }
        // Rows are grouped by currency id, expense item id and whether they are monthly
        // settlement, with a missing id counting as 0. For example, two non-monthly rows in
        // currency 1 with item 5 share the key "1_5_n". With amounts of 100 and 50, they give one
        // summary row with sumoritripamount 150.
        Map<String, List<DynamicObject>> map = entrys.stream().collect(Collectors.groupingBy(bo -> {
            Long entryCurrency = ErCommonUtils.getPk(bo.get("entrycurrency"));
            entryCurrency = entryCurrency == null ? Long.valueOf(0L) : entryCurrency;
            Long item = ErCommonUtils.getPk(bo.get("expenseitem"));
            item = item == null ? Long.valueOf(0L) : item;
            String value = ("2".equals(bo.getString("settlementtype"))) ? "y" : "n";
            return entryCurrency + "_" + item + "_" + value;
        }));
        // The summary is rebuilt from scratch each time, so rows from removed or changed details
        // never linger.
        sumEntry.clear();
        for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
            List<DynamicObject> list = entry.getValue();
            BigDecimal sumoritripamount = list.stream().map(m -> m.getBigDecimal("orientryamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // A group whose original amounts add up to zero gets no summary row.
            if (BigDecimal.ZERO.compareTo(sumoritripamount) == 0) {
                continue;
            }
            DynamicObject e = sumEntry.addNew();
            // The currency and item are taken from the first row of the group. Every row in the
            // group shares them because they are part of the key.
            DynamicObject ele = entry.getValue().get(0);
            e.set("sumcurrency", ele.get("entrycurrency"));
            e.set("sumexpenseitem", ele.get("expenseitem"));
            e.set("sumoritripamount", sumoritripamount);
            e.set("sumtripamount", list.stream().map(m -> m.getBigDecimal("entryamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumoritripappamount", list.stream().map(m -> m.getBigDecimal("orientryappamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumtripappamount", list.stream().map(m -> m.getBigDecimal("entryappamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumtaxamount", list.stream().map(m -> m.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumdeductibletax", list.stream().map(m -> m.getBigDecimal("deductibletax")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumapprovetax", list.stream().map(m -> m.getBigDecimal("approvetax")).reduce(BigDecimal.ZERO, BigDecimal::add));
            e.set("sumiteminoutamount", list.stream().map(m -> m.getBigDecimal("iteminoutamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
            // The key ends in "y" only for settlement type "2", so only those groups are flagged
            // as monthly.
            if (entry.getKey().endsWith("y")) {
                e.set("summonthsettle", "1");
            }
        }
    }

    default void sumAmountInfoWhenValChange(IFormView view, String name) {
        // Only edits to these fields can change a summary figure or a grouping key. Other fields
        // skip the rebuild.
        if (Arrays.asList("expenseitem", "approvetax", "iteminoutamount", "orientryamount", "entryamount", "orientryappamount", "entryappamount", "taxamount", "deductibletax", "entrycurrency").contains(name)) {
            sumAmountInfo(view);
        }
    }

    default void sumAmountInfo(IFormView view) {
        sumAmountInfo(view.getModel().getDataEntity(true));
        // The summary is rebuilt on the data entity directly, so the grid is refreshed explicitly
        // afterwards.
        view.updateView("summaryamountentry");
    }

    /**
     * 描述 月结 / 现金 综合标题更新
     *
     * @param view
     */
    default void setSummaryAmountTitle(IFormView view) {
        Label monthLabel = view.getControl("monthtotalamountlabel");
        Label cashLabel = view.getControl("cashtotalamountlabel");
        // A form without either label has nothing to show, so the summary is not scanned.
        if (monthLabel == null && cashLabel == null) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        final DynamicObjectCollection sumEntry = dataEntity.getDynamicObjectCollection("summaryamountentry");
        BigDecimal monthTotal = BigDecimal.ZERO;
        BigDecimal cashTotal = BigDecimal.ZERO;
        boolean hasMonth = false;
        boolean hasCash = false;
        // Each summary row counts towards the monthly or the cash total according to its monthly
        // flag. The flags record whether each kind appears at all.
        for (DynamicObject row : sumEntry) {
            final BigDecimal amt = row.getBigDecimal("sumoritripamount");
            if (row.getBoolean("summonthsettle")) {
                monthTotal = monthTotal.add(amt);
                hasMonth = true;
            } else {
                cashTotal = cashTotal.add(amt);
                hasCash = true;
            }
        }

        // The split titles appear only when both kinds are present. For example, one monthly row
        // of 300 and one cash row of 200 show 300 and 200. If only cash rows exist, the labels are
        // hidden and left unchanged.
        boolean showTitle = hasMonth && hasCash;
        view.setVisible(showTitle, "labelmonthtotalamount", "monthtotalamountlabel", "labelsumamountsplit",
                "labelcashtotalamount", "cashtotalamountlabel");
        if (!showTitle) {
            return;
        }

        DynamicObject currency = dataEntity.getDynamicObject("currency");
        String userId = RequestContext.get().getUserId();
        // Amounts are formatted in the header currency according to the current user's settings.
        // The user id from the request context is parsed as a long.
        String monthAmountStr = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(userId), currency, monthTotal);
        String cashAmountStr = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(userId), currency, cashTotal);

        if (monthLabel != null)
            monthLabel.setText(monthAmountStr);
        if (cashLabel != null)
            cashLabel.setText(cashAmountStr);

    }

    /**
     * 设置行程标题
     *
     * @param view
     */
    default void setTripTitle(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            // Each card's title is set one by one, with a 1-based trip number.
            setTripTitle(view, i);
        }
    }

    default void setTripTitle(IFormView view, int row) {
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        Map<String, Object> map = new HashMap<String, Object>(1);
        Map<String, Object> mapProperty = new HashMap<String, Object>(1);
        // The row is zero-based, so card 0 is shown as trip 1.
        mapProperty.put("text", String.format(ResManager.loadKDString("第%1$s行程：行程及费用信息", "ER-P-026143", "fi-er-business"), row + 1));
        map.put("tripcardpanelap", mapProperty);
        // The text is applied as a custom property of the card's "tripcardpanelap" panel, for this
        // row only.
        cardEntry.setCustomProperties(cardEntry.getKey(), row, map);
    }

    /**
     * 设置简要信息
     *
     * @param view
     */
    default void setFlexAbstract(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection trips = model.getEntryEntity("tripentry");
        for (int i = 0; i < trips.size(); i++) {
            setFlexAbstract(view, i);
        }
    }

    default void setFlexAbstract(IFormView view, int row) {
        DynamicObjectCollection trips = view.getModel().getEntryEntity("tripentry");
        // An empty trip entry or a negative row leaves the card untouched.
        if (CollectionUtils.isEmpty(trips) || row < 0) {
            return;
        }
        CardEntry cardEntry = (CardEntry) view.getControl("tripentry");
        Map<String, Object> map = new HashMap<String, Object>(1);
        Map<String, Object> mapProperty = new HashMap<String, Object>(1);
        mapProperty.put("text", String.format(ResManager.loadKDString("第%1$s行程：行程及费用信息", "ER-P-026143", "fi-er-business"), row + 1));
        // Unlike setTripTitle, this also sets the "flexabstract" text, built from the card's
        // travellers, dates, days, cities and amount.
        mapProperty.put("flexabstract", buildTripInfo(cardEntry.getView(), row));
        map.put("tripcardpanelap", mapProperty);
        cardEntry.setCustomProperties(cardEntry.getKey(), row, map);
    }

    default String buildTripInfo(IFormView view, int row) {
        IDataModel model = view.getModel();
        // 差旅人员、起止日期等格式化显示在这里，用于给卡片标题使用
        // 差旅人员
        StringBuilder sb = new StringBuilder();
        // Traveller names are joined with "、". The trailing separator is removed before a comma
        // closes the segment.
        DynamicObjectCollection travelers = (DynamicObjectCollection) model.getValue("travelers", row);
        if (travelers != null && travelers.size() > 0) {
            StringBuilder sbTraveler = new StringBuilder();
            for (DynamicObject traveler : travelers) {
                if (traveler != null && traveler.get("fbasedataid") != null) {
                    sbTraveler.append(((DynamicObject) traveler.get("fbasedataid")).getString("name")).append("、");
                }
            }
            sb.append(sbTraveler.substring(0, sbTraveler.length() - 1)).append(",");
        }

        // 起止日期
        String dateStr = ErCommonUtils.formatDate((Date) model.getValue("startdate", row)) + "~"
                + ErCommonUtils.formatDate((Date) model.getValue("enddate", row));
        // The joined date string is only "~" when both dates format as empty strings, and then
        // this segment is skipped.
        if (dateStr.length() > 1)
            sb.append(dateStr).append(",");

        // 合计5天
        Long dayCount = CommonServiceHelper.calcDays((Date) model.getValue("startdate", row),
                (Date) model.getValue("enddate", row));
        String dayCountStr = ResManager.loadKDString("合计%1$s天", "INewTripReimburseBillService_1", "fi-er-business");
        sb.append(String.format(dayCountStr, dayCount)).append(",");

        // 起止城市
        String cityStr = formatCity((DynamicObject) model.getValue("from", row)) + "-"
                + formatCity((DynamicObject) model.getValue("to", row));
        // When both cities are missing, formatCity returns empty strings, the text is just "-",
        // and the segment is skipped.
        if (cityStr.length() > 1)
            sb.append(cityStr).append(",");

        // 行程报销金额小计
        String tripAmount = ResManager.loadKDString("行程报销金额小计：", "INewTripReimburseBillService_0", "fi-er-business");
        // The card's trip amount, formatted in its currency, closes the abstract without a
        // trailing comma.
        sb.append(tripAmount).append(getAmountFormatStrByCurrency(model, "tripamount", row));

        return sb.toString();
    }

    default String formatCity(DynamicObject city) {
        // A missing city gives an empty string, so buildTripInfo can test the joined text's
        // length.
        if (city == null) {
            return StringUtils.EMPTY;
        }
        return city.getString("name");
    }

    /**
     * 描述： 处理费用字段默认值
     *
     * @param model
     */
    default void handleExpenseFieldDefaultValue(IDataModel model) {

        // The dirty flag is saved here and restored after all defaults are filled in. Opening or
        // pushing a bill therefore does not count as an edit.
        boolean ischanged = model.getDataChanged();

        DynamicObject bill = model.getDataEntity(true);
        DynamicObject costcompany = bill.getDynamicObject("costcompany");
        DynamicObject costdept = bill.getDynamicObject("costdept");
        DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
        DynamicObject company = bill.getDynamicObject("company");
        // A missing company is looked up as id 0. The returned mode decides whether cost centres
        // are initialised further down.
        String costMode = ErCommonUtils.getCostOrgUseMode((company == null) ? Long.valueOf(0L) : (Long) company.getPkValue());
        DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        if (tripEntrys != null && tripEntrys.size() > 0) {
            for (int i = 0; i < tripEntrys.size(); i++) {
                DynamicObject tripEntry = tripEntrys.get(i);
                DynamicObject tripEntryCostcompany = tripEntry.getDynamicObject("entrycostcompany");
                // Each blank card field takes the header value: cost company, cost department and,
                // from the header expense item, the trip expense item. Fields already set are left
                // alone.
                if (tripEntryCostcompany == null) {
                    model.setValue("entrycostcompany", costcompany, i);
                }
                DynamicObject tripEntryCostdept = tripEntry.getDynamicObject("entrycostdept");
                if (tripEntryCostdept == null) {
                    model.setValue("entrycostdept", costdept, i);
                }
                DynamicObject tripEntryExpenseitem = tripEntry.getDynamicObject("tripexpenseitem");
                if (tripEntryExpenseitem == null) {
                    model.setValue("tripexpenseitem", headexpenseitem, i);
                }
                DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                Boolean isSettlementtype = Boolean.valueOf(false);
                if (entryEntrys != null && entryEntrys.size() > 0) {
                    for (int j = 0; j < entryEntrys.size(); j++) {
                        DynamicObject entry = entryEntrys.get(j);
                        // Each detail row is filled in init mode, so these defaults do not set off
                        // the change handlers.
                        model.beginInit();
                        DynamicObject entryCostcompany = entry.getDynamicObject("travelcostcompany");
                        // A blank travel cost company or department on a detail row is taken from
                        // its card, which by now has been filled in from the header if it was
                        // blank.
                        if (entryCostcompany == null) {
                            model.setValue("travelcostcompany", tripEntry.getDynamicObject("entrycostcompany"), j, i);
                        }
                        DynamicObject entryCostdept = entry.getDynamicObject("travelcostdept");
                        if (entryCostdept == null) {
                            model.setValue("travelcostdept", tripEntry.getDynamicObject("entrycostdept"), j, i);
                        }
                        // 设置条目成本中心
                        if (!"0".equals(costMode)) {
                            ErCostCenterUtil.initEntryCostCenter(model, "entryentity", j, i);
                        }
                        DynamicObject entryExpenseitem = entry.getDynamicObject("travelexpenseitem");
                        // The budget control department is computed only when the expense item was
                        // blank and has just been defaulted. Rows that already had an item keep
                        // their stored department.
                        if (entryExpenseitem == null) {
                            model.setValue("travelexpenseitem", tripEntry.getDynamicObject("tripexpenseitem"), j, i);
                            //预算占用部门字段赋值
                            Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(
                                    (DynamicObject) model.getValue("travelexpenseitem", j, i),
                                    (DynamicObject) model.getValue("travelcostdept", j, i), model);
                            model.setValue("travelquotactldept", quotaCtrlDeptId, j, i);
                        }
                        Date entryHappendate = entry.getDate("travelhappendate");
                        if (entryHappendate == null) {
                            model.setValue("travelhappendate", tripEntry.getDate("triphappendate"), j, i);
                        }


                        model.endInit();

                        String settlementtype = entry.getString("settlementtype");
                        // If any detail row on the card uses settlement type "2", the card's
                        // isexistmonthly is set to true; otherwise it is set to false.
                        if ("2".equals(settlementtype)) {
                            isSettlementtype = Boolean.valueOf(true);
                        }
                        // The currency default is written after endInit, so its change handling
                        // runs for each row that had no currency.
                        DynamicObject entryCurrency = entry.getDynamicObject("entrycurrency");
                        if (entryCurrency == null) {
                            model.setValue("entrycurrency", model.getValue("currency"), j, i);
                        }
                    }
                }
                model.setValue("isexistmonthly", isSettlementtype, i);
            }
        }
        model.setDataChanged(ischanged);
        // This runs only when the bill was created by a push. The first card's approved amount is
        // first set one above its value in init mode and then set back normally. For example, 200
        // is changed silently to 201 and then back to 200, which produces a real change event for
        // the original value.
        if (model.getDataEntity().getDataEntityState().isPushChanged()) {
            //处理申请金额向上push
            if (tripEntrys != null && tripEntrys.size() > 0) {
                BigDecimal approveCurrAmountOld = tripEntrys.get(0).getBigDecimal("tripappamount");
                model.beginInit();
                model.setValue("tripappamount", approveCurrAmountOld.add(BigDecimal.ONE), 0);
                model.endInit();
                model.setValue("tripappamount", approveCurrAmountOld, 0);
            }
            setIscurrency(model);
        }
    }
    /****
     * 描述:设置行程日期控件最大日期（当前天）
     * @param view
     * @return void
     */
    default void setTripDateRangeMax(IFormView view) {
        IDataModel model = view.getModel();
        DateRangeEdit tripDate = (DateRangeEdit) view.getControl("daterange");
        LocalDate now = LocalDate.now();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // Only when the company's date-range parameter is "0" is the trip date picker capped at
        // today.
        if (StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(companyId))) {
            tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }
    }

    /****
     * 描述:设置行程日期最大最小值
     * @param view
     * @param index
     * @return void
     */
    default void setTripDateRangeMin(IFormView view, int index) {
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntry.size() == 0 || index >= tripEntry.size() || index < 0) {
            return;
        }
        DateRangeEdit tripDate = (DateRangeEdit) view.getControl("daterange");
        // A form without the "isopentripstd" property skips the range logic entirely.
        if (model.getProperty("isopentripstd") == null)//开启差旅标准才进行校验
            return;
        Object company = model.getValue("company");
        // Ranges are applied only when "istravelers" is false, the company has trip date control
        // switched on, and the trip standard flag is on.
        if (!(boolean) model.getValue("istravelers") && SystemParamterUtil.isOpenTripDateControl(ErCommonUtils.getPk(company)) && (boolean) model.getValue("isopentripstd")) {
            Date min = null;
            Date max = null;
            // With fewer than two cards, the range is simply ten years back to a hundred years
            // ahead of now.
            if (model.getEntryRowCount("tripentry") < 2) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.YEAR, -10);
                min = calendar.getTime();
                calendar.setTime(new Date());
                calendar.add(Calendar.YEAR, 100);
                max = calendar.getTime();

            } else {
                if (index == 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.YEAR, -10);
                    min = calendar.getTime();
                } else {
                    // A middle card may not start before the previous card ends. If that end date
                    // is blank, min stays null.
                    final DynamicObject preRow = tripEntry.get(index - 1);
                    min = preRow.getDate("enddate") == null ? min : preRow.getDate("enddate");
                }

                if (index == tripEntry.size() - 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.YEAR, 100);
                    max = calendar.getTime();
                } else {
                    // A card that is not the last may not end after the next card starts. For
                    // example, with three cards, card 1 is limited to the span between card 0's
                    // end date and card 2's start date.
                    final DynamicObject nextRow = tripEntry.get(index + 1);
                    max = nextRow.getDate("startdate") == null ? max : nextRow.getDate("startdate");
                }
            }
            // 设置最大最小值
            tripDate.setMinDate(min);
            tripDate.setMaxDate(max);
        }

    }

    /****
     * 描述:新建差旅行程条目行
     * @param view
     * @return void
     */
    default void createTripEntry(IFormView view) {
        // 第一行自动创建一条行程信息（复制、返回离开等场景不自动创建）
        IDataModel model = view.getModel();
        // A new card is added only when there are none, so a copied or returning bill keeps its
        // existing cards.
        if (model.getEntryRowCount("tripentry") == 0) {
            model.createNewEntryRow("tripentry");
        }
    }

    /**
     * 描述： 设置费用项目字段范围
     *
     * @param view
     */
    default void setExpenseItemRange(IFormView view) {
        IDataModel model = view.getModel();
        BasedataEdit expenseitem = (BasedataEdit) view.getControl("expenseitem");
        if (null != expenseitem) {
            // The filter is built when the selector opens, so it uses the business item chosen at
            // that time rather than at setup. Without configured trip expense items, the list is
            // not filtered.
            expenseitem.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");
                if (bizItem != null && CollectionUtils.isNotEmpty(bizItem.getDynamicObjectCollection("tripexpenseitementity"))) {
                    DynamicObjectCollection expenses = bizItem.getDynamicObjectCollection("tripexpenseitementity");
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Only the ids of configured trip expense items are offered. Entries whose
                    // item is blank are dropped before the ids are taken.
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
                            expenses.stream().filter(m -> m.get("tripexpenseitem") != null)
                                    .map(m -> ErCommonUtils.getPk(m.get("tripexpenseitem"))).toArray()));
                }
            });
        }
    }


    default void setIscurrency(IDataModel model) {
        DynamicObject bizitem = (DynamicObject) model.getValue("bizitem");
        // This only ever sets iscurrency to true, for the "InternationalTravel" item. Other items
        // leave the current value as it is.
        if (bizitem != null && "InternationalTravel".equals(bizitem.getString("number"))) {
            model.setValue("iscurrency", Boolean.valueOf(true));
        }
    }

    /**
     * 描述： 设置行程类型范围
     *
     * @param view
     */
    default void setTripTypeRange(IFormView view) {
        IDataModel model = view.getModel();
        BasedataEdit triptype = (BasedataEdit) view.getControl("triptype");
        if (triptype != null) {
            triptype.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                DynamicObject bizItem = (DynamicObject) model.getValue("bizitem");
                // "InternationalTravel" shows only international trip types and "DomesticTravel"
                // only non-international ones. Any other or missing business item leaves the list
                // unfiltered.
                if (bizItem != null && "InternationalTravel".equals(bizItem.getString("number"))) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("isinternational", "=", Boolean.TRUE));
                } else if (bizItem != null && "DomesticTravel".equals(bizItem.getString("number"))) {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(new QFilter("isinternational", "=", Boolean.FALSE));
                }
            });
        }
    }

    /**
     * 根据行程分录定义修改影响中这条分录下的报销明细的模型属性，如果明细分录当前条目为月结条目，则不更新月结字段
     *
     * @param model
     * @param propName      模型字段
     * @param newValue      新值
     * @param tripEntryIndex
     */

    default void updateDetailPropertyByTripEntry(IDataModel model, String propName, Object newValue, int tripEntryIndex) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripColl = dataEntity.getDynamicObjectCollection("tripentry");
        // A card index past the end changes nothing.
        if (tripColl.size() <= tripEntryIndex) {
            return;
        }

        DynamicObjectCollection detailColl = tripColl.get(tripEntryIndex)
                .getDynamicObjectCollection("entryentity");
        for (int detailIndex = 0; detailIndex < detailColl.size(); detailIndex++) {
            // 如果当前明细是月结条目则不更新月结随行人员数量、月结随行人、月结起止日期这些字段
            if (Arrays.asList("trip2travelers", "trip2startdate", "trip2enddate", "trip2travelerscount")
                    .contains(propName)
                    && SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(detailColl.get(detailIndex).get("settlementtype"))) {
                continue;
            }
            model.setValue(propName, newValue, detailIndex, tripEntryIndex);
        }
    }

    default void setDeleteentryOperationVisible(IFormView view) {
        final IDataModel model = view.getModel();
        // The status is read from the "billstatus" field.
        final String billStatus = (String) model.getValue("billstatus");
        // For any status other than A or D, the delete-row and insert-row operations of the detail
        // entry are cleared through control metadata.
        if (!ErBillStatusEnum.A.toString().equals(billStatus) &&
                !ErBillStatusEnum.D.toString().equals(billStatus)) {
            Map<String, Object> ctrl = new HashMap<>(4);
            ctrl.put("deleteentryOperation", null);
            ctrl.put("insertentryOperation", null);
            view.updateControlMetadata("entryentity", ctrl);
        }
    }
}
