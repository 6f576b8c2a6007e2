/*
 * Field-conversion hooks for the CX trip sync, each reading from the map it is given. They produce
 * a per-run level counter kept in the params map and a position level name delegated to UserPlugin
 * under a fixed sync setting. They also produce a country code cut from a hyphenated value and a
 * parent id that becomes 0 for the root organization.
 */
package kd.fi.er.business.trip.v2.plugin.cxtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;

import org.apache.commons.lang.StringUtils;

public class CXTripPlugin{

	/**
	 * 层级
	 */
	public Object getSequence(Map<String, Object> map, TripSyncLogParam params){
		Map<String, Object> paramsObj = (Map)map.get("params");
		int sequence = 1;
		// The counter lives in the shared params map, so repeated calls in one run return 1, 2, 3
		// and so on; params must be present and sequence must hold an Integer.
		if (paramsObj.containsKey("sequence")) {
			sequence = (Integer) paramsObj.get("sequence");
			sequence += 1;
		}
		paramsObj.put("sequence", sequence);
		return sequence;
	}

	/**
	 * 程希个人职级特殊处理
	 */
	public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam params){
		UserPlugin userPlugin = UserPlugin.getInstance();
		// Overwrites syncsetting in the caller's map before delegating, so the shared lookup uses
		// the chengxi_personnel_rank setting.
		map.put("syncsetting", "chengxi_personnel_rank");
		return userPlugin.getPositionLevelName(map, params);
	}


	/**
	 * 程希国家代码特殊处理
	 */
	public Object getCXCountryCode(Map<String, Object> map, TripSyncLogParam params){
		// 基础资料存的值以“-”分隔,取第一段
		Object billValue = map.get("billValue");
		if (billValue != null && !StringUtils.isEmpty(billValue.toString())) {
			String[] split = billValue.toString().split("-");
			// Only values containing a hyphen yield a code: CN-China gives CN, while CN alone
			// gives null.
			if (split.length > 1) {
				return split[0];
			}
		}
		return null;
	}

	/**
	 * 程希默认值处理
	 */
	public Object getParentId(Map<String, Object> map, TripSyncLogParam params){
		Object billValue = map.get("billValue");
		// A non-blank value is passed through as text; only blank values go on to the organization
		// check.
		if (billValue != null && !StringUtils.isEmpty(billValue.toString())) {
			return billValue.toString();
		}
		Object billObj = map.get("bill");
		if (!(billObj instanceof DynamicObject)) {
			return billValue;
		}
		DynamicObject org = ((DynamicObject) billObj).getDynamicObject("org");
		if (org == null) {
			return billValue;
		}
		Object pkValue = org.getPkValue();
		// A blank value on a bill whose org is the root organization becomes 0. The org key must
		// parse as a long, and any other org returns the blank value unchanged.
		if (pkValue != null && Long.parseLong(String.valueOf(pkValue)) == OrgUnitServiceHelper.getRootOrgId()) {
			return "0";
		}
		return billValue;
	}

}
