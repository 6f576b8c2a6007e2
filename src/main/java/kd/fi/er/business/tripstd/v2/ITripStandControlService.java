/*
 * Defines how one trip line (flight, train or car) is checked against trip standards.
 * Implementations match standards for the line, describe them, compute the control amount, and
 * decide whether the line is over standard or under external control. The default helpers resolve
 * who is travelling on the line and which organisation's standards apply, the latter driven by the
 * company parameter tripstdorgtype.
 */
package kd.fi.er.business.tripstd.v2;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
 * 行程计算-国籍管理员 商务舱控制，逻辑实现
 *
 */
public interface ITripStandControlService {
	
	/**
	 * 从缓存和数据库中获取标准单据
	 * @param entry 出行人员实体单据行
	 * @return 
	 */
	public Map<Long, DynamicObject> matchingTripStands(DetailEntryDynamicObjectWrapper entry);
	
	/**
	 * 差旅标准数据
	 * @param tripStands
	 * @return
	 */
	public String[] getTripStandDesc(Map<Long, DynamicObject> tripStands);
	
	/**
	 * 计算控制标准金额
	 * @param entry 出行人员实体单据行
	 * 
	 * @return BigDecimal 控制的标准金额，原币
	 */
	public BigDecimal calcControlAmt(DetailEntryDynamicObjectWrapper entry);
	
	/**
	 * 判断是否超出差旅标准
	 * @param entry
	 * @return 超标返回true，未超过返回false
	 */
	public boolean calcOverStd(DetailEntryDynamicObjectWrapper entry);
	
	/**
	 * 行程是否受外部差标控制(非当前单据的差旅标准)
	 * @param entry
	 * @return
	 */
	public boolean calcOutStdCtrl(DetailEntryDynamicObjectWrapper entry);
	
	/**
	  * 获取机票、汽车、火车出行人，可能是差旅人员，也可能是申请人员
	  * @param entry
	  * @return
	  */
	default List<Long> getTravels(DetailEntryDynamicObjectWrapper entry) {
		// Travellers on the trip line take precedence; only an empty collection there makes the
		// method fall back to the travelers field.
		DynamicObjectCollection trip2travelers = (DynamicObjectCollection) entry.getValueSafe("trip2travelers");
		if (trip2travelers.size() == 0) {
			trip2travelers = (DynamicObjectCollection) entry.getValueSafe("travelers");
		}
		List<Long> travles = Lists.newArrayListWithExpectedSize(trip2travelers.size());
		DynamicObject fbasedataid = null;
		for (DynamicObject travel : trip2travelers) {
			// Entries without a linked basedata object are skipped, so the result can be shorter
			// than the collection.
			fbasedataid = travel.getDynamicObject("fbasedataid");
			if (fbasedataid != null) {
				travles.add((Long) fbasedataid.getPkValue());
			}
		}
		return travles;
	}

	default Long getTripStandOrg(DetailEntryDynamicObjectWrapper entry, Long companyId, Long userId) {
		// Stays 0 when the parameter holds any value other than null or "0" to "3".
		Long tripStandOrg = 0L;
		Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
		// Parameter unset or "0": the company owning the user's org is used, not the org itself.
		if (tripStdOrgType == null || "0".equals(tripStdOrgType)) {
			Object dept = CommonServiceHelper.getUserMap(userId, null, true,null).get("org");
			tripStandOrg = (Long) OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept)).get("id");
		} else if ("1".equals(tripStdOrgType)) {
			// Parameter "1": the user's own org ID is used directly.
			DynamicObject org = (DynamicObject) CommonServiceHelper.getUserMap(userId, null, true,null).get("org");
			tripStandOrg = ErCommonUtils.getPk(org);
		} else if ("2".equals(tripStdOrgType)) {
			// Parameters "2" and "3" take the company or the dept chosen on the trip line instead
			// of anything from the user.
			tripStandOrg = ErCommonUtils.getPk(entry.getValueSafe("company"));
		} else if ("3".equals(tripStdOrgType)) {
			tripStandOrg = ErCommonUtils.getPk(entry.getValueSafe("dept"));
		}
		return tripStandOrg;
	}
	/**
	 * These two defaults mean no distance control: an empty description here and a zero remaining
	 * distance below, unless an implementation overrides them.
	 */
	default String getControlDistanceDes(DetailEntryDynamicObjectWrapper entry, String entityId, Date tripEndate, BigDecimal curDistance) {
		return "";
	}

	/**
	 * 获取季度或年度的剩余可用里程
	 * @param entry
	 * @param entityId
	 * @param tripEndate
	 * @return
	 */
	default BigDecimal getBalanceControlDistance(DetailEntryDynamicObjectWrapper entry, String entityId, Date tripEndate) {
		return BigDecimal.ZERO;
	}
}
