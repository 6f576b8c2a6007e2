/*
 * One preloaded exchange rate: its key and the rate map that the exchange-rate lookup gave
 * (keys such as "exchangeRate" and "quoteType").
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.Map;

public class ExchangeRateDataObject {

    private final ExchangeRateDataKey key;
    private final Map<String, Object> exchangeRateMap;

    public ExchangeRateDataObject(ExchangeRateDataKey key, Map<String, Object> exchangeRateMap) {
        this.key = key;
        this.exchangeRateMap = exchangeRateMap == null ? new HashMap<>() : exchangeRateMap;
    }

    public ExchangeRateDataKey getKey() {
        return key;
    }

    public Map<String, Object> getExchangeRateMap() {
        return exchangeRateMap;
    }
}
