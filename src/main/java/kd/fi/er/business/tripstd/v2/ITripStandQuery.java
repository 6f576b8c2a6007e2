/*
 * Provides the query and in-memory filtering steps that find trip standards for a traveller.
 * Implementations load candidates from the database, then the default filters prune them by
 * dimension fields, effective date and reimbursement level. A person listed in includeperson
 * overrides a level mismatch. The reimbursement level is resolved per user and company through an
 * action-scoped cache. The org used for that lookup depends on the tripstdorgtype parameter and on
 * whether the user holds a post in the company. The filters remove entries from the passed
 * collection in place, so it must support iterator removal.
 */
package kd.fi.er.business.tripstd.v2;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.fi.er.extpoint.tripstd.v2.util.DetailEntryDynamicObjectWrapper;

/**
	行程计算-国籍管理员 商务舱控制，逻辑实现
 */
public interface ITripStandQuery {

	/**
	  * 先查询数据库，从数据库中获取标准
	  * @param userId 人员
	  * @param companyId 公司+无分录维度+成员字段
	  * @param org 人员所属组织
	  * @param travelId 出行人员
	  * @return
	  */
	Collection<DynamicObject> getTripStandsInDB(Long userId, Long companyId, Long org, Long travelId);

	/**
	  * 内存过滤
	  * @param entry
	  * @param companyId
	  * @param tripStands
	  * @param dimensions
	  * @param tripEndDate
	  * @return
	  */
	DynamicObject matchDimensionsInMemory(
			DetailEntryDynamicObjectWrapper entry,
			Long companyId, Collection<DynamicObject> tripStands,
			Set<String> dimensions,
			Date tripEndDate, Long travelId);
	/**
	  * 查询差标等级(国籍级别)
	  * @param userId
	  * @return
	  */
	default DynamicObject queryReimburseLevel(Long userId, Long companyId) {
		// 以缓存的方式查询，减少查询等级
		String cacheKey = String.format("u%s+c%s", userId, companyId);
		// Cached under the user-company key for the current action, so repeated lookups skip the
		// queries below.
		DynamicObject reimburseLevel = (DynamicObject) ActionLocalCache.get().get("USER_REIMBURSELEVEL", cacheKey, () -> {
			Long orgId = getTripStdOrg4ReimburseLevel(userId, companyId);
			// Only audited ('C') and enabled settings count; q2 pins relation rows to the resolved
			// org, which may differ from the passed companyId.
			QFilter q1 = QFilter.of("id=? and auditstatus='C' and enable ='1'",userId);
			QFilter q2 = QFilter.of("user=? and company =?",userId,orgId);
			// Joins settings to relation rows on setting id equal to relation user; all three
			// datasets are closed by try-with-resources.
			try (DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1", "er_reimbursesetting",
					"id", new QFilter[] { q1 }, "id");
					DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2",
							"er_reimbursesetting_rel", "user,reimburselevel", new QFilter[] { q2 }, "user");
					DataSet finish = userDs.join(relDs).on("id", "user").select(new String[] { "reimburselevel" })
							.finish();) {
				// Only the first joined row is read, so if several rows match, the query's order
				// decides the level.
				if (finish.hasNext()) {
					Row next = finish.next();
					Object entrylevel = next.get("reimburselevel");
					// A null level on the row falls through to the fixed fallback record below,
					// the same as finding no row at all.
					if (entrylevel != null) {
						return BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
					}
				}
			}
			// Fallback when no level is configured for the user: a fixed record is loaded by ID
			// with only masterid, name and number.
			QFilter[] filters = { new QFilter("id", "=", 587648782179519488L) };
			return BusinessDataServiceHelper.loadSingle("er_reimburselevel", "masterid,name,number", filters);
		});
		return reimburseLevel;
	}

	/*
	  * 获取查找差标等级的组织，如果是商旅虚拟公司，就用默认组织
	  */
	default Long getTripStdOrg4ReimburseLevel(Long userId, Long companyId) {
		Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
		// Replaces companyId with the company of the user's own org when the parameter is unset,
		// "0" or "1", or when the user holds no post in that company; otherwise companyId is kept.
		if (tripStdOrgType == null || "1".equals(tripStdOrgType) || "0".equals(tripStdOrgType)
				|| !takeOfficeImCompany(userId, companyId)) {
			Object dept = CommonServiceHelper.getUserMap(userId, null, true).get("org");
			// 此步骤缓存虚拟公司
			Long deptId = ErCommonUtils.getPk(dept);
			// Org-to-company lookups are cached per action, and a null company becomes 0.
			companyId = (Long) ActionLocalCache.get().get("ORG_COMPANYS", deptId,
					() -> (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id"));
			companyId = companyId == null ? 0L : companyId;
		}
		return companyId;
	}

	/**
	  * 判断人员任职机构的公司中 是否存在userCompanyId
	  * @param userId
	  * @param companyId
	  * @return
	  */
	default boolean takeOfficeImCompany(Long userId, Long companyId) {
		// Cached per user for the action; a user who is not found yields an empty set, so the
		// check returns false.
		Set<Long> companyIds = (Set<Long>) ActionLocalCache.get().get("USER_COMPANYS", userId, () -> {
			DynamicObject user = null;
			user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{QFilter.of("id=?", userId)});
			if (user == null) {
				return new HashSet<>();
			}
			// Collects one org per post entry; getCompanys then maps each org to its company.
			List<Long> orgs = user.getDynamicObjectCollection("entryentity")
					.stream()
					.map(v -> v.getLong("dpt.id"))
					.collect(Collectors.toList());
			return getCompanys(orgs);
		});
		companyIds = companyIds == null ? new HashSet<>() : companyIds;
		return companyIds.contains(companyId);
	}

	/**
	  * 批量获取company org.id entry.dpt.id
	  * @param orgs
	  * @return
	  */
	default Set<Long> getCompanys(List<Long> orgs) {
		Set<Long> companys = new HashSet<>(orgs.size());
		orgs.forEach(org -> {
			Long companyId = null;
			Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(org);
			if (companyByOrg != null) {
				// An org whose company map lacks "id" contributes 0, and a null map contributes
				// nothing; duplicates collapse in the set.
				companyId = (Long) companyByOrg.getOrDefault("id", 0L);
				companys.add(companyId);
			}
		});
		return companys;
	}
	/**
	 * 内存过滤：过滤指定维度的标准
	 * @param tripStands 机票或火车标准根据内存diff查询出来的标准
	 * @param dimensions 机票和火车分录 都有的字段 
	 * @param entry 机票或火车实体的某一行
	 */
	default void filterByDimension(Collection<DynamicObject> tripStands, Set<String> dimensions, DetailEntryDynamicObjectWrapper entry) {
		// An empty dimension set keeps every candidate.
		if (dimensions.isEmpty()) {
			return;
		}
		Iterator<DynamicObject> iterator = tripStands.iterator();
		while (iterator.hasNext()) {
			final DynamicObject tripStandInfo = iterator.next();

			for (String propName : dimensions) {
				// 增加判断，交通费出差行程关联查询差旅标准时，不会查行程类型这个字段，但行程分录却可以选择行程类型。需要考虑到这个情况
				if (tripStandInfo.getDynamicObjectType().getProperty(propName) != null && !equals2(tripStandInfo.get(propName), (entry.getValueSafe(propName)))) {
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	  * 多选基础资料
	  * @param o1
	  * @param o2
	  * @return
	  */
	default boolean equals2(Object o1,Object o2) {
		// When the standard holds a multi-select basedata value, it matches if any item's
		// fbasedataid equals o2; otherwise the plain comparison stands.
		boolean equals = FeeStandardHelper.equals(o1, o2);
		if(!equals && o1 instanceof  DynamicObjectCollection) {
			DynamicObjectCollection multiBasedata = (DynamicObjectCollection)o1;
			if(!multiBasedata.isEmpty()) {
				for(DynamicObject basedata : multiBasedata) {
					if(FeeStandardHelper.equals(basedata.get("fbasedataid"), o2)) {
						return true;
					}
				}
			}

		}
		return equals;
	}

	/**
	 * 生效日小于等于结效日
	 * @param tripStands 机票或火车标准根据内存diff查询出来的标准
	 * @param propName 字段名称
	 * @param effectivedate 出发日期
	 */
	default void filterByDate(Collection<DynamicObject> tripStands, String propName,  Date effectivedate) {
		Iterator<DynamicObject> iterator = tripStands.iterator();
		while (iterator.hasNext()) {
			final DynamicObject tripStandInfo = iterator.next();

			// 增加判断，交通费出差行程关联查询差旅标准时，不会查行程类型这个字段，但行程分录却可以选择行程类型。需要考虑到这个情况
			if (tripStandInfo.getDynamicObjectType().getProperty(propName) == null) {
				continue;
			}

			Date date = tripStandInfo.getDate(propName);
			// Keeps a standard only when its date is on or before effectivedate. A standard dated
			// one day after the trip is removed, and a null on either side also removes it.
			if (effectivedate == null || date == null || date.after(effectivedate)) {
				iterator.remove();
			}
		}
	}


	/**
	  * 过滤差标等级
	  * @param tripStands
	  * @param propName
	  * @param value(国籍级别)
	  * @return
	  */
	default Collection<DynamicObject> filterByReimburseLevl(Collection<DynamicObject> tripStands, String propName, Object value,Long travelId) {
		Iterator<DynamicObject> iterator = tripStands.iterator();
		while (iterator.hasNext()) {
			final DynamicObject tripStandInfo = iterator.next();
			// 增加判断，交通费出差行程关联查询差旅标准时，不会查行程类型这个字段，但行程分录却可以选择行程类型。需要考虑到这个情况
			if (tripStandInfo.getDynamicObjectType().getProperty(propName) == null) {
				continue;
			}
			// A level mismatch is excused when the traveller appears in includeperson, so named
			// people keep a standard outside their level.
			if (!equals2(tripStandInfo.get(propName), value)) {
				if(!includePerson(travelId,tripStandInfo)){
					iterator.remove();
				}
			}
		}
		// Returns the same collection it modified in place, not a copy.
		return tripStands;
	}
	default boolean includePerson(Long travelId,DynamicObject tripStandInfo) {
		// Entries without basedata are ignored; a hit needs the key to equal travelId under
		// Object.equals, so both must be of the same type.
		DynamicObjectCollection objectCollection = tripStandInfo.getDynamicObjectCollection("includeperson");
		for (int i = 0; i < objectCollection.size(); i++) {
			DynamicObject fbasedataid = objectCollection.get(i).getDynamicObject("fbasedataid");
			if(fbasedataid!=null && fbasedataid.getPkValue().equals(travelId)) {
				return true;
			}

		}
		return false;
	}

}
