/*
 * Extension point FI_ER_SUPERCLOSEDCALLBACK.
 */
package kd.sdk.fi.er.extpoint.dailyreimbursebill;

/**
 * Extension point FI_ER_SUPERCLOSEDCALLBACK: runs when a bill form gets back the employee chosen
 * in a "select person" page, before and after the form applies it.
 */
public interface ISuperClosedCallBack {

    /**
     * @param pluginClass  class of the form plugin that got the close callback
     * @param actionId     action id of the callback
     * @param defaultValue what the form does without this extension
     * @param params       whether the view is a PC view, then the data the page returned
     * @return true to let the form apply the chosen employee, false to skip it
     */
    boolean beforeClosedCallBack(Class<?> pluginClass, String actionId, boolean defaultValue, Object[] params);

    /**
     * @param pluginClass class of the form plugin that got the close callback
     * @param actionId    action id of the callback
     * @param isPc        whether the view is a PC view
     * @param params      the view, then the data the page returned
     */
    void afterClosedCallBack(Class<?> pluginClass, String actionId, boolean isPc, Object[] params);
}
