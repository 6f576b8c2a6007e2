/*
 * Maintains the er_tripsync_datamapping table, which links inner record ids or numbers to outer
 * ids and outer numbers for one server and data type, and answers lookups against it. The two save
 * methods first query the rows that already exist. They then split the incoming models into new
 * rows to save and existing rows to update. Every lookup helper builds a QFilter on server and
 * datatype and passes it to one of two loaders, which turn the loaded rows into a key-to-value
 * map. getBudgetCenterId stands apart: a config value decides which org field of a bill it maps.
 */
package kd.fi.er.business.trip.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

public class TripSyncDataMappingUtil {

    /**
     * Shared logger; the save path logs the full list of built rows before they are split into
     * inserts and updates.
     */
    private static Log logger = LogFactory.getLog(TripSyncDataMappingUtil.class);

    // 组织
    public static final String ORG = "bos_org";
    // 用户
    public static final String USER = "bos_user";
    // 差旅申请
    public static final String TRIPREQ = "er_tripreq";
    // 国际差旅申请
    public static final String TRIPREQ_INTER = "er_tripreqbill_inter";
    // 日常用车
    public static final String DAILYVEHICLE = "er_dailyvehicle";

    // 租户业务组织关系 bos_org_structure
    public static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    /**
     * 保存数据映射关系
     *
     * @param dataMappingList
     */
    public static void saveTripSyncDataMapping(List<TripSyncDataMappingModel> dataMappingList) {
        // Null or empty input returns before any database work, so the get(0) below never runs on
        // an empty list.
        if (dataMappingList == null || dataMappingList.size() < 1) {
            return;
        }
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");
        // Server and data type come from the first model only and are used for every lookup, so
        // all models in one call must share them.
        TripSyncDataMappingModel model = dataMappingList.get(0);
        // 内部id
        Set<Long> ids = dataMappingList.stream()
                .filter(v -> null != v.getInnerdataid())
                .map(v -> v.getInnerdataid()).collect(Collectors.toSet());
        // 编码
        Set<String> numbers = dataMappingList.stream()
                .filter(v -> null != v.getNumber())
                .map(v -> v.getNumber()).collect(Collectors.toSet());
        // This one map holds both inner-id keys and number keys, so a hit on either later marks a
        // row as existing. Both loaders go through getDataMappingMapByFilter, so only rows whose
        // outdataid is not 0 are found.
        HashMap<Object, Object> mappingData = Maps.newHashMapWithExpectedSize(16);
        // The first model alone decides which lookups run: if it has no inner id, no id lookup
        // happens even when later models have one.
        if (model.getInnerdataid() != null) {
            mappingData.putAll(getIdsDataMappingMap(model.getServer(), model.getDatatype(), ids));
        }
        if (model.getNumber() != null) {
            mappingData.putAll(getNumsDataMappingMap(model.getServer(), model.getDatatype(), numbers));
        }
        // Maps inner id to primary id for every row of this server and type with a nonzero
        // outdataid, not just this batch's rows. It supplies the id that lets update target an
        // existing row.
        HashMap<Object, Object> idMappingData = getMappingDataId(model.getServer(), model.getDatatype());
        QFilter numIdFilter = new QFilter("server", "=", model.getServer());
        numIdFilter.and(new QFilter("datatype", "=", model.getDatatype()));
        HashMap<Object, Object> numIdMappingData = (HashMap) getDataMappingMapByFilter(numIdFilter, "number", "id");
        List<DynamicObject> dynamicObjects = new LinkedList<>();
        dataMappingList.stream().forEach(dataMapping -> {
            DynamicObject dataMappingInfo = new DynamicObject(billType);
            dataMappingInfo.set("server", dataMapping.getServer());
            dataMappingInfo.set("datatype", dataMapping.getDatatype());
            // createtime is written only when the inner id is not already mapped, so objects bound
            // for update carry no creation time.
            if (!mappingData.containsKey(dataMapping.getInnerdataid())) {
                dataMappingInfo.set("createtime", dataMapping.getCreatetime());
            }
            dataMappingInfo.set("modifytime", new Date());
            dataMappingInfo.set("enable", "1");
            if (dataMapping.getNumber() != null) {
                dataMappingInfo.set("number", dataMapping.getNumber());
            }
            if (dataMapping.getInnerdataid() != null) {
                dataMappingInfo.set("innerdataid", dataMapping.getInnerdataid());
            }
            if (dataMapping.getOutdataid() != null) {
                dataMappingInfo.set("outdataid", dataMapping.getOutdataid());
            }
            // With no match the id stays unset, and the save below treats the object as a new row.
            if (dataMapping.getInnerdataid() != null && dataMapping.getInnerdataid() != 0L && idMappingData.containsKey(dataMapping.getInnerdataid())) {
                dataMappingInfo.set("id", idMappingData.get(dataMapping.getInnerdataid()));
            } else if (dataMapping.getNumber() != null && numIdMappingData.containsKey(dataMapping.getNumber())) {
                dataMappingInfo.set("id", numIdMappingData.get(dataMapping.getNumber()));
            }
            dynamicObjects.add(dataMappingInfo);
        });
        if (dynamicObjects.size() > 0) {
            List<DynamicObject> updateDynamicObjects = new LinkedList<>();
            List<DynamicObject> newAddDynamicObjects = new LinkedList<>();
            logger.info("Line 57 待新增数据" + dynamicObjects);
            // An inner-id match is checked first, then a number match. Only after both fail does a
            // nonzero inner id or a non-empty number send the object to the insert list. An object
            // with neither lands in no list and is dropped. Example: inner id 0 with an already
            // mapped number "A1" goes to update; inner id 0 with an empty number is skipped.
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.get("innerdataid") != null && dynamicObject.getLong("innerdataid") != 0L && mappingData.containsKey(dynamicObject.get("innerdataid"))) {
                    updateDynamicObjects.add(dynamicObject);
                } else if (dynamicObject.get("number") != null && StringUtils.isNotEmpty(dynamicObject.getString("number")) && mappingData.containsKey(dynamicObject.get("number"))) {
                    updateDynamicObjects.add(dynamicObject);
                } else if (dynamicObject.get("innerdataid") != null && dynamicObject.getLong("innerdataid") != 0L && !mappingData.containsKey(dynamicObject.get("innerdataid"))) {
                    newAddDynamicObjects.add(dynamicObject);
                } else if (dynamicObject.get("number") != null && StringUtils.isNotEmpty(dynamicObject.getString("number")) && !mappingData.containsKey(dynamicObject.get("number"))) {
                    newAddDynamicObjects.add(dynamicObject);
                }
            }
            // Inserts and updates share one required transaction. Any failure marks it for
            // rollback and is rethrown as a RuntimeException, which the outer catch wraps once
            // more.
            try (TXHandle txHandle = TX.required()) {
                try {
                    SaveServiceHelper.save(newAddDynamicObjects.toArray(new DynamicObject[newAddDynamicObjects.size()]));
                    SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }


    public static void saveTripSyncDataMappingByInnerId(List<TripSyncDataMappingModel> dataMappingList) {
        if (dataMappingList == null || dataMappingList.size() < 1) {
            return;
        }

        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");

        // Every model's inner id, null included, goes into the in-list. Datatype and server are
        // read from the first model only, so the batch must share them.
        HashSet<Long> idSet = new HashSet<>();
        dataMappingList.stream().forEach(v -> idSet.add(v.getInnerdataid()));
        QFilter filter = new QFilter("innerdataid", "in", idSet);
        filter.and(new QFilter("datatype", "=", dataMappingList.get(0).getDatatype()));
        filter.and(new QFilter("server", "=", dataMappingList.get(0).getServer()));
        // This direct query has no outdataid condition, so rows whose outdataid is 0 also count as
        // existing here, unlike in the cached loaders.
        DynamicObjectCollection existDataMapping = QueryServiceHelper.query("er_tripsync_datamapping", "id,innerdataid", new QFilter[]{filter});


        Map<Long, Long> existDataIdMap = new HashMap<>();
        // If several rows share an inner id, the last one read wins.
        existDataMapping.stream().forEach(v -> existDataIdMap.put(v.getLong("innerdataid"), v.getLong("id")));


        ArrayList<DynamicObject> newAddDynamicObjects = new ArrayList<>();
        ArrayList<DynamicObject> updateDynamicObjects = new ArrayList<>();

        for (TripSyncDataMappingModel dataMapping : dataMappingList) {
            Long innerDataId = dataMapping.getInnerdataid();

            DynamicObject newData = new DynamicObject(billType);
            newData.set("server", dataMapping.getServer());
            newData.set("datatype", dataMapping.getDatatype());
            newData.set("innerdataid", innerDataId);
            if (dataMapping.getNumber() != null) {
                newData.set("number", dataMapping.getNumber());
            }
            if (dataMapping.getOutdataid() != null) {
                newData.set("outdataid", dataMapping.getOutdataid());
            }

            if (dataMapping.getOutDataNumber() != null) {
                newData.set("outdatanumber", dataMapping.getOutDataNumber());
            }

            // A new row gets its createtime as both creation and modification time. An existing
            // row gets the found id, so update targets it, plus the current time as modifytime,
            // and createtime is left unset.
            if (!existDataIdMap.containsKey(innerDataId)) {
                newData.set("createtime", dataMapping.getCreatetime());
                newData.set("modifytime", dataMapping.getCreatetime());
                newAddDynamicObjects.add(newData);
            } else {
                newData.set("id", existDataIdMap.get(innerDataId));
                newData.set("modifytime", new Date());
                updateDynamicObjects.add(newData);
            }

        }

        // Save and update are two separate calls here, with no transaction opened in this method.
        SaveServiceHelper.save(billType, newAddDynamicObjects.toArray());
        SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));
    }


    /**
     * Maps number to outdataid across all rows of the server and type that have a nonzero
     * outdataid.
     */
    @Deprecated
    public static HashMap<Object, Object> getNumDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        return (HashMap) getDataMappingMapByFilter(uFilter, "number", "outdataid");
    }

    /**
     * Maps number to outdataid for the given numbers only; rows whose outdataid is 0 are left out.
     */
    public static HashMap<Object, Object> getNumsDataMappingMap(String server, String dataType, Set<String> numbers) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("number", "in", numbers));
        return (HashMap) getDataMappingMapByFilter(uFilter, "number", "outdataid");
    }

    /**
     * Maps number to outdatanumber. It uses the loader without the outdataid condition, so rows
     * whose outdataid is 0 are included.
     */
    public static HashMap<Object, Object> getNumsDataMappingMapByNumber(String server, String dataType, Set<String> numbers) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("number", "in", numbers));
        return (HashMap) getDataMappingMapByFilterNumber(uFilter, "number", "outdatanumber");
    }

    /**
     * Maps inner id to outdataid across every row of the server and type with a nonzero outdataid.
     */
    @Deprecated
    public static HashMap<Object, Object> getIdDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        return (HashMap) getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
    }


    /**
     * Maps inner id to outdataid, limited to the given ids; saveTripSyncDataMapping uses it to
     * detect existing rows.
     */
    public static HashMap<Object, Object> getIdsDataMappingMap(String server, String dataType, Set<Long> ids) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("innerdataid", "in", ids));
        return (HashMap) getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
    }

    /**
     * Maps inner id to outdatanumber for the given ids, with no outdataid condition.
     */
    public static HashMap<Object, Object> getNumbersDataMappingMapById(String server, String dataType, Set<Long> ids) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        uFilter.and(new QFilter("innerdataid", "in", ids));
        return (HashMap) getDataMappingMapByFilterNumber(uFilter, "innerdataid", "outdatanumber");
    }

    /**
     * Loads the matching rows through the cache helper and maps each row's keyProp to its
     * valueProp. For duplicate keys, whichever row is visited last wins. A fresh HashMap is
     * returned in every case, which is what lets callers cast the result to HashMap.
     */
    public static Map<Object, Object> getDataMappingMapByFilterNumber(QFilter uFilter, String keyProp, String valueProp) {
        QFilter[] qFilters = new QFilter[]{uFilter};
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping", "id,datatype,number,innerdataid,outdataid,outdatanumber", qFilters);
        if (objectDynamicObjectMap == null || objectDynamicObjectMap.size() < 1) {
            return new HashMap<>();
        }
        Map<Object, Object> dataMappingMap = new HashMap<>(2);
        objectDynamicObjectMap.values().stream().forEach(mapping -> {
            dataMappingMap.put(mapping.get(keyProp), mapping.get(valueProp));
        });
        return dataMappingMap;
    }

    public static Map<Object, Object> getDataMappingMapByFilter(QFilter uFilter, String keyProp, String valueProp) {
        // Joins outdataid != 0 onto the filter, so only rows that already carry an outer id are
        // returned.
        uFilter = uFilter.and(new QFilter("outdataid", "!=", 0L));
        QFilter[] qFilters = new QFilter[]{uFilter};
        // outdatanumber is not in the field list, so outdatanumber lookups must use the loader
        // above instead.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping", "id,datatype,number,innerdataid,outdataid", qFilters);
        if (objectDynamicObjectMap == null || objectDynamicObjectMap.size() < 1) {
            return new HashMap<>();
        }
        Map<Object, Object> dataMappingMap = new HashMap<>(2);
        objectDynamicObjectMap.values().stream().forEach(mapping -> {
            dataMappingMap.put(mapping.get(keyProp), mapping.get(valueProp));
        });
        return dataMappingMap;
    }


    /**
     * Maps inner id to primary id; saveTripSyncDataMapping uses it to fill the id of rows it
     * updates.
     */
    public static HashMap<Object, Object> getMappingDataId(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));
        return (HashMap) getDataMappingMapByFilter(uFilter, "innerdataid", "id");
    }

    public static Object getBudgetCenterId(DailyVehicleBillModel billModel, TripReqbillModel reqbill, Map<Object, Object> dataOrgMappingMap) {
        // 预算占用单位映射,dept,company,costdept,costcompany
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
        Object returnValue = null;
        switch (paramValue) {
            case 0:
                Long dept = null;
                // The vehicle bill takes precedence over the request bill. If both are null the id
                // stays null and null is returned.
                if (billModel != null) {
                    dept = billModel.getDeptId();
                } else if (reqbill != null) {
                    dept = reqbill.getDeptId();
                }
                logger.info("getBudgetCenterId current dept {}", dept);
                if (dept == null) {
                    return null;
                }
                // Yields whatever the map holds for that org id, or null when it is unmapped.
                // Example: config 0 with a vehicle bill whose dept is 100 returns
                // dataOrgMappingMap.get(100L).
                returnValue = dataOrgMappingMap.get(dept);
                break;
            case 1:
                Long companyId = null;
                if (billModel != null) {
                    companyId = billModel.getCompanyId();
                } else if (reqbill != null) {
                    companyId = reqbill.getCompanyId();
                }
                logger.info("getBudgetCenterId current companyid {}", companyId);
                if (companyId == null) {
                    return null;
                }
                // The lookup key is the boxed Long, so the map's keys must be Long values for a
                // hit.
                returnValue = dataOrgMappingMap.get(companyId);
                break;
            case 2:
                Long costDeptId = null;
                if (billModel != null) {
                    costDeptId = billModel.getCostdeptId();
                } else if (reqbill != null) {
                    costDeptId = reqbill.getCostdeptId();
                }
                logger.info("getBudgetCenterId current costDeptId {}", costDeptId);
                if (costDeptId == null) {
                    return null;
                }
                returnValue = dataOrgMappingMap.get(costDeptId);
                break;
            case 3:
                // Same precedence and null handling as the cases above, applied to the cost
                // company.
                Long costCompanyId = null;
                if (billModel != null) {
                    costCompanyId = billModel.getCostCompanyId();
                } else if (reqbill != null) {
                    costCompanyId = reqbill.getCostCompanyId();
                }
                logger.info("getBudgetCenterId current costCompanyId {}", costCompanyId);
                if (costCompanyId == null) {
                    return null;
                }
                returnValue = dataOrgMappingMap.get(costCompanyId);
                break;
        }
        return returnValue;
    }
}
