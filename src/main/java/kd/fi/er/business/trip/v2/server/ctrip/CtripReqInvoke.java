/*
 * Passes every call straight to PushInvoke; the only added step copies the billno parameter into
 * the sync log when the query criteria are built.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CtripReqInvoke extends PushInvoke {

	private static Log logger = LogFactory.getLog(CtripReqInvoke.class);

	@Override
	public Object execute(Map<String, Object> map) {
		Object execute = super.execute(map);

		return execute;
	}

	@Override
	public Object fieldmapping(Object task) {
		return super.fieldmapping(task);
	}

	@Override
	protected void setQueryMap(Map query) {
		super.setQueryMap(query);
	}

	@Override
	public Object querycriteria() {
		// Both checks matter because params may be unset and billno may be absent; in either case
		// the log's bill number is left as it was.
		if (null != this.params && null != this.params.get("billno")) {
			tripSyncLogParam.setBillno(this.params.get("billno").toString());
		}

		return super.querycriteria();
	}

}
