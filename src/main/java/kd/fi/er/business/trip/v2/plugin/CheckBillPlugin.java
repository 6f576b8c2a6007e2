/*
 * Writes invoice results from a sync response back into a checking bill's invoiceentry rows, and
 * trims company ids for one supplier. getInvoiceentry finds the response data row whose billnum
 * equals pkvalue and merges the saved bill's rows into the in-memory bill. It then updates or adds
 * a row per invoice number and puts the bill back into the map. It always returns null, so its
 * only effect is through the map. getSettleMain uses BizInfoPlugin.getServer to check whether the
 * supplier is Supplier.MEIYA.
 */
package kd.fi.er.business.trip.v2.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

/**
 * 对账单相关同步插件
 *
 */
public class CheckBillPlugin {

    private static final Log logger = LogFactory.getLog(CheckBillPlugin.class);

    public static CheckBillPlugin getInstance() {
        return loadClass.service;
    }

    private static class loadClass {
        private static CheckBillPlugin service = new CheckBillPlugin();
    }

    /**
     * 从反小包的接口中获取发票信息回执
     * data"
     * {
     * "invoiceno":"12345678",
     * "invoicetitle":"公司",
     * "invoicedate":"2019-02-12 00:00:00",
     * "taxamount":0.00,
     * "pretaxamount":0.00,
     * "tripitinerary":"",
     * "passengername":""
     * }
     *
     * @param map              参数
     * @param tripSyncLogParam 日志类
     * @return
     */
    public Object getInvoiceentry(Map<String, Object> map
            , TripSyncLogParam tripSyncLogParam) {

        // The response data is parsed as JSON that must hold a tripSync object with a data array.
        Object invoiceentryJson = tripSyncLogParam.getResponsedata();
        if (null == invoiceentryJson) {
            return null;
        }
        //将对象转换为json对象，便于取值
        JSONObject jsonObject = JSON.parseObject(invoiceentryJson.toString());

        // Returns null and changes nothing when the response, the bill or params is missing.
        DynamicObject checkDynamicObject = (DynamicObject) map.get("dynamicObject");
        if (null == checkDynamicObject) {
            return null;
        }

        String pkvalue = (String) map.get("pkvalue");

        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return null;
        }
        JSONArray invoiceentryArr = null;

        //获取json对象中的data部分内容，循环对比后获取中pkvalue对应的数据
        JSONArray datas = jsonObject.getJSONObject("tripSync").getJSONArray("data");
        for (Object datum : datas) {
            JSONObject data = (JSONObject) datum;
            String billno = data.getString("billnum");
            // Only the first data row whose billnum equals pkvalue is used.
            if (billno.equals(pkvalue)) {

                invoiceentryArr = data.getJSONArray("invoiceentry");
                break;
            }
        }

        //如果没有找到，或者没有更新的数据，直接返回，不进行回写
        if (null == invoiceentryArr || invoiceentryArr.isEmpty()) {
            return null;
        }
        // Loads the saved bill with the same billnum and appends its invoice rows to the in-memory
        // bill, so the matching below also sees rows saved earlier.
        DynamicObject load = BusinessDataServiceHelper
                .loadSingle(checkDynamicObject.getDataEntityType().getName(), new QFilter[]{
                        new QFilter("billnum", "=", checkDynamicObject.getString("billnum"))
                });

        if (null != load) {
            checkDynamicObject.getDynamicObjectCollection("invoiceentry")
                    .addAll(load.getDynamicObjectCollection("invoiceentry"));
        }


        // The connection number is needed below to build the inner download link.
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, tripSyncLogParam);
        for (Object o : invoiceentryArr) {
            JSONObject invoiceJsonObject = (JSONObject) o;
            //使用添加的方式更新数据

            DynamicObjectCollection invoiceentry = checkDynamicObject.getDynamicObjectCollection("invoiceentry");
            DynamicObject dynamicObject = null;
            //如果存在，替换更新数据，如果不存在，就新增数据，以便接收反小包的更新数据
            if (null != invoiceentry) {
                // Rows are matched by invoiceno; a blank invoiceno never matches, so such an
                // invoice always adds a new row.
                String invoiceno = invoiceJsonObject.getString("invoiceno");
                for (DynamicObject object : invoiceentry) {
                    if (StringUtils.isNotBlank(invoiceno) && invoiceno.equals(object.getString("invoiceno"))) {
                        dynamicObject = object;
                        break;
                    }
                }
            }
            if (null == dynamicObject) {
                dynamicObject = checkDynamicObject.getDynamicObjectCollection("invoiceentry").addNew();
            }

            // Only keys that are properties of the row are copied, always as strings. A non-blank
            // downloadurl also sets innerdownloadurl, built from the url, its MD5 sign and the
            // connection number.
            Set<String> keys = invoiceJsonObject.keySet();
            for (String key : keys) {
                if (dynamicObject.containsProperty(key)) {
                    dynamicObject.set(key, invoiceJsonObject.getString(key));
                    if (null != server && "downloadurl".equals(key) && null != invoiceJsonObject.getString(key) && !invoiceJsonObject.getString(key).trim().isEmpty()) {
                        dynamicObject.set("innerdownloadurl", TripCheckingInvoiceImageInfoUtil.convertKDDownLoadLink(invoiceJsonObject.getString(key), MD5.getMD5Sign(invoiceJsonObject.getString(key)), server.getString("number")));
                    }
                }
            }
        }

        //直接保存到map中
        map.put("dynamicObject", checkDynamicObject);
        return null;
    }




    /**
     * 方法描述：美亚供应商时，截取企业id中最后一对括号内的值
     *
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getSettleMain(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        Object jsonValue = map.get("jsonvalue");
        //获取业务对接
        DynamicObject server = BizInfoPlugin.getInstance().getServer(map, tripSyncLogParam);
        if (server == null || jsonValue == null) {
            return jsonValue;
        }
        // For Supplier.MEIYA, keeps the text between the last '(' and the last ')'; for example,
        // "ABC(X1)(Y2)" gives "Y2". Other suppliers, and blank values, get the value back
        // unchanged.
        if (Supplier.MEIYA.getValue().equals(server.getString("number"))) {

            if (StringUtils.isNotBlank(jsonValue.toString()) && jsonValue.toString().lastIndexOf(")") >= 0) {
                String companyId = jsonValue.toString();

                return StringUtils.substring(companyId, companyId.lastIndexOf("(") + 1, companyId.lastIndexOf(")"));
            }
        }

        return jsonValue;

    }




}
