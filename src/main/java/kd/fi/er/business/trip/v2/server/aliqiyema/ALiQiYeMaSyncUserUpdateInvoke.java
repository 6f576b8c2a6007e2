/*
 * Pushes changed users to the supplier one modify request at a time, records the returned employee
 * id against the internal user, then starts the title sync in the background. fieldmapping stores
 * the rows to push as "datas" in params so that batpush can find the internal user whose number
 * matches the request's employee_no. execute runs the base push first and only then hands the
 * title sync to ThreadService, so the sync does not hold up the returned result.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 人员修改同步
 */
@SdkDeprecated
public class ALiQiYeMaSyncUserUpdateInvoke extends ALiQiYeMaPushCommonInvoke {
    private static final Log logger = LogFactory.getLog(ALiQiYeMaSyncUserUpdateInvoke.class);


    @Override
    public Object execute(Map<String, Object> params) {
        Object execute = super.execute(params);
        //人员同步后单独启一条线程去同步人员抬头
        String traceid = tripSyncLogParam.getTraceid();
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("字段映射同步人员抬头 traceid ：{}", traceid);
                Map<String, Object> objectMap = new HashMap<>(1);
                // The task reads the map when it runs, not when it is queued. With no "datas"
                // entry nothing is invoked; otherwise the map's "id" value is sent as innerdataid.
                if (null != params.get("datas")) {
                    objectMap.put("innerdataid", params.get("id"));
                    //同步人员抬头调用
                    TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), null, null,
                            TripMappingNumber.ALIQYM_SYNCUSER_TITLE.getCode(), objectMap);
                }

            }
        }, TaskType.ER_TRIP_TASK, RequestContext.get());

        return execute;
    }
    @Override
    public Object fieldmapping(Object datas) {
        params.put("datas", datas);
        return super.fieldmapping(datas);
    }

    @Override
    public Object batpush(Object request) {
        // The request is parsed before the push so its biz_content.employee_no can still be read
        // afterwards.
        JSONObject user = JSON.parseObject(request.toString());
        Object batpush = super.batpush(request);
        JSONObject result = JSON.parseObject(batpush.toString());
        //同步返回的员工Id保存中间表
        JSONObject alipay_commerce_ec_employee_info_modify_response = result.getJSONObject("alipay_commerce_ec_employee_info_modify_response");
        // Only an exact msg of Success writes a mapping; a missing response object or any other
        // msg leaves the stored mappings unchanged.
        if (null != alipay_commerce_ec_employee_info_modify_response &&
                "Success".equals(alipay_commerce_ec_employee_info_modify_response.getString("msg"))) {
            Object datas = params.get("datas");
            if (datas instanceof DynamicObject[]) {
                //根据编码去获取数据id
                DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
                // Keyed by user number, keeping the first row when numbers repeat.
                Map<String, DynamicObject> userMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), Function.identity(), (v1, v2) -> v1));
                JSONObject bizContent = user.getJSONObject("biz_content");
                List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
                String employee_id = alipay_commerce_ec_employee_info_modify_response.getString("employee_id");
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user", Supplier.ALIQIYEMA.getValue());
                // Exactly one mapping is written per call, for the employee number named in the
                // request.
                tripSyncDataMappingObj.setInnerdataid(ErCommonUtils.getPk(userMap.get(bizContent.getString("employee_no"))));
                tripSyncDataMappingObj.setOutDataNumber(employee_id);
                tripSyncDataMappingObj.setNumber(bizContent.getString("employee_no"));
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }

        }
        return batpush;
    }
}
