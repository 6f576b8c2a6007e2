/*
 * The exchange rates preloaded for one run, by key.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.Map;

public class ExchangeRates {

    /**
     * Holds one rate per key; a rate put under an equal key replaces the earlier one.
     */
    private final Map<ExchangeRateDataKey, ExchangeRateDataObject> rates = new HashMap<>();

    public boolean exist(ExchangeRateDataKey key) {
        return rates.containsKey(key);
    }

    /**
     * Returns null when no rate was put for the key.
     */
    public ExchangeRateDataObject get(ExchangeRateDataKey key) {
        return rates.get(key);
    }

    public void put(ExchangeRateDataObject rate) {
        rates.put(rate.getKey(), rate);
    }
}
