/*
 * Base of the invoice cloud extension requests: the plugin class and fire key that the page
 * callback goes back to, and a map of extra parameters that callers copy from one request into the
 * next.
 */
package kd.fi.er.common.invoice.ext;

import java.util.HashMap;
import java.util.Map;

public class InvoiceExtParam {

    private String currentPluginClassName;
    private String fireKey;
    /**
     * Created with the request and never replaced; callers add to it through getExtParamMap.
     */
    private final Map<String, Object> extParamMap = new HashMap<>();

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    public String getFireKey() {
        return fireKey;
    }

    public void setFireKey(String fireKey) {
        this.fireKey = fireKey;
    }

    public Map<String, Object> getExtParamMap() {
        return extParamMap;
    }
}
