/*
 * Pushes newly created users to the supplier as one batch and records which supplier employee id
 * belongs to each internal user. querycriteria adds the primary keys of every queried user to a
 * set kept in ActionLocalCache under EXIST_USER_LIST. fieldmapping narrows the data through
 * SyncUserUtils.checkGrantUser and stores the narrowed rows as "datas" in params. batpush matches
 * the batch-create success list against those stored rows, so it relies on fieldmapping having
 * stored them first. After the base execute returns, execute passes the cached ids on to the
 * update sync invocation.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 人员创建同步
 */
@SdkDeprecated
public class ALiQiYeMaSyncUserCreateInvoke extends ALiQiYeMaPushCommonInvoke {
    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncUserCreateInvoke.class);

    /**
     * Key shared by querycriteria, which fills the cached id set, and execute, which reads that
     * set after the base run.
     */
    public static final String EXIST_USER_LIST = "ALiQiYeMaSyncUserCreateInvoke.EXIST_USER_LIST";

    @Override
    public Object fieldmapping(Object datas){
        String serverName = Supplier.ALIQIYEMA.name();

        // A null result means nothing is left to push, so the base mapping is skipped and null is
        // returned.
        Object grantData = SyncUserUtils.checkGrantUser(serverName, datas, tripSyncLogParam);
        if(grantData == null){
            return null;
        }

        // Stores the filtered rows rather than the incoming ones, so batpush only matches success
        // entries against users that passed the check.
        params.put("datas", grantData);
        return super.fieldmapping(grantData);
    }

    @Override
    public Object execute(Map<String, Object> params) {
        // A missing flag reads as false, and a present value must be a Boolean or the cast throws.
        // The flag is removed so the base execute never sees it. It is then always put back, even
        // if it was absent, so the update invocation below receives it.
        boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
        if (null != params.get("isScheduledTask")) {
            params.remove("isScheduledTask");
        }
        Object execute = super.execute(params);
        params.put("isScheduledTask", isScheduledTask);

        //将暂存的人员 id 交给人员修改同步
        Object existUserList = ActionLocalCache.get().get(EXIST_USER_LIST);
        // The cached set holds every user id queried in this action, so the update sync receives
        // all of them under "id", including the users just created.
        if (null != existUserList) {
            params.put("id", existUserList);
            TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "bos_user", null, TripMappingNumber.ALIQYM_SYNCUSER_UPDATE.getCode(), params);
        }
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas = super.querycriteria();
        // A null query result leaves the cache untouched, so execute skips the update sync unless
        // an earlier call filled the set.
        if (null != datas) {
            DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
            Set<Long> ids = new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(ErCommonUtils.getPk(dynamicObject));
            }
            //需要暂存需要同步的人员id, 创建后需要抬头同步
            Object existUserIds = ActionLocalCache.get().get(EXIST_USER_LIST);
            // The first call creates the set and later calls in the same cached scope add to it;
            // repeated ids collapse because it is a set.
            if (existUserIds == null) {
                ActionLocalCache.get().put(EXIST_USER_LIST, ids);
            } else {
                ((Set)existUserIds).addAll(ids);
            }
        }
        return datas;
    }

    @Override
    public Object batpush(Object request) {
        Object batpush = super.batpush(request);
        // Any result that is not a JSONObject is returned unchanged and no mapping is written.
        if (batpush instanceof JSONObject) {
            //推送成功的需要回写映射数据
            JSONObject json = (JSONObject) batpush;
            if (null != json.get("alipay_commerce_ec_employee_batchcreate_response")) {
                JSONObject alipayCommerceEcEmployeeBatchcreateResponse = json.getJSONObject("alipay_commerce_ec_employee_batchcreate_response");
                if (null != alipayCommerceEcEmployeeBatchcreateResponse.get("employee_add_success_list")) {
                    JSONArray employee_add_success_list = alipayCommerceEcEmployeeBatchcreateResponse.getJSONArray("employee_add_success_list");
                    List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
                    Object datas = params.get("datas");
                    if(datas instanceof DynamicObject[]){
                        DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
                        //根据编码去获取数据id
                        Map<String, DynamicObject> userMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), Function.identity(), (v1, v2) -> v1));
                        for (Object o : employee_add_success_list) {
                            JSONObject batchCreateResponse = (JSONObject) o;
                            String employee_no = batchCreateResponse.getString("employee_no");
                            // Success entries with a blank employee number cannot be matched and
                            // are skipped.
                            if(null == employee_no || employee_no.trim().isEmpty()){
                                continue;
                            }
                            // Numbers the supplier reports that are not among the stored rows are
                            // skipped.
                            if (userMap.get(employee_no) == null) {
                                continue;
                            }
                            TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user", Supplier.ALIQIYEMA.getValue());
                            tripSyncDataMappingObj.setOutDataNumber(batchCreateResponse.getString("employee_id"));
                            tripSyncDataMappingObj.setInnerdataid(ErCommonUtils.getPk(userMap.get(employee_no)));
                            tripSyncDataMappingObj.setNumber(employee_no);
                            dataMappingList.add(tripSyncDataMappingObj);
                        }
                    }
                    // Runs even when nothing matched or "datas" is not a DynamicObject array; in
                    // that case the list passed is empty.
                    TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
                }
            }
        }
        return batpush;
    }

}
