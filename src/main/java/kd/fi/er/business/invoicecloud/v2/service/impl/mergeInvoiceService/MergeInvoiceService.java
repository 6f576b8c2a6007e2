/*
 * Shared helpers for turning a group of invoice item entries into one merged expense entry:
 * earliest invoice date, first reimbursement date, amounts, tax offset and travel route.
 * Subclasses form the groups and call these helpers on each group. The helpers read the invoice
 * configuration and caches from the shared invoice context and write onto the given
 * ExpenseEntryBO. setOffset subtracts from the entry's tax amount, so that amount must already be
 * set, as setAmount does.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合并费用单抽象类
 *
 */
public abstract class MergeInvoiceService extends AbstractInvoiceService {

    protected InvoiceProcessResult ipr;

    private IDataModel model;

    private boolean useExpenseDate;

    public MergeInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public boolean getUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    /**
     * Scans the group for the earliest non-null invoice date, skipping nulls. An empty group, or
     * one with no dates, falls back to the current time, so the result is never null. For example,
     * dates none, day 5 and day 2 give day 2.
     */
    protected Date getEarliestDate(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        Date invoiceDate = null;
        if (!groupedInvoiceItemEntryBOs.isEmpty()) {
            invoiceDate = groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate();

            for (InvoiceItemEntryBO invoiceItemEntryBO : groupedInvoiceItemEntryBOs) {
                Date invoiceDateTemp = invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceDate();
                if (invoiceDate == null) {
                    invoiceDate = invoiceDateTemp;
                } else if (invoiceDateTemp != null && invoiceDateTemp.compareTo(invoiceDate) < 0) {
                    invoiceDate = invoiceDateTemp;
                }
            }
        }

        if (invoiceDate == null) {
            invoiceDate = new Date();
        }
        return invoiceDate;
    }

    /**
     * Returns the reimbursement date of the first item in list order that has one, not the
     * earliest; null if none has one.
     */
    protected Date getFirstReimDate(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        for (InvoiceItemEntryBO item : groupedInvoiceItemEntryBOs) {
            if (item.getReimDate() != null)
                return item.getReimDate();
        }
        return null;
    }

    /**
     * Marks an invoice as linked to its detail when all of its items that carry a positive expense
     * item id share one id; null or non-positive ids are ignored. For example, ids 7, 7 and none
     * set the flag, while 7 and 8 leave it untouched. The flag is only ever set to true here.
     */
    protected void updateLinkDetail() {
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        invoiceEntryBOs.forEach(invoiceEntry -> {
            List<InvoiceItemEntryBO> invoiceItemEntry = invoiceEntry.getInvoiceItemEntryBOs();
            Set<Long> expenseItemIdList = invoiceItemEntry.stream().filter(invoiceItem -> {
                return invoiceItem.getExpenseItemId() != null && invoiceItem.getExpenseItemId() > 0;
            }).map(InvoiceItemEntryBO::getExpenseItemId).collect(Collectors.toSet());
            if (expenseItemIdList.size() == 1) {
                invoiceEntry.setLinkageDetail(true);
            }
        });
    }

    /**
     * Decides whether the merged entry's tax can be offset. The invoice side is true if any item
     * is offsetable, using the item flag when the credits option is on and the cloud flag
     * otherwise. The item side comes from the expense item's offset field.
     */
    protected void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
        Boolean isItemOffset = false;
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();
        Boolean isInvoiceOffset;
        if (invoicesCredits) {
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceItemOffset());
        } else {
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
        }
        if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId() != 0) {
            // The first item's ItemEnum picks the entity and field for the whole group. The group
            // must therefore be non-empty whenever the entry has an expense item id.
            ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(), item.getEntityName());
            isItemOffset = dynamicObject.getBoolean(item.getOffsetName());
        }

        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
        // 是否考虑费用组织参数
        boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        expenseEntryBO.setExpenseItemIsOffset(isItemOffset);
        // All three must hold; a missing or zero expense item id leaves the item side false, so no
        // offset.
        expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);

        if (expenseEntryBO.getIsOffset()) {
            // 可抵扣，汇总可抵扣明细的税额
            Optional<BigDecimal> reduce = groupedInvoiceItemEntryBOs.stream()
                    .filter(invoiceItem -> {
                        // This uses the same flag as the invoice-side check, so when the offset
                        // applies at least one item passes and the sum is present.
                        return invoicesCredits ? invoiceItem.getInvoiceItemOffset() : invoiceItem.getInvoiceCloudOffset();
                    })
                    .map(InvoiceItemEntryBO::getInvoiceItemTaxAmout)
                    .reduce(BigDecimal::add);
            reduce.ifPresent(expenseEntryBO::setOffsetAmount);
        } else {
            // 不可抵扣
            expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
        }

        // The in/out amount is tax minus offset. For example, tax 10 with offsetable item taxes 4
        // and 2 gives offset 6 and in/out 4; with no offset it equals the tax.
        expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
    }

    /**
     * Fills route data only when the group's distinct invoices include a vehicle-type invoice;
     * otherwise the entry is left unchanged. The start date and city come from the vehicle invoice
     * with the earliest carrier date, and the end date and city from the one with the latest.
     * Vehicle invoices without a carrier date are ignored, and if none has one only passengers are
     * set.
     */
    protected void setTravel(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {

        Set<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getInvoiceEntryBO()).collect(Collectors.toSet());

        List<InvoiceTypeModel> vehicleInvoiceTypeModels = InvoiceTypeUtils.loadVehicleInvoiceTypeModels();

        Set<Long> vehicleInvoiceTypes = vehicleInvoiceTypeModels.stream().map(InvoiceTypeModel::getId).collect(Collectors.toSet());

        List<InvoiceEntryBO> vehicleInvoice = invoiceEntryBOs.stream().filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceTypeId())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(vehicleInvoice)) {
            return;
        }

        // Passengers come from every invoice in the group, not just vehicle ones; blank names are
        // skipped and repeated names kept.
        List<String> passengers = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.isNotBlank(invoice.getPassengerName()))
                .map(invoice -> invoice.getPassengerName()).collect(Collectors.toList());

        Optional<InvoiceEntryBO> minDateInvoiceBo = vehicleInvoice.stream()
                .filter(invoice -> invoice.getCarrierDate() != null).min(Comparator.comparing(InvoiceEntryBO::getCarrierDate));

        Optional<InvoiceEntryBO> maxDateInvoiceBo = vehicleInvoice.stream()
                .filter(invoice -> invoice.getCarrierDate() != null).max(Comparator.comparing(InvoiceEntryBO::getCarrierDate));

        InvoiceEntryBO minDateInvoice = null;
        if (minDateInvoiceBo.isPresent()) {
            minDateInvoice = minDateInvoiceBo.get();
        }

        InvoiceEntryBO maxDateInvoice = null;
        if (maxDateInvoiceBo.isPresent()) {
            maxDateInvoice = maxDateInvoiceBo.get();
        }

        if (minDateInvoice != null) {
            expenseEntryBO.setStartDate(minDateInvoice.getCarrierDate());
            String startCity = subStringCity(minDateInvoice.getStartCity());
            expenseEntryBO.setStartCity(startCity);

        }
        if (maxDateInvoice != null) {
            expenseEntryBO.setEndDate(maxDateInvoice.getCarrierDate());
            String destCity = subStringCity(maxDateInvoice.getDestCity());
            expenseEntryBO.setEndCity(destCity);
        }

        expenseEntryBO.setPassengers(passengers);
    }

    /**
     * Normalises a city name: null or empty gives "", a name ending with the localized city suffix
     * loses its last character, and the localized special-region text is removed wherever it
     * appears.
     */
    protected String subStringCity(String cityName) {
        if (StringUtils.isEmpty(cityName)) {
            return "";
        }

        String result = cityName;
        String cityRes = ResManager.loadKDString("市", "EXP-D-512538", "fi-er-business");
        String specCityRes = ResManager.loadKDString("特别行政区", "EXP-D-021281", "fi-er-business");

        if (result.endsWith(cityRes)) {
            result = result.substring(0, result.length() - 1);
        }

        result = result.replace(specCityRes, "");

        return result;
    }

    /**
     * If any invoice in invoiceEntryBOs has a proforma type, both amounts are summed over whole
     * invoices of that list; otherwise they are summed over the grouped items. Tax includes
     * everything when the import-non-deduction option is on, and otherwise only offsetable
     * invoices or items, with the item flag chosen by the credits option as in setOffset. Empty
     * inputs sum to zero.
     */
    protected void setAmount(List<InvoiceEntryBO> invoiceEntryBOs, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
        BigDecimal totalAmount;
        BigDecimal taxAmount;

        Set<String> proformaInvoiceTypes = invoiceContext.getDbCache().getInvoiceTypeGroup().loadProformaInvoiceTypes();
        // 是否存在形式发票
        boolean isProInvoice = invoiceEntryBOs.stream().anyMatch(invoice -> proformaInvoiceTypes.contains(invoice.getInvoiceType()));
        if (isProInvoice) {
            totalAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (this.invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
                // 导入不可抵扣金额
                taxAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                taxAmount = invoiceEntryBOs.stream().filter(invoice -> {
                            return invoice.getIsOffset();
                        }).map(InvoiceEntryBO::getTaxAmount)
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        } else {
            totalAmount = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            if (this.invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) {
                // 导入不可抵扣金额
                taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                Stream<InvoiceItemEntryBO> entryBOStream;
                if (this.invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
                } else {
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
                }
                taxAmount = entryBOStream
                        .map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout())
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        }
        expenseEntryBO.setTotalAmount(totalAmount);
        expenseEntryBO.setTaxAmount(taxAmount);
    }

    @Deprecated
    public boolean isImportNonDeductionTaxAmount() {
        return false;
    }

    /**
     * 去除导入不可抵扣金额配置
     */
    @Deprecated
    @SdkDeprecated
    public void setImportNonDeductionTaxAmount(boolean isImportNonDeductionTaxAmount) {
    }

}
