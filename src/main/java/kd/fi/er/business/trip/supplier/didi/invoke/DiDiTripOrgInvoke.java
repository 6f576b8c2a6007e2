/*
 * Pushes changed organisation units to DiDi as budget centres. getInnerData reads the last
 * org-sync timestamp from the er_biz_info record for this supplier, then queryChangeInfo loads
 * org-structure rows and builds signed request objects, returned as a map with keys "add" and
 * "edit". convert hands that map through unchanged, and batPushProcess posts each list to its DiDi
 * endpoint, saves the returned id mappings and turns the outcome into a status code.
 * lastSyncOrgTamp must be filled by getInnerData before queryChangeInfo reads it, and the null
 * token branch leaves status "B" on tripSyncLogParam for batPushProcess to see.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiOrgAndUserInvokeUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成 -- 组织推送
 * 滴滴 -- 组织推送
 * <br />
 * DiDiTripOrgInvoke
 */
@SdkDeprecated
public class DiDiTripOrgInvoke extends AbstractOrgInvoke<Set<JSONObject>> {
    private static Log logger = LogFactory.getLog(DiDiTripOrgInvoke.class);

    @Override
    protected String supplier() { return Supplier.DIDI.name(); }

    @Override
    protected Object getInnerData() {
        // Only the lastsyncorgtamp field is loaded, and the record is picked by its number
        // matching the supplier name "DIDI".
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncorgtamp",
                new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncOrgTamp = bizInfoObject.getString("lastsyncorgtamp");
        return queryChangeInfo();
    }

    private Map<String, JSONArray> queryChangeInfo() {
        // changetime is the lower bound of the incremental window used when no explicit org list
        // is given.
        Date changetime = TripCommonUtil.convertToDate(lastSyncOrgTamp);
        // budget_center_id defaults to 1; the value 3 selects org view 10, and any other value
        // selects view 1.
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
        QFilter qFilter;
        if (3 == paramValue) {
            qFilter = new QFilter("view", "=", 10L);
        } else {
            qFilter = new QFilter("view", "=", 1L);
        }
        // An orgList in params replaces the time window, so the listed orgs are pushed whatever
        // their change times.
        if (this.params != null && null != this.params.get("orgList")) {
            qFilter.and(new QFilter("org", "in", this.params.get("orgList")));
        } else {
            QFilter createtimeFilter = new QFilter("createtime", ">=", changetime);
            QFilter modifytimeFilter = new QFilter("modifytime", ">=", changetime);
            // An org qualifies if it was created or modified at or after the last sync time.
            QFilter timeFilter = createtimeFilter.or(modifytimeFilter);
            qFilter.and(timeFilter);
        }
        DynamicObject[] orgDOs = BusinessDataServiceHelper.load("bos_org_structure",
                "fullname ,number, org, org.id，org.name, parent,parent.id, createtime, modifytime, isfreeze",
                new QFilter[]{qFilter}, "level");
        // With no orgs the method returns null without touching status, so batPushProcess later
        // reports code 200 with this message.
        if (orgDOs == null || orgDOs.length < 1) {
            logger.info("Line 68 orgDOs in");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，组织更新，组织为空。",
                    "DiDiTripOrgInvoke_0", "fi-er-business", new Object[0]));
            return null;
        }
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        logger.info("Line 76 access_token{}",access_token);
        // A missing token marks the log with status "B", which batPushProcess turns into code 300.
        if (access_token == null) {
            this.tripSyncLogParam.setMessage(ResManager.loadKDString(
                    "商旅集成，获取滴滴Token为空，请检查配置。",
                    "DiDiTripOrgInvoke_1", "fi-er-business", new Object[0]));
            this.tripSyncLogParam.setStatus("B");
            return null;
        }
        String company_id = supplierMap.get("orationid");
        // These budget settings are the same for every org sent: type 1, cycle 0 and quota 0.
        int type = 1;
        int budget_cycle = 0;
        int total_quota = 0;
        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        // The org ids collected here limit the mapping lookup to the orgs just loaded.
        Set<Long> orgids = Arrays.stream(orgDOs).map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        uFilter.and(new QFilter("innerdataid", "in", orgids));
        // Keys are internal org ids and values are the DiDi-side ids stored by earlier pushes;
        // orgs never pushed have no entry.
        Map<Object,Object> dataMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        Map<String, JSONArray> postOrgMap = new HashMap<>();

        JSONArray addOrgList = new JSONArray();
        JSONArray updateOrgList = new JSONArray();
        logger.info("orgDOS size{}",orgDOs.length);
        // An org with no mapped DiDi id goes into the add list, and an org that already has one
        // goes into the edit list instead.
        Arrays.stream(orgDOs).forEach(orgDO -> {
            String name = orgDO.getString("fullname");
            String out_budget_id = String.valueOf(orgDO.getLong("org.id"));

            HashMap<String, Object> signMap = new HashMap<>();
            signMap.put("client_id", client_id);
            signMap.put("access_token", access_token);
            signMap.put("company_id", company_id);
            signMap.put("budget_cycle", budget_cycle);
            signMap.put("total_quota", total_quota);
            // The timestamp is in whole seconds, so 1700000000123 ms becomes "1700000000".
            signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
            signMap.put("type", type);
            signMap.put("name", name);
            // out_budget_id carries the internal org id as text; it is parsed back to a Long below
            // for the mapping lookup.
            signMap.put("out_budget_id", String.valueOf(out_budget_id));

            String signKey = supplierMap.get("reservedfield1");
            // The signature is computed over signMap with the reservedfield1 key before "sign"
            // itself is added.
            String addDeptSign = DiDiServiceUtil.genSign(signMap, signKey);
            JSONObject addOrgObj = new JSONObject(signMap);
            addOrgObj.put("sign", addDeptSign);
            Object externalOrgId = dataMappingMap.get(Long.valueOf(out_budget_id));
            if (externalOrgId == null) {
                addOrgList.add(addOrgObj);
            }
            logger.info("Line 118 addOrgList size{}",addOrgList.size());
            if (dataMappingMap != null && dataMappingMap.size() > 0 && externalOrgId != null) {
                // The edit request carries the mapped DiDi id, and is signed again because its
                // fields differ from the add request.
                signMap.put("id", externalOrgId);
                signKey = supplierMap.get("reservedfield1");
                String editDeptSign = DiDiServiceUtil.genSign(signMap, signKey);
                JSONObject editOrgObj = new JSONObject(signMap);
                editOrgObj.put("sign", editDeptSign);
                editOrgObj.remove("sign_key");
                updateOrgList.add(editOrgObj);
            }
        });
        logger.info(String.format("addOrgList size %1$s updateOrgList size %2$s",addOrgList.size(),updateOrgList.size()));
        // Both keys are always put, even with empty lists, so a non-null result always has size 2.
        postOrgMap.put("add",addOrgList);
        postOrgMap.put("edit",updateOrgList);
        return postOrgMap;
    }

    /**
     * 统一 数据同步中心 解析数据
     */
    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        // data is the map built by queryChangeInfo, or null when that method stopped early.
        Map<String, JSONArray> postOrgJSONArrayMap = (Map<String, JSONArray>) data;
        if (postOrgJSONArrayMap == null || postOrgJSONArrayMap.size() <= 0) {
            String code = "200";
            // Status "B" means the token could not be obtained, so code 300 is returned instead of
            // 200.
            if (this.tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            // An existing message, such as the token error, is kept; the empty-org text is only a
            // fallback.
            if (StringUtils.isEmpty(this.tripSyncLogParam.getMessage())) {
                this.tripSyncLogParam.setMessage(ResManager.loadKDString(
                        "商旅集成，组织更新，组织为空。",
                        "DiDiTripOrgInvoke_0", "fi-er-business", new Object[0]));
            }
            return code;
        } else {
            // The flag starts true and is shared with postChangeData for both lists; its final
            // value decides the code.
            AtomicReference successflag = new AtomicReference(true);
            postOrgJSONArrayMap.forEach((syncKey, postOrgJSONArray) -> {
                String url = "";
                switch (syncKey) {
                    case "add":
                        url = ExternalConstants.DIDIURLMAP.get("BudgetCenterAddKey");
                        break;
                    case "edit":
                        url = ExternalConstants.DIDIURLMAP.get("BudgetCenterEditKey");
                        break;
                    default:
                        break;
                }

                // Keys other than "add" and "edit" leave url blank and are skipped without
                // posting.
                if (StringUtils.isNotBlank(url)) {
                    Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(this.supplier());
                    String signKey = supplierMap.get("reservedfield1");
                    // postChangeData sends the list to the endpoint and returns mapping records,
                    // signed with the same reservedfield1 key.
                    List<TripSyncDataMappingModel> dataMappingList =
                            DiDiOrgAndUserInvokeUtil.postChangeData(successflag, syncKey, "bos_org", postOrgJSONArray, url, this.supplier(), this.tripSyncLogParam, this.tripSyncLogParamList, signKey);
                    // Saving the returned mappings is what lets a later run find the DiDi id and
                    // build edit requests.
                    TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                }
            });
            String code = "300";
            // Code 200 is returned only if the flag is still true after every list has been
            // posted; otherwise 300.
            if ((Boolean)successflag.get()) {
                code = "200";
            }

            return code;
        }
    }
}
