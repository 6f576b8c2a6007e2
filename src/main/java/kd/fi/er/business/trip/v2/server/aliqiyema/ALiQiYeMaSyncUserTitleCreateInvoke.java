/*
 * Builds invoice-title links between users already synced to the supplier and the tax registration
 * numbers of their accounting organizations. querycriteria takes the base query rows, which carry
 * a datatype and an innerdataid, and treats them either as users or as organizations whose users
 * are gathered together with those of subordinate organizations. Each user's department entries
 * are turned into accounting organization ids, and organizations without a tax registration number
 * are dropped. Each user's supplier employee number is then looked up from mapping rows. The
 * result holds one new er_tripsync_datamapping object per user and taxed organization; whenever a
 * stage comes up empty, a log message is set and null is returned.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 人员抬头同步
 */
@SdkDeprecated
public class ALiQiYeMaSyncUserTitleCreateInvoke extends ALiQiYeMaPushCommonInvoke {
    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncUserTitleCreateInvoke.class);


    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        if (null != datas) {
            DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
            // The field mapping's number and function id are read only to fill the not-found log
            // message.
            DynamicObject filemapping =  (DynamicObject)params.get("fieldmap");
            String number = filemapping.getString("number");
            DynamicObject dfunction = filemapping.getDynamicObject("function");
            String function = dfunction.getString("id");
            //获取id
            Set<Long> ids = new HashSet<>(dynamicObjects.length);
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");
            // The whole batch is handled according to the first row's datatype. Any value other
            // than bos_user or bos_org_title leaves userMap null, so the run ends at the empty
            // check below.
            String datatype = dynamicObjects[0].getString("datatype");
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(ErCommonUtils.getPk(dynamicObject.getLong("innerdataid")));
            }
            //获取用户数据
            Map<Object, DynamicObject> userMap = null;
            if (datatype.equals("bos_user")) {
                // In user mode the collected ids are user ids, and only enabled, non-forbidden
                // users are loaded.
                QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", "1")).and(new QFilter("isforbidden","=","0"));
                userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id,entryentity.id,entryentity.dpt", new QFilter[]{qFilter});
            }
            //选择部门时查询部门及下级部门的人员
            Set<Long> orgIds = null;
            if (datatype.equals("bos_org_title")) {
                List<Long> orgList = new ArrayList<>(ids.size());
                orgList.addAll(ids);
                // In organization mode the ids are organization ids and are expanded to their
                // subordinate organizations. A null or empty expansion ends the run with null and,
                // unlike the other exits, sets no log message.
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgList, true);
                if(null == allSubordinateOrgs || allSubordinateOrgs.isEmpty()){
                    return null;
                }
                // Kept as a set so the entry loop below can ignore departments outside the
                // selected organizations.
                orgIds = allSubordinateOrgs.stream().collect(Collectors.toSet());
                QFilter qFilter = new QFilter("entryentity.dpt.id","in",orgIds).and(new QFilter("enable", "=", "1")).and(new QFilter("isforbidden","=","0"));
                userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,entryentity.id,entryentity.dpt", new QFilter[]{qFilter});
            }
            if(null == userMap || userMap.isEmpty()){
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅字段映射“%s”，根据查询条件，查询金蝶云·星瀚对接功能，未查询到数据。", "AbstractPushInvoke_04", "fi-er-business", new Object[0]), number, function));
                return null;
            }
            Map<Long, Set<Long>> userAccountMap = new HashMap<>(userMap.size());
            Set<Long> allAccountIdSet = new HashSet<>(userMap.size());
            Set<Long> userIdSet = new HashSet<>(userMap.size());
            // Every loaded user goes into userIdSet, even one that later has no accounting
            // organization, because that set drives the mapping lookup and the log lines.
            for (DynamicObject value : userMap.values()) {
                Long userid = value.getLong("id");
                userIdSet.add(userid);
                DynamicObjectCollection entryentity = value.getDynamicObjectCollection("entryentity");
                if(entryentity.isEmpty()){
                    continue;
                }
                Set<Long> accounts = new HashSet<>(entryentity.size());
                for (DynamicObject dynamicObject : entryentity) {
                    Long dpt = ErCommonUtils.getPk(dynamicObject.get("dpt"));
                    // In organization mode, a user in departments A and B, where only A lies in
                    // the selected tree, gains only A's accounting organization.
                    if(datatype.equals("bos_org_title") && !orgIds.contains(dpt)){
                        continue;
                    }
                    Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(dpt, true);
                    // A null or zero accounting organization means the department resolves to
                    // none, so it adds nothing.
                    if(null == accountOrgId || accountOrgId == 0){
                        continue;
                    }
                    accounts.add(accountOrgId);
                    allAccountIdSet.add(accountOrgId);
                }
                // Users with no usable accounting organization are left out of userAccountMap and
                // get no link.
                if(accounts.isEmpty()){
                    continue;
                }
                userAccountMap.put(userid, accounts);
            }
            if(userAccountMap.isEmpty()){
                logger.info("人员全部都没有核算组织:{}",userIdSet);
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅字段映射“%s”，根据查询条件，查询金蝶云·星瀚对接功能，未查询到数据。", "AbstractPushInvoke_04", "fi-er-business", new Object[0]), number, function));
                return null;
            }
            QFilter accountIdFilter = new QFilter("id", "in", allAccountIdSet);
            QFilter taxRegNumFilter = new QFilter("ftaxregnum", "!=", QEmptyValue.value);
            // Both filters must hold, so orgMap contains only collected accounting organizations
            // whose tax registration number is not empty.
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,ftaxregnum", new QFilter[]{accountIdFilter, taxRegNumFilter});
            if(orgMap.isEmpty()){
                logger.info("企业没有发票抬头:{}",allAccountIdSet);
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅字段映射“%s”，根据查询条件，查询金蝶云·星瀚对接功能，未查询到数据。", "AbstractPushInvoke_04", "fi-er-business", new Object[0]), number, function));
                return null;
            }
            Map<Long, String> dptRegNumDataMap = new HashMap<>(orgMap.size());
            for (DynamicObject value : orgMap.values()) {
                dptRegNumDataMap.put(value.getLong("id"),value.getString("ftaxregnum"));
            }
            Map<Object, DynamicObject> userDataMap = new HashMap<>(dynamicObjects.length);
            // Organization rows carry no supplier employee number, so it is read from existing
            // bos_user mappings for this supplier. User rows are themselves such mappings and are
            // keyed by innerdataid directly.
            if(datatype.equals("bos_org_title")){
                QFilter serverFilter = new QFilter("server", "=", Supplier.ALIQIYEMA.getValue());
                QFilter datatypeFilter = new QFilter("datatype", "=", "bos_user");
                QFilter innerIdFilter = new QFilter("innerdataid", "in", userIdSet);
                userDataMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping", "id,number,outdatanumber,innerdataid", new QFilter[]{serverFilter, datatypeFilter, innerIdFilter});
            }else{
                for (DynamicObject dynamicObject : dynamicObjects) {
                    userDataMap.put(dynamicObject.getLong("innerdataid"), dynamicObject);
                }
            }
            if(userDataMap.isEmpty()){
                logger.info("人员都没同步过则无法同步关联关系:{}",userIdSet);
                tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅字段映射“%s”，根据查询条件，查询金蝶云·星瀚对接功能，未查询到数据。", "AbstractPushInvoke_04", "fi-er-business", new Object[0]), number, function));
                return null;
            }
            // If two mapping rows share an innerdataid, the later one overwrites the earlier.
            Map<Long, String> userIdMap = new HashMap<>(userDataMap.size());
            for (DynamicObject value : userDataMap.values()) {
                userIdMap.put(value.getLong("innerdataid"),value.getString("outdatanumber"));
            }
            List<DynamicObject> dataMappingList = new ArrayList<>(userAccountMap.size() * 2);
            for (Map.Entry<Long, Set<Long>> next : userAccountMap.entrySet()) {
                Long key = next.getKey();
                String outNumber = userIdMap.get(key);
                // Users that were never given a supplier employee number are skipped.
                if(null == outNumber || outNumber.trim().isEmpty()){
                    continue;
                }
                Set<Long> value = next.getValue();
                for (Long orgid : value) {
                    String regNum = dptRegNumDataMap.get(orgid);
                    // Example: user 10 has accounting organizations 100 and 200, and only 100 has
                    // tax number T1. This yields one record with innerdataid 10, outdatanumber set
                    // to the user's supplier number, and number T1.
                    if(null != regNum && !regNum.trim().isEmpty()){
                        DynamicObject dataMapping = new DynamicObject(type);
                        dataMapping.set("innerdataid", key);
                        dataMapping.set("outdatanumber", outNumber);
                        dataMapping.set("number", regNum);
                        dataMappingList.add(dataMapping);
                    }
                }
            }
            // The returned objects are built in memory here and carry no id.
            return dataMappingList.toArray(new DynamicObject[0]);

        }
        // A null result from the base query passes straight through.
        return null;
    }


    @Override
    public JSONObject ignoreex(Object result) {
        JSONObject error = super.ignoreex(result);
        // The whole result is serialized and searched, so the substring fail anywhere, in a key or
        // a value, turns the outcome into a fixed error object. Otherwise the base result stands.
        String jsonString = JSON.toJSONString(result);
        if(jsonString.contains("fail")){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error", "error");
            return jsonObject;
        }
        return error;
    }
}
