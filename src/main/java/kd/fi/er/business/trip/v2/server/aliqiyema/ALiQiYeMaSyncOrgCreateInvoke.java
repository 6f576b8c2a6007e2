/*
 * Creates supplier departments for organisations, then updates them. execute sets the query order,
 * runs the inherited batch process and, if any organisations were queried, invokes the org update
 * function for all of them. querycriteria collects each batch's org ids into a request-scoped
 * cache. batpush saves a bos_org mapping from department_code to the returned department id when
 * creation succeeds.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 创建组织
 * 1.保存部门映射
 * 2.创建后调用组织更新
 */
@SdkDeprecated
public class ALiQiYeMaSyncOrgCreateInvoke extends ALiQiYeMaPushCommonInvoke {

    private final static Log logger = LogFactory.getLog(ALiQiYeMaSyncOrgCreateInvoke.class);
    public final static String EXIST_ORG_LIST = "ALiQiYeMaSyncOrgCreateInvoke.EXIST_ORG_LIST";

    @Override
    public Object execute(Map<String, Object> params) {
        // With level as the first sort key, rows with a lower level value are queried before rows
        // with a higher one.
        concurrentHashMap.put("orderby", "level,parent,id");
        // The scheduled-task flag is removed during the inherited run and put back afterwards. The
        // base execute therefore sees it as absent, while the later update invoke sees the
        // original value. A missing flag is restored as false.
        boolean isScheduledTask = (Boolean) params.getOrDefault("isScheduledTask", false);
        //重新设置当前的是否为定时任务参数
        if (null != params.get("isScheduledTask"))
            params.remove("isScheduledTask");
        Object execute = super.execute(params);
        params.put("isScheduledTask", isScheduledTask);
        // The cache holds every org id queried in this request. Null means no batch returned data,
        // so the update is skipped.
        Object existOrgIds = ActionLocalCache.get().get(EXIST_ORG_LIST);
        if (existOrgIds != null) {
            // The ids are passed as org.id so the update invoke acts on the same organisations
            // that were just created.
            params.put("org.id", existOrgIds);
            TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "bos_org_structure", null, TripMappingNumber.ALIQYM_SYNCORG_UPDATE.getCode(), params);
        }
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas= super.querycriteria();
        //本次批次需要同步的组织id
        if(null!=datas){
            DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
            Set<Long> ids=new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(ErCommonUtils.getPk(dynamicObject.get("org")));
            }
            // The first batch stores its set in the cache. Later batches add to that set, so an id
            // repeated across batches appears only once.
            Object not_existId = ActionLocalCache.get().get(EXIST_ORG_LIST);
            if(not_existId==null){
                ActionLocalCache.get().put(EXIST_ORG_LIST,ids);
            }else{
                ((Set<Long>) not_existId).addAll(ids);
            }
        }

        return  datas;
    }

    @Override
    public Object batpush(Object t) {
        JSONObject org = JSON.parseObject(t.toString());
        // department_code from biz_content becomes the internal id of the saved mapping.
        Long department_code = org.getJSONObject("biz_content").getLong("department_code");
        Object batpush = super.batpush(t);
        JSONObject result = JSON.parseObject(batpush.toString());
        JSONObject alipayCommerceEcDepartmentCreateResponse = result.getJSONObject("alipay_commerce_ec_department_create_response");
        // Only a Success msg saves a mapping. Failures and other response shapes return the result
        // unchanged.
        if (null != alipayCommerceEcDepartmentCreateResponse) {
            if ("Success".equals(alipayCommerceEcDepartmentCreateResponse.getString("msg"))) {
                List dataMappingList = new ArrayList<>();
                String departmentId = alipayCommerceEcDepartmentCreateResponse.getString("department_id");
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_org", Supplier.ALIQIYEMA.getValue());
                // Number is left empty because the mapping is keyed by innerdataid and the
                // department id.
                tripSyncDataMappingObj.setNumber("");
                tripSyncDataMappingObj.setInnerdataid(department_code);
                tripSyncDataMappingObj.setOutDataNumber(departmentId);
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }
        }
        return batpush;
    }

}
