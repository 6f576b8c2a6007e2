/*
 * Decides which travel suppliers the current user still has to authorize, opens a reminder form
 * for them, and syncs the user and their latest applications to suppliers after authorization.
 * Supplier configuration (er_biz_info), grant records (er_trip_usergrant) and trial settings
 * (er_trialorg) are all read through the cache-backed BusinessDataServiceHelper loaders.
 * judgeTrial narrows the enabled suppliers to those the trial rules allow, and judgeIsOpenPage
 * compares that set with the user's grant records to decide whether the reminder page must open.
 * After a grant, syncData walks the grant records: it pushes the user to each supplier, checks the
 * supplier-specific reply, and only on success pushes the newest travel, international travel or
 * vehicle application. Two 7000 ms and 70000 ms sleeps separate user sync from bill sync.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.sdk.annotation.SdkDeprecated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 差旅授权用户
 */
@SuppressWarnings("all")
public class TripUserGrantUtils {

    /**
     * Columns loaded for every grant-record query; callers read grantservers from the returned
     * objects, so it must stay in this list.
     */
    private static final String SELECT_PROPS = "grantuserno,grantusername,grantservers,grant,grantcontent,granttime,grantip,grantmodel,billstatus,grantuser";

    private static final Log logger = LogFactory.getLog(TripUserGrantUtils.class);

    /**
     * Maps each trial function code checked in er_trialorg to the supplier number it unlocks;
     * judgeTrial turns allowed function codes back into supplier numbers through this map.
     */
    private static final Map<String, String> trialMap;

    private static final String[] userNewTripServers;

    private static final Logger log = LoggerFactory.getLogger(TripUserGrantUtils.class);

    static {
        userNewTripServers = new String[]{Supplier.GAODE.name(), Supplier.TONGCHENG.name(), Supplier.ALI.name(), Supplier.QICHENG.name(), Supplier.MEITUAN_NEW.name(), Supplier.MEIYA.name(), Supplier.FANJIA.name(), Supplier.ALIQIYEMA.name()};
        // Sized for 8 entries, though 14 are put below; the map grows as needed, so this only
        // affects initial capacity.
        trialMap = Maps.newHashMapWithExpectedSize(8);
        trialMap.put("corp_usergrant", Supplier.XIECHENG.name());
        trialMap.put("didi_usergrant", Supplier.DIDI.name());
        trialMap.put("travelnoone_usergrant", Supplier.CHAILVYIHAO.name());
        trialMap.put("meituan_usergrant", Supplier.MEITUAN.name());
        trialMap.put("gaode_usergrant", Supplier.GAODE.name());
        trialMap.put("dtg_usergrant", Supplier.TONGCHENG.name());
        trialMap.put("ali_usergrant", Supplier.ALI.name());
        trialMap.put("qicheng_usergrant", Supplier.QICHENG.name());
        trialMap.put("meiya_usergrant", Supplier.MEIYA.name());
        trialMap.put("mt_usergrant", Supplier.MEITUAN_NEW.name());
        trialMap.put("fj_usergrant", Supplier.FANJIA.name());
        trialMap.put("qym_usergrant", Supplier.ALIQIYEMA.name());
        trialMap.put("tripbiz_usergrant", Supplier.TRIPBIZ.getValue());
        trialMap.put("cx_usergrant",Supplier.CHENGXI.getValue());
    }

    /**
     * 查询用户的授权服务商信息
     *
     * @param userNos
     * @return
     */
    public static DynamicObjectCollection queryUserGrantInfos(List<String> userNos) {
        // Only active grants (grant = "1") are returned, so a revoked grant counts as not
        // authorized for the listed user numbers.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("grantuserno","in", userNos),
                new QFilter("grant", "=", "1")
        };
        return queryUserGrantInfosCach(qFilters);
    }

    /**
     * Flattens the id-keyed cache map into a new collection; an empty result yields an empty
     * collection rather than null, so callers can use isEmpty checks directly.
     */
    private static DynamicObjectCollection queryUserGrantInfosCach(QFilter[] qFilters) {
        Map<Object, DynamicObject> userGrantInfosCachMap = BusinessDataServiceHelper.loadFromCache(
                "er_trip_usergrant",
                SELECT_PROPS,
                qFilters);
        // A fresh collection is built instead of exposing the cache map's values, so callers may
        // add or remove entries without touching the cached map.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if(userGrantInfosCachMap.isEmpty()){
            return dynamicObjects;
        }
        Set<Map.Entry<Object, DynamicObject>> entries = userGrantInfosCachMap.entrySet();
        for(Map.Entry<Object, DynamicObject> entry:entries){
            dynamicObjects.add(entry.getValue());
        }
        return dynamicObjects;
    }

    /**
     * 通过服务商编码查询授权信息
     *
     * @param serverNumbers
     * @return
     */
    public static DynamicObjectCollection queryUserGrantInfosByServer(List<String> serverNumbers) {
        // Same active-grant rule as the per-user query, but selects every user's grant for the
        // given supplier numbers.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("grantservers","in", serverNumbers),
                new QFilter("grant", "=", "1")
        };
        return queryUserGrantInfosCach(qFilters);
    }

    /**
     * 判断该用户是否需要跳转同步,是否被取消授权
     *
     * @param enables 启用的服务商
     * @return
     */
    public static boolean judgeIsOpenPage(DynamicObjectCollection enables) {

        // Trial filtering comes first: a supplier the trial rules exclude is dropped before any
        // grant check, so it never triggers the reminder page.
        List<DynamicObject> newEnables = judgeTrial(enables);

        if(CollectionUtils.isEmpty(newEnables)){
            return Boolean.FALSE;
        }

        //判断当前是否有服务商开启重新授权
        long auth = newEnables.stream()
                .filter(dynamicObject -> dynamicObject.getBoolean("authorizresyncuser"))
                .count();

        if (auth == 0) {
            return false;
        }

        //获取当前用户所有的授权记录
        DynamicObjectCollection dynamicObjects = queryUserGrantInfos(Collections.singletonList(getCurrentUserNo()));
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return Boolean.TRUE;
        }

        // enables cannot be empty here because newEnables was derived from it and is non-empty;
        // the check only guards the set work below.
        if (CollectionUtils.isEmpty(enables)) {
            return Boolean.FALSE;
        }

        //获取已经授权的服务商
        Set<String> grantServers = dynamicObjects.stream()
                .map(dynamicObject -> dynamicObject.getString("grantservers"))
                .collect(Collectors.toSet());

        //过滤掉不启用的服务商
        Set<String> servers = newEnables.stream()
                .map(dynamicObject -> dynamicObject.getString("number"))
                .collect(Collectors.toSet());

        //未授权服务商
        servers.removeAll(grantServers);

        if (CollectionUtils.isEmpty(servers)) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * 试用授权
     * @param enables
     * @return
     */
    public static List<DynamicObject> judgeTrial(DynamicObjectCollection enables){
        // Takes supplier numbers from enables and keeps those whose trial function is disabled,
        // permitted for the current user, or has no er_trialorg record. Example: corp_usergrant
        // has a disabled record, gaode_usergrant has none, and ali_usergrant is enabled but not
        // permitted; then XIECHENG and GAODE are kept and ALI is dropped.
        Map<String, String> tmpMap = trialMap;
        // A mutable copy of the function codes; it shrinks in two steps, first by disabled
        // functions and then by functions that have any record.
        List<String> trialList = new ArrayList<>(tmpMap.keySet());
        QFilter trialFilter = new QFilter("function", "in",trialList);
        List<String> serverNameList = Lists.newArrayListWithCapacity(3);
        QFilter[] qFilters = new QFilter[]{
                trialFilter
        };
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "er_trialorg",
                "id,function, trialstyle, entryentity.trialorg,enable",
                qFilters);

        Set<Map.Entry<Object, DynamicObject>> functionMap = dynamicObjectMap.entrySet();
        // Every function code that has an er_trialorg record, whether enabled or not; used below
        // to find codes with no record.
        Set<String> function = functionMap.stream().map(en -> en.getValue().getString("function")).collect(Collectors.toSet());
        for (Map.Entry<Object, DynamicObject> entry : functionMap) {
            DynamicObject value = entry.getValue();
            // A disabled trial record means no trial restriction applies, so its supplier is
            // allowed outright and the code is taken off the list sent for a permission check.
            if(!value.getBoolean("enable")){
                //禁用状态
                trialList.remove(value.getString("function"));
                //这些不用处理,可以正常启用
                String serverName = tmpMap.get(value.getString("function"));
                serverNameList.add(serverName);
            }
        }
        // Permission is checked for the remaining codes, which are enabled records plus codes
        // without any record, for the current user id.
        Map<String, Boolean> permissionMap = TrialOrgServiceHelper.functionPermissionToUseNew(
                Long.valueOf(RequestContext.get().getCurrUserId()),
                trialList,
                false
        );
        Set<Map.Entry<String, Boolean>> entries = permissionMap.entrySet();
        for (Map.Entry<String, Boolean> entry : entries) {
            String key = entry.getKey();
            Boolean permit = entry.getValue();
            // Only codes reported true are allowed here; a false or absent entry adds nothing.
            if(permit){
                //试用,正常显示
                String serverName = tmpMap.get(key);
                serverNameList.add(serverName);
            }
        }
        // Runs after the permission call, so that call still saw codes without records; what is
        // left now are codes with no er_trialorg record, which count as unlimited and are allowed.
        trialList.removeAll(new ArrayList<>(function));
        for (String s : trialList) {
            //无限期,正常显示
            String serverName = tmpMap.get(s);
            serverNameList.add(serverName);
        }
        // Matches each enabled supplier's number against the collected names; a name can appear
        // twice in serverNameList, which contains treats the same as once.
        List<DynamicObject> newEnables = enables.stream().filter(dynamicObject -> serverNameList.contains(dynamicObject.getString("number"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(newEnables)){
            return new ArrayList<>();
        }
        return newEnables;

    }

    /**
     * 获取未授权的服务
     *
     * @param serverNumber
     * @return
     */
    public static DynamicObjectCollection getNotGrantServers(String serverNumber) {

        //获取启用设置允许重新授权的服务商
        DynamicObjectCollection servers = getServers(serverNumber);
        String number = getCurrentUserNo();
        DynamicObjectCollection tmpGrantServers = queryUserGrantInfos(Collections.singletonList(number));
        // No grants means nothing needs removing, so the full supplier collection is returned as
        // is.
        if (CollectionUtils.isEmpty(tmpGrantServers)) {
            return servers;
        }

        Set<String> grantServerNumbers = tmpGrantServers.stream()
                .map(dynamicObject -> dynamicObject.getString("grantservers"))
                .collect(Collectors.toSet());

        // Works on the copy built by getServers, so removing entries leaves the cache untouched.
        servers.removeIf(next -> grantServerNumbers.contains(next.getString("number")));

        return servers;
    }

    /**
     * 当前用户编码
     *
     * @return
     */
    public static String getCurrentUserNo() {
        // Looks up the bos_user number for the current session's user id; grant records are keyed
        // by this number, not by the id.
        RequestContext context = RequestContext.get();
        long currUserId = context.getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                "number", new QFilter[]{new QFilter("id", "=", currUserId)});
        return user.getString("number");
    }

    /**
     * 判定有哪些服务商,没有授权
     *
     * @param view
     * @param enables
     * @param isPc
     * @return
     */
    private static boolean openPage(IFormView view, DynamicObjectCollection enables, boolean isPc, String server) {
        // The page opens only when judgeIsOpenPage finds an allowed supplier without a grant; the
        // return value tells the caller whether it was shown.
        boolean openPage = judgeIsOpenPage(enables);
        if (openPage) {
            //打开提醒页面
            openRemindPage(view, isPc, server);
        }
        return openPage;
    }

    /**
     * 打开提醒页面
     *
     * @param view
     * @param isPc
     * @param server
     */
    public static void openRemindPage(IFormView view, boolean isPc, String server) {
        // Opens the reminder form as a modal, passing the supplier number as custom parameter
        // server; the mobile form is also centered through the open style's custParam.
        Map<String, Object> para = getFormIdParam(isPc);
        if (isPc) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            view.showForm(showParameter);
        } else {
            // The cast relies on MobileFormShowParameter.createFormShowParameter returning the
            // mobile subtype for the mobile form id.
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            Map<String, String> custParam = new HashMap<>(1);
            custParam.put("position", "center");
            showParameter.getOpenStyle().setCustParam(custParam);
            view.showForm(showParameter);
        }
    }

    /**
     *
     * @param callBack
     * @param view
     * @param isPc 是否PC端显示
     * @param server 服务商
     * @param plugin 回调插件
     * @param loginExternalPlat 是否上云
     */
    public static void openRemindPage(boolean callBack,
                                      IFormView view,
                                      boolean isPc,
                                      String server,
                                      IFormPlugin plugin,
                                      String loginExternalPlat) {
        // Delegates with a null control key, so the reminder form gets controlKey = null.
        openRemindPage(callBack, view, isPc, server,plugin,loginExternalPlat,null);
    }
    /**
     * 打开提醒页
     * @param callBack 是否回调
     * @param view view
     * @param isPc pc
     * @param server 服务商
     * @param plugin 插件
     * @param loginExternalPlat 是否上云
     * @param key 控制标识
     */
    public static void openRemindPage(boolean callBack,
                                      IFormView view,
                                      boolean isPc,
                                      String server,
                                      IFormPlugin plugin,
                                      String loginExternalPlat,
                                      String key){
        // Extended reminder: beyond the supplier number it passes continue = "false", the
        // loginExternalPlatforms value, the caller's applyBillId and controlKey, and can register
        // a close callback on the caller's plugin.
        Map<String, Object> para = getFormIdParam(isPc);
        // controlKey goes into the map used to build the show parameter, so it is set at creation
        // time rather than as a later custom parameter.
        para.put("controlKey", key);
        if (isPc) {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            showParameter.setCustomParam("continue","false");
            showParameter.setCustomParam("loginExternalPlatforms",loginExternalPlat);
            // applyBillId is copied from the calling view's own show parameter, so the reminder
            // form sees the same application bill as its opener.
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if(customParams.containsKey("applyBillId")){
                showParameter.setCustomParam("applyBillId",customParams.get("applyBillId"));
            }else {
                showParameter.setCustomParam("applyBillId",formShowParameter.getCustomParam("applyBillId"));
            }
            if(callBack){
                // When callBack is true, closing the reminder form sends action id "temp_jump" to
                // plugin; callers must handle that id in their close-callback logic.
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            view.showForm(showParameter);
        } else {
            // Same parameters as the PC branch; only the show-parameter type and the centered
            // position differ.
            MobileFormShowParameter showParameter = (MobileFormShowParameter) MobileFormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("server", server);
            showParameter.setCustomParam("continue","false");
            showParameter.setCustomParam("loginExternalPlatforms",loginExternalPlat);
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if(customParams.containsKey("applyBillId")){
                showParameter.setCustomParam("applyBillId",customParams.get("applyBillId"));
            }else {
                showParameter.setCustomParam("applyBillId",formShowParameter.getCustomParam("applyBillId"));
            }
            if(callBack){
                showParameter.setCloseCallBack(new CloseCallBack(plugin, "temp_jump"));
            }
            Map<String, String> custParam = new HashMap<>(1);
            custParam.put("position", "center");
            showParameter.getOpenStyle().setCustParam(custParam);
            view.showForm(showParameter);
        }
    }

    /**
     * 得到表单id参数
     *
     * @param isPc
     * @return
     */
    private static Map<String, Object> getFormIdParam(boolean isPc) {
        // A new mutable map is returned on each call because the extended openRemindPage adds
        // controlKey to it.
        Map<String, Object> para = new HashMap<>();
        if (isPc) {
            para.put("formId", "er_serverauth_remind_pc");
        } else {
            para.put("formId", "er_serverauth_remind");
        }
        return para;
    }

    /**
     * 得到启用授权重新同步的服务商
     *
     * @return
     */
    public static DynamicObjectCollection getServers(String serverNumber) {
        // An empty or null serverNumber returns all enabled suppliers with authorizresyncuser set;
        // otherwise the number filter is added and at most that one supplier is returned.
        QFilter[] qFilters = null;
        if(StringUtils.isEmpty(serverNumber)){
            qFilters = new QFilter[]{
                    new QFilter("authorizresyncuser", "=", "1"),
                    new QFilter("enable", "=", "1")
            };
        }else {
            qFilters = new QFilter[]{
                    new QFilter("authorizresyncuser", "=", "1"),
                    new QFilter("enable", "=", "1"),
                    new QFilter("number", "=", serverNumber)
            };
        }
        Map<Object, DynamicObject> enableServersMap = BusinessDataServiceHelper.loadFromCache(
                "er_biz_info",
                "number,authorizresyncuser,authroziedcontent,authroziedcontent_tag",
                qFilters
        );
        // Copied into a new collection so getNotGrantServers can removeIf on the result without
        // altering cached data.
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        if(enableServersMap.isEmpty()){
            return dynamicObjects;
        }
        Set<Map.Entry<Object, DynamicObject>> entries = enableServersMap.entrySet();
        for(Map.Entry<Object, DynamicObject> entry:entries){
            dynamicObjects.add(entry.getValue());
        }
        return dynamicObjects;
    }

    /**
     * 检查是否跳转页面
     *
     * @param view
     * @return
     */
    @SdkDeprecated
    public static boolean checkServerAuth(IFormView view, String serverNumber, boolean isPc) {
        // With no view there is nothing to open the form on, so the check returns false without
        // querying.
        if (view == null) {
            return false;
        }
        DynamicObjectCollection enables = getServers(serverNumber);
        // If no supplier needs re-authorization, the grant check is skipped and no page opens.
        if (CollectionUtils.isEmpty(enables)) {
            return false;
        }
        return openPage(view, enables, isPc, serverNumber);
    }

    /**
     * Runs after the user grants suppliers: for each grant record in needDatas it syncs the
     * current user to that supplier and then pushes their newest applications. billId limits the
     * bill queries to that id; without it the user's own bills in status E are used.
     */
    public static void syncData(List<DynamicObject> needDatas, Object loginExternalPlats, Object billId) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] reqBills;
        if(billId != null){
            // Results are ordered by bizdate descending, so index 0 is the most recent bill; every
            // later sync step uses only that first element.
            reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,bizdate,billno,org,company,billstatus", new QFilter[]{
                    new QFilter("id", "=", billId)
            }, "bizdate desc");
        }else {
            reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,bizdate,billno,org,company,billstatus", new QFilter[]{
                    new QFilter("applier", "=", Long.valueOf(currUserId)),
                    new QFilter("billstatus", "=", "E")
            }, "bizdate desc");
        }

        DynamicObject[] reqBillInters;
        if(billId != null){
            // Same lookup on the international travel form; with a billId, each of the two forms
            // is queried by the same id.
            reqBillInters = BusinessDataServiceHelper.load("er_tripreqbill_inter", "id,bizdate,billno,org,company,billstatus", new QFilter[]{
                    new QFilter("id", "=", billId)
            }, "bizdate desc");
        }else {
            reqBillInters = BusinessDataServiceHelper.load("er_tripreqbill_inter", "id,bizdate,billno,org,company,billstatus", new QFilter[]{
                    new QFilter("applier", "=", Long.valueOf(currUserId)),
                    new QFilter("billstatus", "=", "E")
            }, "bizdate desc");
        }

        QFilter qFilter=null;
        // The syncvehiclebilltotrip parameter of the current org widens the vehicle-bill status
        // filter: "1" allows E, B and C, while null, "0" or any other value allows only E.
        Object paramValue = ErCommonUtils.getEMParameter(RequestContext.get().getOrgId(), "syncvehiclebilltotrip");
        if(Objects.isNull(paramValue) || "0".equals(paramValue.toString())){
            qFilter=new QFilter("billstatus", "=", "E");
        }else if("1".equals(paramValue.toString())){
            List<String> billStatusList = Lists.newArrayListWithCapacity(3);
            billStatusList.add("E");
            billStatusList.add("B");
            billStatusList.add("C");
            qFilter=new QFilter("billstatus", "in", billStatusList);
        }else{
            qFilter=new QFilter("billstatus", "=", "E");
        }
        DynamicObject[] vehicleBills = BusinessDataServiceHelper.load("er_dailyvehiclebill", "id,bizdate,billno,org,company", new QFilter[]{
                new QFilter("applier", "=", Long.valueOf(currUserId)),
                qFilter
        }, "bizdate desc");

        // Maps each supplier number from grantservers to the name TripServiceFactory uses to pick
        // its service implementation.
        Map<String, String> standtripname = TripCommonUtil.getStandtripname();

        // Declared outside the loop, so once any supplier's direct user sync returns "200", every
        // later record in the loop also pushes the international bills below.
        String cTripResultCode = "";
        for (DynamicObject dynamicObject : needDatas) {
            // Each grant record has its own try, so a failure for one supplier is logged and the
            // loop moves on to the next.
            try {
                String server = dynamicObject.getString("grantservers");
                Map<String, Object> ps = new HashMap<>(1);
                String trip = standtripname.get(server);
                ITripService iTripService = TripServiceFactory.getTripService(trip);
                List<Long> userlist = new ArrayList<>(1);
                userlist.add(currUserId);
                ps.put("userList", userlist);
                ps.put("didi", "1");
                // Only CHAILVYIHAO, DIDI and XIECHENG use the ITripService user sync, and only
                // when loginExternalPlats is null or "false"; any other value skips this step for
                // them.
                if (Supplier.CHAILVYIHAO.name().equals(server) || Supplier.DIDI.name().equals(server) || Supplier.XIECHENG.name().equals(server)) {
                    //不上云的滴滴和携程,差旅壹号 需要同步下用户过去
                    if (loginExternalPlats == null || "false".equals(loginExternalPlats.toString())) {
                        String resultCode = iTripService.synUserToTrip(ps);
                        // Bills are pushed only when the user sync returns "200"; the 7000 ms
                        // pause runs first, and an interrupt is just logged before the bills are
                        // pushed anyway.
                        if(org.apache.commons.lang3.StringUtils.equals("200",resultCode)){
                            try{
                                logger.info("线程开始休眠");
                                Thread.sleep(7000);
                                logger.info("线程休眠结束");
                                //同步申请单
                            }catch (InterruptedException ex){
                                logger.error("线程休眠异常:", ex);
                            }
                            cTripResultCode = "true";
                            // XIECHENG goes through the newTripSyncApplyBill path, which adds a
                            // 70000 ms pause and sends the travel and vehicle bill arrays; DIDI and CHAILVYIHAO
                            // push only the travel and vehicle bills through their ITripService.
                            if(Supplier.XIECHENG.name().equals(server)){
                                newTripSyncApplyBill(server, reqBills, vehicleBills);
                            }else{
                                syncApplyBill(reqBills, vehicleBills , iTripService, server);
                            }
                        }
                    }
                }
                // qall selects the current user so the field-mapping sync calls below send only
                // this user.
                QFilter qall = new QFilter("id", "=", currUserId);
                ps.put("qall", qall);
                Object list = null;

                // GAODE has its own if rather than being part of the chain below; that is harmless
                // because its number cannot match the later branches.
                if (Supplier.GAODE.name().equals(server)) {
                    String fieldMappingNumber = "G_SyncUser_BatchUpsert";
                    list = GtripFieldMappingInvoke.syncUser(fieldMappingNumber,ps);
                }
                if (Supplier.TONGCHENG.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.TONGCHENG.getValue(), "bos_user", null, TripMappingNumber.DTG_SYNC_USER.getCode(), ps);
                } else if (Supplier.ALI.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.ALI.getValue(), "bos_user", null, TripMappingNumber.ALI_SYNC_USER.getCode(), ps);
                } else if (Supplier.QICHENG.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.QICHENG.getValue(), "bos_user", null, TripMappingNumber.Q_SYNC_USER.getCode(), ps);
                } else if (Supplier.FANJIA.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.FANJIA.getValue(), "bos_user", null, TripMappingNumber.FJ_SYNC_USER.getCode(), ps);
                } else if (Supplier.MEITUAN_NEW.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.MEITUAN_NEW.getValue(), "bos_user", null, TripMappingNumber.MT_SYNC_USER.getCode(), ps);
                }else if (Supplier.MEIYA.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.MEIYA.getValue(), "bos_user", null, TripMappingNumber.M_SYNC_USER.getCode(), ps);
                }
                else if (Supplier.ALIQIYEMA.name().equals(server)) {
                    list = TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "bos_user", null, TripMappingNumber.ALIQYM_SYNCUSER_NEW.getCode(), ps);
                }
                else if(Supplier.TRIPBIZ.getValue().equals(server)){
                    list = TripCommonUtil.invoke(Supplier.TRIPBIZ.getValue(), "bos_user", null, TripMappingNumber.TripBiz_SYNC_USER.getCode(), ps);
                }else if(Supplier.CHENGXI.getValue().equals(server)){
                    list = TripCommonUtil.invoke(Supplier.CHENGXI.getValue(), "bos_user", null, TripMappingNumber.CX_SYNC_USER.getCode(), ps);
                }
                // Runs for every supplier; when no branch above matched, list stays null and the
                // reply check decides whether any bill is sent.
                newTripSyncApplyBill(list, server, reqBills, vehicleBills, reqBillInters);

                //用户同步成功后再同步国际出差申请单
                if(!cTripResultCode.isEmpty()){
                    // International bills are pushed only after a successful direct user sync in
                    // this call and only if at least one was found.
                    if(null != reqBillInters && reqBillInters.length>0){
                        newTripSyncApplyBill(server,reqBillInters);
                    }
                }
            } catch (Exception ex) {
                logger.error("授权同步后 同步失败:" , ex);
            }

        }

    }

    /**
     * Reads the supplier's user-sync reply through getFieldMapResult and pushes the bills only
     * when that supplier's success rule holds. An errorMsg in the result stops at once without
     * pushing.
     */
    private static void newTripSyncApplyBill(
            Object list, String server, DynamicObject[]... bills) {
        //申请同步逻辑
        Map<String, Object> result = TripCommonUtil.getFieldMapResult(list);
        if(null!=result.get("errorMsg")){
            return;
        }
        Object obj = result.get("data");
        // The data value must be a JSONObject; any other type throws ClassCastException, which
        // syncData's per-record catch logs.
        JSONObject returnJson = (JSONObject) obj;


        String resultKey = "";
        Boolean resultStatus = Boolean.FALSE;
        // GAODE and the TONGCHENG/ALI pair mark success with a boolean-like field; only the key is
        // picked here and its value is parsed after the chain.
        if (Supplier.GAODE.name().equals(server)) {
            //高德是用result来判断是否成功
            resultKey = "result";
        }

        if(Supplier.TONGCHENG.name().equals(server)||Supplier.ALI.name().equals(server)){
            //同程/阿里是用success来判断是否成功
            resultKey = "success";
        }
        // MEIYA counts as success only when code equals "10000".
        if(Supplier.MEIYA.name().equals(server)&& "10000".equals(returnJson.getString("code"))){
            resultStatus = Boolean.TRUE;
        }
        if(Supplier.QICHENG.name().equals(server)){
            //是启程的话 200就是成功
            if("200".equals(returnJson.getString("code"))){
                JSONArray data = returnJson.getJSONArray("data");
                // QICHENG needs both the outer code and the first data element's code to equal
                // "200"; an empty or missing data array counts as failure.
                if( data!= null && !data.isEmpty() &&"200".equals(data.getJSONObject(0).getString("code"))){
                    resultStatus = Boolean.TRUE;
                }
            }
        }
        if(Supplier.FANJIA.name().equals(server)){
            //resultCode为1表示成功
            if("1".equals(returnJson.getString("resultCode"))){
                resultStatus = Boolean.TRUE;
            }
        }
        if(Supplier.MEITUAN_NEW.name().equals(server)){
            //美团  status=0&&data[0].result=1
            if("0".equals(returnJson.getString("status"))){
                JSONArray data = returnJson.getJSONArray("data");
                // MEITUAN_NEW needs status "0" and data[0].result "1"; a missing data array fails
                // the check.
                if( data!= null && !data.isEmpty() &&"1".equals(data.getJSONObject(0).getString("result"))){
                    resultStatus = Boolean.TRUE;
                }
            }
        }
        if(Supplier.ALIQIYEMA.name().equals(server)){
            // Reads msg from the nested alipay_commerce_ec_employee_batchcreate_response object
            // and compares it case-sensitively with "Success".
            if("Success".equals(returnJson.getJSONObject("alipay_commerce_ec_employee_batchcreate_response").getString("msg"))){
                resultStatus = Boolean.TRUE;
            }
        }
        if(Supplier.TRIPBIZ.getValue().equals(server)){
            // TRIPBIZ sets resultKey as well, but its success comes from resultStatus because
            // "Success" does not parse as boolean true.
            resultKey = "Result";
            if("Success".equals(returnJson.getString(resultKey))){
                resultStatus = Boolean.TRUE;
            }
        }

        // For suppliers that never set resultKey, this reads the key "" and success rests on
        // resultStatus alone.
        String returnResult = returnJson.getString(resultKey);
        //启用授权同步,同步申请单类
        if ((StringUtils.isNotEmpty(returnResult) && Boolean.parseBoolean(returnResult)) || resultStatus) {

            newTripSyncApplyBill(server, bills);
        }
    }

    /**
     * Pushes the newest bill of each given array to the supplier after a 70000 ms pause; an
     * interrupt during the pause is only logged and the pushes still run.
     */
    private static void newTripSyncApplyBill(String server, DynamicObject[]... bills) {
        try {
            logger.info("字段映射 申请单同步 线程开始休眠");
            Thread.sleep(70000);
            logger.info("字段映射 申请单同步  线程休眠结束");
            //同步申请单
        } catch (InterruptedException ex) {
            logger.error("字段映射 申请单同步  线程休眠异常:", ex);
        }
        for (DynamicObject[] bill : bills) {
            // Null or empty arrays are skipped, so callers may pass arrays that found no bills.
            if (bill == null || bill.length==0) {
                continue;
            }
            HashMap<String, Object> params = Maps.newHashMapWithExpectedSize(4);
            DynamicObject appBill = bill[0];
            // The entity type name (er_tripreqbill, er_tripreqbill_inter or er_dailyvehiclebill)
            // decides both the supplier's bill-sync setting check and the push route.
            String formid = appBill.getDataEntityType().getName();
            params.put("id", String.valueOf(appBill.getLong("id")));
            params.put("billno", appBill.getString("billno"));
            params.put("status", "1");

            Map<String,Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
            // A bill without org or company sends id 0 for it to checkIsNeedBill instead of
            // failing.
            orgIdAndCompanyIdMap.put("orgId",appBill.getDynamicObject("org")==null? 0L:appBill.getDynamicObject("org").getLong("id"));
            orgIdAndCompanyIdMap.put("companyId",appBill.getDynamicObject("company")==null? 0L:appBill.getDynamicObject("company").getLong("id"));
            Boolean isContinue = Boolean.TRUE;
            // The supplier's application-sync settings for this org, company and form decide
            // whether the bill is pushed; if they reject it, it is only logged.
            if(!TripCommonUtil.checkIsNeedBill(server,orgIdAndCompanyIdMap,formid)){
                logger.info("当前服务商{}不满足服务商设置申请单同步分录",server);
                isContinue = Boolean.FALSE;
            }
            if(isContinue){
                // Vehicle bills are pushed only for GAODE and TONGCHENG; for other suppliers a
                // vehicle bill is passed over silently.
                if ("er_dailyvehiclebill".equals(formid)) {
                    //用车申请单
                    if (Supplier.GAODE.name().equals(server)) {
                        GtripFieldMappingInvoke.syncDailyVehicleBill(null,"1", params);
                    }else if (Supplier.TONGCHENG.name().equals(server)) {
                        TripCommonUtil.invoke(server, "er_dailyvehiclebill", null, TripMappingNumber.DTG_SYNC_VEHICLE.getCode(), params);
                    }
                } else {
                    //出差申请单
                    ActionLocalCache localCache = ActionLocalCache.get();
                    // The operation type and bill form go into the action-local cache before
                    // reqPush, so they are already set when the push runs in this action.
                    localCache.put("SyncReq.operationType", "submit");
                    localCache.put("SyncReq.billType", formid);
                    TripCommonUtil.reqPush(appBill.getString("billno"), String.valueOf(appBill.getLong("id")), server, "");
                }
            }
        }
    }


    /**
     * Direct push through ITripService for DIDI and CHAILVYIHAO: the newest travel bill and the
     * newest vehicle bill are each pushed with status "1" when the supplier's bill-sync settings
     * allow it.
     */
    private static void syncApplyBill(DynamicObject[] reqBills, DynamicObject[] vehicleBills, ITripService iTripService, String server) {
        // Separate try blocks keep a failed travel-bill push from blocking the vehicle-bill push.
        try {
            if (reqBills != null && reqBills.length != 0) {
                DynamicObject reqBill = reqBills[0];

                Map<String,Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
                orgIdAndCompanyIdMap.put("orgId",reqBill.getDynamicObject("org")==null? 0L:reqBill.getDynamicObject("org").getLong("id"));
                orgIdAndCompanyIdMap.put("companyId",reqBill.getDynamicObject("company")==null? 0L:reqBill.getDynamicObject("company").getLong("id"));
                if(TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap,"er_tripreqbill")){
                    logger.info("满足申请单同步分录设置");
                    iTripService.synReqbillToTrip(ErCommonUtils.getPk(reqBill), "1");
                }
            }
        } catch (Exception ex) {
            logger.error("同步出差申请单失败:", ex);
        }
        try {
            if (vehicleBills == null || vehicleBills.length == 0) {
                return;
            }
            DynamicObject vehicleBill = vehicleBills[0];
            Map<String,Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
            orgIdAndCompanyIdMap.put("orgId",vehicleBill.getDynamicObject("org")==null? 0L:vehicleBill.getDynamicObject("org").getLong("id"));
            orgIdAndCompanyIdMap.put("companyId",vehicleBill.getDynamicObject("company")==null? 0L:vehicleBill.getDynamicObject("company").getLong("id"));
            // After a successful push the method returns early; the log line below only runs when
            // the settings reject the vehicle bill.
            if(TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap,"er_dailyvehiclebill")){
                iTripService.synDilyVehicleToTrip(ErCommonUtils.getPk(vehicleBill), "1");
                return;
            }
            logger.info("不满足服务商申请单同步分录的设置");
        } catch (Exception ex) {
            logger.error("同步用车申请单失败:", ex);
        }
    }




    /**
     * Returns the server custom parameter as a string, or "" when it is null or empty, so callers
     * never get null.
     */
    public static String getViewParamServer(FormShowParameter formShowParameter){
        Object server = formShowParameter.getCustomParam("server");
        String serverStr="";
        if (server!=null&& StringUtils.isNotEmpty(server.toString())) {
            serverStr = server.toString();
        }
        return serverStr;
    }
    /**
     * Pushes the newest travel bill's budget to XIECHENG with status "1"; null or empty input
     * returns at once and any exception is logged.
     */
    private static void syncCTripBudget(DynamicObject[] reqBills){
        try {
            if (reqBills == null || reqBills.length == 0) {
                return;
            }
            DynamicObject reqBill = reqBills[0];
            TripCommonUtil.tripBudgetPush(ErCommonUtils.getPk(reqBill), reqBill.getString("billno"), Supplier.XIECHENG.name(), "1");
        } catch (Exception ex) {
            logger.error("同步携程预算失败:", ex);
        }
    }
}
