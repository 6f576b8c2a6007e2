/*
 * Turns a fixed map from UI attribute to feature key into UI flags. The map is stored as passed,
 * not copied.
 */
package kd.fi.er.business.trip.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 根据功能开关生成UI属性对应的参数。
 */
public class SupplierServerConfig {

    /**
     * Key = UI总的属性值，value = Function 的 key
     */
    private final Map<String /*UI的属性*/, String /*Function表的FeatureKey*/> featureKeyMap;

    public SupplierServerConfig(Map<String, String> featureKeyMap) {
        this.featureKeyMap = featureKeyMap;
    }

    public Map<String, Boolean> buildParams(boolean enabled, Map<String, Boolean> functionMap) {
        Map<String, Boolean> result = new HashMap<>();
        for (Map.Entry<String, String> e : this.featureKeyMap.entrySet()) {
            String uiKey = e.getKey();
            String functionKey = e.getValue();
            // When enabled is true, each UI key takes its feature's value, and missing features
            // count as false. When enabled is false, every key is false and functionMap is not
            // read. For example, {"x"→"f"} with functionMap {"f"→true} gives {"x"→true}.
            result.put(uiKey, enabled ? functionMap.getOrDefault(functionKey, Boolean.FALSE) : Boolean.FALSE);
        }
        return result;
    }
}
