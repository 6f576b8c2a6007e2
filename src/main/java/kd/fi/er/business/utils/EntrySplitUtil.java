/*
 * Puts invoices on the expense rows of a daily reimbursement bill and splits rows by month.
 *
 * A special bill type is given per standard type (the bill's business item, "bizitem") by the
 * setting "specialbill.typemapping", a JSON object from standard-type number to type, for example
 * {"R001": "lease"}. Rent ("lease") rows cover several months and are split into one row per month.
 * A row covers the months from its "startdate" (when the entry has that field) to its "happendate".
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class EntrySplitUtil {

    private static final String ENTRY = "expenseentryentity";
    private static final String LEASE = "lease";
    /** Amount fields of an expense row that are shared out over the months. */
    private static final String[] AMOUNT_FIELDS = {"expenseamount", "orientryamount", "entryamount", "taxamount",
            "notaxamount"};

    private EntrySplitUtil() {
    }

    /** Standard-type number to special bill type; empty when not configured. */
    public static Map<String, String> getSpecialBillTypeMapping() {
        Map<String, String> mapping = new LinkedHashMap<>();
        String config = ErStdConfig.get("specialbill.typemapping");
        if (StringUtils.isNotBlank(config)) {
            JSONObject json = JSON.parseObject(config);
            json.forEach((number, type) -> mapping.put(number, type == null ? null : type.toString()));
        }
        return mapping;
    }

    /**
     * Makes one expense row per invoice when the bill has no rows yet (amount, tax and date of the
     * invoice), then splits the rows by month when the bill's business item is a rent type.
     */
    public static void dispatchSpecialBillSplit(IFormView view, List<InvoiceVO> invoices) {
        IDataModel model = view.getModel();
        if (model.getEntryRowCount(ENTRY) == 0 && invoices != null) {
            for (InvoiceVO invoice : invoices) {
                int row = model.createNewEntryRow(ENTRY);
                BigDecimal amount = invoice.getTotalAmount() == null ? BigDecimal.ZERO : invoice.getTotalAmount();
                setIfExists(model, "expenseamount", amount, row);
                setIfExists(model, "orientryamount", amount, row);
                setIfExists(model, "taxamount", invoice.getTaxAmount(), row);
                setIfExists(model, "happendate", invoice.getInvoiceDate(), row);
            }
        }
        DynamicObject bizItem = model.getProperty("bizitem") == null ? null : (DynamicObject) model.getValue("bizitem");
        String number = bizItem == null ? null : bizItem.getString("number");
        if (number != null && LEASE.equalsIgnoreCase(getSpecialBillTypeMapping().get(number))) {
            splitReimburseMonth(view);
        }
    }

    /**
     * Replaces each expense row that covers several months by one row per month, dated the month's
     * last day, with its amounts shared out evenly (the rounding rest on the last month).
     */
    public static void splitReimburseMonth(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("startdate") == null) {
            return;
        }
        for (int row = model.getEntryRowCount(ENTRY) - 1; row >= 0; row--) {
            Date start = (Date) model.getValue("startdate", row);
            Date end = (Date) model.getValue("happendate", row);
            if (start == null || end == null) {
                continue;
            }
            YearMonth first = YearMonth.from(ErCommonUtils.getLocalDateFromDate(start));
            YearMonth last = YearMonth.from(ErCommonUtils.getLocalDateFromDate(end));
            List<YearMonth> months = new ArrayList<>();
            for (YearMonth m = first; !m.isAfter(last); m = m.plusMonths(1)) {
                months.add(m);
            }
            if (months.size() < 2) {
                continue;
            }
            DynamicObject source = model.getEntryRowEntity(ENTRY, row);
            Map<String, BigDecimal[]> shares = new LinkedHashMap<>();
            for (String field : AMOUNT_FIELDS) {
                if (source.containsProperty(field) && source.get(field) != null) {
                    shares.put(field, share(source.getBigDecimal(field), months.size()));
                }
            }
            for (int i = 1; i < months.size(); i++) {
                int newRow = model.createNewEntryRow(ENTRY);
                DynamicObject target = model.getEntryRowEntity(ENTRY, newRow);
                for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
                    String name = property.getName();
                    if (!"id".equals(name) && !"seq".equals(name)) {
                        target.set(name, source.get(name));
                    }
                }
                writeMonth(model, newRow, months.get(i), shares, i, months.size());
            }
            writeMonth(model, row, months.get(0), shares, 0, months.size());
        }
    }

    private static void writeMonth(IDataModel model, int row, YearMonth month, Map<String, BigDecimal[]> shares,
            int index, int count) {
        LocalDate firstDay = month.atDay(1);
        LocalDate lastDay = month.atEndOfMonth();
        if (index > 0) {
            model.setValue("startdate", ErCommonUtils.getDateFromLocalDate(firstDay), row);
        }
        if (index < count - 1) {
            model.setValue("happendate", ErCommonUtils.getDateFromLocalDate(lastDay), row);
        }
        shares.forEach((field, parts) -> model.setValue(field, parts[index], row));
    }

    private static BigDecimal[] share(BigDecimal total, int count) {
        BigDecimal[] parts = new BigDecimal[count];
        int scale = Math.max(total.scale(), 2);
        BigDecimal part = total.divide(BigDecimal.valueOf(count), scale, RoundingMode.DOWN);
        for (int i = 0; i < count - 1; i++) {
            parts[i] = part;
        }
        parts[count - 1] = total.subtract(part.multiply(BigDecimal.valueOf(count - 1)));
        return parts;
    }

    private static void setIfExists(IDataModel model, String field, Object value, int row) {
        if (value != null && model.getProperty(field) != null) {
            model.setValue(field, value, row);
        }
    }
}
