/*
 * Fills people fields on a travel request bill from the travelers in its trip entries, and offers
 * lookups on a form's field metadata. Both filling methods do nothing unless the reservation range
 * switch read through TripSyncConfigUtil is on and the entries are not empty. They gather traveler
 * ids with getPks, reload those users and build fresh rows for the target field. setMultiTravelers
 * replaces the visibility list with the travelers alone, while synProjectOwer first adds the
 * current owners so that none are lost.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

public class TripReqBillUtil {
	/**
	 * 开关启用时，用单据体上的出行人设置多人可见范围
	 */
	public static void setMultiTravelers(DynamicObject dynamicObject,
			DynamicObjectCollection tripEntrys) {
		boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
		//未启用开关直接返回
		if(!emParameter){
			return;
		}
		if (CollectionUtils.isEmpty(tripEntrys)) {
			return;
		}
		// 多人可见范围
		DynamicObjectCollection multiTravelers = dynamicObject.getDynamicObjectCollection("multitravelers");
		// 获取单据体上的出行人ID 并组装放入 DynamicObjectCollection
		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user",
				"id", new QFilter[] {new QFilter("id", "in", getPks(tripEntrys)) });
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		for (DynamicObject user : users) {
			// Each row is created with the field's own row type and points at a reloaded user; ids
			// with no matching user are dropped.
			DynamicObject bases = new DynamicObject(multiTravelers.getDynamicObjectType());
			bases.set("fbasedataid", user);
			dynamicObjects.add(bases);
		}
		// If no user comes back, the field keeps its current rows instead of being emptied.
		if(CollectionUtils.isNotEmpty(dynamicObjects)){
			dynamicObject.set("multitravelers", dynamicObjects);
		}
	}

	/**
	 * 开关启用时，将单据体上的出行人并入项目负责人
	 */
	@SuppressWarnings("unchecked")
	public static void synProjectOwer(DynamicObject dynamicObject,DynamicObjectCollection tripEntrys) {
		boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
		//未启用开关直接返回
		if(!emParameter){
			return;
		}
		if (CollectionUtils.isEmpty(tripEntrys)) {
			return;
		}
		// 项目负责人
		DynamicObjectCollection projectower = dynamicObject.getDynamicObjectCollection("projectower");
		// 获取单据体上的出行人ID 并组装放入 DynamicObjectCollection
		Set<Object> ids = getPks(tripEntrys);
		// Existing owners join the id set before loading, so the rebuilt list is the union of
		// current owners and travelers, each listed once.
		projectower.forEach(obj -> ids.add(ErCommonUtils.getPk(obj.get("fbasedataid"))));
		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user",
				"id", new QFilter[] {new QFilter("id", "in", ids) });
		DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
		for (DynamicObject user : users) {
			DynamicObject bases = new DynamicObject(projectower.getDynamicObjectType());
			bases.set("fbasedataid", user);
			dynamicObjects.add(bases);
		}
		if(CollectionUtils.isNotEmpty(dynamicObjects)){
			dynamicObject.set("projectower", dynamicObjects);
		}
	}

	/**
	 * 获取差旅申请单单据体上的出行人Id
	 *
	 * @param tripEntrys DynamicObjectCollection类型
	 * @return 出行人ID集合，无重复值
	 */
	public static Set<Object> getPks(DynamicObjectCollection tripEntrys){
		// Returns Long ids in a Set of Object. Null traveler rows are skipped, and a person who
		// travels on several entries appears once.
		Set<Object> ids = new HashSet<>(tripEntrys.size());
		for (DynamicObject tripEntry : tripEntrys) {
			DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
			Set<Long> pks = travelers.stream().filter(Objects::nonNull)
					.map(travel -> ErCommonUtils.getPk(travel.get("fbasedataid")))
					.collect(Collectors.toSet());
			ids.addAll(pks);
		}
		return ids;
	}

	@SdkDeprecated
	public static List<ControlAp<?>> getMetaItems(String entityId) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		// Reads the runtime form metadata by the entity's name and returns all of its control
		// items, fields and others alike.
		FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
		return taskMeta.getItems();
	}

	@SdkDeprecated
	public static Boolean judgeIsExistProp(List<ControlAp<?>> metaItems,String prop){
		// Only field controls count, and the key comparison ignores case, so "Company" matches a
		// field keyed "company".
		for (ControlAp<?> metaItem : metaItems) {
			if(metaItem instanceof FieldAp){
				if(metaItem.getKey().equalsIgnoreCase(prop)){
					return true;
				}
			}
		}
		return false;
	}

}
