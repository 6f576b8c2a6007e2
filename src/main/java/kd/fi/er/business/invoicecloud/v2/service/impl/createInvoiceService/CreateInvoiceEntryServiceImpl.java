/*
 * Writes the imported invoices onto the bill: one invoiceentry row per invoice (a row already
 * holding the invoice's serial number is refreshed in place), the rows put in order (the bill's
 * rows first, then the new invoices by invoice date and number) and numbered again, one
 * invoiceitementry row per invoice line, and one invoiceandexpense link row per expense row and
 * invoice pair. Fields the bill does not have are skipped. The invoice-row hooks of the provider
 * settings run around each invoice and invoice line row, as the expense-row hooks run around
 * expense rows.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {

    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * Replaces the inherited dataModel only when one is given; with null the constructor behaves
     * like the one-argument form.
     */
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        if (dataModel != null) {
            this.dataModel = dataModel;
        }
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no invoice BOs nothing is written at all, not even the item rows or links that may
        // exist in the context.
        if (invoiceEntryBOs.isEmpty()) {
            return;
        }
        initRelation();
        DynamicObjectCollection invoiceCollection = dataModel.getEntryEntity("invoiceentry");
        // The order is taken from the rows as they stand before any row is created, so the bill's
        // existing rows keep their relative places and the new invoices follow them.
        List<Object> sortList = sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        // Invoice rows are written first because this is where each InvoiceEntryBO gets its entry
        // id, which the item rows and links below copy.
        createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        // The collection is fetched again after the sort, so the seq numbers 1..n follow the final
        // order.
        resetInvoiceEntitySeq(dataModel.getEntryEntity("invoiceentry"));

        List<InvoiceItemEntryBO> items = invoiceContext.getInvoiceItemEntryBOs();
        // All item rows are created in one call; rows[i] is the row for items.get(i).
        int[] rows = dataModel.batchCreateNewEntryRow("invoiceitementry", items.size());
        for (int i = 0; i < items.size(); i++) {
            createInvoiceItem(items.get(i), rows[i]);
        }
        // Links come last because they read the invoice and expense entry ids that
        // createInvoiceItem has just set on the item BOs.
        createLinks(items);
    }

    /**
     * The serial numbers in the order the invoice rows should end in: the bill's rows as they
     * are, then the invoices not on the bill yet, by invoice date and invoice number.
     */
    protected List<Object> sortInvoiceEntity(DynamicObjectCollection invoiceCollection, List<InvoiceEntryBO> invoiceEntryBOs) {
        List<Object> order = new ArrayList<>();
        for (DynamicObject row : invoiceCollection) {
            order.add(row.getString("serialno"));
        }
        // Worked case: the bill holds A and B, and the BOs are B, D and C, with C dated before D.
        // B is already listed, so the order is A, B, C, D. A null date sorts after every dated
        // invoice, and a null number sorts last among invoices of the same date.
        invoiceEntryBOs.stream()
                .filter(bo -> !order.contains(bo.getSerialNo()))
                .sorted(Comparator.comparing(InvoiceEntryBO::getInvoiceDate, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(InvoiceEntryBO::getInvoiceNo, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(bo -> order.add(bo.getSerialNo()));
        return order;
    }

    /**
     * Writes each invoice on the row holding its serial number, or on a new row, gives the
     * invoice its row id, then puts the rows in the order of sortList.
     */
    protected void createEntryRowForBos(DynamicObjectCollection invoiceCollection, List<InvoiceEntryBO> invoiceEntryBOs,
                                        List<Object> sortList) {
        // If two existing rows share a serial number, the later index overwrites the earlier, so
        // that row is the one refreshed.
        Map<String, Integer> rowBySerial = new LinkedHashMap<>();
        for (int i = 0; i < invoiceCollection.size(); i++) {
            rowBySerial.put(invoiceCollection.get(i).getString("serialno"), i);
        }
        for (InvoiceEntryBO bo : invoiceEntryBOs) {
            Integer row = rowBySerial.get(bo.getSerialNo());
            if (row == null) {
                row = dataModel.createNewEntryRow("invoiceentry");
                // A new row is registered under its serial number, so a second BO with the same
                // serial writes into it instead of adding another row.
                rowBySerial.put(bo.getSerialNo(), row);
            }
            DynamicObject rowEntity = dataModel.getEntryRowEntity("invoiceentry", row);
            long id = rowEntity.getLong("id");
            // An existing row keeps its id. A new row takes the BO's non-zero entry id, else a
            // freshly generated one. The BO is then given the row's id either way.
            if (id == 0L) {
                id = bo.getEntryId() != null && bo.getEntryId() != 0L ? bo.getEntryId() : DBServiceHelper.genLongIds("invoiceentry", 1)[0];
                rowEntity.set("id", id);
            }
            bo.setEntryId(id);
            // The before hook sees the row with its id set but none of the fields written yet, and
            // the after hooks see the finished row. Both get the row index from before the sort
            // below.
            beforeRow(bo, row);
            writeInvoice(bo, row);
            createInvoiceHeadEntry(bo, row);
            afterRow(bo, row);
        }
        DynamicObjectCollection rows = dataModel.getEntryEntity("invoiceentry");
        // Bill rows come first in sortList in their original order, so they stay in place. A row
        // whose serial is not in the list gets Integer.MAX_VALUE and goes to the end.
        rows.sort(Comparator.comparingInt(r -> {
            int at = sortList.indexOf(r.getString("serialno"));
            return at < 0 ? Integer.MAX_VALUE : at;
        }));
    }

    protected void resetInvoiceEntitySeq(DynamicObjectCollection invoiceCollection) {
        for (int i = 0; i < invoiceCollection.size(); i++) {
            DynamicObject row = invoiceCollection.get(i);
            // seq is set only where the row type has that property, 1-based in collection order.
            if (row.getDynamicObjectType().getProperty("seq") != null) {
                row.set("seq", i + 1);
            }
        }
    }

    protected void createInvoiceItem(InvoiceItemEntryBO item, int rowIndex) {
        DynamicObject rowEntity = dataModel.getEntryRowEntity("invoiceitementry", rowIndex);
        // These are always new rows, so each gets the BO's non-zero entry id or a generated one,
        // and the BO keeps the id for the link rows.
        long id = item.getEntryId() != null && item.getEntryId() != 0L ? item.getEntryId() : DBServiceHelper.genLongIds("invoiceitementry", 1)[0];
        rowEntity.set("id", id);
        item.setEntryId(id);
        // The parent invoice's id is valid here because createEntryRowForBos has already run.
        // Without a parent BO, the item keeps the invoice entry id it already had.
        if (item.getInvoiceEntryBO() != null) {
            item.setInvoiceEntryId(item.getInvoiceEntryBO().getEntryId());
        }
        beforeRow(item, rowIndex);
        setValueIfExist("invoiceheadentryid", item.getInvoiceEntryId(), rowIndex);
        setValueIfExist("itementryid", item.getExpenseEntryId(), rowIndex);
        setValueIfExist("invoiceitemserialno", item.getInvoiceItemSerialNo(), rowIndex);
        setValueIfExist("invoiceno_item", item.getInvoiceNo_item(), rowIndex);
        setValueIfExist("goodscode", item.getGoodsCode(), rowIndex);
        setValueIfExist("goodsname", item.getGoodsName(), rowIndex);
        setValueIfExist("specmodel", item.getSpecModel(), rowIndex);
        setValueIfExist("unit", item.getUnit(), rowIndex);
        setValueIfExist("num", item.getNum(), rowIndex);
        setValueIfExist("unitprice", item.getUnitPrice(), rowIndex);
        setValueIfExist("excludeamount", item.getExcludeAmount(), rowIndex);
        setValueIfExist("invoiceitemtaxrate", item.getInvoiceItemTaxRate(), rowIndex);
        setValueIfExist("invoiceitemtaxamout", item.getInvoiceItemTaxAmout(), rowIndex);
        setValueIfExist("invoiceitemoffset", item.getInvoiceItemOffset(), rowIndex);
        setValueIfExist("invoicecloudoffset", item.getInvoiceCloudOffset(), rowIndex);
        setValueIfExist("reimdate", item.getReimDate(), rowIndex);
        createInvoiceItemEntry(item, rowIndex);
        afterRow(item, rowIndex);
    }

    /**
     * The before hook of an invoice (InvoiceEntryBO) or invoice line (InvoiceItemEntryBO) row; a
     * failing hook stops the import.
     */
    private void beforeRow(Object bo, int rowIndex) {
        // The hook is looked up for every row, and a missing hook means nothing runs. Any
        // exception, including one thrown by the hook, is rethrown as a KDBizException with code
        // "0" and the original message.
        try {
            IBeforeCreateInvoiceInfoService hook = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (hook == null) {
                return;
            }
            InvoiceContextProxy context = new InvoiceContextProxy(invoiceContext);
            if (bo instanceof InvoiceEntryBO) {
                hook.beforeCreateInvoiceEntry(context, new DataModelProxy(dataModel), (InvoiceEntryBO) bo, rowIndex);
            } else {
                hook.beforeCreateInvoiceItemEntry(context, new DataModelProxy(dataModel), (InvoiceItemEntryBO) bo, rowIndex);
            }
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * The after hooks of a written row: the current one, then the older one.
     */
    private void afterRow(Object bo, int rowIndex) {
        // Either hook may be absent on its own. Both receive the same row, and a failure in either
        // is wrapped like the before hook's.
        try {
            IAfterCreateInvoiceInfoService hook = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (hook != null && bo instanceof InvoiceEntryBO) {
                hook.afterCreateInvoiceEntry(new InvoiceContextProxy(invoiceContext), new AfterDataModelProxy(dataModel), (InvoiceEntryBO) bo, rowIndex);
            } else if (hook != null) {
                hook.afterCreateInvoiceItemEntry(new InvoiceContextProxy(invoiceContext), new AfterDataModelProxy(dataModel), (InvoiceItemEntryBO) bo, rowIndex);
            }
            IAfterCreateInvoiceEntryService oldHook = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceEntryService.class);
            if (oldHook != null && bo instanceof InvoiceEntryBO) {
                oldHook.afterInvoiceHeadEntry(dataModel, (InvoiceEntryBO) bo);
            } else if (oldHook != null) {
                oldHook.afterInvoiceItemEntry(dataModel, (InvoiceItemEntryBO) bo);
            }
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()));
        }
    }

    private void writeInvoice(InvoiceEntryBO bo, int row) {
        setValueIfExist("serialno", bo.getSerialNo(), row);
        setValueIfExist("invoicetype", bo.getInvoiceType(), row);
        setValueIfExist("invoicecode", bo.getInvoiceCode(), row);
        setValueIfExist("invoiceno", bo.getInvoiceNo(), row);
        setValueIfExist("invoicedate", bo.getInvoiceDate(), row);
        setValueIfExist("invoicecurrency", bo.getInvoiceCurrencyId(), row);
        setValueIfExist("totalamount", bo.getTotalAmount(), row);
        setValueIfExist("taxamount_invoice", bo.getTaxAmount(), row);
        setValueIfExist("invoicenotaxamount", bo.getInvoiceNoTaxAmount(), row);
        setValueIfExist("othertotaltaxamount", bo.getOtherTotalTaxAmount(), row);
        setValueIfExist("airconstfee", bo.getAirConstFee(), row);
        setValueIfExist("insurancepremium", bo.getInsurancePremium(), row);
        setValueIfExist("buyerorgname", bo.getBuyerOrgName(), row);
        setValueIfExist("buyertaxno", bo.getBuyerTaxNo(), row);
        setValueIfExist("makeoutcompname", bo.getMakeOutCompanyName(), row);
        setValueIfExist("remark_invoice", bo.getRemark_Invoice(), row);
        setValueIfExist("passengername", bo.getPassengerName(), row);
        setValueIfExist("customeridnumber", bo.getCustomerIDNumber(), row);
        setValueIfExist("seatgrade", bo.getSeatGrade(), row);
        setValueIfExist("flighttrainnums", bo.getFlightTrainNums(), row);
        setValueIfExist("istartcity", bo.getStartCity(), row);
        setValueIfExist("idestcity", bo.getDestCity(), row);
        setValueIfExist("invoicetripstation", bo.getInvoiceTripStation(), row);
        setValueIfExist("offset_invoice", bo.getIsOffset(), row);
        // The mapping switch is stored as the text "1" or "0", not as a boolean.
        setValueIfExist("ismapexpense", bo.isMapExpenseItem() ? "1" : "0", row);
    }

    private void createLinks(List<InvoiceItemEntryBO> items) {
        Map<List<Long>, InvoiceItemEntryBO> pairs = new LinkedHashMap<>();
        for (InvoiceItemEntryBO item : items) {
            if (item.getExpenseEntryBO() != null) {
                pairs.putIfAbsent(Arrays.asList(item.getExpenseEntryId(), item.getInvoiceEntryId()), item);
            }
        }
        // No link rows are made when there is no pair or the bill has no invoiceandexpense entry.
        if (pairs.isEmpty() || dataModel.getProperty("invoiceandexpense") == null) {
            return;
        }
        // The link rows are created in one batch, and the index i walks them in the pairs'
        // insertion order.
        int[] rows = dataModel.batchCreateNewEntryRow("invoiceandexpense", pairs.size());
        int i = 0;
        for (InvoiceItemEntryBO item : pairs.values()) {
            dataModel.setValue("expenseentryid", item.getExpenseEntryId(), rows[i]);
            dataModel.setValue("invoiceentryid", item.getInvoiceEntryId(), rows[i]);
            dataModel.setValue("invoiceexpserialno", item.getInvoiceItemSerialNo(), rows[i]);
            i++;
        }
    }
}
