/*
 * Pushes an application (institution rule plus quota) and records how the returned supplier
 * identifiers map to the internal record. After the inherited signed push, a successful
 * institution response saves two mappings from the internal id: one to the institution id under
 * the function number, and one to the first standard id under number_rule when a standard is
 * returned. A successful quota response saves quota_id under number_quota. A response containing
 * APPROVAL_ALREADY_EXIST triggers the same server's function again, with operation argument 2.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 同步申请
 * 1.保存制度及标准映射
 * 2.保存额度映射
 */
@SdkDeprecated
public class ALiQiYeMaSyncApplyInvoke extends ALiQiYeMaPushCommonInvoke {

    private final static Log logger = LogFactory.getLog(ALiQiYeMaSyncApplyInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {

        return super.execute(params);
    }

    @Override
    public Object batpush(Object t) {
        Object batpush = super.batpush(t);
        // The internal id comes from the id entry in params. A missing id parses as 0, so params
        // with no id gives innerdataid 0.
        long innerdataid = Long.parseLong(String.valueOf(params.getOrDefault("id", "0")));
        DynamicObject filemapping = (DynamicObject) params.get("fieldmap");
        // functionNumber is the base for every mapping type. For example, a function number X
        // yields the types X, X_rule and X_quota.
        String functionNumber = filemapping.getDynamicObject("function").getString("number");
        if (batpush instanceof JSONObject) {
            JSONObject json = (JSONObject) batpush;
            if (null != json.get("alipay_ebpp_invoice_institution_create_response")) {
                JSONObject alipay_ebpp_invoice_institution_create_response = json.getJSONObject("alipay_ebpp_invoice_institution_create_response");
                // Any msg other than Success returns the raw result at once, which also skips the
                // quota and existing-approval checks below.
                if (!alipay_ebpp_invoice_institution_create_response.getString("msg").equals("Success")) {
                    return batpush;
                }
                List dataMappingList = new ArrayList<>();
                String institution_id = alipay_ebpp_invoice_institution_create_response.getString("institution_id");
                JSONArray standard_id_info_list = alipay_ebpp_invoice_institution_create_response.getJSONArray("standard_id_info_list");
                if (null != standard_id_info_list && !standard_id_info_list.isEmpty()) {
                    // Only the first standard entry is mapped; any further entries are ignored.
                    JSONObject standard = (JSONObject) standard_id_info_list.get(0);
                    String standard_id = standard.getString("standard_id");
                    TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(functionNumber + "_rule", Supplier.ALIQIYEMA.getValue());
                    tripSyncDataMappingObj.setInnerdataid(innerdataid);
                    tripSyncDataMappingObj.setOutDataNumber(standard_id);
                    dataMappingList.add(tripSyncDataMappingObj);
                }
                // The institution mapping is saved even when the standard list is absent or empty.
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(functionNumber, Supplier.ALIQIYEMA.getValue());
                tripSyncDataMappingObj.setInnerdataid(innerdataid);
                tripSyncDataMappingObj.setOutDataNumber(institution_id);
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }

            if (null != json.get("alipay_ebpp_invoice_expensecontrol_quota_create_response")) {
                JSONObject alipay_ebpp_invoice_expensecontrol_quota_create_response = json.getJSONObject("alipay_ebpp_invoice_expensecontrol_quota_create_response");
                if (!alipay_ebpp_invoice_expensecontrol_quota_create_response.getString("msg").equals("Success")) {
                    return batpush;
                }
                List dataMappingList = new ArrayList<>();
                String quota_id = alipay_ebpp_invoice_expensecontrol_quota_create_response.getString("quota_id");
                TripSyncDataMappingModel tripSyncDataMappingObj = new TripSyncDataMappingModel(functionNumber + "_quota", Supplier.ALIQIYEMA.getValue());
                tripSyncDataMappingObj.setInnerdataid(innerdataid);
                tripSyncDataMappingObj.setOutDataNumber(quota_id);
                dataMappingList.add(tripSyncDataMappingObj);
                TripSyncDataMappingUtil.saveTripSyncDataMappingByInnerId(dataMappingList);
            }

            // The check runs on the serialised response text, so the code matches wherever it
            // appears in the response.
            if (batpush.toString().contains("APPROVAL_ALREADY_EXIST")){
                Map<String,Object> upParams=new HashMap<>();
                // A copy is used so that removing fieldmap does not change this invoke's own
                // params.
                upParams.putAll(params);
                upParams.remove("fieldmap");
                // Re-invokes the server named in the field mapping with the same function number,
                // passing 2 as the third argument and null as the fourth.
                TripCommonUtil.invoke(filemapping.getDynamicObject("server").getString("number"), functionNumber, "2", null, upParams);
            }
        }
        return batpush;
    }
}
