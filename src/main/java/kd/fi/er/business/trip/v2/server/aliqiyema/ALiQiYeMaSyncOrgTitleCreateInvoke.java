/*
 * Creates enterprise invoice titles at the supplier and records a bos_org_title mapping for each
 * title. querycriteria stores the keys of the queried rows in params. batpush saves the mapping
 * from that internal id to the returned title id, using the tax number as the mapping number.
 * After the inherited run finishes, execute starts a background task that syncs user titles for
 * the collected ids.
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
 * 创建企业抬头
 * 1.保存抬头映射
 * 2.创建后异步同步人员抬头
 */
@SdkDeprecated
public class ALiQiYeMaSyncOrgTitleCreateInvoke extends ALiQiYeMaPushCommonInvoke {

    private final static Log logger = LogFactory.getLog(ALiQiYeMaSyncOrgTitleCreateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        Object execute = super.execute(params);
        // The trace id is captured before the task starts, so the log line names this run.
        String traceid = tripSyncLogParam.getTraceid();
        //抬头创建后异步同步人员抬头
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("字段映射同步人员抬头 traceid ：{}", traceid);
                Map<String, Object> objectMap = new HashMap<>(1);
                // No queryids means no rows were queried, and the user title sync is skipped.
                if(null!=params.get("queryids")){
                    // The whole id set is passed as innerdataid, so one invoke covers every title
                    // created in this run.
                    objectMap.put("innerdataid",params.get("queryids"));
                    TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), null, null, TripMappingNumber.ALIQYM_SYNCUSER_TITLE.getCode(), objectMap);
                }


            }
        }, TaskType.ER_TRIP_TASK, RequestContext.get());
        return execute;
    }

    @Override
    public Object querycriteria() {
        Object datas= super.querycriteria();
        if(null!=datas){
            DynamicObject[] dynamicObjects = (DynamicObject[]) datas;
            Set<Long> ids=new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject :dynamicObjects) {
                ids.add(ErCommonUtils.getPk(dynamicObject));
                // queryid is overwritten for each row; the push template sets it again to the key
                // of each row it sends on its own, and batpush uses it as innerdataid. For example,
                // rows with keys 5 and 7 leave queryid 7 and queryids {5, 7} here.
                params.put("queryid",ErCommonUtils.getPk(dynamicObject));
            }
            params.put("queryids",ids);
        }
        return  datas;
    }

    @Override
    public Object batpush(Object t) {
        JSONObject org = JSON.parseObject(t.toString());
        // The tax register number from the request becomes the mapping number.
        String tax_register_no = org.getJSONObject("biz_content").getString("tax_register_no");
        Object batpush = super.batpush(t);
        JSONObject result = JSON.parseObject(batpush.toString());
        JSONObject alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response = result.getJSONObject("alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response");
        if (null != alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response) {
            // A title that already exists (ENTERPRISE_TITLE_EXISTS) is treated like success, so a
            // mapping is still saved in that case.
            if ("true".equals(alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response.getString("success")) ||
                    "ENTERPRISE_TITLE_EXISTS".equals(alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response.getString("sub_code"))) {
                List dataMappingList = new ArrayList<>();
                String departmentId = alipay_ebpp_invoice_enterpriseexctrl_employertitle_create_response.getString("title_id");
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel("bos_org_title", Supplier.ALIQIYEMA.getValue());
                tripSyncDataMappingObj.setNumber(tax_register_no);
                // The out number is set only when the response carries a title_id.
                if(null!=departmentId){
                    tripSyncDataMappingObj.setOutDataNumber(departmentId);
                }
                // innerdataid is set only when querycriteria has stored a queryid.
                if(null!=params.get("queryid")){
                    tripSyncDataMappingObj.setInnerdataid(Long.parseLong(params.get("queryid").toString()));
                }
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }
        }
        return batpush;
    }

}
