/*
 * What one run of order-to-expense-detail creation preloads: exchange rates by key, the company's
 * trip expense items, and the trip-area org filters by org id.
 */
package kd.fi.er.business.trip.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.context.data.ExchangeRates;
import kd.fi.er.business.trip.context.data.TripItems;

public class OrderExpenseDetailContext {

    private final ExchangeRates exchangeRates = new ExchangeRates();
    private TripItems tripItems = new TripItems();
    private Map<Long, QFilter> tripAreaOrgCtrlFilterMap = new HashMap<>();

    public ExchangeRates getExchangeRates() {
        return exchangeRates;
    }

    public TripItems getTripItems() {
        return tripItems;
    }

    public void setTripItems(TripItems tripItems) {
        this.tripItems = tripItems == null ? new TripItems() : tripItems;
    }

    public Map<Long, QFilter> getTripAreaOrgCtrlFilterMap() {
        return tripAreaOrgCtrlFilterMap;
    }

    public void setTripAreaOrgCtrlFilterMap(Map<Long, QFilter> tripAreaOrgCtrlFilterMap) {
        this.tripAreaOrgCtrlFilterMap = tripAreaOrgCtrlFilterMap == null ? new HashMap<>() : tripAreaOrgCtrlFilterMap;
    }
}
