/*
 * Maps a tab name to the strategy that handles it. The static block builds one instance of each
 * strategy when the class loads. Each instance is stored under the name its own getTabName
 * returns, so the map key and TabEnum always agree. Callers look up the tab and then call
 * integrate on the result.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.factory;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.CheckingBillNumTabStrategy;
import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.DateTabStrategy;
import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.IntegratedToolStrategy;
import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.MealNumTabStrategy;
import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.OrderNumTabStrategy;
import kd.fi.er.business.trip.iscadmin.integratedtool.strategy.ReqNumTabStrategy;

/**
 * 策略工厂类
 */
public class IntegratedToolStrategyFactory {

    /**
     * Only register writes to this map, and register is called only from the static block, so
     * after class loading the map is only read.
     */
    private static final Map<String, IntegratedToolStrategy> STRATEGY_MAP = new HashMap<>();

    static {
        register(new DateTabStrategy());
        register(new ReqNumTabStrategy());
        register(new CheckingBillNumTabStrategy());
        register(new OrderNumTabStrategy());
        register(new MealNumTabStrategy());
    }

    private static void register(IntegratedToolStrategy processor) {
        // If two strategies report the same tab name, the one registered later replaces the
        // earlier entry.
        STRATEGY_MAP.put(processor.getTabName(), processor);
    }

    /**
     * Returns null for an unknown tab name or a null tab name, so callers must null-check the
     * result before calling integrate.
     */
    public static IntegratedToolStrategy getProcessor(String tabName) {
        IntegratedToolStrategy processor = STRATEGY_MAP.get(tabName);
        if (processor == null) {
            return null;
        }
        return processor;
    }

}
