/*
 * Decides which of the current user's trip request bills the assistant can start a reimbursement
 * from, and returns them in the action's result map. invokeAction resolves the user's company from
 * their department and loads the user's bills in status E or G. It then drops loan bills that have
 * no open balance and applies the reimbursable-count parameter. A single remaining bill is
 * returned as a JSON id list in billids. Several bills are rendered by getJsonObject into a
 * checkbox card, which is pushed to the assistant session instead. Every failure path returns the
 * map early, holding either nothing or only errorMsg.
 */
package kd.fi.er.business.ai.cosmic.action.tripreq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 出差申请单能否进行机器人发起报销规则（出差申请单状态为审核通过，且没有在有效状态的报销单引用）
 */
public class CosmicQueryAvailableReqBillAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicQueryAvailableReqBillAction.class);

    /**
     * Returns an empty map when the user, department or company cannot be resolved, and errorMsg
     * when no bill qualifies. Otherwise it returns billNo, plus billids when exactly one bill
     * remains. The action argument is never read, and params is read only for sessionid.
     */
    @Override
    public Map<String,String> invokeAction(String action, Map<String,String> params) {
        Map<String,String> returnParams = new HashMap<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currUserId, null, false);
        if (userMap.isEmpty()) {
            logger.error("获取用户信息失败 userMap为空");
            return returnParams;
        }
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if (dept == null) {
            logger.error("获取用户信息失败  dept为空");
            return returnParams;
        }
        // The company is derived from the department found under the user map's org key; a null or
        // zero company ends the call with an empty map.
        Long deptId = ErCommonUtils.getPk(dept);
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        if(companyId == null || companyId == 0){
            logger.error("获取用户信息失败  companyId为空");
            return returnParams;
        }
        //出差申请单可报销次数参数
        int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyId,"reqbilltoreimbursecount");
        //查询本人申请的状态为E、G的出差申请单。如果是借款则需要排除掉全额冲销完毕的申请单
        DynamicObject[] load = BusinessDataServiceHelper.load("er_tripreqbill",
                "id,billno,isloan,billstatus,tripentry,tripentry.oriaccbalanceamount"
                , new QFilter[]{new QFilter("billstatus", "in", new String[]{"E", "G"}),
                        new QFilter("applier", "=", currUserId)});
        // The loaded array is copied into a mutable list so that the loop below can remove entries
        // through its iterator.
        List<DynamicObject> query = new ArrayList<>(load.length);
        Collections.addAll(query,load);
        if (query.isEmpty()){
            logger.error("当前用户没有审通过的申请单");
            // 您没有可报销的出差申请单。
            returnParams.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business"));
            return returnParams;
        }
        // 需要区分是不是借款，需要查询是否有借款余额，如果没有借款余额就不符合
        Iterator<DynamicObject> iterator = query.iterator();
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            // Non-loan bills are always kept. A loan bill survives only when its status is G and
            // at least one trip entry has oriaccbalanceamount above zero, because !noneMatch is
            // anyMatch. For example, a G bill with balances 0 and 150 stays, while an E loan bill
            // is removed whatever its balances.
            if (next.getBoolean("isloan")) {
                DynamicObjectCollection tripentry = next.getDynamicObjectCollection("tripentry");
                if ("G".equals(next.getString("billstatus"))
                        && !tripentry.stream().noneMatch(v -> v.getBigDecimal("oriaccbalanceamount").compareTo(BigDecimal.ZERO)>0)) {
                    continue;
                }
                // 借款申请单不是G状态或无借款余额，不符合条件
                iterator.remove();
            }
        }
        //查询到的申请单id及其单号
        Map<Long, String> idMap = query.stream().collect(Collectors.toMap(v->v.getLong("id"),
                v -> v.getString("billno"), (v1, v2) -> v1));
        //差旅报销单主表定义
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("er_tripreimbursebill");
        // This main table id of er_tripreimbursebill is handed to filterHavePush in the zero-count
        // branch.
        Long tableId = tableDefine.getTableId();
        Set<Long> ids = new HashSet<>(idMap.size());
        // A count parameter of 0 sends the ids through filterHavePush. The returned set becomes
        // ids and idMap keeps only those keys, so billNo lists only the bill numbers in that set.
        // Any other value keeps every remaining bill in both ids and billNo.
        if(reqbilltoreimbursecount==0){
            //过滤已下推过报销单的申请单
            Set<Long> billIds = AutoCreateTripReimUtils.filterHavePush(idMap.keySet(), tableId, new HashMap<>(), false,"er_tripreqbill");
            if (billIds.isEmpty()){
                logger.error("可报销次数为1，审核通过的申请单为1，过滤掉已报销的申请单后为空");
                // 您没有可报销的出差申请单。
                returnParams.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business"));
                return returnParams;
            }
            ids.addAll(billIds);
            idMap.keySet().retainAll(ids);
            returnParams.put("billNo", ErCommonUtils.join(idMap.values(),","));
        }else {
            String join = ErCommonUtils.join(idMap.values(), ",");
            ids.addAll(idMap.keySet());
            returnParams.put("billNo", join);
        }
        // ids can still be empty here in the non-zero branch when the loan filter removed every
        // loaded bill.
        if(ids.isEmpty()){
            // 过滤掉已报销的申请单后为空
            logger.error("过滤掉已报销的申请单后为空");
            returnParams.put("errorMsg", ResManager.loadKDString("您没有可报销的出差申请单。", "CosmicQueryAvailableReqBillAction_01", "fi-er-business"));
            return returnParams;
        }else if(ids.size()==1){
            // 只查到了一个，不需要确定行程直接报销即可
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // The id is sent as a string inside a one-element array, e.g. [{"id":"123"}].
            jsonObject.put("id",ids.iterator().next().toString());
            array.add(jsonObject);
            returnParams.put("billids",array.toJSONString());
        }else {
            // 查询到了多个需要确定行程，获取到每个申请单下的行程拼成多选json，发送给助手展示
            JSONObject message = new JSONObject();
            String sessionId = params.get("sessionid");
            //您有多个待报销出差申请单，请选择需要报销的行程
            message.put("title", ResManager.loadKDString("您有多个待报销出差申请单，请选择需要报销的行程", "CosmicQueryAvailableReqBillAction_02", "fi-er-business"));
            JSONObject checkbox = getJsonObject(ids);
            message.put("checkbox",checkbox);
            JSONObject confirm = new JSONObject();
            //确认
            confirm.put("text", ResManager.loadKDString("确认", "CosmicQueryAvailableReqBillAction_03", "fi-er-business"));
            message.put("confirm",confirm);
            // The identify type is looked up in the er app cache under ErAI plus the session id. A
            // missing sessionid makes the key ErAInull through string concatenation.
            String identifytype = AppCache.get("er").get("ErAI"+sessionId,String.class);
            ErAIUtils.sendMsgToErAssistant(identifytype,"checkboxCard",message,new JSONObject());
        }
        // In the multi-bill case the map carries billNo but no billids.
        return returnParams;
    }

    /**
     * Builds the checkbox card body with one option per bill. Each option holds the bill id, a
     * content list of city route, date span and reason, the form's display name, the bill number
     * and a mobile form URL. Bills without trip entries get no option, and if no bill loads at
     * all, the result has no option key.
     */
    private static JSONObject getJsonObject(Set<Long> billids) {
        JSONObject checkbox = new JSONObject();
        JSONArray option = new JSONArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreqbill",
                "id,description,billno,rstartdate,renddate,tripentry.from,tripentry.to,tripentry.startdate,tripentry.enddate",
                new QFilter[]{new QFilter("id", "in", billids)});
        if(bills==null || bills.length==0){
            logger.info("查询可报销出差申请单，根据id未查询到申请单");
            return checkbox;
        }
        for (DynamicObject bill : bills) {
            JSONObject req = new JSONObject();
            req.put("id",bill.get("id").toString());
            DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
            if(tripEntries==null || tripEntries.isEmpty()){
                //查询可报销出差申请单，申请单id：{ids}，无行程分录跳过
                logger.info("查询可报销出差申请单，申请单id：{}，无行程分录跳过",bill.get("id"));
                continue;
            }
            ArrayList<String> cityList = new ArrayList<>(tripEntries.size() * 2);
            String lastCity = "";
            // Consecutive legs are chained: a from city is added only when it differs from the
            // previous leg's to city. Legs A→B, B→C give A->B->C, while legs A→B, C→D give
            // A->B->C->D.
            for (DynamicObject tripEntry : tripEntries) {
                String from = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from"));
                if(!lastCity.equals(from)){
                    cityList.add(from);
                }
                String to = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to"));
                lastCity = to;
                cityList.add(to);
            }
            String startDate = TripCommonUtil.DateToShortStr(bill.getDate("rstartdate"));
            String endDate = TripCommonUtil.DateToShortStr(bill.getDate("renddate"));
            // Both dates are turned into strings and re-parsed as ISO yyyy-MM-dd, so any other
            // format from DateToShortStr would throw DateTimeParseException. The count excludes
            // the end day: a start on the 2nd and an end on the 5th gives 3.
            long days = ChronoUnit.DAYS.between(
                    LocalDate.parse(startDate, DateTimeFormatter.ISO_LOCAL_DATE),
                    LocalDate.parse(endDate, DateTimeFormatter.ISO_LOCAL_DATE));
            JSONArray content = new JSONArray();
            JSONObject city = new JSONObject();
            //城市
            city.put("name",ResManager.loadKDString("城市", "CosmicQueryAvailableReqBillAction_06", "fi-er-business"));
            city.put("value",ErCommonUtils.join(cityList,"->"));
            content.add(city);

            JSONObject time = new JSONObject();
            //时间
            time.put("name",ResManager.loadKDString("时间", "CosmicQueryAvailableReqBillAction_07", "fi-er-business"));
            // The day count is inserted into the localized suffix through the %1$s placeholder,
            // after the start->end range.
            time.put("value",startDate+"->"+endDate+" "+String.format(ResManager.loadKDString("（%1$s天）", "CosmicQueryAvailableReqBillAction_04", "fi-er-business"), days));
            content.add(time);
            JSONObject reason = new JSONObject();
            //事由
            reason.put("name",ResManager.loadKDString("事由", "CosmicQueryAvailableReqBillAction_08", "fi-er-business"));
            reason.put("value",bill.getString("description"));
            content.add(reason);
            req.put("content",content);

            // The metadata lookup depends only on the form number, so every option gets the same
            // formName. A null name falls back to the localized default.
            String id = MetadataDao.getIdByNumber("er_tripreqbill", MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id,
                    MetaCategory.Form);
            LocaleString name = formMeta.getName();
            req.put("formName",name==null?ResManager.loadKDString("出差申请单", "TripCommonUtil_2", "fi-er-business"):name.getLocaleValue());
            req.put("formNo",bill.getString("billno"));
            // The link opens the mobile form er_tripreqbill_mob with the bill's primary key, e.g.
            // #/form/er_tripreqbill_mob?pkId=123.
            String reqUrl = String.format("#/form/%s?pkId=%s",
                    "er_tripreqbill_mob", ErCommonUtils.getPk(bill));
            req.put("formUrl",reqUrl);
            option.add(req);
        }
        // Options are added in the order the load returned the bills, not in the order of the id
        // set.
        checkbox.put("option",option);
        return checkbox;
    }

}
