/*
 * Turns bill data sent with an AI chat action into a new trip request bill and returns its id and
 * links. invokeAction parses the parameters through ErAIUtils.convertBillInfo and opens a new form
 * view. It then fills a default trip type, the header fields and the entry rows from the JSON, and
 * computes trip days. Next it calls the forecastTripAmount hook and runs a save, or a
 * caller-chosen operation. On success it stores an AI log record and builds mobile and PC open
 * URLs. Subclasses change the form id through params and override forecastTripAmount to add
 * amounts before the operation runs.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * cosmic机构智能体创建单据
 *
 */
public class CosmicCreateTripReqBillAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicCreateTripReqBillAction.class);
    /**
     * Passed as the second argument to both URL builders on success.
     */
    private static final String TRA = "tra";
    /**
     * Key of the params entry that is forwarded into the URL custom parameters as
     * cosmicRootPageId.
     */
    private static final String ROOT_PAGE_ID = "ROOT_PAGE_ID";

    /**
     * Returns billId, appBillUrl and pcCosmicOpenUrl when the operation succeeds. When it fails,
     * returns the first error or validation message under errorMsg. Any exception thrown along the
     * way is rethrown wrapped in a RuntimeException rather than returned.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {

        logger.info("invokeAction入参 action:{},params:{}", action, JSON.toJSONString(params));
        long start = System.currentTimeMillis();
        Map<String, String> returnParams = new HashMap<>(16);
        IFormView addView = null;
        try {
            // returnParams is handed to the helper, and when it yields null that same map is
            // returned at once, so whatever the helper put there is the whole reply.
            JSONObject billInfo = ErAIUtils.convertBillInfo(returnParams, params);
            if (billInfo == null){
                return returnParams;
            }
            logger.info("CosmicCreateTripReqBill，创建view前耗时：{}", System.currentTimeMillis()-start);
            // The subclass sets billFormId in params before calling this method, which is how the
            // same flow builds a different bill form.
            String billFormId = params.getOrDefault("billFormId", "er_tripreqbill");
            addView = ErAIUtils.getAddView(billFormId);
            IDataModel model = addView.getModel();
            logger.info("CosmicCreateTripReqBill，创建view后耗时：{}", System.currentTimeMillis()-start);
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            // Kept so entry JSON keys can be checked against the trip entry's own fields rather
            // than the header's.
            DynamicObjectType entryType = tripEntry.getDynamicObjectType();

            // A default trip type is looked up only when the JSON gives none. The first enabled
            // default type visible to the bill's company is used; if several match, load order
            // decides.
            if (StringUtils.isBlank(billInfo.getString("triptype"))){
                DynamicObject company = dataEntity.getDynamicObject("company");
                if (company != null){
                    QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", ErCommonUtils.getPk(company));
                    qFilter = qFilter.and(new QFilter("default", "=", Boolean.TRUE));
                    qFilter = qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
                    DynamicObject[] defaultTripTypes = BusinessDataServiceHelper.load("er_triptype", "id,name,number,createorg,default", new QFilter[]{qFilter});
                    if (defaultTripTypes != null && defaultTripTypes.length > 0) {
                        model.setValue("triptype", defaultTripTypes[0]);
                    }
                }
            }

            // Captured before the JSON header values are applied, so each new trip entry row is
            // seeded with the values present at this point, not with ones the JSON sets later.
            Object costDept = model.getValue("costdept");
            Object costCompany = model.getValue("costcompany");
            Object currency = model.getValue("currency");

            //1、设置单据头信息
            for (Map.Entry<String, Object> entry : billInfo.entrySet()) {
                String key = entry.getKey();
                Object entryValue = entry.getValue();
                // Header values are applied only for existing fields with string values; a
                // JSONArray value goes to the entry branch, and any other type is ignored.
                if (dataEntity.containsProperty(key) && entryValue instanceof String) {
                    String value = (String) entryValue;
                    IDataEntityProperty property = model.getProperty(key);
                    if (property instanceof TextProp || property instanceof ComboProp
                        || property instanceof BooleanProp) {
                        model.setValue(key, entryValue);
                    } else if (property instanceof BasedataProp) {
                        String baseEntityId = ((BasedataProp)property).getBaseEntityId();

                        // Base data is matched by number or by name and the first hit is used;
                        // with no hit the field keeps its current value.
                        DynamicObject[] load =
                            BusinessDataServiceHelper.load(baseEntityId, "id",
                                new QFilter[] {new QFilter("number", "=", value).or(new QFilter("name", "=", value))});
                        if (load != null && load.length > 0) {
                            model.setValue(key, load[0]);
                        }
                    }
                } else if (entryValue instanceof JSONArray){
                    JSONArray entryArray = (JSONArray)entryValue;
                    if (model.getProperty(key) == null) {
                        continue;
                    }
                    for (int i = 0; i < entryArray.size(); i++){
                        // The first array element reuses row 0 when the entry already has a row;
                        // every other element gets a new row. Example: an entry with one existing
                        // row and a 2-element array uses row 0, then a newly created row 1.
                        int row = 0;
                        if (model.getEntryRowCount(key) <= 0 || i != 0){
                            row = model.createNewEntryRow(key);
                        }
                        // Each trip entry row first gets the header cost department, cost company
                        // and currency, and the applier as its only traveler, so later JSON keys
                        // can overwrite them.
                        if ("tripentry".equals(key)) {
                            // 当单据体存在分录时需要先设置默认单据头值
                            model.setValue("entrycostdept",costDept,row);
                            model.setValue("entrycostcompany",costCompany,row);
                            model.setValue("tripcurrency",currency,row);

                            Long[] applierIds = new Long[] {ErCommonUtils.getPk(
                                    model.getValue("applier"))};
                            model.setValue("travelers", applierIds,row);
                        }
                        JSONObject jsonObject = entryArray.getJSONObject(i);
                        for (Map.Entry<String, Object> entry1 : jsonObject.entrySet()) {
                            String key1 = entry1.getKey();
                            Object entryValue1 = entry1.getValue();
                            // Keys that are not fields of the trip entry type, and non-string
                            // values, are skipped.
                            if (entryType.getProperty(key1) == null || !(entryValue1 instanceof String)) {
                                continue;
                            }
                            String value = (String)entryValue1;
                            IDataEntityProperty property = model.getProperty(key1);
                            if (property instanceof TextProp || property instanceof ComboProp
                                    || property instanceof BooleanProp) {
                                model.setValue(key1, value, row);
                            } else if (property instanceof BasedataProp) {
                                // From and to cities are resolved through ErAIUtils.getCity
                                // instead of the number-or-name lookup used for other base data.
                                if ("from".equals(key1) || "to".equals(key1)) {
                                    model.setValue(key1, ErAIUtils.getCity(value),row);
                                } else {
                                    String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                                    DynamicObject[] load = BusinessDataServiceHelper.load(baseEntityId, "id",
                                            new QFilter[]{new QFilter("number", "=", value).or(new QFilter("name", "=", value))});
                                    if (load != null && load.length > 0) {
                                        model.setValue(key1, load[0], row);
                                    }
                                }
                            } else if (property instanceof DateTimeProp){

                                // Dates in entry JSON are parsed with the pattern yyyy-MM-dd.
                                Date date = TripCommonUtil.strToDate(value,"yyyy-MM-dd");
                                model.setValue(key1,date,row );
                            }
                        }
                    }
                }
            }
            // Trip days are written straight onto the entry objects after all rows are filled, and
            // only for rows that have both dates.
            for (DynamicObject entry : tripEntry) {
                // 如果开始日期和结束日期都不为空，设置天数
                Date startDate = entry.getDate("startDate");
                Date endDate = entry.getDate("endDate");
                if (startDate != null && endDate != null){
                    Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                    entry.set("tripday", tripDays);
                }
            }
            // Every bill created here gets origin 4.
            model.setValue("origin", Integer.valueOf(4));
            // A failed forecast is only logged, so the bill is still saved without estimated
            // amounts.
            try {
                forecastTripAmount(model);
            } catch (Exception e){
                logger.error("CosmicCreateTripReqBill forecastTripAmount error:", e);
            }

            logger.info("CosmicCreateTripReqBill，保存前耗时：{}", System.currentTimeMillis()-start);
            // Defaults to save; a caller can name another operation through opKey.
            String opKey = "save";
            if (params.get("opKey") != null) {
                opKey = params.get("opKey");
            }
            OperationResult submit = addView.invokeOperation(opKey);
            if (submit.isSuccess() ) {
                logger.info("CosmicCreateTripReqBill，保存后耗时：{}", System.currentTimeMillis()-start);
                // The id is read after the operation so it reflects the stored bill.
                String billId = String.valueOf(ErCommonUtils.getPk(model.getDataEntity()));
                String billno = model.getValue("billno") != null?model.getValue("billno").toString():"";
                String sessionid = params.get("gaiChatSessionId") != null?params.get("gaiChatSessionId"):"";
                String cycleNumber = params.get("cycleNumber");

                // The log links the new bill's id and number to the chat session and form id,
                // keeps the parsed bill info, and is saved on its own after the bill.
                DynamicObject aiLog = ErAIUtils.generateAILog(ErCommonUtils.getPk(model.getDataEntity()),billno,
                    sessionid, billFormId,new HashMap<>(),billInfo);
                SaveServiceHelper.save(new DynamicObject[] {aiLog});
                addView.close();
                // customParams travel inside urlParams into both URLs, carrying the root page,
                // chat session, skill and cycle number to the opened page.
                HashMap<String, Object> urlParams = new HashMap<>(16);
                Map<String,Object> customParams = new HashMap<>(16);
                customParams.put("cosmicRootPageId",params.get(ROOT_PAGE_ID));
                customParams.put("gaiChatSessionId",params.get("gaiChatSessionId"));
                customParams.put("skillId",params.get("skillId"));
                customParams.put("cycleNumber",cycleNumber);
                urlParams.put("customParams",customParams);
                returnParams.put("billId", billId);
                returnParams.put("appBillUrl",ErAIUtils.getCosmicAPPUrl(billFormId + "_mob", TRA, billId,urlParams));
                returnParams.put("pcCosmicOpenUrl",ErAIUtils.getPcCosmicOpenUrl(billFormId,TRA, billId,urlParams));
            } else {
                // Only the first message is reported, even when several errors or validation
                // results exist.
                List<IOperateInfo> allErrorOrValidateInfo = submit.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
                    String message = allErrorOrValidateInfo.get(0).getMessage();
                    returnParams.put("errorMsg", message);
                }
                addView.close();
            }
        } catch (Exception e) {
            if (addView != null) {
                addView.close();
            }
            returnParams.put("errorMsg", e.getMessage());
            throw new RuntimeException(e);
        }

        logger.info("CosmicCreateTripReqBill耗时：{}", System.currentTimeMillis()-start);

        return returnParams;
    }

    /**
     * Hook with no behaviour here; it runs after all fields and trip days are set and before the
     * operation, and its exceptions are caught by invokeAction.
     */
    protected void forecastTripAmount(IDataModel model) {

    }
}
