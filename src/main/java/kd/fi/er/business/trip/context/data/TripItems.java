/*
 * Finds the trip item DynamicObject for a TripItemDataKey among lists grouped by company id. Both
 * get overloads read the key's company id and operation type and take that company's list. They
 * return the trip item of the first element whose containOerationType accepts the type. The
 * five-argument overload adds field filters only for operation type "3". The constructor and
 * setter ignore null, so the map field is never null.
 */
package kd.fi.er.business.trip.context.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public class TripItems {
	
	private static Log logger = LogFactory.getLog(TripItems.class);

	/**
	 * Keyed by company id. List order matters because every lookup returns the first match.
	 */
	Map<Long, List<TripItemDataObject>> orgTripItemMap = new HashMap<>();
	
	public TripItems() {}
	
	/**
	 * The given map reference is stored as is, so later changes by the caller show through; null
	 * keeps the empty map.
	 */
	public TripItems(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
		if (null != orgTripItemMap) {
			this.orgTripItemMap = orgTripItemMap;
		}
	}
	
	/**
	 * Returns null when the company has no list or when no element accepts the operation type.
	 */
	public DynamicObject get(TripItemDataKey tripItemDataKey) {
		DynamicObject tripItem = null;
		Long companyId = tripItemDataKey.getCompanyId();
		String operationType = tripItemDataKey.getOperationType();

		if (orgTripItemMap.containsKey(companyId)) {
			List<TripItemDataObject> tripItemDatalist = orgTripItemMap.get(companyId);
			
			Optional<TripItemDataObject> exchangeRateDataObjectOpt = tripItemDatalist.stream()
					.filter(tripObj -> tripObj.containOerationType(operationType)).findFirst();
					
			TripItemDataObject tripItemDataObject = !exchangeRateDataObjectOpt.isPresent() ? null : exchangeRateDataObjectOpt.get();
			tripItem = tripItemDataObject == null ? null : tripItemDataObject.getTripItem();
		}
		
		return tripItem;
	}
	
	/**
	 * 按站点维度或按日控制查找计费项，仅对类型为"3"的计费项生效，其他类型走普通查找。
	 */
	public DynamicObject get(TripItemDataKey tripItemDataKey, boolean ordertripstation,boolean enableDailyCtrl,boolean byStation,boolean byDate) {
		DynamicObject tripItem = null;
		Long companyId = tripItemDataKey.getCompanyId();
		String operationType = tripItemDataKey.getOperationType();
		// Any other operation type ignores the four flags and uses the plain lookup.
		if (!"3".equals(operationType)) {
			return get(tripItemDataKey);
		}
		
		if (orgTripItemMap.containsKey(companyId)) {
			List<TripItemDataObject> tripItemDatalist = orgTripItemMap.get(companyId);
			
			Optional<TripItemDataObject> optional = Optional.empty(); 
			// A null or empty list leaves the Optional empty, so the result is null.
			if (CollectionUtils.isNotEmpty(tripItemDatalist)) {
				// Branches are tried in order, so station filtering wins over daily control when
				// both pairs of flags are true.
				if (ordertripstation && byStation) {//第一个条件控制计费项站点维度
					optional = tripItemDatalist.stream()
							.filter(tripObj -> tripObj.containOerationType(operationType)
									&& tripObj.getTripItem().getBoolean("tripstation")==byStation).findFirst();
				} else if (enableDailyCtrl && byDate) {//按日进行控制的计费项，还需要查找控制类型为按日控制的计费项
					optional = tripItemDatalist.stream()
							.filter(tripObj -> tripObj.containOerationType(operationType)
									&& "4".equals(tripObj.getTripItem().getString("ctrltype"))).findFirst();
				} else if(ordertripstation && !enableDailyCtrl && !byStation){
					//计费项开启站点维度且不是按照站点维度控制且不按照按日控制,还需要过滤是否按站点（false）维度控制的计费项
					optional = tripItemDatalist.stream()
							.filter(tripObj -> tripObj.containOerationType(operationType)
									&& tripObj.getTripItem().getBoolean("tripstation")==byStation).findFirst();
				}else{
					// Reached when no branch above matches. For example, ordertripstation true,
					// enableDailyCtrl true, byStation false and byDate false skip all three
					// branches and take the first type match without checking tripstation or
					// ctrltype.
					optional = tripItemDatalist.stream()
							.filter(tripObj -> tripObj.containOerationType(operationType)).findFirst();
				}
			}
			TripItemDataObject tripItemDataObject = optional.isPresent() ? optional.get() : null;
			tripItem = tripItemDataObject == null ? null : tripItemDataObject.getTripItem();
		}
		
		return tripItem;
	}

	public Map<Long, List<TripItemDataObject>> getOrgTripItemMap() {
		return orgTripItemMap;
	}

	public void setOrgTripItemMap(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
		if (null != orgTripItemMap) {
			this.orgTripItemMap = orgTripItemMap;
		}
	}
	

}
