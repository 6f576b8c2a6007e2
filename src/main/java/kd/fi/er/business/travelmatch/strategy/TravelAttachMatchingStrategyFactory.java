/*
 * Builds one instance of each attachment strategy and hands them out by a fixed string key;
 * getStrategy returns null for any other key, including one that differs only in case.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.HashMap;
import java.util.Map;

/**
 * 差旅信息与附件匹配的策略工厂
 */
public class TravelAttachMatchingStrategyFactory {
    /**
     * Filled only in the constructor and only read afterwards, so every lookup on one factory
     * returns the same shared strategy instance.
     */
    private final Map<String, TravelAttachMatchingStrategy> strategyMap = new HashMap<>();
    
    public TravelAttachMatchingStrategyFactory() {
        // 初始化策略
        strategyMap.put("hotelBill", new HotelBillMatchingStrategy());
        strategyMap.put("accommodationInvoice", new AccommodationInvoiceMatchingStrategy());
        strategyMap.put("vehicleItineraty", new VehicleItineratyMatchingStrategy());
        strategyMap.put("vehicleInvoice", new VehicleInvoiceMatchingStrategy());
        strategyMap.put("taxiInvoice", new TaxiInvoiceMatchingStrategy());
        strategyMap.put("otherInvoice", new OtherInvoiceMatchingStrategy());
    }
    
    /**
     * 根据单据类型获取对应的匹配策略
     * @param strategyName 单据类型
     * @return 匹配策略实例，如果不存在则返回null
     */
    public TravelAttachMatchingStrategy getStrategy(String strategyName) {
        return strategyMap.get(strategyName);
    }
}
