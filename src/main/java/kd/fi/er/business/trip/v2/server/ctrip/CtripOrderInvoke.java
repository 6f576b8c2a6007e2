/*
 * Adds nothing to AbstractPullInvoke beyond a private logger, so all of its order pulling comes
 * from the parent class.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.template.AbstractPullInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 类CtripOrderInvoke的实现描述：订单处理
 */
@SdkDeprecated
public class CtripOrderInvoke extends AbstractPullInvoke {

	private static Log logger = LogFactory.getLog(CtripOrderInvoke.class);

}
