/*
 * Pulls supplier bill summaries and prunes them before they are mapped. It drops root bills unless
 * configured otherwise, and bills whose budget key differs from the requested org. Within each
 * bill, it removes sub-bill entries whose business_type differs from the requested operation type,
 * or whose refund and amount are both zero. A bill left with no entries is dropped as well.
 * TypeEnum turns the operationtype parameter into the supplier's business type. isComfirmUpdate
 * uses configuration to decide whether bills in status "2" or "3" may be updated.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class DtripSyncCheckInvoke extends DtripPullCommonInvoke {

    private static final Log logger = LogFactory.getLog(DtripSyncCheckInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpull(Object data) {
        return super.batpull(data);
    }

    @Override
    public Object fieldmapping(Object data) {
        if (data == null) {
            return super.fieldmapping(data);
        }
        return super.fieldmapping(data);
    }

    @Override
    protected Object filterdata(Object data) {
        // Null input is logged. A null returned by the inherited filter is passed on without
        // logging.
        if (null == data) {
            logger.info("DtripSyncCheckInvoke infos is null");
            return null;
        }
        data = super.filterdata(data);
        if (data == null) {
            return null;
        }
        // Assumes the inherited filter returns a JSONObject. A missing "data" or an empty list
        // returns the payload unchanged.
        JSONObject jsonData = (JSONObject) data;
        JSONObject json = jsonData.getJSONObject("data");
        if (json == null) {
            return jsonData;
        }
        JSONArray dataList = json.getJSONArray("list");
        if (dataList == null || dataList.size() == 0) {
            return jsonData;
        }
        int size = dataList.size();
        //组织、订单类型
        String orgId = "";
        // An empty orgId switches off the org check below.
        if (params.containsKey("org")) {
            orgId = params.get("org").toString();
        }

        String operationType = "";
        if (params.containsKey("operationtype")) {
            // Translated through TypeEnum. For example, "4" gives PLANE_205 and type "205". Any
            // unknown value falls back to PLANE_202, so it filters on "202".
            operationType = TypeEnum.getTripType(params.get("operationtype").toString()).getType();
        }

        // Removals are collected and applied after the loop, so size and indices stay valid while
        // iterating.
        List<JSONObject> removeOutJsonList = Lists.newArrayListWithCapacity(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = dataList.getJSONObject(i);
            String pid = jsonObject.getString("pid");
            //配置为0时不获取根单
            int intValue = TripSyncConfigUtil.getIntValue("Obtain_the_root_bill",0,Arrays.asList(0,1));
            if ("0".equals(pid)&&intValue==0) {
                removeOutJsonList.add(jsonObject);
                continue;
            }
            // Falls back to out_bill_split_group_key when out_budget_id is missing or empty. A
            // bill with neither key leaves out_budget_id null and passes the org check.
            Object out_budget_id = jsonObject.get("out_budget_id");
            if (out_budget_id == null || StringUtils.isEmpty(out_budget_id.toString())) {
                if (jsonObject.containsKey("out_bill_split_group_key")) {
                    out_budget_id = jsonObject.get("out_bill_split_group_key");
                }
            }
            if (StringUtils.isNotEmpty(orgId) && out_budget_id != null && !orgId.equals(out_budget_id.toString())) {
                removeOutJsonList.add(jsonObject);
                continue;
            }
            JSONArray sub_bill_summary = jsonObject.getJSONArray("sub_bill_summary");
            // Bills with no sub-bill entries are kept as they are.
            if (sub_bill_summary == null || sub_bill_summary.size() == 0) {
                continue;
            }
            int subSize = sub_bill_summary.size();
            List<JSONObject> removeJsonList = Lists.newArrayListWithCapacity(subSize);
            for (int subIndex = 0; subIndex < subSize; subIndex++) {
                JSONObject subJson = sub_bill_summary.getJSONObject(subIndex);
                String business_type = subJson.getString("business_type");
                //订单类型
                if (!StringUtils.equalsAny(operationType, "1", "40", "100")
                        && StringUtils.isNotEmpty(operationType) && !operationType.equals(business_type)) {
                    removeJsonList.add(subJson);
                    continue;
                }

                // The zero check applies only when both keys exist and parse to non-null values.
                // compareTo treats 0.00 as zero.
                if (subJson.containsKey("refund_amount") && subJson.containsKey("amount_money")) {
                    BigDecimal refund_amount = subJson.getBigDecimal("refund_amount");
                    BigDecimal amount_money = subJson.getBigDecimal("amount_money");
                    if (refund_amount == null || amount_money == null) {
                        continue;
                    }
                    if (BigDecimal.ZERO.compareTo(refund_amount) == 0 && BigDecimal.ZERO.compareTo(amount_money) == 0) {
                        removeJsonList.add(subJson);
                    }
                }

            }
            if (CollectionUtils.isNotEmpty(removeJsonList)) {
                for (JSONObject removeJson : removeJsonList) {
                    sub_bill_summary.remove(removeJson);
                }
                // A bill is dropped only when this pruning left it empty. A bill none of whose
                // entries were removed stays.
                if (sub_bill_summary.size() == 0) {
                    removeOutJsonList.add(jsonObject);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(removeOutJsonList)) {
            for (JSONObject removeJson : removeOutJsonList) {
                dataList.remove(removeJson);
            }
        }
        return jsonData;
    }

    @Override
    public Boolean businessIsContinue(){
        // Returns FALSE on every call, whatever was pulled.
        return Boolean.FALSE;
    }

    /**
     * Each constant pairs a supplier type with an order entity, a checking entity and an
     * operationtype. Lookups match on operationtype, not on type.
     */
    private enum TypeEnum{
        PLANE_202("202", "er_planebill", "er_planecheckingbill", "2"),
        PLANE_205("205", "er_planebill", "er_planecheckingbill", "4"),
        HOTEL_201("201", "er_hotelbill", "er_hotelcheckingbill", "1"),
        HOTEL_204("204", "er_hotelbill", "er_hotelcheckingbill", "5"),
        TRAIN_203("203", "er_trainbill", "er_traincheckingbill", "6"),
        CAR_1("1", "er_vehiclebill", "er_vehiclecheckingbill", "3"),
        CAR_40("40", "er_vehiclebill", "er_vehiclecheckingbill", "9"),
        CAR_100("100", "er_vehiclebill", "er_vehiclecheckingbill", "7");
        private String order;
        private String checking;
        private String operationtype;
        private String type;

        TypeEnum(String type, String order, String checking, String operationtype){
            this.type = type;
            this.order = order;
            this.checking = checking;
            this.operationtype = operationtype;
        }

        /**
         * Returns the first constant whose operationtype matches. A null or unknown value falls
         * back to PLANE_202.
         */
        public static TypeEnum getTripType(String type){
            for (TypeEnum value : values()) {
                if (value.operationtype.equals(type)) {
                    return value;
                }
            }
            return PLANE_202;
        }

        /**
         * Returns every match, or an empty list when none match. The operationtype values are all
         * different, so at most one constant is returned.
         */
        public static List<TypeEnum> getTripTypes(String type){
            List<TypeEnum> list = Lists.newArrayList();
            for (TypeEnum value : values()) {
                if (value.operationtype.equals(type)) {
                    list.add(value);
                }
            }
            return list;
        }

        public String getOrder() {
            return order;
        }

        public String getChecking() {
            return checking;
        }

        public String getOperationtype() {
            return operationtype;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    @Override
    public boolean isComfirmUpdate(DynamicObject object) {
        Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");
        // Returns true when confirmed_data_modified is set. Otherwise it returns true only when
        // billstatusname is neither "2" nor "3".
        return confirmed_data_modified || !Arrays.asList("2", "3").contains(object.getString("billstatusname"));
    }
}
