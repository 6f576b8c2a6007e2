/*
 * Builds and maintains the schedule records in er_autocreate_reim_log that drive automatic
 * creation of travel reimbursement bills from approved travel requests, and supports the job that
 * later creates those bills. On approval, insertAutoCreateReimLog groups non-loan requests by
 * company and picks, for each request, the first enabled config whose script condition passes in
 * executeJs. convertAutoCreateLogs then writes or updates one log per request, with a computed
 * push date. At push time, filterHavePush narrows the candidate requests, initTripReimBill saves
 * and optionally submits each generated bill through a form view, getPushSuccessBillId maps
 * requests to the bills they produced, and insertAILog copies agent session ids onto records for
 * those bills. All methods are static and share only the logger and the script context factory.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.js.ErContextFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 出差自动生成差旅费报销单工具类
 *
 */
public class AutoCreateTripReimUtils {

    private static final Log logger = LogFactory.getLog(AutoCreateTripReimUtils.class);

    /**
     * 出差申请审核通过后自动生成记录表
     * @param dataEntities 申请单动态对象数组
     */
    public static void insertAutoCreateReimLog(DynamicObject[] dataEntities) {
        // Every exception, including a failing script condition or a failed save, is caught and
        // logged at info level, so nothing reaches the caller. Saving happens once at the end, so
        // a failure anywhere leaves no logs saved for the batch.
        try {
            // Only non-loan requests are collected here, matching the isloan filter that is
            // applied again when grouping below.
            Set<Long> idSet = new HashSet<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                boolean isLoan = dataEntity.getBoolean("isloan");
                if (!isLoan) {
                    idSet.add(dataEntity.getLong("id"));
                }
            }
            DynamicObject[] load = BusinessDataServiceHelper.load("er_autocreate_reim_log",
                    "id,billno,billid,creator,applier,company,tripreimbursetype,rstartdate,renddate,to,autocreateconfig,pushtime,createdate,modifydate,pushtimeconfig",
                    new QFilter[]{new QFilter("billid", QCP.in,idSet)});
            // Groups the existing logs by request id so convertAutoCreateLogs can reuse the first
            // one for a request instead of adding another.
            Map<Long, List<DynamicObject>> existLogs = Arrays.stream(load).collect(Collectors.groupingBy(v -> v.getLong("billid")));

            List<DynamicObject> saveList = new ArrayList<>(dataEntities.length);

            //1. 申请单按公司分组
            Map<Long, List<DynamicObject>> group = Arrays.stream(dataEntities).filter(v -> v.get("company") != null)
                    .filter(v -> !v.getBoolean("isloan"))
                    .collect(Collectors.groupingBy(v -> v.getLong("company.id")));

            //2.按公司取出当前单据类型下所有有效的自动下推配置
            QFilter qFilter = new QFilter("enable", QCP.equals, '1');
            // The source bill type is taken from the first element, so every entity in the array
            // is treated as sharing one type. This filter is built once and reused for every
            // company.
            qFilter.and(new QFilter("srcbilltype",QCP.equals,dataEntities[0].getDataEntityType().getName()));
            for (Map.Entry<Long, List<DynamicObject>> next : group.entrySet()) {
                Long companyId = next.getKey();
                List<DynamicObject> list = next.getValue();

                // Enabled configs for this company are read from the base-data cache. A company
                // without any is skipped, and its requests get no log.
                Map<Object, DynamicObject> configCache = BaseDataServiceHelper.queryBaseDataFromCache("er_tripreim_autocreate", companyId, qFilter,"id,pushtime,js");
                String tripReimburseType = SystemParamterUtil.getTripReimburseType(companyId);
                if (configCache == null || configCache.isEmpty()) {
                    continue;
                }
                // Appends new or updated logs for this company's requests to saveList, which is
                // saved in one call after all companies are processed.
                convertAutoCreateLogs(list, configCache.values(), saveList, existLogs, tripReimburseType);
            }
            if (!saveList.isEmpty()) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
        } catch (Exception exp) {
            logger.info("出差申请单审核通过后插入自动生成记录表失败：", exp);
        }
    }

    /**
     * 组装自动下推记录表
     *
     * @param reqList       出差申请单列表
     * @param configs       下推配置单
     * @param saveList      保存集合
     * @param existLogs     已存在的下推记录表
     * @param tripReimburseType 差旅费报销类型
     */
    public static void convertAutoCreateLogs(List<DynamicObject> reqList, Collection<DynamicObject> configs, List<DynamicObject> saveList,
                                             Map<Long, List<DynamicObject>> existLogs, String tripReimburseType) {
        // Each request yields at most one log, reused from existLogs when one exists, so a request
        // that is approved again updates its log rather than getting a second one.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_autocreate_reim_log");
        for (DynamicObject bill : reqList) {
            //判断该记录是新增还是更新
            long id = bill.getLong("id");
            DynamicObject log;
            if (existLogs != null && existLogs.containsKey(id)) {
                log = existLogs.get(id).get(0);
            } else {
                log = new DynamicObject(entityType);
            }

            //获取匹配的下推配置
            Optional<DynamicObject> conf = configs.stream().filter(v -> executeJs(v.getString("js"), bill)).findFirst();
            // With no matching config the bill is skipped, and any existing log for it is left
            // unchanged.
            if (!conf.isPresent()) {
                continue;
            }
            DynamicObject config = conf.get();

            log.set("billno", bill.getString("billno"));
            log.set("billid", id);
            log.set("company", ErCommonUtils.getPk(bill.get("company")));
            log.set("tripreimbursetype", tripReimburseType);
            log.set("rstartdate", bill.getDate("rstartdate"));
            log.set("renddate", bill.getDate("renddate"));
            log.set("creator", ErCommonUtils.getPk(bill.get("creator")));
            log.set("applier", ErCommonUtils.getPk(bill.get("applier")));
            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
            // Collects the distinct destination names from the trip entries in entry order and
            // joins them with a full-width comma; entries without a destination are ignored.
            String toStr = tripEntry.stream().filter(v -> v.get("to") != null)
                    .map(v -> v.getDynamicObject("to").getLocaleString("name").getLocaleValue())
                    .distinct().collect(Collectors.joining("，"));
            // Caps the text at 200 characters; a longer list is cut to 197 characters followed by
            // an ellipsis.
            log.set("to", StringUtils.abbreviate(toStr, 200));
            // 保存下推配置
            int pushTime = config.getInt("pushtime");
            log.set("autocreateconfig", config);
            Calendar cal = Calendar.getInstance();
            // The push date is the end date plus pushtime days, truncated to midnight. For
            // example, an end date of day 10 at 15:30 with pushtime 3 gives day 13 at
            // 00:00:00.000. A request without renddate makes setTime fail on null.
            cal.setTime(log.getDate("renddate"));
            cal.add(Calendar.DAY_OF_MONTH, pushTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            log.set("pushtime", cal.getTime());
            // Keeps the raw day offset next to the computed date.
            log.set("pushtimeconfig", pushTime);

            saveList.add(log);
        }
    }

    /**
     * One factory is shared by all calls, and executeJs asks it for a fresh Context on each
     * evaluation.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();

    /**
     * Evaluates a config's condition script against a request and returns its boolean result; a
     * null or empty script counts as true.
     */
    public static Boolean executeJs(String js, DynamicObject item) {
        if (StringUtils.isEmpty(js)) {
            return true;
        }
        //使用高级版本js防止，js注入
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
        // The standard objects become the prototype of a new scope object, so each evaluation sees
        // the built-ins plus only the variables put into the scope below.
        ScriptableObject prototype = context.initStandardObjects();  //初始化标准的规范
        prototype.setParentScope(null);
                                                                                  // 通常情况下都是直接new一个Object,作为标准规范之下的新的对象
        Scriptable scope = context.newObject(prototype); //prototype--原型/样板
        scope.setPrototype(prototype);
        // er_tripreqbill exposes the triptype number, and er_tripreqbill_inter also exposes the
        // bizitem number. Other entity types get no variables. A request without triptype or
        // bizitem throws here, outside the try.
        if ("er_tripreqbill".equals(item.getDataEntityType().getName())) {
            scope.put("triptype", scope, item.getDynamicObject("triptype").getString("number"));
        } else if ("er_tripreqbill_inter".equals(item.getDataEntityType().getName())) {
            scope.put("triptype", scope, item.getDynamicObject("triptype").getString("number"));
            scope.put("bizitem", scope, item.getDynamicObject("bizitem").getString("number"));
        }
        //关系表达式，表达式时JS中的语法
        try {
            // A result that is not a Boolean fails the cast inside the try, so it is handled like
            // a script error: logged with the script text and rethrown as KDBizException.
            return (Boolean) context.evaluateString(scope, js, null, -1, null);
        } catch (Exception e) {
            logger.error(String.format("AutoCreateTripReimUtils.executeJs error %s", js), e);
            throw new KDBizException(ResManager.loadKDString("自定义条件解析异常。", "EM-E-675173", "fi-er-business"));
        }
        } finally {
            Context.exit();
        }
    }


    /**
     * 组装自动下推记录表
     *
     * @param reqList       出差申请单列表
     * @param config        下推配置单
     * @param saveList      保存集合
     * @param existLogs     已存在的下推记录表
     * @param tripReimburseType 差旅费报销类型
     */
    public static void convertAutoCreateLogs(List<DynamicObject> reqList, DynamicObject config, List<DynamicObject> saveList,
                                             Map<Long, List<DynamicObject>> existLogs, String tripReimburseType) {
        // Unlike the overload above, every request gets a log tied to the single given config with
        // no script check, and pushtime is read once for all bills.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_autocreate_reim_log");
        int pushTime = config.getInt("pushtime");

        for (DynamicObject bill : reqList) {
            //判断该记录是新增还是更新
            long id = bill.getLong("id");
            DynamicObject log;
            if (existLogs != null && existLogs.containsKey(id)) {
                log = existLogs.get(id).get(0);
            } else {
                log = new DynamicObject(entityType);
            }

            log.set("billno", bill.getString("billno"));
            log.set("billid", id);
            log.set("company", ErCommonUtils.getPk(bill.get("company")));
            log.set("tripreimbursetype", tripReimburseType);
            log.set("rstartdate", bill.getDate("rstartdate"));
            log.set("renddate", bill.getDate("renddate"));
            log.set("creator", ErCommonUtils.getPk(bill.get("creator")));
            log.set("applier", ErCommonUtils.getPk(bill.get("applier")));
            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
            String toStr = tripEntry.stream().filter(v -> v.get("to") != null)
                    .map(v -> v.getDynamicObject("to").getLocaleString("name").getLocaleValue())
                    .distinct().collect(Collectors.joining("，"));
            log.set("to", StringUtils.abbreviate(toStr, 200));

            log.set("autocreateconfig", config);

            // Uses the same date rule as above: the end date plus pushtime days, set to midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTime(log.getDate("renddate"));
            cal.add(Calendar.DAY_OF_MONTH, pushTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            log.set("pushtime", cal.getTime());
            log.set("pushtimeconfig", pushTime);

            saveList.add(log);
        }
    }

    /**
     * 获取生成差旅单方案配置的记录保存天数 当获取不到参数值的时候默认保存天数为90天
     *
     * @return
     */
    public static int getSaveLogDays() {

        // 未获取到调度作业中的参数时候取默认90天
        int saveLogDays = 90;
        // Reads saveLogDays from the params JSON of the scheduled job with this number. A missing
        // job keeps 90. A missing key, null params or a non-numeric value throws and is caught,
        // which also keeps 90.
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("sch_job", new QFilter[] {new QFilter("number", QCP.equals, "em_autoPushTripReimburse_SKDJ_S")});
            if (dynamicObject != null) {
                String paramsStr = dynamicObject.getString("params");
                JSONObject params = JSON.parseObject(paramsStr);
                saveLogDays = Integer.parseInt(params.get("saveLogDays").toString());
            }
        }catch (Exception e){
            logger.info("更新配置结果数据，从调度作业中获取saveLogDays时，转换JSONObject失败。");
        }

        return saveLogDays;
    }


    /**
     * 存在启用的自动生成配置时删除申请单对应的下推记录表
     * @param idSet
     */
    public static void deleteAutoCreateLogs(Set<Long> idSet) {
        try {
            // Deletion only happens while at least one enabled config exists; with none, the
            // existing logs are kept. Errors are logged and not rethrown.
            Map<Object, DynamicObject> autoCreateConfig = BusinessDataServiceHelper.loadFromCache("er_tripreim_autocreate", "id", new QFilter[]{new QFilter("enable", QCP.equals, "1")});
            if (autoCreateConfig == null || autoCreateConfig.isEmpty()) {
                return;
            }
            // Removes every log whose billid is in idSet, whichever config produced it.
            DeleteServiceHelper.delete("er_autocreate_reim_log",
                    new QFilter[]{new QFilter("billid", QCP.in, idSet)});
        } catch (Exception e) {
            logger.info("出差申请单审核通过后插入自动生成记录表失败：", e);
        }
    }

    /**
     * 直接创建差旅费报销单
     *
     * @param billId               待下推数据ID
     * @param reimBillid           差旅费报销单ID
     * @param formId               表单ID
     * @param errorMap             失败信息
     * @param needSubmit 是否需要提交
     * @param creatorId            创建人ID
     * @return
     */
    public static boolean initTripReimBill(Long billId, Long reimBillid, String formId,
                                           HashMap<Long, String> errorMap,
                                           Boolean needSubmit,Long creatorId) {
        // ErAIUtils supplies the form view and a model for reimBillid. The view is closed in
        // finally on every path, so callers must not reuse it.
        IFormView view = ErAIUtils.getView(formId);
        IDataModel model = ErAIUtils.getModel(view, reimBillid);

        try {
            // 暂时标记markPushChanged
            model.getDataEntity().getDataEntityState().setPushChanged(true);
            //调用after事件，执行带出逻辑
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            logger.info("提交差旅报销单：{}", model.getDataEntity().getDataEntityState().isPushChanged());
            pluginProxy.fireAfterBindData(new EventObject(view));
            // The creator is set after the event fires, so it replaces any value the handlers
            // filled in; a null creatorId keeps their value.
            if (creatorId!=null){
                model.setValue("creator", creatorId);
            }
            OperationResult save = view.invokeOperation("save");
            // On failure, every error or validation message is concatenated, falling back to the
            // overall message when the list is empty. The text is stored for billId, cut to 200
            // characters.
            if (!save.isSuccess()) {
                StringBuilder strBuilder = new StringBuilder();
                List<IOperateInfo> allErrorOrValidateInfo = save.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.size() == 0) {
                    strBuilder.append(save.getMessage());
                } else {
                    allErrorOrValidateInfo.forEach(v -> strBuilder.append(v.getMessage()));
                }
                logger.info("保存差旅报销单失败：reimId:{},失败原因{}", reimBillid, strBuilder.toString());
                errorMap.put(billId, StringUtils.abbreviate(strBuilder.toString(), 200));
                return false;
            }
            // Without submit, the bill stays saved and the method reports success.
            if (!needSubmit) {
                return true;
            }
            OperationResult submit = view.invokeOperation("submit");
            view.close();
            // Submit failures are collected and stored in the same way as save failures.
            if (!submit.isSuccess()) {
                StringBuilder strBuilder = new StringBuilder();
                List<IOperateInfo> allErrorOrValidateInfo = submit.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.size() == 0) {
                    strBuilder.append(submit.getMessage());
                } else {
                    allErrorOrValidateInfo.forEach(v -> strBuilder.append(v.getMessage()));
                }
                logger.info("提交差旅报销单失败：reimId:{},失败原因{}", reimBillid, strBuilder.toString());
                errorMap.put(billId, StringUtils.abbreviate(strBuilder.toString(), 200));
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.info("initTripReimBill error", e);
            // An unexpected exception stores its raw message without truncation and returns false.
            errorMap.put(billId, e.getMessage());
            return false;
        } finally {
            view.close();
        }
    }

    /**
     * 过滤已生成报销单以及不用自动下推的申请单
     * @param billIds
     * @param tableId
     * @param errorMap
     * @param needQuery
     * @param billEntityNum
     * @return
     */
    public static Set<Long> filterHavePush(Set<Long> billIds, Long tableId, HashMap<Long, String> errorMap, Boolean needQuery, String billEntityNum) {

        // billIds is modified: when needQuery is true it ends up holding only the rejected ids.
        // For example, billIds {1,2,3} with 1 and 3 in status E or G gives selectedIds {1,3} and
        // billIds {2}, and 2 gets the status error.
        Set<Long> selectedIds = new HashSet<>(billIds.size());
        // When needQuery is false, the status check is skipped and every id is a candidate,
        // leaving billIds untouched.
        if (needQuery) {
            DynamicObjectCollection query = QueryServiceHelper.query(billEntityNum, "id", new QFilter[]{new QFilter("id", QCP.in, billIds)
                    ,new QFilter("billstatus", QCP.in, new String[]{"E","G"})});
            query.forEach(v -> selectedIds.add(v.getLong("id")));
            //筛选出不需要生成单据的申请单
            billIds.removeAll(selectedIds);
            String statusErrorMsg = ResManager.loadKDString("出差申请单的单据状态不在“审核通过”或“已付款”中，无法自动生成。", "AutoPushTripReimburseTask_5", "fi-er-business");
            // 所有不能报销的申请单 错误原因设置为单据状态不在“审核通过”或“已付款”中，无法自动生成
            billIds.forEach(v -> {errorMap.put(v,statusErrorMsg);});
        } else {
            //所有申请单生成报销单
            selectedIds.addAll(billIds);
        }
        long startTime = System.currentTimeMillis();
        logger.info("差旅报销单自动下推，查询下游单据前时间"+startTime);

        String errorMsg = ResManager.loadKDString("出差申请单已下推差旅报销单，无法自动生成。",
            "AutoPushTripReimburseTask_6", "fi-er-business");
        // Looks up the candidates' downstream bills through the conversion tracker. A request
        // stays only if none of its target rows belongs to tableId, so a target of another type
        // does not block it. Continuing the example, if request 3 already has a row in tableId, it
        // is removed with the already-pushed error and {1} is returned.
        Map<Long, List<BFRow>> targetBills = BFTrackerServiceHelper.findDirtTargetBills(billEntityNum, selectedIds.toArray(new Long[0]));
        if (!targetBills.isEmpty()) {
            for (Map.Entry<Long, List<BFRow>> entry : targetBills.entrySet()) {
                Long key = entry.getKey();
                List<BFRow> value = entry.getValue();
                if (value.stream().anyMatch(v -> tableId.equals(v.getId().getMainTableId()))) {
                    selectedIds.remove(key);
                    errorMap.put(key, errorMsg);
                }
            }
        }

        logger.info("差旅报销单自动下推，查询下游单据结束花费时间"+(System.currentTimeMillis()-startTime));
        //筛选掉需要生成单据但已经存在报销单的申请单
        return selectedIds;
    }

    @Deprecated
    public static Map<Long,Long> getPushSuccessBillId(ArrayList<Long> successIds,Long tableId){
        // Keeps the older signature by delegating with the entity fixed to er_tripreqbill.
        return getPushSuccessBillId("er_tripreqbill",successIds,tableId);
    }


    /**
     * 获取生成的报销单id map[i]=j 其中i=申请单的Id ,j=报销单的ID
     * @param entityId
     * @param successIds 要获取的申请单id
     * @param tableId 目标单据的tableId
     * @return
     */
    public static Map<Long,Long> getPushSuccessBillId(String entityId,ArrayList<Long> successIds,Long tableId){
        // Returns null, not an empty map, when none of the requests has any tracked target, so
        // callers must check for null.
        Map<Long, List<BFRow>> reimburseBills = BFTrackerServiceHelper.findDirtTargetBills(entityId, successIds.toArray(new Long[0]));
        if (reimburseBills.isEmpty()) {
            return null;
        }
        Map<Long, Long> idMap = Maps.newHashMapWithExpectedSize(reimburseBills.size());
        for (Map.Entry<Long, List<BFRow>> entry : reimburseBills.entrySet()) {
            Long reqId = entry.getKey();
            List<BFRow> rows = entry.getValue();
            for(BFRow bfRow:rows){
                BFRowId idRow = bfRow.getId();
                // Only rows in tableId count. If a request has several such rows, the last one
                // read wins, and requests with none are left out of the map.
                if (Objects.equals(tableId, idRow.getMainTableId())){
                    Long reimBillId = idRow.getBillId();
                    idMap.put(reqId,reimBillId);
                }
            }
        }
        return idMap;
    }

    /**
     * 插入记录报销单与regpt智能体的会话id
     * @param billIds
     */
    public static void insertAILog(Set<Long> billIds, Map<Long, Long> reimBillIdMap,String tarbilltype) {
        // 插入报销单AI生成回执记录表
        DynamicObjectCollection query = QueryServiceHelper.query("er_intel_agent_record", "id,sessionid,billid",
                new QFilter[]{new QFilter("billid", QCP.in, billIds)});
        // Only requests that already have an agent record are handled; with none, the method
        // returns before reading the reimbursement bills.
        if (query == null || query.isEmpty()) {
            return;
        }
        Map<Long,DynamicObject> existAgentLog = new HashMap<>();
        // Existing records for the generated bills, filtered by billtype tarbilltype, are
        // keyed by bill id, keeping the first of any duplicates.
        DynamicObject[] load = BusinessDataServiceHelper.load("er_intel_agent_record", "billid,billno,sessionid,createtime,billtype", new QFilter[]{new QFilter("billtype", QCP.equals, tarbilltype), new QFilter("billid", QCP.in, reimBillIdMap.values())});
        if (load!=null && load.length>0){
            existAgentLog=Arrays.stream(load).collect(Collectors.toMap(v->v.getLong("billid"),Function.identity(),(v1,v2)->v1));
        }
        DynamicObjectCollection reimBills = QueryServiceHelper.query(tarbilltype, "id,billno", new QFilter[]{new QFilter("id", QCP.in, reimBillIdMap.values())});
        // Bill numbers of the generated bills, used when a new record has to be created.
        Map<Long,String> reimBillNoMap = reimBills.stream().collect(Collectors.toMap(v->v.getLong("id"),v->v.getString("billno")));
        ArrayList<DynamicObject> list = new ArrayList<>(query.size());
        for (DynamicObject reqLog : query) {
            String sessionid = reqLog.getString("sessionid");
            // Request records without a session id are skipped.
            if (StringUtils.isBlank(sessionid)) {
                continue;
            }
            // Maps the request to its generated bill. An existing record for that bill takes the
            // new session id; otherwise ErAIUtils builds a new record.
            Long reimId = reimBillIdMap.get(reqLog.getLong("billid"));
            if (existAgentLog.containsKey(reimId)) {
                DynamicObject dynamicObject = existAgentLog.get(reimId);
                dynamicObject.set("sessionid",sessionid);
                list.add(dynamicObject);
                continue;
            }
            list.add(ErAIUtils.generateAILog(reimId, reimBillNoMap.get(reimId), sessionid, tarbilltype, new HashMap<>(), null));
        }
        // All updated and new records are saved in one call.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

    /**
     * 批量建单 插入记录报销单与regpt智能体的会话id
     * @param sessionid
     */
    public static void insertAILog(String sessionid, Map<Long,Long> reimBillIdMap,String tarbilltype) {
        // 插入报销单AI生成回执记录表
        Map<Long,DynamicObject> existAgentLog = new HashMap<>();
        // Every bill in reimBillIdMap gets the same session id. The request ids in the keys are
        // not used, and existing records are matched on tarbilltype.
        Collection<Long> reimBillIds = reimBillIdMap.values();
        DynamicObject[] load = BusinessDataServiceHelper.load("er_intel_agent_record", "billid,billno,sessionid,createtime,billtype", new QFilter[]{new QFilter("billtype", QCP.equals, tarbilltype), new QFilter("billid", QCP.in, reimBillIds)});
        if (load!=null && load.length>0){
            existAgentLog=Arrays.stream(load).collect(Collectors.toMap(v->v.getLong("billid"),Function.identity(),(v1,v2)->v1));
        }
        DynamicObjectCollection reimBills = QueryServiceHelper.query(tarbilltype, "id,billno", new QFilter[]{new QFilter("id", QCP.in, reimBillIdMap.values())});
        Map<Long,String> reimBillNoMap = reimBills.stream().collect(Collectors.toMap(v->v.getLong("id"),v->v.getString("billno")));
        ArrayList<DynamicObject> list = new ArrayList<>(reimBillIds.size());
        for (Long reimId : reimBillIds) {
            if (existAgentLog.containsKey(reimId)) {
                DynamicObject dynamicObject = existAgentLog.get(reimId);
                dynamicObject.set("sessionid",sessionid);
                list.add(dynamicObject);
                continue;
            }
            list.add(ErAIUtils.generateAILog(reimId, reimBillNoMap.get(reimId), sessionid, tarbilltype, new HashMap<>(), null));
        }
        // Updated and new records are saved together in one call.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }
}
