/*
 * Handles the response of the automatic main-account opening call. It masks the platform
 * credentials in the logged request and turns an empty appkey into a failed log entry. It then
 * copies platform settings from the XIECHENG server record onto the returned server data and saves
 * that data through the parent class. On ErrorCode 0 it rewrites the corporate account setting
 * record with the returned corp id and first account. The request itself gets an extra copy of its
 * first push config carrying ConfigType 2. The log status, read before the parent save, decides
 * whether the account-setting step runs.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>携程自动开通/更新主账户类</p>
 *
 */
@SdkDeprecated
public class CtripTripAutoOpenedInvoke extends PullInvoke {
    private static final Log logger = LogFactory.getLog(CtripTripAutoOpenedInvoke.class);

    @Override
    public Object execute(Map<String,Object> params) {
        return super.execute(params);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        List<DynamicObject> needSaveData = (List<DynamicObject>) infos;
        // Empty input goes straight to the parent save, with no masking, retagging or status
        // change.
        if(CollectionUtils.isEmpty(needSaveData)) {
            return super.saveInfos(infos);
        }
        DynamicObject serverData = needSaveData.get(0);
        String appkey = serverData.getString("appkey");
        // The status is captured before super.saveInfos, so the later check uses the state from
        // the remote call rather than anything the parent save writes.
        String result = this.tripSyncLogParam.getStatus();
        // 主账户自动开通/同步日志表适配同步日志
        this.tripSyncLogParam.setFunctiontype("er_trip_autoopen");

        // 获取请求参数，并隐藏其中的平台信息
        Object responsedata = this.tripSyncLogParam.getResponsedata();
        Object requestdata = this.tripSyncLogParam.getRequestdata();
        if (requestdata != null){
            JSONObject jsonObject = JSONObject.parseObject(requestdata.toString());
            // Both keys must be present before either is masked. The masked JSONObject then
            // replaces the stored request data, so the log keeps only the asterisks.
            if (jsonObject.containsKey("PlatformId") && jsonObject.containsKey("PlatformSN")){
                jsonObject.put("PlatformId", "******");
                jsonObject.put("PlatformSN", "******");
                this.tripSyncLogParam.setRequestdata(jsonObject);
            }
        }

        // AppKey为空时，表示接口异常
        if (StringUtils.isEmpty(appkey)){
            // An empty response gets the fixed message; otherwise the response's Message field
            // becomes the log message.
            String resultResponse = responsedata == null ? "" : responsedata.toString();
            this.tripSyncLogParam.setStatus("B");
            if (StringUtils.isEmpty(resultResponse)){
                this.tripSyncLogParam.setMessage(ResManager.loadKDString("响应数据中AppKey为空。","CtripTripAutoOpenedInvoke_0",
                        "fi-er-business",new Object[]{}));
            }else {
                JSONObject jsonObject = JSONObject.parseObject(resultResponse);
                this.tripSyncLogParam.setMessage(jsonObject.getString("Message"));
            }
            // Returns null rather than a list and skips the parent save entirely, so callers must
            // handle null.
            return null;
        }

        // 设置预算支持填报组织、使用组织是否可编辑

        serverData.set("setcostorg", 0);
        serverData.set("syncreqbillsettleorg", 0);

        DynamicObject server = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "platformsn,platformid",
                new QFilter[]{new QFilter("number", "=", "XIECHENG")});
        // With no XIECHENG server record, platformsn and platformid on the saved data keep
        // whatever values the response gave them.
        if(server != null){
            serverData.set("platformsn", server.getString("platformsn"));
            serverData.set("platformid", server.getString("platformid"));
        }
        List list = super.saveInfos(infos);
        logger.info("主账户创建{}", result);

        // Runs only when a response exists and the status captured earlier was set and was not B.
        if ( responsedata != null && StringUtils.isNotEmpty(result) && !"B".equals(result)){
            JSONObject jsonObject = JSONObject.parseObject(responsedata.toString());
            if ( jsonObject.getIntValue("ErrorCode") == 0){

                Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo("XIECHENG");
                if(corpMap == null){
                    logger.info("服务商数据为空,结束主账户的创建");
                    return list;
                }

                // Loads every er_corpaccountsetting record but updates only the first. When there
                // are none, a new record is built from the entity metadata.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("er_corpaccountsetting","id,number,name,entryentity,entryentity.mainaccountname,entryentity.accountrelorg",null);
                DynamicObject dynamicObject = null;
                if (dynamicObjects == null || dynamicObjects.length == 0){
                    MainEntityType type = EntityMetadataCache.getDataEntityType("er_corpaccountsetting");
                    dynamicObject = new DynamicObject(type);
                }else {
                    dynamicObject = dynamicObjects[0];
                }
                dynamicObject.set("number",jsonObject.get("CtripCorpID"));
                dynamicObject.set("name", ResManager.loadKDString("携程主/子账户设置","CtripTripAutoOpenedInvoke_1",
                        "fi-er-business",new Object[]{}));
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(entryentity)){
                    // Existing entries are cleared so that the saved record ends with exactly one
                    // entry.
                    entryentity.clear();
                }
                DynamicObject entry = entryentity.addNew();
                JSONArray accountList = jsonObject.getJSONArray("AccountList");
                // Without an AccountList, the single new entry is saved with neither an account
                // nor an organization set.
                if (accountList != null && accountList.size() > 0){
                    JSONObject accountData = accountList.getJSONObject(0);
                    int accountID = accountData.getIntValue("AccountID");
                    // The numeric AccountID goes into mainaccountname, and the root organization
                    // is set as the related organization.
                    entry.set("mainaccountname",accountID);

                    // 携程主账户赋值时同时设置主账户关联组织
                    long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                    entry.set("accountrelorg",rootOrgId);
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }else {
                this.tripSyncLogParam.setStatus("B");
                this.tripSyncLogParam.setMessage(jsonObject.getString("Message"));
            }
        }
        return list;
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject requestJson = super.querycriteria();
        JSONArray corpPushConfigList = requestJson.getJSONArray("CorpPushConfigList");
        if (corpPushConfigList != null) {
            // Serializing and reparsing the first config gives an independent copy, so setting
            // ConfigType to 2 on it leaves the original entry unchanged. The list then holds both
            // variants.
            JSONObject jsonObject = corpPushConfigList.getJSONObject(0);
            JSONObject newJson = JSONObject.parseObject(JSONObject.toJSONString(jsonObject));
            newJson.put("ConfigType","2");
            corpPushConfigList.add(newJson);
        }
        return requestJson;
    }

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }

}
