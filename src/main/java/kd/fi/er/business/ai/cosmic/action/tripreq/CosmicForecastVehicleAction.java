/*
 * Fills in a recommended vehicle for each trip line of a travel request bill, chosen from past
 * plane and train order records, and returns a text summary for the assistant. invokeAction first
 * checks the forecast config and the bill metadata, reads the vehicle combo's default, and loads
 * the bill by billId. For each line it queries matching plane and train records in up to three
 * widening scopes: the current user, the bill's company, then every user. The first scope with any
 * hit decides, and the kind with more rows wins. All lines are changed in memory and the bill is
 * saved once at the end.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

public class CosmicForecastVehicleAction implements IGPTAction {
    private final static Log logger = LogFactory.getLog(CosmicForecastVehicleAction.class);
    /**
     * Localized display names for the two vehicle kinds; they are used only as the vehicle word in
     * the summary sentence, not as stored values.
     */
    private final String TRAIN = ResManager.loadKDString("火车", "CosmicForecastVehicleAction_0", "fi-er-business");
    private final String PLANE = ResManager.loadKDString("飞机", "CosmicForecastVehicleAction_1", "fi-er-business");

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        // 读取大模型传过来的单据ID，为空则返回提示。
        // 根据单据ID查询单据上的每一条行程，处理行程的起终点城市（去除特殊字符、去除城市后的“市”字）。
        // 根据本人历史的飞机/火车出行记录，看是否有此条行程，有则拼装提示，设置默认交通工具。没有则依次查同公司、同集团用户的出行记录。
        // 查询完毕后，提示列表中所有行程的推荐默认交通工具。
        long start = System.currentTimeMillis();
        // Returned to the caller. It stays empty when forecasting is disabled or the metadata
        // lacks the trip entry; otherwise it carries either errorMsg or the accumulated resultStr
        // lines.
        Map<String, String> returnParams = new HashMap<>(16);
        String forecast = ErStdConfig.getCosmicTripReqForecast();
        // Forecasting runs only when the config value is "1" or "2"; any other value, including
        // null, returns the empty map without touching the bill.
        if (!(StringUtils.equals(forecast, "1") || StringUtils.equals(forecast, "2"))) {
            logger.info("cosmic.reqforecast的值不为1和2不进行预测交通工具");
            return returnParams;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("er_tripreqbill");
        if (dataEntityType == null || dataEntityType.getProperty("tripentry") == null) {
            return returnParams;
        }
        // 获取缺省的交通工具的标识值
        EntryProp propertyEntry = (EntryProp) dataEntityType.getProperty("tripentry");
        // The default comes from the vehicle combo on the trip entry's row type; when that combo
        // has no non-blank default, "1" is used instead.
        DynamicProperty itemProp = propertyEntry.getDynamicCollectionItemPropertyType().getProperty("vehicle");
        ComboProp vehicleProp = (ComboProp) itemProp;
        Object defValue = vehicleProp.getDefValue();
        String vehiclesDefValue = "1";
        if (defValue != null && StringUtils.isNotBlank(defValue.toString())) {
            vehiclesDefValue = defValue.toString();
        }

        String billId = params.get("billId");
        // A blank id yields errorMsg before any bill is loaded.
        if (StringUtils.isBlank(billId)) {
            returnParams.put("errorMsg", ResManager.loadKDString("行程预测失败，未能从大模型获取到单据ID，请重试。", "CosmicForecastVehicleAction_2", "fi-er-business"));
            return returnParams;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill");
        if (bill == null) {
            returnParams.put("errorMsg", ResManager.loadKDString("行程预测失败，根据单据ID没有查询到单据，请重试。", "CosmicForecastVehicleAction_3", "fi-er-business"));
            logger.info("ForecastVehicle耗时：{}", System.currentTimeMillis() - start);
            return returnParams;
        }
        // 获取出差行程的记录
        DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
        // 遍历出差行程
        for (int j = 0; j < tripEntries.size(); j++) {
            DynamicObject entry = tripEntries.get(j);
            // 每条行程从缺省交通工具开始推荐
            String entryVehicleValue = vehiclesDefValue;
            // Lines missing either city skip the history lookups and fall to the else branch,
            // which reports the line as incomplete by its 1-based position and still writes the
            // default vehicle.
            DynamicObject fromCity = entry.getDynamicObject("from");
            DynamicObject toCity = entry.getDynamicObject("to");
            // 取城市名称
            if (fromCity != null && toCity != null) {
                String fromCityName = fromCity.getString("name");
                String toCityName = toCity.getString("name");
                // Lines whose city objects exist but have a blank name are skipped entirely: no
                // message is added and the vehicle is left unchanged.
                if (StringUtils.isBlank(fromCityName) || StringUtils.isBlank(toCityName)) {
                    continue;
                }
                // 去除特殊字符
                fromCityName = fromCityName.replaceAll("[^\\u4e00-\\u9fa5a-zA-Z0-9\\s]", "");
                // The regex keeps only CJK ideographs, Latin letters, digits and whitespace, so
                // punctuation in a stored name does not block an exact match against order
                // records.
                toCityName = toCityName.replaceAll("[^\\u4e00-\\u9fa5a-zA-Z0-9\\s]", "");
                // 去除尾部“市”
                if (fromCityName.endsWith("市")) {
                    // Only one trailing 市 is removed, e.g. 深圳市 becomes 深圳; order records are then
                    // compared by exact equality on these trimmed names.
                    fromCityName = fromCityName.substring(0, fromCityName.length() - 1);
                }
                if (toCityName.endsWith("市")) {
                    toCityName = toCityName.substring(0, toCityName.length() - 1);
                }
                // Plane and train records use different field names for route and traveler, so
                // each kind gets its own route, status and user filter.
                QFilter planeFilter = new QFilter("fromcityname", "=", fromCityName).and("tocityname", "=", toCityName);
                QFilter trainFilter = new QFilter("departcity", "=", fromCityName).and("arrivecity", "=", toCityName);
                // Only orders whose status is in these lists are counted; the accepted codes
                // differ between plane and train records.
                QFilter planeStatusFilter = new QFilter("orderstatus", "in", new String[]{"40000", "50302"});
                QFilter trainStatusFilter = new QFilter("orderstatus", "in", new String[]{"1", "2"});
                Calendar instance = Calendar.getInstance();
                instance.setTime(new Date());
                instance.add(Calendar.YEAR, -1);
                // The one-year cutoff is computed from the current time and applied only in the
                // company and group steps; the user's own records are searched with no date limit.
                QFilter dateFilter = new QFilter("happenddate", ">", instance.getTime());
                QFilter planeByUserIdFilter = new QFilter("sourcetravelerid", "=", RequestContext.get().getCurrUserId());
                QFilter trainByUserIdFilter = new QFilter("passeger", "=", RequestContext.get().getCurrUserId());
                // Filled in later with the scope label, both cleaned city names and the chosen
                // vehicle word. camp starts as the own-history label and is replaced whenever a
                // wider scope is tried.
                String resultStr = ResManager.loadKDString("根据%1$s从%2$s到%3$s的行程记录，智能匹配交通工具为%4$s。", "CosmicForecastVehicleAction_5", "fi-er-business");
                String camp = ResManager.loadKDString("本人历史", "CosmicForecastVehicleAction_6", "fi-er-business");


                // 首先是查询本人的出行记录的交通工具，默认飞机或火车
                DynamicObjectCollection planeRes = QueryServiceHelper.query("er_planebill", "id", new QFilter[]{planeByUserIdFilter, planeFilter, planeStatusFilter});
                // Only ids are selected because the decision uses nothing but the number of
                // matching plane and train rows.
                DynamicObjectCollection trainRes = QueryServiceHelper.query("er_trainbill", "id", new QFilter[]{trainByUserIdFilter, trainFilter, trainStatusFilter});
                // Each wider step runs only when both result sets of the previous step are null or
                // empty, so a single matching plane or train record stops the search at that
                // scope.
                if ((planeRes == null || planeRes.isEmpty()) && ((trainRes == null || trainRes.isEmpty()))) {
                    // 其次是查询本公司同事的出行记录
                    camp = ResManager.loadKDString("同公司用户历史", "CosmicForecastVehicleAction_7", "fi-er-business");
                    // Company scope matches records whose company equals the primary key of the
                    // bill's company.
                    QFilter companyFilter = new QFilter("company", "=", ErCommonUtils.getPk(bill.getDynamicObject("company")));
                    planeRes = QueryServiceHelper.query("er_planebill", "id", new QFilter[]{companyFilter, dateFilter, planeFilter, planeStatusFilter});
                    trainRes = QueryServiceHelper.query("er_trainbill", "id", new QFilter[]{companyFilter, dateFilter, trainFilter, trainStatusFilter});

                }
                if ((planeRes == null || planeRes.isEmpty()) && ((trainRes == null || trainRes.isEmpty()))) {
                    // 再次是查询同集团用户的出行记录
                    camp = ResManager.loadKDString("同集团用户历史", "CosmicForecastVehicleAction_8", "fi-er-business");
                    // The last step drops the user and company filters and keeps only route,
                    // status and the one-year window.
                    planeRes = QueryServiceHelper.query("er_planebill", "id", new QFilter[]{dateFilter, planeFilter, planeStatusFilter});
                    trainRes = QueryServiceHelper.query("er_trainbill", "id", new QFilter[]{dateFilter, trainFilter, trainStatusFilter});
                }
                // With no hit in any scope, the line keeps the default vehicle and gets a
                // cannot-recommend sentence instead of the template.
                if ((planeRes == null || planeRes.isEmpty()) && ((trainRes == null || trainRes.isEmpty()))) {
                    // 没有找到，提示无法推荐，使用缺省交通工具
                    String rst = String.format(ResManager.loadKDString("从%1$s到%2$s的行程无法有效推荐。", "CosmicForecastVehicleAction_9", "fi-er-business"), fromCityName, toCityName);
                    // Sentences for successive lines are joined with a newline; the first one
                    // starts the value.
                    if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                        returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + rst);
                    } else {
                        returnParams.put("resultStr", rst);
                    }
                    entry.set("vehicles", entryVehicleValue);
                    continue;
                }
                String vehicleForecast;
                if (planeRes != null && !planeRes.isEmpty()) {
                    if (trainRes != null && !trainRes.isEmpty()) {
                        // Plane wins only with strictly more rows. A tie, e.g. 3 plane and 3 train
                        // records, picks train and stores "2", while the plane branches keep the
                        // combo default.
                        if (planeRes.size() > trainRes.size()) {
                            vehicleForecast = PLANE;
                        } else {
                            vehicleForecast = TRAIN;
                            entryVehicleValue = "2";
                        }
                    } else {
                        vehicleForecast = PLANE;
                    }
                } else {
                    vehicleForecast = TRAIN;
                    entryVehicleValue = "2";
                }
                String rst = String.format(resultStr, camp, fromCityName, toCityName, vehicleForecast);
                if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                    returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + rst);
                } else {
                    returnParams.put("resultStr", rst);
                }
                entry.set("vehicles", entryVehicleValue);
            } else {
                String rst = String.format(ResManager.loadKDString("行程%1$s的信息不完整无法有效推荐。", "CosmicForecastVehicleAction_4", "fi-er-business"), j + 1);
                if (StringUtils.isNotBlank(returnParams.get("resultStr"))) {
                    returnParams.put("resultStr", returnParams.get("resultStr") + "\n" + rst);
                } else {
                    returnParams.put("resultStr", rst);
                }
                entry.set("vehicles", entryVehicleValue);
            }
        }
        // A single save persists the vehicle values of all lines, including those given the
        // default; it still runs when the bill has no trip lines.
        SaveServiceHelper.save(new DynamicObject[]{bill});
        logger.info("ForecastVehicle耗时：{}", System.currentTimeMillis() - start);
        return returnParams;
    }
}
