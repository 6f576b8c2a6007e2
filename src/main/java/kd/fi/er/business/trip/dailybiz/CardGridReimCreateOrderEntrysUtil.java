/*
 * Puts travel orders onto a card-grid trip reimbursement: the orders of one group go onto one
 * expense row (its trip item and currency), each order gets an orderentry row of the bill, and the
 * row's amounts grow by the orders' amounts. Groups are by service type, and for car orders (type
 * 3) also by station trips (from or to an airport or station) and by day, when trip items are set
 * up for those.
 */
package kd.fi.er.business.trip.dailybiz;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.invoicecloud.normalize.AbstractInvoiceNormalizer;
import kd.fi.er.business.trip.context.OrderExpenseDetailContext;
import kd.fi.er.business.trip.context.data.TripItemDataKey;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class CardGridReimCreateOrderEntrysUtil {

    private static final String CAR = "3";

    private CardGridReimCreateOrderEntrysUtil() {
    }

    public static Map<OrderGroupKey, List<DynamicObject>> groupByServicetypeAndDateAndStation(List<DynamicObject> orders,
                                                                                             boolean existStationItem, boolean existDailyCtrlItem) {
        Map<OrderGroupKey, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject order : orders) {
            String operationType = order.getString("operationtype");
            boolean car = CAR.equals(operationType);
            Map<String, Object> travel = DailyReimCreateOrderEntrysUtil.getTraveMap(order, order.getDataEntityType().getName());
            boolean station = existStationItem && car
                    && (AbstractInvoiceNormalizer.containsAirportOrStation((String) travel.get("from"))
                    || AbstractInvoiceNormalizer.containsAirportOrStation((String) travel.get("to")));
            Date begin = (Date) travel.get("beginTime");
            String day = existDailyCtrlItem && car && !station && begin != null ? new SimpleDateFormat("yyyy-MM-dd").format(begin) : "";
            groups.computeIfAbsent(new OrderGroupKey(operationType, station, day), k -> new ArrayList<>()).add(order);
        }
        return groups;
    }

    /**
     * @param expenseEntry the expense row the orders go onto
     * @param orderEntry   the bill's orderentry rows
     * @param isShowInvoiceEntry whether invoice rows would come from the orders; card-grid rows take
     *                     their invoices from the invoice import, so none are made here
     * @param reqBill      the trip request of the orders (unused here: card-grid rows take no trip route)
     * @return the orders put onto the row
     */
    public static List<DynamicObject> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry, DynamicObject expenseEntry,
                                                      DynamicObjectCollection orderEntry, List<DynamicObject> orders, boolean isShowInvoiceEntry,
                                                      OrderExpenseDetailContext orderExpenseDetailContext, DynamicObject reqBill) {
        List<DynamicObject> done = new ArrayList<>();
        Set<String> onBill = new LinkedHashSet<>();
        for (DynamicObject row : orderEntry) {
            onBill.add(row.getString("ordernumber"));
        }
        Long companyId = ErCommonUtils.getPk(targetBill.get("company"));
        Set<String> numbers = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(expenseEntry.getString("ordernum"))) {
            numbers.addAll(Arrays.asList(expenseEntry.getString("ordernum").split(",")));
        }
        BigDecimal amount = nz(expenseEntry.getBigDecimal("orientryamount"));
        for (DynamicObject order : orders) {
            String number = order.getString("ordernum");
            if (!TripNotReimbursedOrderUtil.checkAvailableOrder(order) || onBill.contains(number)) {
                continue;
            }
            if (expenseEntry.get("expenseitem") == null && orderExpenseDetailContext != null && orderExpenseDetailContext.getTripItems() != null) {
                expenseEntry.set("expenseitem", orderExpenseDetailContext.getTripItems()
                        .get(new TripItemDataKey(order.getString("operationtype"), companyId)));
            }
            if (expenseEntry.get("entrycurrency") == null) {
                expenseEntry.set("entrycurrency", order.get("currency"));
            }
            String formId = order.getDataEntityType().getName();
            Map<String, Object> travel = DailyReimCreateOrderEntrysUtil.getTraveMap(order, formId);
            DynamicObject row = orderEntry.addNew();
            row.set("oorderformid", formId);
            row.set("ordernumber", number);
            row.set("server", order.get("server"));
            row.set("operationtype", order.getString("operationtype"));
            row.set("travelername", travel.get("travelerName"));
            row.set("fromplace", travel.get("from"));
            row.set("toplace", travel.get("to"));
            row.set("begintime", travel.get("beginTime"));
            row.set("endtime", travel.get("endTime"));
            row.set("ordercurrency", order.get("currency"));
            row.set("ordertotalamount", order.getBigDecimal("totalamount"));
            row.set("ordercostcompany", order.get("expcommitcomnum"));
            row.set("ordercostdept", order.get("expcommitdepnum"));
            row.set("ordexpenseentryid", expenseEntry.getPkValue());
            amount = amount.add(nz(order.getBigDecimal("totalamount")));
            numbers.add(number);
            onBill.add(number);
            done.add(order);
        }
        if (!done.isEmpty()) {
            BigDecimal rate = expenseEntry.getBigDecimal("exchangerate");
            BigDecimal local = rate == null || rate.signum() == 0 ? amount : amount.multiply(rate);
            expenseEntry.set("orientryamount", amount);
            expenseEntry.set("orientryappamount", amount);
            expenseEntry.set("entryamount", local);
            expenseEntry.set("entryappamount", local);
            expenseEntry.set("ordernum", String.join(",", numbers));
            expenseEntry.set("pulltravelorder", true);
            targetTripEntry.set("isexistmonthly", true);
        }
        return done;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** The group of an order: its service type, whether it is a station trip, and its day under daily control. */
    public static class OrderGroupKey {

        private final String operationType;
        private final boolean stationOrder;
        private final String dateIfDailyCtrl;

        public OrderGroupKey(String operationType, boolean stationOrder, String dateIfDailyCtrl) {
            this.operationType = operationType;
            this.stationOrder = stationOrder;
            this.dateIfDailyCtrl = dateIfDailyCtrl;
        }

        public String getOperationType() {
            return operationType;
        }

        public boolean isStationOrder() {
            return stationOrder;
        }

        public String getDateIfDailyCtrl() {
            return dateIfDailyCtrl;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OrderGroupKey)) {
                return false;
            }
            OrderGroupKey k = (OrderGroupKey) o;
            return stationOrder == k.stationOrder && Objects.equals(operationType, k.operationType)
                    && Objects.equals(dateIfDailyCtrl, k.dateIfDailyCtrl);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operationType, stationOrder, dateIfDailyCtrl);
        }
    }
}
