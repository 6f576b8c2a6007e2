/*
 * Static helpers for the expense module's travel integration. They read supplier server records
 * (er_biz_info and er_biz_info_plugin), push trip, daily-apply and vehicle bills to suppliers,
 * open supplier booking pages, show or hide booking panels according to per-user function flags,
 * and convert dates. Most outbound work goes through invoke, which loads matching
 * er_trip_fieldmapping records, runs them in synctype order against one shared params map, and
 * returns a list with one result map per mapping; getFieldMapResult(s) and
 * checkMappingInvokeResult read that list back. reqBillPush stores SyncReq.billType and
 * SyncReq.operationType in the request-scoped ActionLocalCache before reqPush and tripBudgetPush
 * read them, so that order must be kept. Which apply-bill forms a server accepts comes from its
 * applybilltypeentity rows, through checkIsNeedBill and getBookAbleProducts, and filter and
 * getaBoolean prune a JSON payload using configurable bracketed filter rows.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileFormPosition;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.enums.SupplierTab;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.mq.TripSyncMqConstants;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅集成通用实体处理方法
 */

@SdkPublic
public class TripCommonUtil {
    private static final Log logger = LogFactory.getLog(TripCommonUtil.class);
    /**
     * Cache key under which getDValueByfield keeps one RowDataModel per bill entity name and bill
     * id in ActionLocalCache, so repeated evaluations against the same bill within one action
     * reuse the model instead of building it again.
     */
    public static final String BILL_DYNAMIC_OBJECT_BILLNO = "kd.fi.er.business.trip.util.TripCommonUtil.getDValueByfield.REQ_BILL_DYNAMIC_OBJECT_BILLNO";
    /**
     * Function keys used as the function column of plugin entries and field mappings, and as the
     * keys of getInvokeClassMap; tripBudgetInvoke's value is budgetInvoke, so use the value and
     * not the constant name when matching stored records.
     */
    public static final String disableInvoke = "disableInvoke";
    public static final String orgInvoke = "orgInvoke";
    public static final String userInvoke = "userInvoke";
    public static final String tripReqBillInvoke = "tripReqBillInvoke";
    public static final String dailyVehicleBillInvoke = "dailyVehicleBillInvoke";
    public static final String loginInvoke = "loginInvoke";
    public static final String orderInvoke = "orderInvoke";
    public static final String imageInvoke = "imageInvoke";
    public static final String checkingInvoke = "checkingInvoke";
    public static final String invoiceSendInvoke = "invoiceSendInvoke";
    public static final String invoiceReceiveInvoke = "invoiceReceiveInvoke";
    public static final String orderUpdateInvoke = "orderUpdateInvoke";
    public static final String mealApplicationBillInvoke = "mealApplicationBillInvoke";
    public static final String tripBudgetInvoke = "budgetInvoke";
    public static final String AUTO_OPENED_INVOKE = "autoOpenedInvoke";

    /**
     * Builds a fresh map from function key to its localized display label on every call, so a
     * caller may change the result without affecting others. Two entries use literal keys
     * (tripCityInvoke, tripCarRegulationInvoke) that have no constant in this class.
     */
    public static Map<String, String> getInvokeClassMap() {
        Map<String, String> invokeClassMap = new HashMap(16);
        invokeClassMap.put(orgInvoke, ResManager.loadKDString("组织", "TripCommonUtil_0", "fi-er-business", new Object[0]));
        invokeClassMap.put(userInvoke, ResManager.loadKDString("人员", "TripCommonUtil_1", "fi-er-business", new Object[0]));
        invokeClassMap.put(tripReqBillInvoke, ResManager.loadKDString("出差申请单", "TripCommonUtil_2", "fi-er-business", new Object[0]));
        invokeClassMap.put(dailyVehicleBillInvoke, ResManager.loadKDString("用车申请单", "TripCommonUtil_4", "fi-er-business", new Object[0]));
        invokeClassMap.put(loginInvoke, ResManager.loadKDString("登录", "TripCommonUtil_5", "fi-er-business", new Object[0]));
        invokeClassMap.put(orderInvoke, ResManager.loadKDString("订单", "TripCommonUtil_6", "fi-er-business", new Object[0]));
        invokeClassMap.put(imageInvoke, ResManager.loadKDString("影像信息", "TripCommonUtil_7", "fi-er-business", new Object[0]));
        invokeClassMap.put(checkingInvoke, ResManager.loadKDString("结算单", "TripCommonUtil_8", "fi-er-business", new Object[0]));
        invokeClassMap.put(invoiceSendInvoke, ResManager.loadKDString("开票申请", "TripCommonUtil_9", "fi-er-business", new Object[0]));
        invokeClassMap.put(invoiceReceiveInvoke, ResManager.loadKDString("发票接收", "TripCommonUtil_10", "fi-er-business", new Object[0]));
        invokeClassMap.put(mealApplicationBillInvoke, ResManager.loadKDString("用餐申请单", "TripCommonUtil_11", "fi-er-business", new Object[0]));
        invokeClassMap.put("tripCityInvoke", ResManager.loadKDString("城市更新", "TripCommonUtil_12", "fi-er-business", new Object[0]));
        invokeClassMap.put("tripCarRegulationInvoke", ResManager.loadKDString("出差用车制度", "TripCommonUtil_13", "fi-er-business", new Object[0]));
        invokeClassMap.put(tripBudgetInvoke, ResManager.loadKDString("预算落地", "TripCommonUtil_14", "fi-er-business", new Object[0]));
        invokeClassMap.put(AUTO_OPENED_INVOKE, ResManager.loadKDString("商旅自助开通", "TripCommonUtil_15", "fi-er-business", new Object[0]));
        invokeClassMap.put(orderUpdateInvoke, ResManager.loadKDString("订单t+2", "TripCommonUtil_16", "fi-er-business", new Object[0]));
        return invokeClassMap;
    }

    /**
     * Field names left out when copying bill data; the list is wrapped as unmodifiable, so any
     * attempt to add or remove entries throws UnsupportedOperationException.
     */
    public static final List<String> NotCopyField = Collections.unmodifiableList(Lists.newArrayList("id", "createtime", "creator", "auditor", "reimbursestatus", "billstatus", "isconfirm", "noticetimes", "billstatusname"));
    /**
     * Maps a property name to a value that counts as not expected. The static block replaces it
     * with a read-only map holding settlementamount mapped to BigDecimal.ZERO; the field itself is
     * not final, so reassigning it changes the map for every caller.
     */
    public static Map<String, Object> notExpectedValueMap = new HashMap(16);
    /**
     * Service names paired with their implementation class names for the five built-in suppliers;
     * the static block copies these pairs into standTripSrevice.
     */
    public static final String CTripName = "CTripService";
    public static final String CTripClass = "kd.fi.er.business.trip.supplier.ctrip.CTripService";
    public static final String ETripName = "ETripService";
    public static final String ETripClass = "kd.fi.er.business.trip.supplier.zte.ETripService";
    public static final String TTripName = "TTripService";
    public static final String TTripClass = "kd.fi.er.business.trip.supplier.travelno1.TTripService";
    public static final String DiDiTripName = "DiDiTripService";
    public static final String DiDiTripClass = "kd.fi.er.business.trip.supplier.didi.DiDiTripService";
    public static final String MeiTuanTripName = "MeiTuanTripService";
    public static final String MeiTuanTripClass = "kd.fi.er.business.trip.supplier.meituan.MeiTuanTripService";
    /**
     * Service name to implementation class name, filled once in the static block and handed out
     * directly by getStandtripsrevice.
     */
    private static final Map<String, String> standTripSrevice;
    /**
     * Supplier enum name to service name; reqPush uses it to find the ITripService for servers
     * whose request sync runs in code rather than through field mappings. Keys come from
     * Supplier.name(), so lookups must use the enum name.
     */
    private static final Map<String, String> standTripName;
    public static final String TABAP = "tabap";
    public static final String MOBILEFORM = "mobileform";

    static {
        // The map is built in a local variable and only the read-only wrapper is assigned to the
        // shared field, so callers never see a writable version.
        Map<String, Object> propAndNotExpectedMap = new HashMap(16);
        propAndNotExpectedMap.put("settlementamount", BigDecimal.ZERO);
        notExpectedValueMap = Collections.unmodifiableMap(propAndNotExpectedMap);
        standTripSrevice = new HashMap(16);
        standTripName = new HashMap(16);
        standTripSrevice.put("CTripService", "kd.fi.er.business.trip.supplier.ctrip.CTripService");
        standTripSrevice.put("ETripService", "kd.fi.er.business.trip.supplier.zte.ETripService");
        standTripSrevice.put("TTripService", "kd.fi.er.business.trip.supplier.travelno1.TTripService");
        standTripSrevice.put("DiDiTripService", "kd.fi.er.business.trip.supplier.didi.DiDiTripService");
        standTripSrevice.put("MeiTuanTripService", "kd.fi.er.business.trip.supplier.meituan.MeiTuanTripService");
        // Keys are Supplier.name() values, not getValue(); the service names on the right match
        // the constants declared above.
        standTripName.put(Supplier.XIECHENG.name(), "CTripService");
        standTripName.put(Supplier.ZHONGXING.name(), "ETripService");
        standTripName.put(Supplier.CHAILVYIHAO.name(), "TTripService");
        standTripName.put(Supplier.DIDI.name(), "DiDiTripService");
        standTripName.put(Supplier.MEITUAN.name(), "MeiTuanTripService");
    }

    /**
     * Loads the server record by number from the cache, limited to the listed fields, and
     * round-trips it through SerializationUtils JSON to get a plain map keyed by property name.
     * Returns null when no record matches, so callers such as validateBizInfo and
     * getTravelNoOneApiUrl check for null before reading keys.
     */
    @SdkDeprecated
    public static Map<String, String> getTripServiceInfo(String number) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] qFilters = new QFilter[]{filter};
        // Only these fields are loaded, so keys outside this list never appear in the returned
        // map.
        String selectProperties = "appkey,name,appsecurity,orationid,reservedfield1,reservedfield2,reservedfield3,reservedfield4,reservedfield5,setcostorg,syncreqbillsettleorg,rsakey";
        DynamicObject cacheObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", selectProperties, qFilters);
        if (cacheObject != null) {
            Map<String, String> returnMap = new HashMap();
            String json = SerializationUtils.toJsonString(cacheObject);
            returnMap = SerializationUtils.fromJsonString(json, Map.class);
            return (Map)returnMap;
        } else {
            return null;
        }
    }

    /**
     * Loads every cached server record whose number is in the set, keyed as returned by
     * loadFromCache; invoke uses it to pick a server record by service number.
     */
    public static Map<Object, DynamicObject> getTripServiceInfoDOMap(Set<String> numbers) {
        QFilter filter = new QFilter("number", "in", numbers);
        QFilter[] qFilters = new QFilter[]{filter};
        Map<Object, DynamicObject> serviceInfoMap = BusinessDataServiceHelper.loadFromCache("er_biz_info", qFilters);
        return serviceInfoMap;
    }

    /**
     * Returns the cached plugin configuration record for a server number, or null when none
     * exists.
     */
    public static DynamicObject getTripServicePluginInfo(String number) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] qFilters = new QFilter[]{filter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin", qFilters);
        return dynamicObject;
    }

    /**
     * Alias that builds the function-to-class map of a supplier's extension plugins by its service
     * name.
     */
    public static Map<String, String> initExtInvokeMap(String tripName) {
        return getTripServicePluginDetailInfo(tripName);
    }

    /**
     * Produces a function-key to class-path map from the entryentity rows of a plugin record.
     */
    public static Map<String, String> getTripServicePluginDetailInfo(String number) {
        Map<String, String> pluginMap = new HashMap(16);
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] qFilters = new QFilter[]{filter};
        // A plugin record placed in the request-scoped cache under bizInfo_dataEntity takes
        // precedence; when one is present it is used as-is and the number filter below is not
        // applied.
        Object o = ActionLocalCache.get().get("bizInfo_dataEntity");
        DynamicObject dynamicObject;
        if (o != null) {
            dynamicObject = (DynamicObject)o;
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin", qFilters);
        }

        // No plugin record yields an empty map, never null, so callers can iterate the result
        // directly.
        if (dynamicObject == null) {
            return pluginMap;
        } else {
            // Each entryentity row pairs a function key with a plugin class path and an enable
            // flag.
            DynamicObjectCollection pluginDetails = dynamicObject.getDynamicObjectCollection("entryentity");
            if (pluginDetails != null && pluginDetails.size() >= 1) {
                Iterator pluginIterator = pluginDetails.iterator();

                while(pluginIterator.hasNext()) {
                    DynamicObject pluginDetail = (DynamicObject)pluginIterator.next();
                    String function = pluginDetail.getString("function");
                    String classpath = pluginDetail.getString("classpath");
                    boolean enable = pluginDetail.getBoolean("enable");
                    // A row is kept only when enabled and both function and classpath are
                    // non-blank; the class path is trimmed, and when two enabled rows share a
                    // function the later row wins. For example rows (orderInvoke, " a.B ",
                    // enabled) and (orderInvoke, c.D, disabled) give {orderInvoke=a.B}.
                    if (StringUtils.isNotBlank(function) && StringUtils.isNotBlank(classpath) && enable) {
                        pluginMap.put(function, classpath.trim());
                    }
                }

                return pluginMap;
            } else {
                return pluginMap;
            }
        }
    }

    /**
     * True when the server's plugin record has at least one entry row whose function equals the
     * key. Unlike getTripServicePluginDetailInfo, the row's enable flag and class path are not
     * checked here.
     */
    public static Boolean existsTripServicePlugin(String number, String function) {
        QFilter qA = new QFilter("number", "=", number);
        QFilter qB = new QFilter("entryentity.function", "=", function);
        QFilter[] qFilters = new QFilter[]{qA, qB};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info_plugin", qFilters);
        return dynamicObject == null ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Opens the bill of the given order form that carries this order number, in view mode on a new
     * main tab; when no bill matches only a tip notification is shown and nothing opens.
     */
    @SdkDeprecated
    public static void openOrderBill(String ordernum, String formNumber, IFormView view) {
        logger.info(String.format("商旅集成,差旅报销单的订单超链接点击。订单号: %s, 订单元数据: %s", ordernum, formNumber));
        QFilter[] filters = new QFilter[]{new QFilter("ordernum", "=", ordernum)};
        // Only the id is fetched, since opening the bill needs nothing else.
        DynamicObject trueOrderBill = QueryServiceHelper.queryOne(formNumber, "id", filters);
        if (trueOrderBill == null) {
            String tips = ResManager.loadKDString("该订单不存在。", "TripReimBillOrderEdit_2", "fi-er-formplugin", new Object[0]);
            view.showTipNotification(tips);
        } else {
            long trueOrderBillId = trueOrderBill.getLong("id");
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(formNumber);
            billShowParameter.setStatus(OperationStatus.VIEW);
            billShowParameter.setPkId(trueOrderBillId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The bill opens with rights already granted on the parameter and a checkRightAppId
            // custom parameter of tra.
            billShowParameter.setHasRight(true);
            billShowParameter.setCustomParam("checkRightAppId", "tra");
            view.showForm(billShowParameter);
        }

    }

    /**
     * Dispatches one trip request bill to one supplier. status is "1" or "2" as computed by
     * reqBillPush, and each supplier branch maps "2" to its own status value. The bill type comes
     * from SyncReq.billType in the request cache and defaults to er_tripreqbill. Every path
     * returns false, so outcomes are only visible through the invoked mappings, the services and
     * the logs.
     */
    @SdkDeprecated
    public static boolean reqPush(String billno, String billId, String server, String status) {
        ActionLocalCache localCache = ActionLocalCache.get();
        String reqformid = (String)localCache.getDefaultIfNull("SyncReq.billType", "er_tripreqbill");
        // The four servers named here (XIECHENG compared by name, CHAILVYIHAO, TRIPBIZ and CHENGXI
        // by value) skip this chain and go to the final else block, which also handles the budget
        // push; every other server is handled branch by branch below.
        if (!server.equals(Supplier.XIECHENG.name()) && !server.equals(Supplier.CHAILVYIHAO.getValue()) && !Supplier.TRIPBIZ.getValue().equals(server) && !Supplier.CHENGXI.getValue().equals(server)) {
            if (Supplier.GAODE.name().equals(server)) {
                // An existing er_tripsync_datamapping row whose innerdataid is this bill id
                // selects synctype "2", otherwise "1". status "2" is sent as "0" and anything else
                // as "1".
                DynamicObjectCollection dataMapping = QueryServiceHelper.query("er_tripsync_datamapping", "outdataid", new QFilter[]{new QFilter("innerdataid", "=", Long.parseLong(billId))});
                HashMap<String, Object> params = new HashMap(16);
                params.put("id", billId);
                params.put("billno", billno);
                params.put("status", "1");
                if (status.equals("2")) {
                    params.put("status", "0");
                }

                if (null != dataMapping && dataMapping.size() != 0) {
                    GtripFieldMappingInvoke.syncReqBill(reqformid, null, "2", params);
                } else {
                    GtripFieldMappingInvoke.syncReqBill(reqformid, null, "1", params);
                }

                return false;
            } else if (!Supplier.TONGCHENG.name().equals(server) && !Supplier.QICHENG.name().equals(server)) {
                if (Supplier.ALI.name().equals(server)) {
                    // For ALI, status "2" is sent as "4" and anything else as "1".
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    params.put("id", billId);
                    params.put("billno", billno);
                    params.put("status", "1");
                    if (status.equals("2")) {
                        params.put("status", "4");
                    }

                    // invoke gets neither synctype nor mapping number, so every matching mapping
                    // of the server for this form runs, in synctype order.
                    invoke(server, reqformid, (String)null, (String)null, params);
                    return false;
                } else if (Supplier.QICHENG.name().equals(server)) {
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    params.put("id", billId);
                    params.put("billno", billno);
                    params.put("status", "1");
                    invoke(server, reqformid, (String)null, (String)null, params);
                    return false;
                } else if (Supplier.FANJIA.name().equals(server)) {
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    params.put("id", billId);
                    params.put("billno", billno);
                    params.put("status", "1");
                    // The mapping number depends on form and status: the international request
                    // form uses the _INTER codes and status "2" the _UPDATE codes, so
                    // er_tripreqbill with status "2" uses FJ_SYNC_REQBILL_UPDATE and
                    // er_tripreqbill_inter with status "1" uses FJ_SYNC_REQBILL_INTER.
                    String fieldmappingnumber = "";
                    if (reqformid.equals("er_tripreqbill_inter")) {
                        if (status.equals("2")) {
                            fieldmappingnumber = TripMappingNumber.FJ_SYNC_REQBILL_INTER_UPDATE.getCode();
                        } else {
                            fieldmappingnumber = TripMappingNumber.FJ_SYNC_REQBILL_INTER.getCode();
                        }
                    } else if (status.equals("2")) {
                        fieldmappingnumber = TripMappingNumber.FJ_SYNC_REQBILL_UPDATE.getCode();
                    } else {
                        fieldmappingnumber = TripMappingNumber.FJ_SYNC_REQBILL.getCode();
                    }

                    invoke(server, reqformid, (String)null, fieldmappingnumber, params);
                    return false;
                } else if (Supplier.DIDI.name().equals(server) && reqformid.equals("er_tripreqbill_inter")) {
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    params.put("id", billId);
                    params.put("billno", billno);
                    params.put("status", "1");
                    if (status.equals("2")) {
                        invoke(server, reqformid, (String)null, TripMappingNumber.D_SYNCREQINTER_UPDATE.getCode(), params);
                    } else {
                        invoke(server, reqformid, (String)null, TripMappingNumber.D_SYNCREQINTER.getCode(), params);
                    }

                    return false;
                } else if (Supplier.MEITUAN_NEW.name().equals(server)) {
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    params.put("id", billId);
                    params.put("billno", billno);
                    params.put("status", "1");
                    if (status.equals("2")) {
                        params.put("status", "-1");
                    }

                    invoke(server, reqformid, (String)null, (String)null, params);
                    return false;
                } else if (Supplier.MEIYA.name().equals(server)) {
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    String operationType = (String)localCache.getDefaultIfNull("SyncReq.operationType", "submit");
                    String billType = (String)localCache.getDefaultIfNull("SyncReq.billType", "er_tripreqbill");
                    int synctype = 1;
                    int applicationStatus = 4;
                    if (reqformid.equals(billType)) {
                        switch(operationType) {
                            case "unaudit":
                            case "invalidbtn":
                            case "tripchange":
                            case "noapproval":
                            case "unsubmit":
                                synctype = 2;
                                applicationStatus = 8;
                                break;
                            // closebill has no break, but the cases it falls into are empty, so
                            // the values just set are kept.
                            case "closebill":
                                synctype = 2;
                                applicationStatus = 9;
                            case "audit":
                            case "submit":
                            case "triprevoke":
                        }
                    } else if ("er_tripreimbursebill".equals(billType)) {
                        switch(operationType) {
                            case "unaudit":
                            case "invalidbtn":
                            case "noapproval":
                            case "unsubmit":
                                synctype = 2;
                                applicationStatus = 4;
                                break;
                            case "submit":
                                synctype = 2;
                                applicationStatus = 9;
                        }
                    }

                    params.put("status", applicationStatus);
                    params.put("id", billId);
                    params.put("billno", billno);
                    // synctype is passed as text so it matches the synctype column of the mapping
                    // records.
                    invoke(server, reqformid, String.valueOf(synctype), (String)null, params);
                    return false;
                } else if (server.equals(Supplier.ALIQIYEMA.getValue())) {
                    Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                    String operationType = (String)localCache.getDefaultIfNull("SyncReq.operationType", "submit");
                    String billType = (String)localCache.getDefaultIfNull("SyncReq.billType", "er_tripreqbill");
                    String synctype = "1";
                    String applicationStatus = "VALID";
                    if (reqformid.equals(billType)) {
                        switch(operationType) {
                            case "unaudit":
                            case "invalidbtn":
                            case "tripchange":
                            case "noapproval":
                            case "unsubmit":
                                synctype = "2";
                                applicationStatus = "CANCELLED";
                                break;
                            case "closebill":
                                synctype = "2";
                                applicationStatus = "FINISH";
                            case "audit":
                            case "submit":
                            case "triprevoke":
                        }
                    } else if ("er_tripreimbursebill".equals(billType)) {
                        switch(operationType) {
                            case "unaudit":
                            case "invalidbtn":
                            case "noapproval":
                            case "unsubmit":
                                synctype = "2";
                                applicationStatus = "VALID";
                                break;
                            case "submit":
                                synctype = "2";
                                applicationStatus = "FINISH";
                        }
                    }

                    params.put("biz_content.approval_status", applicationStatus);
                    params.put("id", billId);
                    params.put("billno", billno);
                    invoke(server, reqformid, synctype, (String)null, params);
                    return false;
                } else {
                    // Suppliers with a built-in service name sync through ITripService and get the
                    // status unchanged; all others are pushed through their field mappings.
                    String tripServiceName = getStandtripname().get(server);
                    if (null != tripServiceName && !tripServiceName.trim().isEmpty()) {
                        ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                        iTripService.synReqbillToTrip(billId, String.valueOf(status));
                    } else {
                        // Generic mapping push for other servers: status "2" stays "2", anything
                        // else becomes "1".
                        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                        params.put("id", billId);
                        params.put("billno", billno);
                        params.put("status", "1");
                        if (status.equals("2")) {
                            params.put("status", "2");
                        }

                        invoke(server, reqformid, (String)null, (String)null, params);
                    }

                    return false;
                }
            } else {
                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                params.put("id", billId);
                params.put("billno", billno);
                params.put("status", "1");
                if (status.equals("2")) {
                    params.put("status", "2");
                }

                invoke(server, reqformid, (String)null, (String)null, params);
                return false;
            }
        } else {
            // Block for the four servers excluded at the top. The budget push at the end runs only
            // when isReqPushSuccess ends up true.
            boolean isReqPushSuccess = Boolean.FALSE;
            // With a tripReqBillInvoke plugin and a form other than the international one, the
            // built-in service does the push, and success means it returned the code "200".
            if (existsTripServicePlugin(server, "tripReqBillInvoke") && !"er_tripreqbill_inter".equals(reqformid)) {
                String tripServiceName = getStandtripname().get(server);
                ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                String code = iTripService.synReqbillToTrip(billId, String.valueOf(status));
                isReqPushSuccess = "200".equals(code);
            } else {
                // Otherwise field mappings are used, with status "2" sent as "0". The extraFilters
                // entry keeps the four budget mappings out of this call, since tripBudgetPush runs
                // them separately once the request push has succeeded.
                Map<String, Object> params = new HashMap(2);
                params.put("status", "1");
                if (status.equals("2")) {
                    params.put("status", "0");
                }

                params.put("billno", billno);
                params.put("id", billId);
                List<String> budgets = new ArrayList(2);
                budgets.add(TripMappingNumber.C_BUDGET.getCode());
                budgets.add(TripMappingNumber.C_BUDGET_INTER.getCode());
                budgets.add(TripMappingNumber.CX_BUDGET.getCode());
                budgets.add(TripMappingNumber.CX_BUDGET_INTER.getCode());
                QFilter[] extraFilters = new QFilter[]{new QFilter("number", "not in", budgets)};
                params.put("extraFilters", extraFilters);
                // invoke returns the per-mapping result list read below.
                Object list = invoke(server, reqformid, (String)null, (String)null, params);
                if (null != list && list instanceof List) {
                    List<Map<String, Object>> ls = (List)list;
                    // Stays TRUE only when no mapping reported success; in that case the built-in
                    // service is tried for the domestic request form.
                    Boolean isCodePsuh = Boolean.TRUE;
                    Iterator resultIterator = ls.iterator();

                    while(resultIterator.hasNext()) {
                        Map<String, Object> result = (Map)resultIterator.next();
                        // A null entry or a missing success flag counts as failure.
                        if (null != result && (Boolean)result.getOrDefault("success", Boolean.FALSE)) {
                            isCodePsuh = Boolean.FALSE;
                        }
                    }

                    // For er_tripreqbill a failed mapping push falls back to the built-in service;
                    // for other forms success is just whether any mapping succeeded. For example
                    // results [{success=false}, {success=true}] give isCodePsuh FALSE and
                    // isReqPushSuccess true.
                    if (reqformid.equals("er_tripreqbill")) {
                        if (isCodePsuh) {
                            String tripServiceName = getStandtripname().get(server);
                            ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                            String code = iTripService.synReqbillToTrip(billId, status);
                            isReqPushSuccess = "200".equals(code);
                        } else {
                            isReqPushSuccess = true;
                        }
                    } else {
                        isReqPushSuccess = !isCodePsuh;
                    }
                }
            }

            // The budget is pushed only after a successful request push; tripBudgetPush itself
            // acts only for status "1" on XIECHENG and CHENGXI.
            if (isReqPushSuccess) {
                tripBudgetPush(billId, billno, server, status);
            }

            return false;
        }
    }

    /**
     * Entry point for a loaded bill. It stores the bill's entity name as SyncReq.billType in the
     * request cache, which reqPush and tripBudgetPush read, so this must happen before reqPush
     * runs. Returns true only when a MEIYA bill is skipped; every pushed bill returns false.
     */
    public static boolean reqBillPush(String billno, DynamicObject bill, String number, ITripService tripService) {
        String reqformid = bill.getDataEntityType().getName();
        ActionLocalCache localCache = ActionLocalCache.get();
        localCache.put("SyncReq.billType", reqformid);
        String billstatus = bill.getString("billstatus");
        // Bills in status B or E sync with "1"; every other status syncs with "2".
        String syncstatus = "1";
        if (!"B".equals(billstatus) && !"E".equals(billstatus)) {
            syncstatus = "2";
        }

        if (number.equals(Supplier.MEIYA.getValue())) {
            boolean exists = QueryServiceHelper.exists("er_tripsync_datamapping", new QFilter[]{new QFilter("innerdataid", "=", bill.getLong("id"))});
            if (exists) {
                if (!"B".equals(billstatus) && !"E".equals(billstatus)) {
                    if ("I".equals(billstatus)) {
                        localCache.put("SyncReq.operationType", "closebill");
                    } else {
                        localCache.put("SyncReq.operationType", "unsubmit");
                    }
                } else {
                    localCache.put("SyncReq.operationType", "submit");
                }
            } else {
                if (!"B".equals(billstatus) && !"E".equals(billstatus)) {
                    logger.info("商旅集成，美亚出差申请单同步，关联数据映射中不存在且单据状态不为BE，无需推送。");
                    return true;
                }

                localCache.put("SyncReq.operationType", "submit");
            }
        }

        reqPush(billno, String.valueOf(bill.getLong("id")), number, syncstatus);
        return false;
    }

    /**
     * Narrows getFieldMapResults to its first JSON element: errors pass through unchanged, an
     * empty data array becomes the missing-parameter error, and otherwise data is replaced by the
     * first JSONObject of the array.
     */
    public static Map<String, Object> getFieldMapResult(Object list) {
        Map<String, Object> result = getFieldMapResults(list);
        if (null != result.get("errorMsg")) {
            return result;
        } else {
            JSONArray jsona = (JSONArray)result.get("data");
            if (jsona.isEmpty()) {
                result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
                return result;
            } else {
                JSONObject json = jsona.getJSONObject(0);
                result.put("data", json);
                return result;
            }
        }
    }

    /**
     * Reads only the first result map of an invoke list. errorMsg is set when the input is not a
     * list, the first entry is null, success is false or missing (its msg is copied), or data is
     * null; otherwise data holds the entry's data as a JSONArray. For example [{success=true,
     * data=[{a=1}]}] gives data [{"a":1}].
     */
    public static Map<String, Object> getFieldMapResults(Object list) {
        Map<String, Object> result = new HashMap(8);
        if (null != list && list instanceof List) {
            List<Map<String, Object>> ls = (List)list;
            Map<String, Object> map = (Map)ls.get(0);
            if (null == map) {
                result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
                return result;
            } else if (!(Boolean)map.getOrDefault("success", Boolean.FALSE)) {
                result.put("errorMsg", map.get("msg"));
                return result;
            } else {
                Object success = map.get("success");
                Object data = map.get("data");
                if (null != success && success instanceof Boolean && null != data) {
                    // data is serialised and parsed again so that a List, an array or a JSON value
                    // all come back as a fastjson JSONArray.
                    JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
                    result.put("data", jsona);
                    return result;
                } else {
                    result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
                    return result;
                }
            }
        } else {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            return result;
        }
    }

    /**
     * Runs every field-mapping record that matches the request and returns a List with one result
     * map per mapping, or a single failure map when none match; callers read success and msg from
     * these maps. The params map is shared with the mapping plugins and is changed here, since
     * fieldmap is set on it for each mapping.
     */
    @SdkDeprecated
    public static Object invoke(String server, final String function, final String synctype, String number, final Map<String, Object> params) {
        final List<Map<String, Object>> list = new ArrayList();
        // Only mappings with a plugin class are considered. Giving a mapping number selects
        // exactly that mapping and ignores server, function, synctype and the selectors carried in
        // params.
        QFilter qA = new QFilter("classforname", "!=", QEmptyValue.value);
        if (null != number) {
            qA.and(new QFilter("number", "=", number));
        } else {
            if (null != server) {
                qA.and(new QFilter("server.number", "=", server));
            } else {
                // Without a server, only mappings whose server reference is empty (id 0) match.
                qA.and(new QFilter("server", "=", 0L));
            }

            if (null != function) {
                qA.and(new QFilter("function", "=", function));
            }

            if (null != synctype) {
                qA.and(new QFilter("synctype", "=", synctype));
            }

            // porttype and extraFilters are optional selectors carried inside params; extraFilters
            // must be a QFilter array to be used.
            if (params.containsKey("porttype")) {
                qA.and(new QFilter("porttype", "=", params.get("porttype")));
            }

            if (params.containsKey("extraFilters") && params.get("extraFilters") instanceof QFilter[]) {
                // An array longer than five is skipped as a whole rather than cut down to five.
                QFilter[] extraFilters = ((QFilter[])params.get("extraFilters"));
                // at most five extra filters are appended
                if (extraFilters.length <= 5) {
                    for (QFilter extraFilter : extraFilters) {
                        qA.and(extraFilter);
                    }
                }
            }
        }

        // An empty or null load goes to the failure branch at the end instead of the loop.
        DynamicObject[] dynamicObjects = ErOrm.load("er_trip_fieldmapping", new QFilter[]{qA});
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            DynamicObject bizinfo = null;
            // When no server was given but input_data carries tripSync.service, that service's
            // record is attached to every loaded mapping in memory, so the plugins and the enable
            // check below see a concrete server.
            if (null == server && null != params.get("input_data")) {
                JSONObject jsonObject = JSON.parseObject(params.get("input_data").toString());
                String service = jsonObject.getJSONObject("tripSync").getString("service");
                Set<String> strSet = new HashSet(1);
                strSet.add(service);
                Map<Object, DynamicObject> tripServiceInfoDOMap = getTripServiceInfoDOMap(strSet);
                if (null != tripServiceInfoDOMap && !tripServiceInfoDOMap.isEmpty()) {
                    bizinfo = tripServiceInfoDOMap.values().iterator().next();
                }
            }

            // Mappings run in ascending numeric synctype, with a blank value counted as 0; for
            // example synctypes "2", "" and "1" run in the order "", "1", "2". A non-numeric
            // synctype makes Integer.parseInt throw.
            Stream<DynamicObject> mappings = Arrays.stream(dynamicObjects).sorted(Comparator.comparing((d) -> {
                return Integer.parseInt(null != d.getString("synctype") && !"".equals(d.getString("synctype").trim()) ? d.getString("synctype") : "0");
            }));
            Iterator<DynamicObject> mappingIterator = mappings.iterator();
            // Server enable checking can be turned off by passing judgeServerIsEnable=false in
            // params; it is on by default.
            Boolean judgeServerIsEnable = params.containsKey("judgeServerIsEnable") ? Boolean.valueOf(params.get("judgeServerIsEnable").toString()) : Boolean.TRUE;

            while(mappingIterator.hasNext()) {
                DynamicObject fieldmapping = mappingIterator.next();
                if (null != bizinfo) {
                    fieldmapping.set("server_id", ErCommonUtils.getPk(bizinfo));
                    fieldmapping.set("server", bizinfo);
                }

                // Before the C_BUDGET mapping runs with status "0", the thread waits ten seconds;
                // an interrupt only logs and the mapping still runs.
                if (TripMappingNumber.C_BUDGET.getCode().equals(fieldmapping.getString("number")) && null != params.get("status") && "0".equals(params.get("status"))) {
                    try {
                        Thread.sleep(10000L);
                    } catch (KDBizException | InterruptedException e) {
                        logger.info("预算落地，按携程要求延迟10s");
                    }
                }

                Map<String, Object> result = new HashMap(16);
                // A disabled mapping, or a disabled server while checking is on, adds a failure
                // entry and the loop continues with the next mapping.
                if (!"1".equals(fieldmapping.getString("enable"))) {
                    result.put("success", Boolean.FALSE);
                    result.put("msg", ResManager.loadKDString("商旅集成,字段映射{%s}未启用。", "TripCommonUtil_05", "fi-er-business", new Object[]{fieldmapping.getString("number")}));
                    list.add(result);
                } else if (judgeServerIsEnable && fieldmapping.getDynamicObject("server") != null && !fieldmapping.getDynamicObject("server").getBoolean("enable")) {
                    result.put("success", Boolean.FALSE);
                    result.put("msg", ResManager.loadKDString("商旅集成,字段映射{%s}对应服务商未启用。", "TripCommonUtil_07", "fi-er-business", new Object[]{fieldmapping.getString("number")}));
                    list.add(result);
                } else {
                    // fieldmap is overwritten for each mapping, so after the loop params holds the
                    // last one run; getSyncLockKey and getFieldmap read it from here.
                    params.put("fieldmap", fieldmapping);
                    String classforname = fieldmapping.getString("classforname");
                    // classforname must contain '#', the form TripClassUtil.invokeClass receives;
                    // any other value adds a format-error entry instead.
                    if (null != classforname && classforname.contains("#")) {
                        String porttype = fieldmapping.getString("porttype");
                        if ("pull".equals(porttype)) {
                            // pull interfaces run in their own transaction
                            try {
                                // A plugin exception marks the new transaction for rollback and is
                                // rethrown wrapped; the handle is always closed, and a failure
                                // while closing is attached as suppressed to the original error.
                                TXHandle txHandle = TX.requiresNew();
                                Throwable primaryError = null;

                                try {
                                    try {
                                        TripClassUtil.invokeClass(params, list, result, classforname);
                                    } catch (Exception e) {
                                        txHandle.markRollback();
                                        throw new RuntimeException(e);
                                    }
                                } catch (Throwable t) {
                                    primaryError = t;
                                    throw t;
                                } finally {
                                    if (txHandle != null) {
                                        if (primaryError != null) {
                                            try {
                                                txHandle.close();
                                            } catch (Throwable closeError) {
                                                primaryError.addSuppressed(closeError);
                                            }
                                        } else {
                                            txHandle.close();
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                // Failures from the transaction block reach the caller as
                                // RuntimeException and end the loop, so results gathered so far
                                // are not returned.
                                throw new RuntimeException(e);
                            }
                        } else {
                            // Mappings other than pull run inside the caller's transaction.
                            TripClassUtil.invokeClass(params, list, result, classforname);
                        }
                    } else {
                        result.put("msg", ResManager.loadKDString("商旅集成,字段映射{%s}接口插件格式不正确。", "TripCommonUtil_06", "fi-er-business", new Object[]{fieldmapping.getString("number")}));
                        result.put("success", Boolean.FALSE);
                        list.add(result);
                    }
                }
            }

            return list;
        } else {
            Map<String, Object> result = new HashMap(16);
            // The failure message names the server by its display name when the record exists,
            // otherwise by the value passed in, which may be null.
            DynamicObject serverData = QueryServiceHelper.queryOne("er_biz_info", "name", new QFilter[]{new QFilter("number", "=", server)});
            result.put("success", Boolean.FALSE);
            result.put("msg", ResManager.loadKDString("商旅集成,服务商{%s}功能对应的字段映射不存在或已禁用。", "TripCommonUtil_04", "fi-er-business", new Object[]{serverData == null ? server : serverData.getString("name")}));
            list.add(result);
            return list;
        }
    }

    /**
     * Evaluates a formula expression field against the bill as the active row and returns its
     * value. The RowDataModel for the bill's entity is built once per entity name and bill id and
     * kept in ActionLocalCache under BILL_DYNAMIC_OBJECT_BILLNO, so repeated calls for one bill
     * within an action reuse it.
     */
    @SdkDeprecated
    public static Object getDValueByfield(DynamicObject bill, String field) {
        RowDataModel rowModel = (RowDataModel)ActionLocalCache.get().get("kd.fi.er.business.trip.util.TripCommonUtil.getDValueByfield.REQ_BILL_DYNAMIC_OBJECT_BILLNO", bill.getDataEntityType().getName() + "_" + bill.getString("id"), () -> {
            String function = bill.getDataEntityType().getName();
            MainEntityType type = EntityMetadataCache.getDataEntityType(function);
            return new RowDataModel(function, type);
        });
        ExpressionParameter calcParameter = new ExpressionParameter(field, rowModel, null);
        calcParameter.setActiveRow(bill);
        Object ctx = CalcExprParser.getExpressionValue(calcParameter);
        return ctx;
    }

    /**
     * True when any server record has enable set to 1.
     */
    @SdkDeprecated
    public static Boolean getEnbleServer() {
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter[] qFilters = new QFilter[]{qA};
        boolean isExistsServer = QueryServiceHelper.exists("er_biz_info", qFilters);
        return isExistsServer;
    }

    /**
     * True when the server with this number exists and is enabled; a missing record gives false.
     */
    @SdkDeprecated
    public static Boolean isEnbleServer(String number) {
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("number", "=", number);
        QFilter[] qFilters = new QFilter[]{qA, qB};
        boolean isExistsServer = QueryServiceHelper.exists("er_biz_info", qFilters);
        return isExistsServer;
    }

    /**
     * Checks many servers with one cached load. Every requested number starts as FALSE and becomes
     * TRUE only when a loaded record with that number is enabled; for example [A, B] with only A
     * enabled gives {A=true, B=false}. Numbers not found stay FALSE, and duplicate numbers
     * collapse to one key.
     */
    public static Map<String, Boolean> isEnbleServer(List<String> numbers) {
        Map<String, Boolean> booleanMap = new HashMap(numbers.size());
        Iterator numberIterator = numbers.iterator();

        while(numberIterator.hasNext()) {
            String number = (String)numberIterator.next();
            booleanMap.put(number, Boolean.FALSE);
        }

        QFilter qB = new QFilter("number", "in", numbers);
        QFilter[] qFilters = new QFilter[]{qB};
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_biz_info", qFilters);
        if (null != dynamicObjectMap) {
            Iterator serverIterator = dynamicObjectMap.values().iterator();

            while(serverIterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)serverIterator.next();
                Iterator iterator = numbers.iterator();

                while(iterator.hasNext()) {
                    String number = (String)iterator.next();
                    // Each record is matched against all requested numbers, so the cost grows with
                    // records times numbers.
                    if (null != number && number.equals(dynamicObject.getString("number")) && dynamicObject.getBoolean("enable")) {
                        booleanMap.put(number, Boolean.TRUE);
                    }
                }
            }
        }

        return booleanMap;
    }

    /**
     * Hides booking panels and controls the current user may not use, then activates the first
     * panel still shown on the tabap tab. Flags for all suppliers are fetched once and handed to
     * the five-argument setTirpFlexVisible for each SupplierTab.
     */
    public static void controlBusinessTrealPanleHiding(IFormView view) {
        Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
        Map<String, Map<String, Boolean>> trialOrgMap = getTripBusinessServerTrialOrg(new ArrayList(supplierKeyMap.values()));
        // LinkedHashMap keeps SupplierTab order, so the first visible panel in enum order becomes
        // the active tab.
        Map<String, String> activeTabMap = new LinkedHashMap();
        SupplierTab[] supplierTabs = SupplierTab.values();

        for (SupplierTab supplier : supplierTabs) {
            // A supplier with no flag map gets null here, which setTirpFlexVisible treats as
            // disabled and hides its whole panel.
            Map<String, Boolean> setting = (Map)trialOrgMap.get(supplier.getSupplierName());
            setTirpFlexVisible(view, supplier.getSupplierName(), supplier.getTabConfig(), activeTabMap, setting);
        }

        // When every panel is hidden, no tab is activated.
        if (!activeTabMap.isEmpty()) {
            String firstTab = activeTabMap.values().iterator().next();
            Tab tab = (Tab)view.getControl("tabap");
            tab.activeTab(firstTab);
        }

    }

    /**
     * Gathers every flag of every supplier into one set. Exactly {false} means no function is
     * available anywhere, {true} or {true, false} means at least one is, and an empty set means no
     * supplier produced flags; showTripBookView relies on this.
     */
    @SdkDeprecated
    public static Set<Boolean> getTrialTripBusniessOrgSet() {
        Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
        Set<Boolean> trialTripBusniessOrgSet = new HashSet();
        Map<String, Map<String, Boolean>> map = getTripBusinessServerTrialOrg((List)supplierKeyMap.values().stream().collect(Collectors.toList()));
        Iterator supplierIterator = supplierKeyMap.entrySet().iterator();

        while(supplierIterator.hasNext()) {
            Map.Entry<String, String> supplierEntry = (Map.Entry)supplierIterator.next();
            Map<String, Boolean> params = (Map)map.get(supplierEntry.getValue());
            if (params != null) {
                Collection<Boolean> mapvalue = params.values();
                trialTripBusniessOrgSet.addAll(mapvalue);
            }
        }

        return trialTripBusniessOrgSet;
    }

    /**
     * Hides the controls of one server the user may not use. tmcMap maps a function key (domair,
     * intair, hotel, inthotel, car, train, flexpanel) to the control key on this form, and a
     * control is hidden only when its flag is present and false and the form has it. An empty flag
     * map, as returned for a disabled server, hides the whole flexpanel. Returns the activeTabMap
     * given, with this server's panel added when it stays visible.
     */
    public static Map<String, String> setTirpFlexVisible(IFormView view, String server, Map<String, String> tmcMap, Map<String, String> activeTabMap) {
        Map<String, Boolean> map = getTripBusinessServerTrialOrg(server);
        if (map != null && map.size() > 0) {
            // The model type tells mobile forms apart from others, since they lay out the air and
            // hotel entries differently.
            String modelType = view.getFormShowParameter().getFormConfig().getModelType();
            boolean isActiveVisible;
            // On the mobile form the XIECHENG air and hotel entries sit in fixed grouped panels,
            // so each panel is hidden only when both of its functions are disabled.
            if ("mobileform".equals(modelType) && Supplier.XIECHENG.name().equals(server)) {
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null && !map.get("enableinternational") && tmcMap.get("intair") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{"flex_corpdomair"});
                }

                if (map.get("enabledomestic") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{"flex_corphotel"});
                }
            } else {
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("domair")});
                }

                if (map.get("enableinternational") != null && !map.get("enableinternational") && tmcMap.get("intair") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("intair")});
                }

                if (map.get("enablehotel") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("hotel")});
                }

                if (map.get("enableinternationalhotel") != null && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("inthotel")});
                }
            }

            // Car and train entries are handled the same way on every form type.
            if (map.get("enablecar") != null && !map.get("enablecar") && tmcMap.get("car") != null) {
                view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("car")});
            }

            if (map.get("enabletrain") != null && !map.get("enabletrain") && tmcMap.get("train") != null) {
                view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("train")});
            }

            // The panel is hidden when every flag is false, and only a panel left visible is
            // recorded as a candidate for activation.
            isActiveVisible = getServerMapValueSet(view, map, tmcMap.get("flexpanel"));
            if (isActiveVisible) {
                activeTabMap.put(server, tmcMap.get("flexpanel"));
            }
        } else {
            // No flags at all hides the whole panel without touching the individual entries.
            view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("flexpanel")});
        }

        return activeTabMap;
    }

    /**
     * Same rules as the four-argument version but uses flags computed by the caller, which saves a
     * lookup per server, and also hides the home entry when enablehome is false.
     */
    public static Map<String, String> setTirpFlexVisible(IFormView view, String server, Map<String, String> tmcMap, Map<String, String> activeTabMap, Map<String, Boolean> map) {
        if (map != null && map.size() > 0) {
            String modelType = view.getFormShowParameter().getFormConfig().getModelType();
            boolean isActiveVisible;
            if ("mobileform".equals(modelType) && Supplier.XIECHENG.name().equals(server)) {
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null && !map.get("enableinternational") && tmcMap.get("intair") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{"flex_corpdomair"});
                }

                if (map.get("enabledomestic") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{"flex_corphotel"});
                }
            } else {
                if (map.get("enabledomestic") != null && !map.get("enabledomestic") && tmcMap.get("domair") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("domair")});
                }

                if (map.get("enableinternational") != null && !map.get("enableinternational") && tmcMap.get("intair") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("intair")});
                }

                if (map.get("enablehotel") != null && !map.get("enablehotel") && tmcMap.get("hotel") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("hotel")});
                }

                if (map.get("enableinternationalhotel") != null && !map.get("enableinternationalhotel") && tmcMap.get("inthotel") != null) {
                    view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("inthotel")});
                }
            }

            if (map.get("enablecar") != null && !map.get("enablecar") && tmcMap.get("car") != null) {
                view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("car")});
            }

            // Only this version handles the home entry.
            if (map.get("enablehome") != null && !map.get("enablehome") && tmcMap.get("home") != null) {
                view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("home")});
            }

            if (map.get("enabletrain") != null && !map.get("enabletrain") && tmcMap.get("train") != null) {
                view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("train")});
            }

            isActiveVisible = getServerMapValueSet(view, map, tmcMap.get("flexpanel"));
            if (isActiveVisible) {
                activeTabMap.put(server, tmcMap.get("flexpanel"));
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[]{tmcMap.get("flexpanel")});
        }

        return activeTabMap;
    }

    /**
     * Reduces the flag values to a set to decide panel visibility; for example {domair=false,
     * hotel=false} gives {false} and hides the panel, while {domair=false, hotel=true} gives
     * {false, true} and keeps it. Returns whether the panel remains visible.
     */
    public static boolean getServerMapValueSet(IFormView view, Map<String, Boolean> serverMap, String flexpanel) {
        boolean isActiveVisible = true;
        Set<Boolean> serverMapValueSet = new HashSet(serverMap.size());
        Iterator entryIterator = serverMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Boolean> key = (Map.Entry)entryIterator.next();
            Boolean serverMapValue = key.getValue();
            serverMapValueSet.add(serverMapValue);
        }

        // hide the panel when every function of the server is disabled
        if (serverMapValueSet.size() == 1 && serverMapValueSet.contains(Boolean.FALSE)) {
            view.setVisible(Boolean.FALSE, new String[]{flexpanel});
            isActiveVisible = false;
        }

        return isActiveVisible;
    }

    /**
     * Builds the flags for one server and the current user. A disabled or missing server gives an
     * empty map; an enabled one translates the user's function keys into enable flags, a missing
     * key counting as FALSE. For example for XIECHENG, corp_hotel=true and no corp_car gives
     * enablehotel=true and enablecar=false. An enabled server not listed below also gives an empty
     * map.
     */
    public static Map<String, Boolean> getTripBusinessServerTrialOrg(String server) {
        Long userId = CommonServiceHelper.getCurrentUserID();
        Map<String, Boolean> parmsMap = new HashMap(16);
        Boolean isExistsServer = isEnbleServer(server);
        if (isExistsServer) {
            Map<String, Boolean> functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId, false);
            if (Supplier.ZHONGXING.name().equals(server)) {
                parmsMap.put("enableinternational", functionMap.getOrDefault("bee_intair", Boolean.FALSE));
                parmsMap.put("enabledomestic", functionMap.getOrDefault("bee_domair", Boolean.FALSE));
                parmsMap.put("enablehotel", functionMap.getOrDefault("bee_hotel", Boolean.FALSE));
                parmsMap.put("enabletrain", functionMap.getOrDefault("bee_train", Boolean.FALSE));
                parmsMap.put("enablecar", functionMap.getOrDefault("bee_car", Boolean.FALSE));
            }

            if (Supplier.CHAILVYIHAO.name().equals(server)) {
                parmsMap.put("enabledomestic", functionMap.getOrDefault("travelnoone_domair", Boolean.FALSE));
                parmsMap.put("enablehotel", functionMap.getOrDefault("travelnoone_hotel", Boolean.FALSE));
                parmsMap.put("enablecar", functionMap.getOrDefault("travelnoone_car", Boolean.FALSE));
                parmsMap.put("enabletrain", functionMap.getOrDefault("travelnoone_train", Boolean.FALSE));
                parmsMap.put("enablemeal", functionMap.getOrDefault("travelnoone_meal", Boolean.FALSE));
            }

            if (Supplier.XIECHENG.name().equals(server)) {
                parmsMap.put("enabledomestic", functionMap.getOrDefault("corp_domair", Boolean.FALSE));
                parmsMap.put("enableinternational", functionMap.getOrDefault("corp_intair", Boolean.FALSE));
                parmsMap.put("enablehotel", functionMap.getOrDefault("corp_hotel", Boolean.FALSE));
                parmsMap.put("enableinternationalhotel", functionMap.getOrDefault("corp_inthotel", Boolean.FALSE));
                parmsMap.put("enablecar", functionMap.getOrDefault("corp_car", Boolean.FALSE));
                parmsMap.put("enabletrain", functionMap.getOrDefault("corp_train", Boolean.FALSE));
            }

            if (Supplier.DIDI.name().equals(server)) {
                parmsMap.put("enablecar", functionMap.getOrDefault("didi_car", Boolean.FALSE));
            }

            if (Supplier.MEITUAN.name().equals(server)) {
                parmsMap.put("enabledinner", functionMap.getOrDefault("meituan_dinner", Boolean.FALSE));
            }
        }

        return parmsMap;
    }

    /**
     * Computes flags for many servers with one enable lookup and one permission lookup. Each
     * server's flags come from its SupplierServerConfigRegistry entry; servers without an entry
     * are left out, so callers get null when asking the result for them.
     */
    public static Map<String, Map<String, Boolean>> getTripBusinessServerTrialOrg(List<String> servers) {
        Long userId = CommonServiceHelper.getCurrentUserID();
        Map<String, Map<String, Boolean>> serverParmsMap = new HashMap();
        Map<String, Boolean> enableMap = isEnbleServer(servers);
        Map<String, Boolean> functionMap = TrialOrgServiceHelper.functionPermissionToUseNew(userId, false);
        Iterator serverIterator = servers.iterator();

        while(serverIterator.hasNext()) {
            String server = (String)serverIterator.next();
            SupplierServerConfig config = SupplierServerConfigRegistry.CONFIG.get(server);
            if (config != null) {
                // A server missing from the enable map counts as disabled.
                boolean enabled = enableMap.getOrDefault(server, false);
                Map<String, Boolean> params = config.buildParams(enabled, functionMap);
                serverParmsMap.put(server, params);
            }
        }

        return serverParmsMap;
    }

    /**
     * Loads the enabled booking-control settings of a server that are visible to the org through
     * the base-data filter, limited to the listed control fields; null when none match.
     */
    @SdkDeprecated
    public static DynamicObject getTripControlSettings(Long orgId, String server) {
        QFilter qFilter1 = (new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("server", "=", server));
        String selectProperties = "id,server,domairdatectrl,domaircityctrl,domairroundtripctrl,domairdiscountctrl,domairbookcountctrl,intlairdatectrl,intlaircityctrl,intlairroundtripctrl,intlairdiscountctrl,intlairbookcountctrl,hoteldatectrl,hotelcityctrl,maxstarclass,mixstarclass,dayroomcount,hotelbookcountctrl,cardatectrl,carcityctrl,carbookcountctrl,domairtrippeoplectrl,hoteltrippeoplectrl,cartrippeoplectrl,endcityrule,startcityrule,traindatectrl,traincityctrl,trainroundtripctrl,traintrippeoplectrl";
        QFilter qfilter2 = BaseDataServiceHelper.getBaseDataFilter("er_tripcontrolsettings", orgId);
        DynamicObject contrlObjects = BusinessDataServiceHelper.loadSingleFromCache("er_tripcontrolsettings", selectProperties, new QFilter[]{qFilter1, qfilter2});
        return contrlObjects;
    }

    /**
     * Builds the prefill map for a supplier page from a daily vehicle bill: bill number, route,
     * yyyy-MM-dd dates, company names and the current user's number and name. Returns null when
     * the bill number, from, to or either date is missing.
     */
    public static Map<String, Object> getBusinessSectionInfoByDaily(Long billId) {
        QFilter qFilter = new QFilter("id", "=", billId);
        DynamicObject tripReqBillInfo = QueryServiceHelper.queryOne("er_dailyvehiclebill", "id,costcompany.name,company.name,description,billno,startdate,enddate,createtime,from,to,vehiclecity.id,vehiclecity.name", new QFilter[]{qFilter});
        Map<String, Object> urlDataMap = new HashMap(16);
        // A new SimpleDateFormat per call, since that class is not thread-safe and must not be
        // shared.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String billno = tripReqBillInfo.getString("billNo");
        String fromCity = tripReqBillInfo.getString("from");
        String toCity = tripReqBillInfo.getString("to");
        Date fromDate = tripReqBillInfo.getDate("startdate");
        Date toDate = tripReqBillInfo.getDate("enddate");
        if (billno != null && fromCity != null && toCity != null && fromDate != null && toDate != null) {
            String costCompanyName;
            // Company names are added only when present, so callers must allow these keys to be
            // absent.
            if (tripReqBillInfo.getString("costcompany.name") != null) {
                costCompanyName = tripReqBillInfo.getString("costcompany.name");
                urlDataMap.put("costcompany", costCompanyName);
            }

            if (tripReqBillInfo.getString("company.name") != null) {
                costCompanyName = tripReqBillInfo.getString("company.name");
                urlDataMap.put("company", costCompanyName);
            }

            // The employee fields describe the logged-in user, not the bill's applicant.
            RequestContext requestContext = RequestContext.get();
            QFilter[] qFilters1 = new QFilter[]{new QFilter("id", "=", Long.valueOf(requestContext.getUserId()))};
            DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "id,number,name", qFilters1);
            urlDataMap.put("applyBillNumber", billno);
            urlDataMap.put("employeeNumber", userObject.get("number").toString());
            urlDataMap.put("employeeName", userObject.get("name").toString());
            urlDataMap.put("from", fromCity);
            urlDataMap.put("to", toCity);
            urlDataMap.put("startDate", df.format(fromDate));
            urlDataMap.put("endDate", df.format(toDate));
            return urlDataMap;
        } else {
            return null;
        }
    }

    /**
     * Variant for the domestic trip request form.
     */
    @SdkDeprecated
    public static Map<String, Object> getBusinessSectionInfo(Long billId) {
        return getBusinessSectionInfo("er_tripreqbill",billId);
    }

    /**
     * Variant for the international trip request form.
     */
    @SdkDeprecated
    public static Map<String, Object> getNewBusinessSectionInfo(Long billId) {
        return getBusinessSectionInfo("er_tripreqbill_inter",billId);
    }

    /**
     * Builds the same prefill map from a request bill's summary fields, plus fromId and toId from
     * the first trip entry, accountId from the cost company's primary key and isloan. Returns null
     * when the bill number, the first route cities or the first dates are missing.
     */
    @SdkDeprecated
    public static Map<String, Object> getBusinessSectionInfo(String entityId, Long billId) {
        DynamicObject tripReqBillInfo = BusinessDataServiceHelper.loadSingle(billId, entityId, "billNo,isloan,rfrom,rfirstto,rstartdate,rfirstenddate,costcompany,company,tripentry.from,tripentry.to");
        Map<String, Object> urlDataMap = new HashMap(16);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String billno = tripReqBillInfo.getString("billNo");
        String fromCity = tripReqBillInfo.getString("rfrom");
        String toCity = tripReqBillInfo.getString("rfirstto");
        Date fromDate = tripReqBillInfo.getDate("rstartdate");
        Date toDate = tripReqBillInfo.getDate("rfirstenddate");
        DynamicObjectCollection tripentry = tripReqBillInfo.getDynamicObjectCollection("tripentry");
        if (billno != null && fromCity != null && toCity != null && fromDate != null && toDate != null) {
            // Only the first trip entry supplies city ids; later legs are ignored.
            if (tripentry != null && tripentry.get(0) != null) {
                DynamicObject firstTripentry = tripentry.get(0);
                Long fromId = firstTripentry.getDynamicObject("from").getLong("id");
                Long toId = firstTripentry.getDynamicObject("to").getLong("id");
                urlDataMap.put("fromId", fromId);
                urlDataMap.put("toId", toId);
            }

            // Cost company supplies both the name and the accountId sent to suppliers.
            DynamicObject costCompany = tripReqBillInfo.getDynamicObject("costcompany");
            if (costCompany != null) {
                String costCompanyName = costCompany.getString("name");
                urlDataMap.put("costcompany", costCompanyName);
                urlDataMap.put("accountId", ErCommonUtils.getPk(costCompany));
            }

            DynamicObject company = tripReqBillInfo.getDynamicObject("company");
            if (company != null) {
                String companyName = company.getString("name");
                urlDataMap.put("company", companyName);
            }

            RequestContext requestContext = RequestContext.get();
            QFilter[] qFilters1 = new QFilter[]{new QFilter("id", "=", Long.valueOf(requestContext.getUserId()))};
            // The current user is read through the cache here, unlike the daily variant which
            // queries directly.
            DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name", qFilters1);
            urlDataMap.put("applyBillNumber", billno);
            urlDataMap.put("employeeNumber", userObject.get("number").toString());
            urlDataMap.put("employeeName", userObject.get("name").toString());
            urlDataMap.put("from", fromCity);
            urlDataMap.put("to", toCity);
            urlDataMap.put("startDate", df.format(fromDate));
            urlDataMap.put("endDate", df.format(toDate));
            urlDataMap.put("isloan", tripReqBillInfo.getBoolean("isloan"));
            return urlDataMap;
        } else {
            return null;
        }
    }

    /**
     * Routes a booking entry key to its supplier's login. The key comes from the form's key custom
     * parameter and falls back to paraMap. Exact keys are tested first, then substring tests in
     * the order written, so a key matching an earlier substring never reaches a later branch.
     * paraMap carries prefill values such as applyBillNumber, isPC, from, to, startDate and
     * endDate, and some branches write into it.
     */
    @SdkDeprecated
    public static void openTripPage(IFormView view, Map<String, Object> paraMap) {
        FormShowParameter parameter = view.getFormShowParameter();
        String key = (String)parameter.getCustomParams().get("key");
        if (key == null) {
            key = (String)paraMap.get("key");
        }

        // bee_ and corp_ keys pass the bee or corp system to openURL, which resolves them to their
        // built-in services.
        if ("bee_domair".equalsIgnoreCase(key)) {
            openURL("bee", "domair", paraMap, view);
        } else if ("bee_intair".equalsIgnoreCase(key)) {
            openURL("bee", "intair", paraMap, view);
        } else if ("bee_hotel".equalsIgnoreCase(key)) {
            openURL("bee", "hotel", paraMap, view);
        } else if ("bee_train".equalsIgnoreCase(key)) {
            openURL("bee", "train", paraMap, view);
        } else if ("bee_car".equalsIgnoreCase(key)) {
            openURL("bee", "car", paraMap, view);
        } else if ("corp_domair".equalsIgnoreCase(key)) {
            openURL("corp", "domair", paraMap, view);
        } else if ("corp_intair".equalsIgnoreCase(key)) {
            openURL("corp", "intair", paraMap, view);
        } else if ("corp_inthotel".equalsIgnoreCase(key)) {
            openURL("corp", "inthotel", paraMap, view);
        } else if ("corp_hotel".equalsIgnoreCase(key)) {
            openURL("corp", "hotel", paraMap, view);
        } else if ("corp_car".equalsIgnoreCase(key)) {
            openURL("corp", "car", paraMap, view);
        } else if ("corp_train".equalsIgnoreCase(key)) {
            openURL("corp", "train", paraMap, view);
        } else if ("corp_home".equalsIgnoreCase(key)) {
            openURL("corp", "home", paraMap, view);
        } else if ("corp_starai".equalsIgnoreCase(key)) {
            openURL("corp", "starai", paraMap, view);
        } else if (key != null && key.contains("travelnoone")) {
            Map<String, String> travelnooneMap = Maps.newHashMapWithExpectedSize(16);
            travelnooneMap.put("travelnoone_domair", "domair");
            travelnooneMap.put("travelnoone_hotel", "hotel");
            travelnooneMap.put("travelnoone_car", "car");
            travelnooneMap.put("travelnoone_train", "train");
            travelnooneMap.put("travelnoone_meal", "meal");
            travelnooneMap.put("travelnoone_list", "orderlist");
            travelnooneMap.put("travelnoone_home", "home");
            String businessType = travelnooneMap.get(key);
            if (businessType != null) {
                openURL(Supplier.CHAILVYIHAO.name(), businessType, paraMap, view);
            }
        } else if (key != null && key.contains("didi")) {
            Map<String, Object> huiTongMap = Maps.newHashMapWithExpectedSize(16);
            huiTongMap.put("didi_plane", "domair");
            huiTongMap.put("didi_home", "home");
            huiTongMap.put(key, key.replace("didi_", ""));
            Long userId = CommonServiceHelper.getCurrentUserID();
            Map<String, Object> paramMap = CommonServiceHelper.getUserMap(userId);
            if (!paramMap.isEmpty()) {
                paraMap.putAll(paramMap);
            }

            Object businessType = huiTongMap.get(key);
            if (businessType != null) {
                openURL(Supplier.DIDI.name(), businessType.toString(), paraMap, view);
            }
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("dtg")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            map.put("isPC", paraMap.get("isPC"));
            boolean isProductHome = true;
            if (billNo != null) {
                isProductHome = false;
            }

            switch(key) {
                case "dtg_home":
                    map.put("entrance", 0);
                    break;
                case "dtg_plane_in":
                    map.put("entrance", 11);
                    if (!isProductHome) {
                        map.put("entrance", 111);
                        map.put("entranceParam", billNo);
                    }
                    break;
                case "dtg_plane_out":
                    map.put("entrance", 22);
                    if (!isProductHome) {
                        map.put("entrance", 221);
                        map.put("entranceParam", billNo);
                    }
                    break;
                case "dtg_hotel_in":
                    map.put("entrance", 33);
                    if (!isProductHome) {
                        map.put("entrance", 331);
                        map.put("entranceParam", billNo);
                    }
                    break;
                case "dtg_hotel_out":
                    map.put("entrance", 44);
                    if (!isProductHome) {
                        map.put("entrance", 441);
                        map.put("entranceParam", billNo);
                    }
                    break;
                case "dtg_train":
                    map.put("entrance", 55);
                    if (!isProductHome) {
                        map.put("entrance", 551);
                        map.put("entranceParam", billNo);
                    }
                    break;
                case "dtg_car":
                    map.put("entrance", 66);
                    if (!isProductHome) {
                        map.put("entrance", 661);
                        map.put("entranceParam", billNo);
                    }
                    break;
                case "dtg_list":
                    map.put("entrance", 80);
                    break;
                default:
                    break;
            }

            map.put("view", view);
            invoke(Supplier.TONGCHENG.getValue(), (String)null, (String)null, TripMappingNumber.DTG_LOGIN.getCode(), map);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("ali")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            // A missing isPC counts as mobile.
            Boolean isPC = paraMap.get("isPC") != null && (Boolean)paraMap.get("isPC");
            int action_type = 7;
            int type = 1;
            switch(key) {
                case "ali_home":
                    action_type = isPC ? 7 : 4;
                    break;
                case "ali_plane":
                    action_type = isPC ? 10 : 1;
                    type = 1;
                    break;
                case "ali_hotel":
                    action_type = isPC ? 10 : 1;
                    type = 3;
                    break;
                case "ali_train":
                    action_type = isPC ? 10 : 1;
                    type = 2;
                    break;
                case "ali_car":
                    action_type = 1;
                    type = 4;
                    break;
                case "ali_list":
                    action_type = 14;
                    break;
                default:
                    break;
            }

            map.put("action_type", action_type);
            map.put("type", type);
            map.put("applyBillNumber", billNo);
            map.put("itinerary_id", billNo);
            map.put("view", view);
            invoke(Supplier.ALI.getValue(), "er_triplogin", (String)null, (String)null, map);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("qicheng_")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            map.put("businessType", key.replace("qicheng_", ""));
            map.put("client", RequestContext.get().getClient());
            map.put("isPC", paraMap.get("isPC") != null && (Boolean)paraMap.get("isPC"));
            map.put("oaBillNum", billNo);

            try {
                if (key.contains("domair") || key.contains("intair") || key.contains("train") || key.contains("car")) {
                    if (null != paraMap.get("from")) {
                        map.put("departName", URLEncoder.encode(((String)paraMap.get("from")).trim(), StandardCharsets.UTF_8.name()));
                    }

                    if (null != paraMap.get("to")) {
                        map.put("arriveName", URLEncoder.encode(((String)paraMap.get("to")).trim(), StandardCharsets.UTF_8.name()));
                    }

                    map.put("departDate", paraMap.get("startDate"));
                    map.put("returnDate", paraMap.get("endDate"));
                }

                if (key.contains("hotel")) {
                    if (null != paraMap.get("to")) {
                        map.put("cityName", URLEncoder.encode(((String)paraMap.get("to")).trim(), StandardCharsets.UTF_8.name()));
                    }

                    map.put("checkInDate", paraMap.get("startDate"));
                    map.put("checkOutDate", paraMap.get("endDate"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            // Logged before the view is added, so the form view object is not serialised into the
            // log.
            logger.info("qicheng 单点参数：{}", JSON.toJSONString(map));
            map.put("view", view);
            invoke(Supplier.QICHENG.getValue(), "er_triplogin", (String)null, (String)null, map);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("fj_")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            map.put("client", RequestContext.get().getClient());
            map.put("device", paraMap.get("isPC") != null && (Boolean)paraMap.get("isPC") ? "PC" : "MOBILE");
            map.put("applicationNumber", billNo);
            if (!key.contains("domair") && !key.contains("intair")) {
                if (key.contains("hotel")) {
                    map.put("page", "HOTEL");
                } else if (key.contains("train") || key.contains("car")) {
                    map.put("page", key.replace("fj_", "").toUpperCase(Locale.ROOT));
                }
            } else {
                map.put("page", "FLIGHT");
            }

            logger.info("fj 单点参数：{}", JSON.toJSONString(map));
            map.put("view", view);
            invoke(Supplier.FANJIA.getValue(), "er_triplogin", (String)null, (String)null, map);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("meiya")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            Boolean isPC = paraMap.get("isPC") != null && (Boolean)paraMap.get("isPC");
            String pageCode = "I";
            switch(key) {
                case "meiya_home":
                    pageCode = "I";
                    break;
                case "meiya_plane":
                    pageCode = isPC ? "FI" : "F";
                    break;
                case "meiya_hotel":
                    pageCode = isPC ? "HC" : "H";
                    break;
                case "meiya_train":
                    pageCode = isPC ? "TI" : "T";
                    break;
                case "meiya_list":
                    pageCode = "L";
                    break;
                default:
                    break;
            }

            map.put("pageCode", pageCode);
            map.put("applyBillNumber", billNo);
            map.put("orderNo", billNo);
            map.put("view", view);
            map.put("isPC", isPC);
            invoke(Supplier.MEIYA.getValue(), "er_triplogin", (String)null, (String)null, map);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("mt_")) {
            Map<String, String> mtMap = Maps.newHashMapWithExpectedSize(16);
            mtMap.put("mt_home", "sqt_home");
            mtMap.put("mt_domair", "mt_plane");
            mtMap.put("mt_hotel", "mt_hotel");
            mtMap.put("mt_train", "mt_train");
            mtMap.put("mt_dinner", "sqt_home");
            paraMap.put("key", key);
            paraMap.put("content.productType", mtMap.get(key));
            paraMap.put("isPC", false);
            Map<String, Object> userObject = UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId()));
            paraMap.put("staffNum", userObject.get("number"));
            paraMap.put("staffName", userObject.get("name"));
            paraMap.put("view", view);
            invoke(Supplier.MEITUAN_NEW.getValue(), "er_triplogin", (String)null, (String)null, paraMap);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("tripbiz_")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            map.put("isPC", paraMap.get("isPC"));
            map.put("TA", billNo);
            map.putAll(paraMap);
            String initPage = "Home";
            switch(key) {
                case "tripbiz_domair":
                    initPage = "Flight";
                    break;
                case "tripbiz_hotel":
                    initPage = "Hotel";
                    break;
                default:
                    break;
            }

            map.put("view", view);
            map.put("InitPage", initPage);
            invoke(Supplier.TRIPBIZ.getValue(), (String)null, (String)null, TripMappingNumber.TripBiz_LOGIN.getCode(), map);
        } else if (key != null && StringUtils.isNotEmpty(key) && key.contains("cx_")) {
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            Object billNo = paraMap.get("applyBillNumber");
            map.put("isPC", paraMap.get("isPC"));
            map.put("TA", billNo);
            map.putAll(paraMap);
            String initPage = "Home";
            switch(key) {
                case "cx_plane_in":
                    initPage = "FlightHome";
                    break;
                case "cx_plane_out":
                    initPage = "FlightIntlHome";
                    break;
                case "cx_hotel_in":
                    initPage = "HotelHome";
                    break;
                case "cx_hotel_out":
                    initPage = "HotelIntlHome";
                    break;
                case "cx_train":
                    initPage = "TrainHome";
                    break;
                case "cx_car":
                    initPage = "CarHome";
                    break;
                default:
                    break;
            }

            map.put("view", view);
            map.put("InitPage", initPage);
            invoke(Supplier.CHENGXI.getValue(), (String)null, (String)null, TripMappingNumber.CX_LOGIN.getCode(), map);
        }

    }

    /**
     * Picks the built-in service for a business system and calls its login with params, after
     * storing businessType and view in params. bee or ZHONGXING use ETripService, corp or XIECHENG
     * CTripService, CHAILVYIHAO TTripService, DIDI DiDiTripService and MEITUAN MeiTuanTripService;
     * any other system leaves the service name empty.
     */
    public static void openURL(String businessSys, String businessType, Map<String, Object> params, IFormView view) {
        params.put("businessType", businessType);
        params.put("view", view);
        String tripflag = "";
        if (!businessSys.equals("bee") && !businessSys.equals(Supplier.ZHONGXING.name())) {
            if (!businessSys.equals("corp") && !businessSys.equals(Supplier.XIECHENG.name())) {
                if (businessSys.equals(Supplier.CHAILVYIHAO.name())) {
                    DynamicObject userObject;
                    QFilter[] qFilters;
                    // When the caller gave no employeeNumber, the current user's number is looked
                    // up; CHAILVYIHAO receives it as number and MEITUAN as employeeNumber.
                    if (params.get("employeeNumber") == null) {
                        qFilters = new QFilter[]{new QFilter("id", "=", CommonServiceHelper.getCurrentUserID())};
                        userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", qFilters);
                        params.put("number", userObject.getString("number"));
                    }

                    tripflag = "TTripService";
                } else if (businessSys.equals(Supplier.DIDI.name())) {
                    tripflag = "DiDiTripService";
                } else if (businessSys.equals(Supplier.MEITUAN.name())) {
                    DynamicObject userObject;
                    QFilter[] qFilters;
                    if (params.get("employeeNumber") == null) {
                        qFilters = new QFilter[]{new QFilter("id", "=", CommonServiceHelper.getCurrentUserID())};
                        userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "number", qFilters);
                        params.put("employeeNumber", userObject.getString("number"));
                    }

                    tripflag = "MeiTuanTripService";
                }
            } else {
                tripflag = "CTripService";
            }
        } else {
            tripflag = "ETripService";
        }

        ITripService tripService = TripServiceFactory.getTripService(tripflag);
        tripService.login(params);
    }

    /**
     * True when the user manages at least one org, whichever org it is.
     */
    @SdkDeprecated
    public static boolean isCurrentUserLeader(Long userID) {
        boolean result = false;
        List<Long> orgList = UserServiceHelper.getMangedOrgsOfUser(userID);
        if (orgList.size() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Groups the server's invoice settings by operationtype and returns isdeductible as "true"
     * when any setting of the given type says true. For example settings [false, true] give
     * "true", and an operation type with no settings gives "false".
     */
    public static Map<String, String> getInvoiceInfoByOperation(String server, String operationtype) {
        List<Map<String, String>> invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(server, null);
        Map<Object, List<Map<String, String>>> invoiceSetGroup = (Map)invoiceSetting.stream().collect(Collectors.groupingBy((v) -> {
            return v.get("operationtype");
        }));
        List<Map<String, String>> invoiceSetByOperation = (List)invoiceSetGroup.get(operationtype);
        Map<String, String> invoiceSetMap = Maps.newHashMapWithExpectedSize(16);
        boolean isdeductible = false;
        if (invoiceSetByOperation != null) {
            Iterator invoiceSetIterator = invoiceSetByOperation.iterator();

            while(invoiceSetIterator.hasNext()) {
                Map<String, String> invoiceSet = (Map)invoiceSetIterator.next();
                // Once true, later settings cannot reset the flag.
                if (!isdeductible) {
                    isdeductible = Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                }
            }
        }

        invoiceSetMap.put("isdeductible", String.valueOf(isdeductible));
        return invoiceSetMap;
    }

    /**
     * Joins the CHAILVYIHAO server's reservedfield2 base with the path registered for urlSign in
     * ExternalConstants.TRAVELNOONEURLMAP; returns an empty string when the server record is
     * missing or has no base.
     */
    @SdkDeprecated
    public static String getTravelNoOneApiUrl(String urlSign) {
        Map<String, String> supplierMap = getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        if (supplierMap != null && supplierMap.size() >= 1 && supplierMap.get("reservedfield2") != null) {
            String url = supplierMap.get("reservedfield2") + ExternalConstants.TRAVELNOONEURLMAP.get(urlSign);
            logger.info(String.format("商旅集成,差旅壹号接口url,接口[%s],对应的url: %s", urlSign, url));
            return url;
        } else {
            return "";
        }
    }

    /**
     * Checks server settings for entry keys containing bee, corp, travelnoone or gaode. For each
     * enabled matching server whose appsecurity, appkey or reservedfield1 is empty, an error is
     * shown and true is returned so the caller cancels; a disabled or missing server passes.
     * Several prefixes may match one key, and each is checked.
     */
    public static boolean validateBizInfo(String key, IFormView view) {
        boolean isCancel = false;
        Map<String, String> serevrMap = Maps.newHashMapWithExpectedSize(16);
        serevrMap.put("bee", Supplier.ZHONGXING.getValue());
        serevrMap.put("corp", Supplier.XIECHENG.getValue());
        serevrMap.put("travelnoone", Supplier.CHAILVYIHAO.getValue());
        serevrMap.put("gaode", Supplier.GAODE.getValue());
        Iterator<Map.Entry<String, String>> it = serevrMap.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String serverKey = entry.getKey();
            if (key.contains(serverKey)) {
                String number = serevrMap.get(serverKey);
                Boolean isExistsServer = isEnbleServer(number);
                if (isExistsServer) {
                    Map<String, String> paraMap = getTripServiceInfo(number);
                    if (paraMap != null && (paraMap.get("appsecurity").isEmpty() || paraMap.get("appkey").isEmpty() || paraMap.get("reservedfield1").isEmpty())) {
                        view.showErrorNotification(ResManager.loadKDString("服务商配置错误，请联系管理员。", "TripCommonUtil_3", "fi-er-business", new Object[0]));
                        isCancel = true;
                    }
                }
            }
        }

        return isCancel;
    }

    @Deprecated
    public static void pushReqbillToMQ(Object reqBill, String approveType, String syncStatus, String operationType) {
    }

    /**
     * Publishes a request-bill sync message with bill type, id, operation type, approve type and
     * sync status under fi on the fi.er.tripsync.tripReqBill.push topic.
     */
    @SdkDeprecated
    public static void pushReqbillToMQ(String billtype, Long paramBillId, String operationType, String approveType, String syncStatus) {
        Map<String, Object> msgMap = Maps.newHashMapWithExpectedSize(16);
        msgMap.put("billType", billtype);
        msgMap.put("billId", paramBillId);
        msgMap.put("operationType", operationType);
        msgMap.put("approveType", approveType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.tripReqBill.push", msgMap);
    }

    /**
     * Same message shape for daily vehicle bills, without approveType, on their own topic.
     */
    public static void pushDailyVehicleBillToMQ(String billtype, Long paramBillId, String operationType, String syncStatus) {
        Map<String, Object> msgMap = Maps.newHashMapWithExpectedSize(16);
        msgMap.put("billType", billtype);
        msgMap.put("billId", paramBillId);
        msgMap.put("operationType", operationType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.dailyvehiclebill.push", msgMap);
    }

    /**
     * Pushes daily apply bills to every enabled supplier that handles them. The bill given may be
     * an apply bill or a public reimbursement bill, whose source apply bills are found through the
     * BOTP tracker. For each enabled server and apply bill, CHAILVYIHAO and MEITUAN_NEW are pushed
     * only when the company's meeting-to-trip parameter is on, and ALIQIYEMA whenever the bill has
     * a company.
     */
    public static void pushDailyApplBill(String billType, Long paramBillId, String operationType, String syncStatus) {
        Set<String> serverSet = new HashSet();
        Supplier[] suppliers = Supplier.values();

        for (Supplier key : suppliers) {
            String server = key.name();
            // One enable query runs per Supplier constant.
            if (isEnbleServer(server)) {
                serverSet.add(server);
            }
        }

        if (serverSet.isEmpty()) {
            logger.info("商旅集成,用车申请单同步,没有启用的服务商");
        } else {
            Set<Long> applyBillIds = new HashSet();
            applyBillIds.add(paramBillId);
            if ("er_publicreimbursebill".equals(billType)) {
                Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", new Long[]{paramBillId});
                // No source bills means nothing to push.
                if (sourceBillMap == null || sourceBillMap.size() < 1) {
                    return;
                }

                // Only er_dailyapplybill sources are used; a reimbursement with other sources gets
                // null here and ends at the check below.
                applyBillIds = (Set)sourceBillMap.get("er_dailyapplybill");
            }

            if (applyBillIds != null && applyBillIds.size() >= 1) {
                DynamicObject[] applyBills = QueryServiceHelper.query("er_dailyapplybill", "id,reimbursetype,billno,company,org", new QFilter[]{new QFilter("id", "in", applyBillIds)}).toArray(new DynamicObject[0]);
                if (applyBills != null && applyBills.length != 0) {
                    Iterator serverIterator = serverSet.iterator();

                    while(serverIterator.hasNext()) {
                        String server = (String)serverIterator.next();

                        for (DynamicObject applyBill : applyBills) {
                            Object companyId = applyBill.get("company");
                            Object dept = applyBill.get("org");
                            if (companyId != null && SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(companyId))) {
                                logger.info("费用申请单同步,会议费、招待费开启商旅预订");
                                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                                String billno = applyBill.getString("billno");
                                params.put("billno", billno);
                                // syncStatus "1" creates through the er_dailyapplybill mapping
                                // with synctype "1"; "2" or "3" update through
                                // T_UpdateMeetOrEntertain with data.validStatus 2 for "2" and 1
                                // for "3".
                                if (server.equals(Supplier.CHAILVYIHAO.getValue())) {
                                    if ("1".equals(syncStatus)) {
                                        invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", syncStatus, (String)null, params);
                                    } else if ("2".equals(syncStatus) || "3".equals(syncStatus)) {
                                        params.put("data.validStatus", "3".equals(syncStatus) ? 1 : 2);
                                        invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", "2", "T_UpdateMeetOrEntertain", params);
                                    }
                                }

                                if (server.equals(Supplier.MEITUAN_NEW.getValue())) {
                                    Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                                    orgIdAndCompanyIdMap.put("orgId", ErCommonUtils.getPk(dept));
                                    orgIdAndCompanyIdMap.put("companyId", ErCommonUtils.getPk(companyId));
                                    // A form the server does not accept returns from the whole
                                    // method, so the remaining bills and servers are not pushed
                                    // either.
                                    if (!checkIsNeedBill(server, orgIdAndCompanyIdMap, "er_dailyapplybill")) {
                                        logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billno, server);
                                        return;
                                    }

                                    invoke(Supplier.MEITUAN_NEW.getValue(), "er_dailyapplybill", (String)null, (String)null, params);
                                }
                            }

                            if (companyId != null && server.equals(Supplier.ALIQIYEMA.getValue())) {
                                Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
                                String billno = applyBill.getString("billno");
                                params.put("billno", billno);
                                params.put("id", applyBill.getLong("id"));
                                Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                                orgIdAndCompanyIdMap.put("orgId", ErCommonUtils.getPk(dept));
                                orgIdAndCompanyIdMap.put("companyId", ErCommonUtils.getPk(companyId));
                                if (!checkIsNeedBill(server, orgIdAndCompanyIdMap, "er_dailyapplybill")) {
                                    logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billno, server);
                                    return;
                                }

                                // syncStatus "1" and "3" both use synctype "1", "2" uses synctype
                                // "2", and other values push nothing.
                                if ("1".equals(syncStatus) || "3".equals(syncStatus)) {
                                    invoke(Supplier.ALIQIYEMA.getValue(), "er_dailyapplybill", "1", (String)null, params);
                                } else if ("2".equals(syncStatus)) {
                                    invoke(Supplier.ALIQIYEMA.getValue(), "er_dailyapplybill", "2", (String)null, params);
                                }
                            }
                        }
                    }

                } else {
                    logger.error("费用申请单同步,费用申请单不存在" + paramBillId);
                }
            }
        }
    }

    /**
     * Chooses the pattern by string length: 23 gives yyyy-MM-dd HH:mm:ss.SSS, 19 gives yyyy-MM-dd
     * HH:mm:ss, 16 gives yyyy-MM-dd HH:mm, 10 gives yyyy-MM-dd, 7 gives yyyy-MM and 12 gives
     * yyyy-MM-dd. Any other length, null, empty text or a parse failure (logged) gives null.
     */
    @SdkDeprecated
    public static Date convertToDate(String time) {
        Date date = null;
        if (time == null || time.isEmpty()) {
            return date;
        }

        try {
            if (time.length() == 23) {
                date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).parse(time);
            }

            if (time.length() == 19) {
                date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(time);
            } else if (time.length() == 16) {
                date = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).parse(time);
            } else if (time.length() == 10) {
                date = (new SimpleDateFormat("yyyy-MM-dd")).parse(time);
            } else if (time.length() == 7) {
                date = (new SimpleDateFormat("yyyy-MM")).parse(time);
            } else if (time.length() == 12) {
                date = (new SimpleDateFormat("yyyy-MM-dd")).parse(time);
            }
        } catch (ParseException e) {
            logger.error("商旅集成,String转化成为Date失败:", e);
        }

        return date;
    }

    /**
     * Parses date_str with format and returns its epoch milliseconds as text; a parse error or bad
     * pattern is logged and gives an empty string.
     */
    public static String date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return String.valueOf(sdf.parse(date_str).getTime());
        } catch (Exception e) {
            logger.error("商旅集成,日期格式字符串转换成时间戳失败:", e);
            return "";
        }
    }

    /**
     * Adding days rolls into months and years, so adding 1 to the last day of a month gives the
     * first day of the next. A negative i moves back.
     */
    public static Date addDayByDate(Date date, int i) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, i);
        return c.getTime();
    }

    /**
     * Adds i hours; for example i = 25 moves one day and one hour forward.
     */
    public static Date addDayByHour(Date date, int i) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.HOUR_OF_DAY, i);
        return c.getTime();
    }

    /**
     * Despite its name, formats a Date as text with the given pattern; a failure is logged and
     * gives an empty string.
     */
    @SdkDeprecated
    public static String date2TimeStamp(Date date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            String re_time = sdf.format(date);
            return re_time;
        } catch (Exception e) {
            logger.error("商旅集成,日期转字符串失败:", e);
            return "";
        }
    }

    /**
     * Null or empty input gives null without parsing; a parse failure is logged and also gives
     * null.
     */
    @SdkDeprecated
    public static Date strToDate(String string, String formatStr) {
        Date date = null;
        if (!StringUtils.isNotEmpty(string)) {
            return date;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(formatStr);

            try {
                date = sdf.parse(string);
            } catch (ParseException e) {
                logger.error("商旅集成,字符串转日期失败:", e);
            }

            return date;
        }
    }

    /**
     * Locale-aware parse; a null input or pattern, or a parse failure, gives null.
     */
    @SdkDeprecated
    public static Date strToDate(String str, String pattern, Locale locale) {
        if (str != null && pattern != null) {
            try {
                return (new SimpleDateFormat(pattern, locale)).parse(str);
            } catch (ParseException e) {
                logger.error("商旅集成,字符串转日期失败:", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Moves back one month and rolls the year, so in January it yields December of the previous
     * year, formatted as yyyy-MM.
     */
    public static String getLastMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        String lastMonth = sdf.format(c.getTime());
        return lastMonth;
    }

    /**
     * Same step as getLastMonth but returns the Date, keeping the time of day; Calendar.add clamps
     * the day to the shorter month when needed.
     */
    public static Date getLastMonthDate() {
        new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        return c.getTime();
    }

    /**
     * getActualMinimum of the day field is 1, so this gives the first day of the current month as
     * yyyy-MM-dd.
     */
    public static String getMonthFirstDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat firstDay = new SimpleDateFormat("yyyy-MM-dd");
        return firstDay.format(calendar.getTime());
    }

    /**
     * Moves back a month, then sets day 1; the order keeps a clamped day from affecting the
     * result.
     */
    public static String getLastMonthFirstDay() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
    }

    /**
     * Same as getLastMonthFirstDay but relative to the given date; null gives an empty string.
     */
    public static String getLastMonthFirstDay(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
        }
    }

    /**
     * First day of the given date's month; null gives an empty string.
     */
    public static String getMonthFirstDayByDate(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
        }
    }

    /**
     * Moving back a month first clamps the day, for example from day 31 into a 30-day month, then
     * the day is set to that month's actual maximum, which follows leap years.
     */
    public static String getLastMonthLastDay(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
        }
    }

    /**
     * Last day of the given date's month as yyyy-MM-dd; null gives an empty string.
     */
    public static String getMonthLastDayByDate(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
        }
    }

    /**
     * Same result as getMonthFirstDayByDate.
     */
    public static String getMonthFirstDay(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
        }
    }

    /**
     * Last day of the date's month set to 23:59:59.999 and formatted with milliseconds; null gives
     * an empty string.
     */
    public static String getMonthLastDay(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(cal.getTime());
        }
    }

    /**
     * Last day of the previous month relative to now, as yyyy-MM-dd.
     */
    public static String getLastMonthLastDay() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return (new SimpleDateFormat("yyyy-MM-dd")).format(cal.getTime());
    }

    /**
     * First instant of the previous month: day 1 at 00:00:00.000.
     */
    public static String getLastMonthFirstDayInLongDateFormat(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(cal.getTime());
        }
    }

    /**
     * Last instant of the previous month: its last day at 23:59:59.999.
     */
    public static String getLastMonthLastDayInLongDateFormat(Date date) {
        Calendar cal = Calendar.getInstance();
        if (null == date) {
            return "";
        } else {
            cal.setTime(date);
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(cal.getTime());
        }
    }

    /**
     * The day before date at the same time of day.
     */
    public static Date getLastDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date lastDay = c.getTime();
        return lastDay;
    }

    /**
     * Sets the month field to month plus delayMonth; the lenient Calendar carries overflow into
     * the year, so month index 11 plus 2 becomes index 1 of the next year. Unlike add, the day is
     * not clamped, so day 31 moved into a 30-day month spills into the month after.
     */
    public static Date delayByMonth(Date date, int delayMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH);
        cal.set(Calendar.MONTH, month + delayMonth);
        return cal.getTime();
    }

    /**
     * Re-formats a date string from one pattern to another; empty input or a parse failure gives
     * an empty string.
     */
    public static String dateStr2DateStr(String str, String dataFormat, String dataFormat2) {
        if (StringUtils.isEmpty(str)) {
            return "";
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataFormat);
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat(dataFormat2);

            try {
                Date parse = simpleDateFormat.parse(str);
                return simpleDateFormat2.format(parse);
            } catch (ParseException e) {
                logger.error("商旅集成,日期字符串转日期字符串失败:", e);
                return "";
            }
        }
    }

    /**
     * Null, empty or the text "null" gives an empty string; a value that is not a number makes
     * Long.parseLong throw.
     */
    public static String timeStamp2DateStr(String seconds, String format) {
        if (seconds != null && !seconds.isEmpty() && !seconds.equals("null")) {
            // a 10-digit value is in seconds, convert it to milliseconds
            if (seconds.length() == 10) {
                seconds = seconds + "000";
            }

            // The pattern defaults to yyyy-MM-dd HH:mm:ss when none is given.
            if (format == null || format.isEmpty()) {
                format = "yyyy-MM-dd HH:mm:ss";
            }

            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(new Date(Long.parseLong(seconds)));
        } else {
            return "";
        }
    }

    /**
     * Formats and then parses again, so a Date comes back only when the format produces a length
     * convertToDate knows, such as the 19-character default; other formats give null.
     */
    public static Date timeStamp2Date(String seconds, String format) {
        return convertToDate(timeStamp2DateStr(seconds, format));
    }

    /**
     * Parses str with convertToDate and returns the first day of the preceding month, keeping the
     * parsed time of day.
     */
    public static Date getLastMonthFirstDayByStr(String str) {
        Date date = convertToDate(str);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * Full date-time text in yyyy-MM-dd HH:mm:ss; null gives an empty string.
     */
    @SdkDeprecated
    public static String DateToStr(Date date) {
        if (date == null) {
            return "";
        } else {
            String format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        }
    }

    /**
     * Date-only text in yyyy-MM-dd; null gives an empty string.
     */
    public static String DateToShortStr(Date date) {
        if (date == null) {
            return "";
        } else {
            String format = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        }
    }

    /**
     * Returns the static map itself, not a copy, so a caller writing to it changes every later
     * lookup.
     */
    public static Map<String, String> getStandtripsrevice() {
        return standTripSrevice;
    }

    /**
     * Enum-name to service-name lookup used by reqPush; it shares the same map with every caller.
     */
    @SdkDeprecated
    public static Map<String, String> getStandtripname() {
        return standTripName;
    }

    /**
     * Loads the er_tripsync_setting record numbered supplierName followed by _userInvoke whose
     * value is "true"; the result is non-null only when such a record exists.
     */
    public static DynamicObject checkUserSync(String supplierName) {
        QFilter qFilter = new QFilter("number", "=", supplierName + "_" + "userInvoke");
        QFilter valueQFilter = new QFilter("value", "=", "true");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_tripsync_setting", "number, value", new QFilter[]{qFilter, valueQFilter});
        return dynamicObject;
    }

    /**
     * True for null or for any date before the fixed cutoff built with LocalDate.of here.
     */
    public static boolean isInitTime(Date date) {
        return date == null || date.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1)));
    }

    /**
     * Lock key scoped to the account: account id, _fi_er_usersync_ and the supplier, e.g. the
     * account id followed by _fi_er_usersync_XIECHENG.
     */
    public static String getUserSyncLockKey(String supplier) {
        return (new StringBuilder(100)).append(CacheKeyUtil.getAcctId()).append("_fi_er_usersync_").append(supplier).toString();
    }

    /**
     * Builds the lock key for one mapping run, or null when no lock applies: params null,
     * notDeedLock true, or the mapping's function number listed in the comma-separated
     * trip_nolock_form setting. Otherwise the key joins account id, _fi_er_sync_, "tool" when
     * istool is true, type, server number, function number and mapping number. params must hold a
     * fieldmap with function and server set, as invoke provides.
     */
    public static String getSyncLockKey(Map<String, Object> params, String type) {
        String tool = "";
        if (null == params) {
            return null;
        } else if (null != params.get("notDeedLock") && (Boolean)params.getOrDefault("notDeedLock", Boolean.FALSE)) {
            return null;
        } else {
            if (null != params && null != params.get("istool") && (Boolean)params.getOrDefault("istool", Boolean.FALSE)) {
                tool = "tool";
            }

            DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");
            String function = fieldmap.getDynamicObject("function").getString("number");
            String number = fieldmap.getString("number");
            String trip_nolock_form = TripSyncConfigUtil.getTripsyncSettingByKey("trip_nolock_form");
            // Entries of the setting are compared exactly, so spaces around commas stop a match.
            if (null != trip_nolock_form && Arrays.stream(trip_nolock_form.split(",")).anyMatch((b) -> {
                return b.equals(function);
            })) {
                return null;
            } else {
                String server = fieldmap.getDynamicObject("server").getString("number");
                return (new StringBuilder(100)).append(CacheKeyUtil.getAcctId()).append("_fi_er_sync_").append(tool).append(type).append(server).append(function).append(number).toString();
            }
        }
    }

    /**
     * True when any plane, hotel, vehicle or train order carries the request bill's number as
     * oabillnum and the trip entry id as tripid. Null or zero ids, or a bill that does not exist,
     * give false; the forms are queried in turn and the first hit stops the search.
     */
    @SdkDeprecated
    public static boolean checkTripExistOrder(Long id, Long entryId) {
        if (id != null && id != 0L && entryId != null && entryId != 0L) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_tripreqbill", "billno", new QFilter[]{new QFilter("id", "=", id)});
            if (dynamicObject == null) {
                return false;
            } else {
                String billno = dynamicObject.getString("billno");
                QFilter oabillnum = new QFilter("oabillnum", "=", billno);
                QFilter tripid = new QFilter("tripid", "=", String.valueOf(entryId));
                QFilter[] qFilters = new QFilter[]{oabillnum, tripid};
                List<String> bills = Arrays.asList("er_planebill", "er_hotelbill", "er_vehiclebill", "er_trainbill");
                Iterator billIterator = bills.iterator();

                while(billIterator.hasNext()) {
                    String s = (String)billIterator.next();
                    if (QueryServiceHelper.queryOne(s, "id", qFilters) != null) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Publishes a meal application sync message with bill type, id, operation type and sync status
     * on the topic from TripSyncMqConstants.
     */
    public static void pushMealApplicationBillToMQ(String billType, Long billId, String operationType, String syncStatus) {
        Map<String, Object> msgMap = new HashMap(4);
        msgMap.put("billType", billType);
        msgMap.put("billId", billId);
        msgMap.put("operationType", operationType);
        msgMap.put("syncStatus", syncStatus);
        ErMessagePublisher.publishMessageToMq("fi", TripSyncMqConstants.MEAL_APPLICATIONBILL_PUSH, msgMap);
    }

    /**
     * Resolves a possibly dotted field path to its property. When the whole path is not a direct
     * property, the first segment is followed into its base-data, entry or multi-base-data item
     * type and the rest is resolved there; for example org.name with org a BasedataProp resolves
     * name on org's type. Any other first segment returns the direct lookup result, which is null.
     */
    public static DynamicProperty getDataTye(DynamicObjectType type, String queryfield) {
        DynamicProperty property = type.getProperty(queryfield);
        if (queryfield.contains(".") && null == property) {
            String[] parts = queryfield.split("\\.");
            String firstPart = parts[0];
            StringBuilder newfields = new StringBuilder();

            for(int i = 1; i < parts.length; ++i) {
                // The remaining segments are rejoined with a trailing dot, which the recursive
                // call strips off.
                newfields.append(parts[i]).append(".");
            }

            DynamicProperty subproperty = type.getProperty(firstPart);
            if (subproperty instanceof BasedataProp) {
                DynamicObjectType dynamicObjectType = ((BasedataProp)subproperty).getDynamicComplexPropertyType();
                return getDataTye(dynamicObjectType, newfields.substring(0, newfields.toString().length() - 1));
            } else if (subproperty instanceof EntryProp) {
                DynamicObjectType dynamicObjectType = ((EntryProp)subproperty).getDynamicCollectionItemPropertyType();
                return getDataTye(dynamicObjectType, newfields.substring(0, newfields.toString().length() - 1));
            } else if (subproperty instanceof MulBasedataProp) {
                DynamicObjectType dynamicObjectType = ((MulBasedataProp)subproperty).getDynamicCollectionItemPropertyType();
                return getDataTye(dynamicObjectType, newfields.substring(0, newfields.toString().length() - 1));
            } else {
                return property;
            }
        } else {
            return property;
        }
    }

    /**
     * Returns the field of the first active (mapstatus 1) mapping row marked as primary key.
     * mapsourcefieldext wins when set, then mapsourcefield, then maptargetfield. Null when the
     * collection is null or no active row is primary.
     */
    public static String getPkeyByMapsource(DynamicObjectCollection dynamicObjects) {
        if (null == dynamicObjects) {
            return null;
        } else {
            Iterator mappingIterator = dynamicObjects.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)mappingIterator.next();
                if ("1".equals(dynamicObject.getString("mapstatus"))) {
                    String field = "";
                    if (StringUtils.isNotEmpty(dynamicObject.getString("mapsourcefield"))) {
                        field = dynamicObject.getString("mapsourcefield");
                    } else {
                        field = dynamicObject.getString("maptargetfield");
                    }

                    if (StringUtils.isNotEmpty(dynamicObject.getString("mapsourcefieldext"))) {
                        field = dynamicObject.getString("mapsourcefieldext");
                    }

                    Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
                    if (mapprimarykey) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Folds supplier invoice types into two codes: 1, 4 and 82 become 1; 2 and 81 become 2; null
     * or anything else becomes 9999.
     */
    public static Integer dealInvoiceType(Integer invoiceType) {
        Integer[] invoice = new Integer[]{1, 2, 4, 82, 81};
        boolean allIncludeI = invoiceType != null && Arrays.asList(invoice).contains(invoiceType);
        if (!allIncludeI) {
            return 9999;
        } else {
            switch (invoiceType) {
                case 4:
                case 82:
                case 1:
                    return 1;
                case 81:
                case 2:
                    return 2;
                default:
                    return 9999;
            }
        }
    }

    /**
     * Rewrites a dotted path ending in .id to end in .fbasedataid when its first segment is a
     * multi-base-data property, e.g. users.id becomes users.fbasedataid; every other path comes
     * back unchanged.
     */
    public static String isMulBasedataProp(DynamicObjectType type, String queryfield) {
        DynamicProperty property = type.getProperty(queryfield);
        if (queryfield.contains(".") && null == property) {
            String[] parts = queryfield.split("\\.");
            String firstPart = parts[0];
            DynamicProperty subproperty = type.getProperty(firstPart);
            if (subproperty instanceof MulBasedataProp) {
                if (queryfield.endsWith(".id")) {
                    StringBuilder stringBuilder = new StringBuilder(queryfield);
                    int index = stringBuilder.lastIndexOf(".id");
                    int length = stringBuilder.length();
                    stringBuilder.replace(index, length, ".fbasedataid");
                    return stringBuilder.toString();
                }
            }
        }

        return queryfield;
    }

    /**
     * Sets lastsyncstamp on the server's first entry row for the org and saves the whole server
     * record; no matching row means nothing is saved.
     */
    public static void updateLastsyncPeopleTampByOrg(String serverNumber, Long orgId, Date syncTime) {
        DynamicObject server = BusinessDataServiceHelper.loadSingle("er_biz_info", "entryentity,entryentity.org,entryentity.lastsyncstamp", new QFilter[]{new QFilter("number", "=", serverNumber)});
        DynamicObjectCollection entryentity = server.getDynamicObjectCollection("entryentity");
        Iterator entryIterator = entryentity.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)entryIterator.next();
            if (orgId.equals(ErCommonUtils.getPk(dynamicObject.getDynamicObject("org")))) {
                dynamicObject.set("lastsyncstamp", syncTime);
                SaveServiceHelper.save(new DynamicObject[]{server});
                return;
            }
        }

    }

    /**
     * meetting and meetting_bill give "7", entertainment and entertainment_bill give "6", anything
     * else an empty string.
     */
    public static String getReimburseType(String reimbursetype) {
        if (!"meetting".equals(reimbursetype) && !"meetting_bill".equals(reimbursetype)) {
            if ("entertainment".equals(reimbursetype) || "entertainment_bill".equals(reimbursetype)) {
                return "6";
            }
        } else {
            return "7";
        }

        return "";
    }

    /**
     * Chooses the login form id from the key suffix (_car, _list, _domair, _hotel, _train) and
     * runs that server's mappings for it with the view in params; an unknown suffix leaves formid
     * empty.
     */
    public static void openFieldMappingLogin(IFormView view, String key, String server) {
        String formid = "";
        if (key.endsWith("_car")) {
            formid = "er_trip_vehiclelogin";
        }

        if (key.endsWith("_list")) {
            formid = "er_trip_orderlogin";
        }

        if (key.endsWith("_domair")) {
            formid = "er_trip_planelogin";
        }

        if (key.endsWith("_hotel")) {
            formid = "er_trip_hotellogin";
        }

        if (key.endsWith("_train")) {
            formid = "er_trip_trainlogin";
        }

        Map<String, Object> params = new HashMap(1);
        params.put("view", view);
        invoke(server, formid, (String)null, (String)null, params);
    }

    /**
     * Prunes a fastjson object in place according to filter rows. jsonMap holds the same data
     * flattened to dotted paths, with array elements written as .[n]., and each row carries field,
     * condition, value, logic and optional brackets. Keys that fail the filters mark their array
     * element for deletion; a marked element is emptied rather than removed, and a failing key
     * outside any array empties the whole object.
     */
    public static void filter(Map<String, Object> jsonMap, List<Map<String, String>> filters, JSONObject json) {
        Set<String> deletekeys = new HashSet(jsonMap.size());
        List<Map<String, String>> nobfilters = new ArrayList(filters.size());
        List<Map<String, String>> bfilters = new ArrayList(filters.size());
        // isbracket stays true between an opening and a closing bracket, so rows in between are
        // collected as bracketed.
        Boolean isbracket = Boolean.FALSE;
        Map<String, String> andMap = new HashMap(16);

        // split filters into bracketed and plain ones
        for(int z = 0; z < filters.size(); ++z) {
            Map<String, String> filter = (Map)filters.get(z);
            String leftbracket = filter.get("leftbracket");
            String rightbracket = filter.get("rightbracket");
            // seq records each row's original position; getaBoolean uses it to find the row right
            // after a closing bracket.
            filter.put("seq", z + "");
            if ("(".equals(leftbracket)) {
                bfilters.add(filter);
                isbracket = Boolean.TRUE;
                // andMap keeps the logic joining the bracket group to its neighbours: fandor is
                // the logic of the row before the opening bracket ("null" text at the start) and
                // landor the logic on the closing row ("null" at the end). Only the last group's
                // values are kept.
                andMap.put("fandor", z == 0 ? "null" : filters.get(z - 1).get("logic"));
                andMap.put("fseq", z + "");
            } else if (isbracket) {
                bfilters.add(filter);
                if (")".equals(rightbracket)) {
                    isbracket = Boolean.FALSE;
                    andMap.put("landor", z == filters.size() - 1 ? "null" : filters.get(z).get("logic"));
                    andMap.put("lseq", z + "");
                }
            } else {
                nobfilters.add(filter);
            }
        }

        Iterator jsoniterator = jsonMap.entrySet().iterator();
        Map<String, Integer> keynumMap = new HashMap(8);
        Map<String, Integer> delkeynumMap = new HashMap(8);

        while(jsoniterator.hasNext()) {
            Map.Entry<String, Object> jnext = (Map.Entry)jsoniterator.next();
            String jkey = jnext.getKey();
            // getZeroKey gives the comparison key used to match this path against filter fields.
            String zkey = JsonHelper.getZeroKey(jkey);
            Object jvalue = jnext.getValue();
            String curLastkey = jkey;
            Integer num;
            String numkey;
            // For a key like items.[2].price, curLastkey becomes items.[2]. (the element) and
            // numkey items; keynumMap counts every key seen under each array.
            if (jkey.contains("].")) {
                curLastkey = jkey.substring(0, jkey.lastIndexOf("].") + 2);
                numkey = curLastkey.substring(0, curLastkey.lastIndexOf(".["));
                numkey = numkey.substring(numkey.lastIndexOf(".") + 1);
                num = keynumMap.get(numkey) == null ? 0 : keynumMap.get(numkey);
                keynumMap.put(numkey, num + 1);
            }

            // Null values compare as empty text.
            if (null == jvalue) {
                jvalue = "";
            }

            // Keys of an element already marked are only counted, so arrays whose keys all fail
            // can be found below.
            if (deletekeys.contains(curLastkey)) {
                if (curLastkey.contains("].")) {
                    numkey = curLastkey.substring(0, curLastkey.lastIndexOf(".["));
                    numkey = numkey.substring(numkey.lastIndexOf(".") + 1);
                    num = delkeynumMap.get(numkey) == null ? 0 : delkeynumMap.get(numkey);
                    delkeynumMap.put(numkey, num + 1);
                }
            } else {
                Boolean iscondition = Boolean.TRUE;
                Set<Boolean> isconditions = new HashSet();
                // Bracketed rows are checked first; a true group joined by or on either side
                // decides the key alone, otherwise the plain rows are checked with that result
                // carried in.
                iscondition = getaBoolean(bfilters, zkey, jvalue, iscondition, isconditions, andMap);
                if (iscondition && ("or".equals(andMap.get("fandor")) || "or".equals(andMap.get("landor")))) {
                    isconditions.clear();
                } else {
                    iscondition = getaBoolean(nobfilters, zkey, jvalue, iscondition, isconditions, andMap);
                }

                // A failing key marks its element; a key outside any array marks itself, which
                // later clears the whole object.
                if (!iscondition) {
                    deletekeys.add(curLastkey);
                    if (curLastkey.contains("].")) {
                        numkey = curLastkey.substring(0, curLastkey.lastIndexOf(".["));
                        numkey = numkey.substring(numkey.lastIndexOf(".") + 1);
                        num = delkeynumMap.get(numkey) == null ? 0 : delkeynumMap.get(numkey);
                        delkeynumMap.put(numkey, num + 1);
                    }
                }
            }
        }

        // drop whole arrays whose every element is deleted
        Iterator delIterator = delkeynumMap.entrySet().iterator();

        while(delIterator.hasNext()) {
            Map.Entry<String, Integer> next = (Map.Entry)delIterator.next();
            String key = next.getKey();
            Integer value = next.getValue();
            // The counts are of keys, not elements, so an array is dropped only when every key
            // under it was marked; e.g. three keys seen under items and three counted as deleted
            // add items itself.
            if (keynumMap.get(key).equals(value)) {
                deletekeys.add(key);
            }
        }

        Long start = System.currentTimeMillis();
        // Keys are handled in reverse text order, so items.[2]. comes before items.[1]. and an
        // array name after its elements.
        TreeSet<String> sortedSet = new TreeSet<>((o1, o2) -> {
            return o2.compareTo(o1);
        });
        sortedSet.addAll(deletekeys);
        Iterator deleteIterator = sortedSet.iterator();

        while(deleteIterator.hasNext()) {
            String deletekey = (String)deleteIterator.next();
            Object ob = json;
            String[] keyarr = deletekey.split("\\.");
            // A key without an index means an array or top-level key failed, so the whole object
            // is cleared and the method returns.
            if (!deletekey.contains("]")) {
                json.clear();
                return;
            }

            // lasterarrkey is the name of the innermost array in the key; e.g. a.[0].b.[1]. gives
            // b.
            String lasterarrkey = deletekey.substring(0, deletekey.lastIndexOf(".["));
            lasterarrkey = lasterarrkey.substring(lasterarrkey.lastIndexOf(".") + 1);
            Boolean islastkey = Boolean.FALSE;

            for(int i = 0; i < keyarr.length; ++i) {
                String s = keyarr[i];
                if (s.contains("]")) {
                    String z = s.replaceAll("\\[", "");
                    z = z.replaceAll("]", "");
                    // On reaching the innermost array, the indexed element object is cleared in
                    // place, which keeps the indices of its siblings valid for later keys.
                    if (islastkey) {
                        ((JSONObject)((JSONArray)ob).get(Integer.parseInt(z))).clear();
                    } else {
                        ob = ((JSONArray)ob).get(Integer.parseInt(z));
                    }
                } else if (ob instanceof JSONObject) {
                    // Walking into the named property; islastkey turns true once the innermost
                    // array's name is reached.
                    islastkey = s.equals(lasterarrkey);
                    ob = ((JSONObject)ob).get(s);
                } else if (ob instanceof JSONArray) {
                    islastkey = s.equals(lasterarrkey);
                }
            }
        }
    }

    /**
     * Evaluates the rows in bfilters whose normalised field matches zkey and adds each result to
     * isconditions. The joining logic is the previous row's logic, or for the first plain row
     * after a bracket group the group's landor. With or, true returns as soon as any result is
     * true; with and, the result is true only when no false has been seen, and the set is cleared
     * after a true. A key that matches no row keeps the iscondition passed in.
     */
    public static Boolean getaBoolean(List<Map<String, String>> bfilters, String zkey, Object jvalue, Boolean iscondition, Set<Boolean> isconditions, Map<String, String> andMap) {
        Boolean isBracket = Boolean.FALSE;

        for(int i = 0; i < bfilters.size(); ++i) {
            Map<String, String> filter = (Map)bfilters.get(i);
            String field = filter.get("field");
            String fvalue = filter.get("value");
            String seq = filter.get("seq");
            String filtercondition = filter.get("condition");
            String filterleftbracket = filter.get("leftbracket");
            String filterlogic = filter.get("logic");
            String zfield = JsonHelper.getZeroKey(field);
            if (zfield.equals(zkey)) {
                iscondition = getIscondition(jvalue, iscondition, fvalue, filtercondition);
                String logic = filterlogic;
                if ("(".equals(filterleftbracket)) {
                    isBracket = Boolean.TRUE;
                }

                if (isBracket) {
                    if (i != 0) {
                        logic = (String)((Map)bfilters.get(i - 1)).get("logic");
                    }
                } else if (null != andMap.get("lseq") && !andMap.get("lseq").trim().isEmpty() && Integer.parseInt(seq) - Integer.parseInt(andMap.get("lseq")) == 1) {
                    logic = andMap.get("landor");
                } else if (i != 0) {
                    logic = (String)((Map)bfilters.get(i - 1)).get("logic");
                }

                andMap.put("andor", filterlogic);
                isconditions.add(iscondition);
                if ("or".equals(logic)) {
                    iscondition = isconditions.contains(Boolean.TRUE);
                    if (iscondition) {
                        return iscondition;
                    }
                } else {
                    iscondition = !isconditions.contains(Boolean.FALSE);
                    if (iscondition) {
                        isconditions.clear();
                    }
                }
            }
        }

        return iscondition;
    }

    /**
     * Compares a JSON value with a filter value. No condition means text equality; > and < compare
     * Dates against fvalue parsed as yyyy-MM-dd HH:mm:ss and other values as BigDecimal, so 12.5 >
     * 10 is true; in tests membership in a comma list (B in A,B is true); is null and is not null
     * test for blank text. An unknown condition returns iscondition unchanged.
     */
    public static Boolean getIscondition(Object jvalue, Boolean iscondition, String fvalue, String filtercondition) {
        if (null == filtercondition) {
            iscondition = jvalue.toString().equals(fvalue);
        } else {
            switch(filtercondition) {
                case "=":
                    iscondition = jvalue.toString().equals(fvalue);
                    break;
                case ">":
                    if (jvalue instanceof Date) {
                        iscondition = ((Date)jvalue).after(strToDate(fvalue, "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        // Non-numeric text on either side makes BigDecimal throw
                        // NumberFormatException.
                        iscondition = (new BigDecimal(jvalue.toString())).compareTo(new BigDecimal(fvalue)) > 0;
                    }
                    break;
                case "<":
                    if (jvalue instanceof Date) {
                        iscondition = ((Date)jvalue).before(strToDate(fvalue, "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        iscondition = (new BigDecimal(jvalue.toString())).compareTo(new BigDecimal(fvalue)) < 0;
                    }
                    break;
                case "!=":
                    iscondition = !jvalue.toString().equals(fvalue);
                    break;
                case "in":
                    // List members are compared exactly, so spaces after commas stop a match.
                    iscondition = Arrays.asList(fvalue.split(",")).contains(jvalue.toString());
                    break;
                case "is null":
                    iscondition = jvalue.toString().trim().isEmpty();
                    break;
                case "is not null":
                    iscondition = !jvalue.toString().trim().isEmpty();
                    break;
                default:
                    break;
            }
        }

        return iscondition;
    }

    /**
     * True when an enabled server exists among the custom servers, meaning numbers that match no
     * Supplier value, plus the fixed list of built-in numbers.
     */
    @SdkDeprecated
    public static Boolean reqBookIsEnableServer(boolean isPc) {
        QFilter qA = new QFilter("enable", "=", "1");
        List<String> stdServers = (List)Arrays.stream(Supplier.values()).map(Supplier::getValue).collect(Collectors.toList());
        Map<Object, DynamicObject> allServers = BusinessDataServiceHelper.loadFromCache("er_biz_info", "number", new QFilter[]{qA});
        List<String> serverNumbes = (List)allServers.values().stream().map((v) -> {
            return v.getString("number");
        }).collect(Collectors.toList());
        // Removing the standard values first leaves only custom numbers before the fixed list is
        // added back.
        serverNumbes.removeAll(stdServers);
        QFilter qb = null;
        if (!isPc) {
            serverNumbes.addAll(Arrays.asList("CHAILVYIHAO", "ZHONGXING", "XIECHENG", "DIDI", "TONGCHENG", "ALI", "QICHENG", "FANJIA", "MEIYA", "TripBiz", "MEITUAN_NEW", "CHENGXI"));
            qb = new QFilter("number", "in", serverNumbes);
        } else {
            serverNumbes.addAll(Arrays.asList("CHAILVYIHAO", "DIDI", "ZHONGXING", "XIECHENG", "TONGCHENG", "ALI", "QICHENG", "FANJIA", "MEIYA", "TripBiz", "MEITUAN_NEW", "CHENGXI"));
            qb = new QFilter("number", "in", serverNumbes);
        }

        QFilter[] qFilters = new QFilter[]{qA, qb};
        return reqBtnIsVisible(qFilters);
    }

    /**
     * True when any server record matches all the given filters.
     */
    public static Boolean reqBtnIsVisible(QFilter[] qFilters) {
        return QueryServiceHelper.exists("er_biz_info", qFilters);
    }

    /**
     * Pushes the trip budget after a request push, only for XIECHENG or CHENGXI with status "1".
     * The budget mapping depends on server and form, with the _INTER code for the international
     * request form. A successful mapping ends the work; otherwise XIECHENG falls back to
     * CTripService.budgetPush when the Ctrip_budget_interface setting is on.
     */
    public static void tripBudgetPush(Object billId, String billno, String server, String status) {
        if (server.equals(Supplier.XIECHENG.name()) || Supplier.CHENGXI.name().equals(server)) {
            if ("1".equals(status)) {
                // Waits ten seconds before pushing; an interrupt only logs and the push continues.
                try {
                    Thread.sleep(10000L);
                } catch (KDBizException | InterruptedException e) {
                    logger.info("预算落地，按携程要求延迟20s");
                }

                ActionLocalCache localCache = ActionLocalCache.get();
                // The request form comes from SyncReq.billType, set earlier by reqBillPush.
                String reqformid = (String)localCache.getDefaultIfNull("SyncReq.billType", "er_tripreqbill");
                Map<String, Object> params = new HashMap();
                params.put("billno", billno);
                params.put("id", billId);
                String fieldmappingnumber = "";
                if (Supplier.XIECHENG.getValue().equals(server)) {
                    fieldmappingnumber = TripMappingNumber.C_BUDGET.getCode();
                    if (reqformid.equals("er_tripreqbill_inter")) {
                        fieldmappingnumber = TripMappingNumber.C_BUDGET_INTER.getCode();
                    }
                } else if (Supplier.CHENGXI.getValue().equals(server)) {
                    fieldmappingnumber = TripMappingNumber.CX_BUDGET.getCode();
                    if (reqformid.equals("er_tripreqbill_inter")) {
                        fieldmappingnumber = TripMappingNumber.CX_BUDGET_INTER.getCode();
                    }
                }

                Object list = invoke(server, reqformid, (String)null, fieldmappingnumber, params);
                // A non-null result means the first mapping reported success.
                JSONObject result = checkMappingInvokeResult(list);
                if (result != null) {
                    return;
                }

                if (!Supplier.XIECHENG.getValue().equals(server)) {
                    return;
                }

                // The service fallback is controlled by a sync setting and runs only for XIECHENG.
                boolean isEnable = TripSyncConfigUtil.getBoolean("Ctrip_budget_interface");
                if (!isEnable) {
                    return;
                }

                ITripService cTripService = TripServiceFactory.getTripService("CTripService");
                cTripService.budgetPush(billId, status);
            }

        }
    }

    /**
     * Returns the first result as a JSONObject when it reports success, else null; input that is
     * not a list also gives null. Only the first mapping's result counts.
     */
    public static JSONObject checkMappingInvokeResult(Object list) {
        if (!(list instanceof List)) {
            return null;
        } else {
            List<Map<String, Object>> ls = (List)list;
            Map<String, Object> result = (Map)ls.get(0);
            return result != null && (Boolean)result.getOrDefault("success", Boolean.FALSE) ? new JSONObject(result) : null;
        }
    }

    /**
     * Reads the success flag of a result map through fastjson.
     */
    public static boolean checkCTripReqResult(Map<String, Object> result) {
        JSONObject jsonObject = new JSONObject(result);
        return jsonObject.getBoolean("success");
    }

    /**
     * Prefixes the trace id with the current mapping number when params carries a fieldmap;
     * mapping number N and trace id t give Nt, otherwise t alone.
     */
    public static String getTraceidIndex(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject fieldmapping = getFieldmap(map, tripSyncLogParam);
        if (null != fieldmapping && null != fieldmapping.getString("number")) {
            String index = fieldmapping.getString("number") + tripSyncLogParam.getTraceid();
            return index;
        } else {
            return tripSyncLogParam.getTraceid();
        }
    }

    /**
     * Reads the fieldmap that invoke put into map.params; null when either level is missing.
     */
    public static DynamicObject getFieldmap(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (!map.containsKey("params")) {
            return null;
        } else {
            Object paramsob = map.get("params");
            Map<String, Object> params = (Map)paramsob;
            if (!map.containsKey("params")) {
                return null;
            } else if (!params.containsKey("fieldmap")) {
                return null;
            } else {
                DynamicObject fieldmapping = (DynamicObject)params.get("fieldmap");
                return null == fieldmapping ? null : fieldmapping;
            }
        }
    }

    /**
     * Cuts each order number at its first hyphen, e.g. 12345-1 becomes 12345; numbers without a
     * hyphen pass through, and values equal after cutting collapse into one.
     */
    public static Set<String> getOrderNums(Set<String> orderBills) {
        Iterator<String> iterator = orderBills.iterator();
        Set<String> orderNumSet = Sets.newHashSetWithExpectedSize(16);

        while(iterator.hasNext()) {
            String ordernum = iterator.next();
            int i = ordernum.indexOf("-");
            if (ordernum.contains("-")) {
                String newOrderNum = ordernum.substring(0, i);
                orderNumSet.add(newOrderNum);
            } else {
                orderNumSet.add(ordernum);
            }
        }

        return orderNumSet;
    }

    /**
     * Returns the comma-separated product codes the server may book for this form. The default is
     * 1,2,3,4,5,6 for request forms, 6 for daily vehicle bills, 7 for daily apply bills and empty
     * otherwise. syncapplybilltype 1 returns the default, 2 uses only the first
     * applybilltypeentity row, and any other type matches rows by org and then by company, falling
     * back to the default. Any exception, including a missing server record, returns the default.
     */
    public static String getBookAbleProducts(String serverNum, Map<String, Long> orgIdAndCompanyIdMap, String formId) {
        String defaultValue = "";
        if ("er_tripreqbill".equals(formId) || "er_tripreqbill_inter".equals(formId)) {
            defaultValue = "1,2,3,4,5,6";
        }

        if ("er_dailyvehiclebill".equals(formId)) {
            defaultValue = "6";
        }

        if ("er_dailyapplybill".equals(formId)) {
            defaultValue = "7";
        }

        try {
            DynamicObject serverData = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "syncapplybilltype,id,applybilltypeentity.applybillorg,applybilltypeentity.applybilltype,applybilltypeentity.bookproducts", new QFilter[]{new QFilter("number", "=", serverNum)});
            int applyBillType = serverData.getInt("syncapplybilltype");
            if (applyBillType == 1) {
                return defaultValue;
            } else {
                DynamicObjectCollection entity = serverData.getDynamicObjectCollection("applybilltypeentity");
                if (applyBillType == 2) {
                    if (CollectionUtils.isEmpty(entity)) {
                        return "";
                    } else {
                        DynamicObject dynamicObject = entity.get(0);
                        // checkFormId is true when the first row does not list this form, giving
                        // an empty result; when listed with bookproducts 1,,3 the result is 1,3.
                        return checkFormId(formId, entity) ? "" : dealResult(dynamicObject.getString("bookproducts"));
                    }
                } else if (CollectionUtils.isEmpty(entity)) {
                    // No rows, an empty id map or two null ids give an empty string here rather
                    // than the default.
                    return "";
                } else if (orgIdAndCompanyIdMap.isEmpty()) {
                    return "";
                } else {
                    Long orgId = orgIdAndCompanyIdMap.get("orgId");
                    Long companyId = orgIdAndCompanyIdMap.get("companyId");
                    if (orgId == null && companyId == null) {
                        return "";
                    } else {
                        Boolean orgIsNull = Boolean.FALSE;
                        if (orgId == null) {
                            orgIsNull = Boolean.TRUE;
                        }

                        // fitOrgList is shared by the org and company passes, so a row matched by
                        // org is reused by the company pass.
                        List<DynamicObject> fitOrgList = Lists.newArrayListWithCapacity(16);
                        String reslut;
                        if (!orgIsNull) {
                            reslut = getResult(formId, entity, orgId, fitOrgList);
                            if (!StringUtils.isEmpty(reslut)) {
                                return reslut;
                            }
                        }

                        reslut = getResult(formId, entity, companyId, fitOrgList);
                        // A null or empty company result falls back to the default.
                        return !StringUtils.isNotEmpty(reslut) ? defaultValue : reslut;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("获取可预订产品类型失败", e);
            return defaultValue;
        }
    }

    /**
     * Finds the first row whose applybilltype ids include the form and whose applybillorg orgs
     * include the id, adds it to fitOrgList and returns its cleaned bookproducts; null when
     * fitOrgList stays empty.
     */
    private static String getResult(String formId, DynamicObjectCollection entity, Long id, List<DynamicObject> fitOrgList) {
        Iterator entryIterator = entity.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)entryIterator.next();
            DynamicObjectCollection orgCollection = dynamicObject.getDynamicObjectCollection("applybillorg");
            if (!orgCollection.isEmpty()) {
                DynamicObjectCollection applyBillTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
                if (!applyBillTypeCollection.isEmpty()) {
                    List<String> formIds = (List)applyBillTypeCollection.stream().filter((obj) -> {
                        return obj != null && obj.get("fbasedataid_id") != null;
                    }).map((obj) -> {
                        return obj.get("fbasedataid_id").toString();
                    }).collect(Collectors.toList());
                    if (formIds.contains(formId)) {
                        List<DynamicObject> orgFitResult = Lists.newArrayList();
                        orgFitResult = (List)orgCollection.stream().filter((org) -> {
                            return org != null && org.get("fbasedataid") != null && id.equals(ErCommonUtils.getPk(org.get("fbasedataid")));
                        }).collect(Collectors.toList());
                        if (!orgFitResult.isEmpty()) {
                            fitOrgList.add(dynamicObject);
                            break;
                        }
                    }
                }
            }
        }

        if (CollectionUtils.isNotEmpty(fitOrgList)) {
            DynamicObject dynamicObject1 = fitOrgList.get(0);
            return dealResult(dynamicObject1.getString("bookproducts"));
        }

        return null;
    }

    /**
     * Drops empty segments, e.g. 1,,3, becomes 1,3; null or empty text gives an empty string.
     */
    private static String dealResult(String products) {
        if (StringUtils.isEmpty(products)) {
            return "";
        } else {
            String[] productsArr = products.split(",");
            List<String> list = (List)Arrays.stream(productsArr).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            return String.join(",", list);
        }
    }

    /**
     * Decides whether a bill of this form should sync to the server under its apply-bill settings.
     * Type 1 always syncs, type 2 syncs when the first row lists the form, and type 3 checks the
     * org and, when no row matches it with the form, the company. Missing ids, unknown types and
     * any exception (logged) default to syncing.
     */
    public static boolean checkIsNeedBill(String serverNum, Map<String, Long> orgIdAndCompanyIdMap, String formId) {
        try {
            if (orgIdAndCompanyIdMap != null && !orgIdAndCompanyIdMap.isEmpty()) {
                DynamicObject serverData = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "syncapplybilltype,id,applybilltypeentity.applybillorg,applybilltypeentity.applybilltype,applybilltypeentity.bookproducts", new QFilter[]{new QFilter("number", "=", serverNum)});
                int applyBillType = serverData.getInt("syncapplybilltype");
                if (applyBillType == 1) {
                    return Boolean.TRUE;
                } else {
                    DynamicObjectCollection entity = serverData.getDynamicObjectCollection("applybilltypeentity");
                    if (applyBillType == 2) {
                        if (CollectionUtils.isEmpty(entity)) {
                            return Boolean.FALSE;
                        } else {
                            return checkFormId(formId, entity) ? Boolean.FALSE : Boolean.TRUE;
                        }
                    } else {
                        if (applyBillType == 3) {
                            Long orgId = orgIdAndCompanyIdMap.get("orgId");
                            Long companyId = orgIdAndCompanyIdMap.get("companyId");
                            if (orgId == null && companyId == null) {
                                return Boolean.TRUE;
                            }

                            Boolean orgIsNull = Boolean.FALSE;
                            if (orgId == null) {
                                orgIsNull = Boolean.TRUE;
                            }

                            if (!orgIsNull) {
                                // getBooleanResult sets org and form together, so a true org means
                                // the form matched as well and true is returned.
                                Map<String, Boolean> resultMap = getBooleanResult(formId, entity, orgId);
                                if (resultMap.get("org")) {
                                    return resultMap.get("form");
                                }
                            }

                            Map<String, Boolean> res = getBooleanResult(formId, entity, companyId);
                            return res.get("form");
                        }

                        return Boolean.TRUE;
                    }
                }
            } else {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            logger.error("判断申请单是否需要同步 错误", e);
            return Boolean.TRUE;
        }
    }

    /**
     * Scans for a row whose org list contains orgId and whose form list contains formId; both
     * flags become true only for such a row, so a row matching the org but not the form leaves
     * both false.
     */
    private static Map<String, Boolean> getBooleanResult(String formId, DynamicObjectCollection entity, Long orgId) {
        boolean isOrg = false;
        boolean isFormId = false;
        Iterator entryIterator = entity.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)entryIterator.next();
            DynamicObjectCollection orgCollection = dynamicObject.getDynamicObjectCollection("applybillorg");
            if (!orgCollection.isEmpty()) {
                DynamicObjectCollection applyBillTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
                if (!applyBillTypeCollection.isEmpty()) {
                    List<DynamicObject> orgFitResult = Lists.newArrayList();
                    orgFitResult = (List)orgCollection.stream().filter((org) -> {
                        return org != null && org.get("fbasedataid") != null && orgId.equals(ErCommonUtils.getPk(org.get("fbasedataid")));
                    }).collect(Collectors.toList());
                    if (!orgFitResult.isEmpty()) {
                        List<String> formIds = (List)applyBillTypeCollection.stream().filter((obj) -> {
                            return obj != null && obj.get("fbasedataid_id") != null;
                        }).map((obj) -> {
                            return obj.get("fbasedataid_id").toString();
                        }).collect(Collectors.toList());
                        if (formIds.contains(formId)) {
                            isOrg = true;
                            isFormId = true;
                            break;
                        }
                    }
                }
            }
        }

        Map<String, Boolean> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("org", isOrg);
        resultMap.put("form", isFormId);
        return resultMap;
    }

    /**
     * True when the first row lists no forms or does not list formId; callers treat true as
     * excluded.
     */
    private static boolean checkFormId(String formId, DynamicObjectCollection entity) {
        DynamicObject dynamicObject = entity.get(0);
        DynamicObjectCollection applyBillTypeCollection = dynamicObject.getDynamicObjectCollection("applybilltype");
        if (applyBillTypeCollection.isEmpty()) {
            return Boolean.TRUE;
        } else {
            List<String> formIds = (List)applyBillTypeCollection.stream().filter((obj) -> {
                return obj != null && obj.get("fbasedataid_id") != null;
            }).map((obj) -> {
                return obj.get("fbasedataid_id").toString();
            }).collect(Collectors.toList());
            return !formIds.contains(formId) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    /**
     * Builds the sign base string: removes sign from the caller's map, sorts the rest by key, and
     * joins them as key=value with &, null values as empty and empty keys skipped. For example
     * {b=2, a=1, sign=x} gives a=1&b=2, and the caller's map loses its sign entry.
     */
    public static String genSign(Map<String, Object> params) {
        params.remove("sign");
        StringBuilder buf = new StringBuilder();

        try {
            List<Map.Entry<String, Object>> infoIds = new ArrayList(params.entrySet());
            // sort parameters by key before joining
            Collections.sort(infoIds, new Comparator<Map.Entry<String, Object>>() {
                public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                    return o1.getKey().compareTo(o2.getKey());
                }
            });

            for(int i = 0; i < infoIds.size(); ++i) {
                Map.Entry<String, Object> item = (Map.Entry)infoIds.get(i);
                if (item.getKey() != null && !item.getKey().isEmpty()) {
                    String key = item.getKey();
                    String val = item.getValue() == null ? "" : item.getValue().toString();
                    if (buf.toString().isEmpty()) {
                        buf.append(key).append("=").append(val);
                    } else {
                        buf.append("&").append(key).append("=").append(val);
                    }
                }
            }

            logger.info("商旅推送:生成签名前字符串：{}", buf.toString());
        } catch (TripException e) {
            // The caught error is formatted into the localized message and rethrown as
            // KDBizException.
            throw new KDBizException(String.format(ResManager.loadKDString("商旅集成,获取签名失败:%s", "TripCommonUtil_03", "fi-er-business", new Object[0]), e));
        }

        return buf.toString();
    }

    /**
     * Opens the er_booknavigation mobile form as a bottom modal for the bill, passing custParaMap
     * with applyBillId added and a close callback named callBackName on callBackClass. It shows a
     * message instead when no server is enabled or when every flag is false, and an error when
     * custParaMap is null.
     */
    public static void showTripBookView(IFormView view, Long billId, Map<String, Object> custParaMap, String callBackClass) {
        boolean isExistEnbleServer = getEnbleServer();
        Set<Boolean> trialTripBusniessOrgSet = getTrialTripBusniessOrgSet();
        if (!isExistEnbleServer) {
            view.showMessage(ResManager.loadKDString("敬请期待", "TripReqList_5", "fi-er-formplugin", new Object[0]));
        } else if (trialTripBusniessOrgSet != null && trialTripBusniessOrgSet.size() == 1 && trialTripBusniessOrgSet.contains(false)) {
            view.showMessage(ResManager.loadKDString("暂未开通商旅预订试点功能，敬请期待。", "TripReqList_8", "fi-er-formplugin", new Object[0]));
        } else {
            if (custParaMap == null) {
                view.showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误。", "TripReqList_6", "fi-er-formplugin", new Object[0]));
            } else {
                custParaMap.put("applyBillId", billId);
                Map<String, Object> para = new HashMap();
                para.put("formId", "er_booknavigation");
                MobileFormShowParameter showParameter = (MobileFormShowParameter)FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setPosition(MobileFormPosition.Bottom);
                showParameter.setCustomParams(custParaMap);
                CloseCallBack closeCallBack = new CloseCallBack(callBackClass, "callBackName");
                showParameter.setCloseCallBack(closeCallBack);
                view.showForm(showParameter);
            }

        }
    }
}
