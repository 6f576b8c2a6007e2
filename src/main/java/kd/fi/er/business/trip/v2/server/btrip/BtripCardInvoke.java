/*
 * Adds nothing to PushInvoke besides a private logger, so every push step runs as the base class
 * defines it.
 */
package kd.fi.er.business.trip.v2.server.btrip;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 信用卡信息推送调用
 */
@SdkDeprecated
public class BtripCardInvoke extends PushInvoke {
	
	private static Log logger = LogFactory.getLog(BtripCardInvoke.class);
	
}
