/*
 * Gates the inherited push call on the boolean sync setting Ctrip_budget_interface, so the
 * parent's execute runs only while that setting is on.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CtripBudgetInvoke extends PushInvoke {
    private static Log log = LogFactory.getLog(CtripBudgetInvoke.class);
    /**
     * <p>预算接口</p>
     * <p>系统参数Ctrip_budget_interface开启时调用预算接口，否则直接返回null</p>
     */
    @Override
    public Object execute(Map<String, Object> params) {
        boolean isEnable = TripSyncConfigUtil.getBoolean("Ctrip_budget_interface");
        // With the setting off, the parent is never called and the caller gets null instead of a
        // result.
        if (!isEnable) {
            return null;
        }
        return super.execute(params);
    }
}
