/*
 * Decides whether a user's organizations fall inside the pilot scope set up for a function in
 * enabled er_trialorg records, and blocks form or list actions when they do not. Records are
 * loaded by function code, and the entry rows of all records for the same function are merged into
 * one scratch collection. The user's department, its parent department and its company are each
 * matched against the trialorg ids in those rows. getTrialFlagByTrialStyle then turns the three
 * matches into allow or deny, using whitelist style "0" or blacklist style "1". getFunction and
 * getClickFunction map a view or a clicked key to the function code, trialControl and listClickOp
 * apply the check, and setViewAndClickCancel cancels the triggering event and shows the message.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class TrialOrgServiceHelper {

    /**
     * Shared logger for the diagnostic info messages written by every check.
     */
    private static Log logger = LogFactory.getLog(TrialOrgServiceHelper.class);

    /**
     * 功能判断 差旅 商旅
     * @param userId 用户id
     * @param function 功能
     * @return boolean 是否能使用该功能
     */
    @Deprecated
    public static boolean isHaveTripBusinessFunction(Long userId, String function) {

        // The single function is wrapped in a list so the bulk permission method can be reused and
        // its entry read back by key.
        List<String> functions = new ArrayList<>();
        functions.add(function);

        // This query covers every enabled record for any trip-booking code, not only the requested
        // one, so an empty result means no trip-booking pilot is configured at all.
        QFilter qTripA = new QFilter("enable", "=", "1");
        QFilter qTripB = new QFilter("function", "in", functionTripBusinessComboItems);
        QFilter[] qTripFilters = new QFilter[]{qTripA, qTripB};
        DynamicObject[] trialDynamicObject = QueryServiceHelper.query("er_trialorg", "function, trialstyle, entryentity.trialorg", qTripFilters).toArray(new DynamicObject[0]);

        // With no such configuration the function is open to everyone.
        if (trialDynamicObject.length < 1) {
            return true;
        }
        // Default false: a configured function that has no entry in the result map is treated as
        // not permitted.
        Boolean deafaultPermiss = false;
        // 判断所有入参功能是否有权限
        Map<String, Boolean> permissionMap = functionPermissionToUse(userId, functions,deafaultPermiss);
        // 获取当前入参功能的权限
        boolean flag = permissionMap.getOrDefault(function, deafaultPermiss);
        return flag;
    }

    /**
     * Single-function lookup through the cached loader with default true, so a function missing
     * from the result map counts as permitted. For example, "er_loanbill" with no enabled record
     * is already mapped to TRUE by functionPermissionToUseNew, and getOrDefault returns that
     * value.
     */
    @SdkDeprecated
    public static boolean isHaveFunction(Long userId,String function){
        List<String> functions = new ArrayList<>();
        functions.add(function);
        Boolean deafaultPermiss = true;
        // 判断所有入参功能是否有权限
        Map<String,Boolean> permissionMap = functionPermissionToUseNew(userId,functions,deafaultPermiss);
        // 获取当前入参功能的权限
        boolean flag = permissionMap.getOrDefault(function,deafaultPermiss);
        return flag;
    }


    /**
     *  根据用户id 返回所有试点控制的功能
     * 例如：userId A 1：true, 2:false 3:false ...
     *
     * @param userId
     * @param deafaultPermiss 默认返回值
     * @return
     */
    public static Map<String,Boolean> functionPermissionToUseNew(Long userId, Boolean deafaultPermiss){
        // Checks every trip-booking code in functionTripBusinessComboItems at once.
        return functionPermissionToUseNew(userId,Arrays.stream(functionTripBusinessComboItems).collect(Collectors.toList()),deafaultPermiss);
    }

    /**
     * 根据用户id 返回所有试点控制的指定功能
     *
     * @param userId
     * @param functions
     * @return
     */
    public static Map<String,Boolean> functionPermissionToUseNew(Long userId , List<String> functions, Boolean deafaultPermiss){
        // Result keyed by function code. Outside the early return, only functions that have at
        // least one enabled record get an entry, so callers read it with getOrDefault.
        Map<String,Boolean> functionUseRangeResult = new HashMap<>();

        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("function", "in", functions);
        QFilter[] qFilters = new QFilter[]{qA,qB};
        // loadFromCache returns a map keyed by primary key whose values are the er_trialorg
        // records together with their entry rows.
        Map<Object, DynamicObject>  dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg",
                "id,function, trialstyle, entryentity.trialorg", qFilters);
        // No enabled configuration for any requested function: every requested function is
        // reported as allowed, whatever deafaultPermiss is.
        if(dynamicObjectMap == null || dynamicObjectMap.isEmpty()){
            for (String function:functions){
                functionUseRangeResult.put(function , Boolean.TRUE);
            }
            return functionUseRangeResult;
        }

        // 用户id
        Long currentUserID = RequestContext.get().getCurrUserId();

        List<Long> userIds = new ArrayList<>(1);
        userIds.add(currentUserID);
        // getPosition is called with a one-element list, so the first element holds this user's
        // position data.
        Map<String, Object> userPositionInfo = UserServiceHelper.getPosition(userIds).get(0);
        // Without position entries the method returns an empty map, leaving each caller's default
        // to decide.
        if(null == userPositionInfo || null == userPositionInfo.get("entryentity")){
            return functionUseRangeResult;
        }

        List<Map<String, Object>> userPositions = (List<Map<String, Object>>) userPositionInfo.get("entryentity");
        // Several records may configure the same function; grouping them by function code lets
        // their org entries be merged below.
        Map<String, List<DynamicObject>> trialGroupByFunction = dynamicObjectMap.values().stream().collect(Collectors.groupingBy(v -> v.getString("function")));
        // Distinct department ids and each department's company are collected once, so the
        // matching loop needs no further lookups for each function.
        Set<Long> dptIds = new HashSet<>(userPositions.size());
        Map<Long, Long> deptMapcompany = new HashMap<>(userPositions.size());
        Map<String, Object> companyInfoMap;
        for (Map<String, Object> position : userPositions) {
            DynamicObject dept = (DynamicObject) position.get("dpt");
            if (dept == null) {
                continue;
            }
            Long deptId = (Long) dept.getPkValue();
            // The company is resolved from the department through the org service, and its "id"
            // key holds the company id.
            companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            Long companyId = (Long) companyInfoMap.get("id");
            deptMapcompany.put(deptId, companyId);
            dptIds.add(deptId);
        }
        // One query fetches all parent departments; departments missing from the result fall back
        // to -1 in the loop.
        Map<Long,Long> parentDeptIdMap = getParentOrgIds(dptIds);

        Iterator<List<DynamicObject>> iterator = trialGroupByFunction.values().iterator();
        while (iterator.hasNext()) {
            List<DynamicObject> funtionOfGroup = iterator.next();
            // The trial style of the first record in the group stands for the whole group, so
            // records for one function are expected to share a style.
            DynamicObject fistFuntion = funtionOfGroup.get(0);
            String function = fistFuntion.getString("function");
            // 试点类型：0=白名单 1=黑名单
            String trialStyle = fistFuntion.getString("trialstyle");
            DynamicObject newTrial = new DynamicObject(funtionOfGroup.get(0).getDynamicObjectType());
            if (funtionOfGroup.isEmpty()) {
                functionUseRangeResult.put(function, deafaultPermiss);
                continue;
            }
            // newTrial is a scratch object of the same type whose entry collection gathers the
            // trialorg rows of every record in the group.
            DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
            for (DynamicObject trial : funtionOfGroup) {
                DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
                newTrialEntry.addAll(trialEntry);
            }
            // Stays false when the user has no departments, so a configured function is then
            // denied in both styles.
            boolean isAllow = false;

            // A user with several positions is allowed as soon as any one department passes;
            // otherwise the result of the last department checked is kept. Example: a whitelist
            // with entry {company 900} and departments 101 (company 800) and 202 (company 900).
            // Department 101 gives false, then 202 gives companyFlag true and the loop stops with
            // true.
            for (Long dptId : dptIds) {
                Long companyId = -1L;
                if (null != deptMapcompany) {
                    companyId = deptMapcompany.getOrDefault(dptId, -1L);
                }
                Long finalParentDeptId = -1L;
                if (null != parentDeptIdMap) {
                    finalParentDeptId = parentDeptIdMap.getOrDefault(dptId, -1L);
                }
                TrialOrgServiceHelper.logger.info("出差申请单申请人:" + userId + ",公司:" + companyId + ",部门:" + dptId + ",上级部门:" + finalParentDeptId);
                // 部门
                boolean orgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> dptId.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                // 上级部门
                Long finalParentDeptId1 = finalParentDeptId;
                boolean parentOrgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> finalParentDeptId1.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                // 公司
                Long finalCompanyId = companyId;
                // Here equals is called on the entry's key; the -1L fallback company matches no
                // entry.
                boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(finalCompanyId));
                isAllow = getTrialFlagByTrialStyle(trialStyle,orgFlag,parentOrgFlag,companyFlag);

                if(isAllow){
                    break;
                }
            }
            // Records the final verdict for this function.
            functionUseRangeResult.put(function , isAllow);
        }
        TrialOrgServiceHelper.logger.info("结束循环");
        return functionUseRangeResult;

    }

    /**
     * Same matching per function as functionPermissionToUseNew. This one loads records directly
     * instead of through the cache, gives unconfigured functions deafaultPermiss rather than TRUE,
     * and reads the user id from getUserId.
     */
    public static Map<String,Boolean> functionPermissionToUse(Long userId , List<String> functions, Boolean deafaultPermiss){
        Map<String,Boolean> functionUseRangeResult = new HashMap<>(functions.size());

        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("function", "in", functions);
        QFilter[] qFilters = new QFilter[]{qA,qB};
        DynamicObject[] trialDynamicObject = BusinessDataServiceHelper.load("er_trialorg", "function, trialstyle, entryentity.trialorg", qFilters);
        // No enabled configuration: every requested function gets deafaultPermiss.
        if(trialDynamicObject == null || trialDynamicObject.length < 1){
            for (String function:functions){
                functionUseRangeResult.put(function , deafaultPermiss);
            }
            return functionUseRangeResult;
        }

        // 用户id
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());

        List<Long> userIds = new ArrayList<>(1);
        userIds.add(currentUserID);
        Map<String, Object> userPositionInfo = UserServiceHelper.getPosition(userIds).get(0);
        List<Map<String, Object>> userPositions = (List<Map<String, Object>>) userPositionInfo.get("entryentity");
        Map<String, List<DynamicObject>> trialGroupByFunction = Arrays.asList(trialDynamicObject).stream().collect(Collectors.groupingBy(v -> v.getString("function")));
        Set<Long> dptIds = new HashSet<>(userPositions.size());
        Map<Long, Long> deptMapcompany = new HashMap<>(userPositions.size());
        Map<String, Object> companyInfoMap;
        for (Map<String, Object> position : userPositions) {
            DynamicObject dept = (DynamicObject) position.get("dpt");
            if (dept == null) {
                continue;
            }
            Long deptId = (Long) dept.getPkValue();
            companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
            Long companyId = (Long) companyInfoMap.get("id");
            deptMapcompany.put(deptId, companyId);
            dptIds.add(deptId);
        }
        Map<Long,Long> parentDeptIdMap = getParentOrgIds(dptIds);

        for (Map.Entry<String, List<DynamicObject>> functionGroupEntry : trialGroupByFunction.entrySet()) {
            // Scratch record typed like the loaded ones, used only to hold the merged entry rows
            // of one function.
            DynamicObject newTrial = new DynamicObject(trialDynamicObject[0].getDynamicObjectType());
            List<DynamicObject> funtionOfGroup = functionGroupEntry.getValue();
            if (funtionOfGroup.isEmpty()) {
                functionUseRangeResult.put(functionGroupEntry.getKey() , deafaultPermiss);
            }
            DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < funtionOfGroup.size(); i++) {
                DynamicObject trial = funtionOfGroup.get(i);
                DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
                newTrialEntry.addAll(trialEntry);
            }
            boolean isAllow = false;

            for (Long dptId : dptIds) {
                Long companyId = -1L;
                if (null != deptMapcompany) {
                    companyId = deptMapcompany.getOrDefault(dptId, -1L);
                }
                Long finalParentDeptId = -1L;
                if (null != parentDeptIdMap) {
                    finalParentDeptId = parentDeptIdMap.getOrDefault(dptId, -1L);
                }
                TrialOrgServiceHelper.logger.info("出差申请单申请人:" + userId + ",公司:" + companyId + ",部门:" + dptId + ",上级部门:" + finalParentDeptId);
                // 部门
                boolean orgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> dptId.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                // 上级部门
                Long finalParentDeptId1 = finalParentDeptId;
                boolean parentOrgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> finalParentDeptId1.equals(((DynamicObject) v.get("trialorg")).getPkValue()));
                // 公司
                Long finalCompanyId = companyId;
                boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(finalCompanyId));
                // 试点类型：0=白名单 1=黑名单
                String trialStyle = funtionOfGroup.get(0).getString("trialstyle");
                isAllow = getTrialFlagByTrialStyle(trialStyle,orgFlag,parentOrgFlag,companyFlag);

                if(isAllow){
                    break;
                }
            }
            // True if any of the user's departments passed for this function.
            functionUseRangeResult.put(functionGroupEntry.getKey() , isAllow);
        }
        TrialOrgServiceHelper.logger.info("结束循环");
        return functionUseRangeResult;

    }


    /**
     * 查询3级组织-部门的父级
     *
     * @param deptId
     * @return
     */
    public static Long getParentOrgId(Long deptId) {
        // 0L is returned when the org has no structure row or is not of pattern type "3".
        Long parentDeptId = 0L;
        String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,parent";
        // Only the default view of tree type "01" is searched, and queryOne takes a single
        // matching row.
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
        QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", true);
        QFilter orgFilter = new QFilter("org", "=", deptId);
        QFilter[] filters = new QFilter[]{treeTypeFilter, isDefaultViewFilter, orgFilter};
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org_structure", selectFields, filters);
        if (orgInfo != null && "3".equals(orgInfo.get("org.orgpattern.patterntype"))) { //部门才给上级部门参数
            // The parent column holds a reference; ErCommonUtils.getPk takes its key.
            parentDeptId = ErCommonUtils.getPk(orgInfo.get("parent"));
        }
        return parentDeptId;
    }

    /**
     * 查询当前部门列表的父级
     *
     * @param deptIds
     * @return
     */
    public static Map<Long,Long> getParentOrgIds(Set<Long> deptIds) {
        // Maps each department id to its parent id. 0 marks an org that has no parent value or is
        // not of pattern type "3", and ids with no structure row are left out.
        Map<Long,Long> idMap = new HashMap<>(deptIds.size());
        Long parentDeptId = 0L;
        String selectFields = "org,org.number,org.name,org.orgpattern.patterntype,longnumber,parent";
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "01");
        QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", true);
        // A single "in" query covers all departments instead of one query per department.
        QFilter orgFilter = new QFilter("org", "in", deptIds);
        QFilter[] filters = new QFilter[]{treeTypeFilter, isDefaultViewFilter, orgFilter};
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        // No structure rows gives an empty map, so callers fall back to -1 for every department.
        if(null == dynamicObjectCollection || dynamicObjectCollection.isEmpty()){
            return idMap;
        }
        Long org;
        Long parentObj;
        for (DynamicObject orgInfo : dynamicObjectCollection) {
            // Reset on each row so that a row which is not a department does not inherit the
            // previous row's parent.
            parentDeptId = 0L;
            org = orgInfo.getLong("org");
            if (orgInfo != null && "3".equals(orgInfo.getString("org.orgpattern.patterntype"))) { //部门才给上级部门参数
                parentObj = orgInfo.getLong("parent");
                if(null != parentObj){
                    parentDeptId =parentObj ;
                }
            }
            // 设置父级id
            idMap.put(org, parentDeptId);
        }
        return idMap;
    }

    /**
     * Turns the three membership flags into a verdict. Whitelist "0" allows when the department,
     * its parent or its company is listed; for example orgFlag=false and parentOrgFlag=true gives
     * true. Blacklist "1" denies when any of the three is listed and allows otherwise; for example
     * companyFlag=true gives false. Any other style value returns false.
     */
    public static boolean getTrialFlagByTrialStyle(String trialStyle, boolean orgFlag, boolean parentOrgFlag, boolean companyFlag) {
        boolean flag = false;
        switch (trialStyle) {
            case "0":
                if (orgFlag) {
                    return true;
                }
                if (parentOrgFlag) {
                    return true;
                }
                if (companyFlag) {
                    return true;
                }
                flag = false;
                break;
            case "1":
                if (orgFlag) {
                    return false;
                }
                if (parentOrgFlag) {
                    return false;
                }
                if (companyFlag) {
                    return false;
                }
                flag = true;
                break;
            default:
                break;
        }
        return flag;
    }


    /**
     * @param function        功能
     * @param evt             点击事件
     * @param currentCompanyId 当前申请单位,会获取不到，部门没有归属公司
     * @param view            表单
     * @return 是否命中
     */
    public static Boolean trialControl(String function, EventObject evt, Long currentCompanyId,IFormView view) {
        // Returns true when the function is blocked for currentCompanyId, after a message has been
        // shown or the event cancelled, and false when use may go on.
        logger.info("试点单位，功能== {}", function);
        // A function code of "bos_list", the same name compared with the view's entity below, is
        // never controlled.
        if ("bos_list".equalsIgnoreCase(function)) {
            return false;
        }

        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("function", "=", function);
        QFilter[] qFilters = new QFilter[]{qA, qB};
        Map<Object, DynamicObject> trialDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg",
                "function, trialstyle, entryentity.trialorg", qFilters);

        // No enabled record for the function means there is no pilot restriction.
        if (trialDynamicObjectMap == null || trialDynamicObjectMap.size() < 1) {
            return false;
        }
        logger.info("试点单位，trialDynamicObjectMap.size()== {}", trialDynamicObjectMap.size());
        List<DynamicObject> DOList = trialDynamicObjectMap.values().stream().collect(Collectors.toList());
        if (DOList == null || DOList.isEmpty()) {
            return false;
        }
        logger.info("试点单位，DOList.size()== {}", DOList.size());

        // The entry rows of all records for this function are merged into one scratch collection,
        // and the style of the first record applies to all of them.
        DynamicObject newTrial = new DynamicObject(DOList.get(0).getDynamicObjectType());
        DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < DOList.size(); i++) {
            DynamicObject trial = DOList.get(i);
            DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
            newTrialEntry.addAll(trialEntry);
        }
        String trialStyle = DOList.get(0).getString("trialstyle");

        // Only the company is compared here; department and parent department are not matched.
        boolean companyFlag = newTrialEntry.stream().anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(currentCompanyId));
        // After this flip companyFlag means blocked: for a whitelist, a company that is not
        // listed; for a blacklist, a company that is listed. Example: whitelist {900} and company
        // 800 give anyMatch false, which flips to true.
        if ("0".equals(trialStyle)) {
            companyFlag = !companyFlag;
        }
        // For this function the verdict is returned directly, without a message or event
        // cancellation.
        if ("er_aiinteract".equals(function)) {
            logger.info("试点单位，companyFlag currentCompanyId {} {}", currentCompanyId, companyFlag);
            if (companyFlag) {
                return true;
            }
            return false;
        }
        // On a bill form opened through a BillShowParameter in a non-view status with no
        // triggering event, a blocked company only shows the switch-company message and returns
        // true, leaving the form open.
        if (!StringUtils.equals("bos_list", view.getModel().getDataEntityType().getName())) {
            if (null != currentCompanyId && companyFlag && null == evt
                    && view.getFormShowParameter() instanceof BillShowParameter
                    && !BillOperationStatus.VIEW.equals(((BillShowParameter) view.getFormShowParameter()).getBillStatus())) {
                /* 属于黑名单组织 或 白名单之外的组织 */
                view.showMessage(ResManager.loadKDString("该组织不在试点组织范围内，请切换申请人公司。"
                        , "TrialOrgPlugin_1", "fi-er-formplugin"));
                return true;
            }
        }
        // Returns false when there is no event or the company is not blocked; only an event with a
        // blocked company reaches the cancellation below.
        if (StringUtils.equals("bos_list", view.getModel().getDataEntityType().getName()) && evt == null || !companyFlag || evt == null) {
            return false;
        }
        /* 列表、表单点击引起的 */
        setViewAndClickCancel(evt,view);
        // True once the event has been cancelled and the user notified.
        return true;
    }

    /**
     * 试点功能-列表点击事件拦截
     * @param args
     * @param selectedIds
     * @param function
     */
    public static void listClickOp(EventObject args, List<Long> selectedIds, String function,IFormView view) {
        // The bill entity behind the list comes from the list model for desktop lists and from the
        // bill form id for mobile lists. Other views leave it null, and nothing is checked.
        String billFormId = null;
        if (view instanceof ListView) {
            billFormId = ((ListView)view).getListModel().getEntityId();
        } else if (view instanceof MobileListView) {
            billFormId = ((MobileListView)view).getBillFormId();
        }
        if (null == billFormId || billFormId.isEmpty() || null == selectedIds || selectedIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection dynamicObjects;
        try {
            // Only id and company are read, and each selected row is checked against its own
            // company.
            dynamicObjects = QueryServiceHelper.query(billFormId, "id,company", new QFilter[]{new QFilter("id", "in", selectedIds)});
        } catch (Exception e) {
            // A failed query is logged, and the click goes through unchecked.
            logger.info("查询表单数据异常:{}", e.getMessage());
            return;
        }
        if (null != dynamicObjects) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The boolean result is ignored; blocking takes effect because trialControl
                // cancels args through setViewAndClickCancel.
                TrialOrgServiceHelper.trialControl(function, args, dynamicObject.getLong("company"),view);
            }
        }
    }


    /**
     * Gets the function code for a view. It starts from the entity name of the view's model. A
     * desktop list overrides it with its "billFormId" custom parameter, and a mobile list with its
     * bill form id. Repayment bills share the daily loan bill's pilot setting. A trip request with
     * isloan set is checked as a loan bill, so er_tripreqbill with isloan=true gives
     * "er_loanbill".
     */
    public static String getFunction(IFormView view) {
        String function = view.getModel().getDataEntityType().getName();
        if (view instanceof ListView && view.getFormShowParameter() != null
                && view.getFormShowParameter().getCustomParams() != null
                && view.getFormShowParameter().getCustomParams().size() > 0
                && view.getFormShowParameter().getCustomParams().get("billFormId") != null) {
            function = view.getFormShowParameter().getCustomParams().get("billFormId").toString();
        }
        if (view instanceof MobileListView && ((MobileListView) view).getBillFormId() != null) {
            function = ((MobileListView) view).getBillFormId();
        }

        if ("er_repaymentbill".equalsIgnoreCase(function)) {
            function = "er_dailyloanbill";
        }

        if (StringUtils.equalsIgnoreCase("er_tripreqbill", function)) {
            // The property check keeps the trip request code for models that have no isloan field.
            IDataEntityProperty isLoanProp = view.getModel().getProperty("isloan");
            if (isLoanProp != null) {
                Boolean isloan = (Boolean) view.getModel().getValue("isloan");
                if (isloan) {
                    function = "er_loanbill";
                }
            }
        }
        return function;
    }

    /**
     * 设置消息提示，并阻止交互
     *
     * @param evt
     * @param view
     */
    public static void setViewAndClickCancel(EventObject evt, IFormView view) {
        // Without an event there is nothing to cancel, so only the message is shown. Event types
        // other than the three listed get neither a cancel nor a message.
        if (evt == null) {
            view.showMessage(ResManager.loadKDString("您当前所在的部门不在试点范围内，暂时无法使用此功能。"
                    , "TrialOrgPlugin_0", "fi-er-formplugin"));
        } else if (evt instanceof BeforeClickEvent) {
            ((BeforeClickEvent) evt).setCancel(true);
            view.showMessage(ResManager.loadKDString("您当前所在的部门不在试点范围内，暂时无法使用此功能。"
                    , "TrialOrgPlugin_0", "fi-er-formplugin"));
        } else if (evt instanceof BeforeItemClickEvent) {
            ((BeforeItemClickEvent) evt).setCancel(true);
            view.showTipNotification(ResManager.loadKDString("您当前所在的部门不在试点范围内，暂时无法使用此功能。"
                    , "TrialOrgPlugin_0", "fi-er-formplugin"));
        } else if (evt instanceof BeforeDoOperationEventArgs) {
            ((BeforeDoOperationEventArgs) evt).setCancel(true);
            view.showTipNotification(ResManager.loadKDString("您当前所在的部门不在试点范围内，暂时无法使用此功能。"
                    , "TrialOrgPlugin_0", "fi-er-formplugin"));
        }
    }

    /**
     * Maps a clicked control or menu key to the function code used for the pilot lookup, so menus,
     * blocks and toolbar buttons share one configuration. Unknown keys return null. Example:
     * "bar_pushpay" and "reimbursebtn" both give "er_tripreimbursebill".
     */
    public static String getClickFunction(String key) {
        logger.info("根据点击操作标识获取试点功能标识"+",点击操作:"+key);
        String function = null;
        switch (key) {
            case "mnutriprequest":
            case "mbmenuitem_tripresquest":
            case "flex_waiting":
                function = "er_tripreqbill";
                break;
            case "mbmenuitem_loanbill":
                function = "er_loanbill";
                break;
            case "mnutripreimbur":
            case "mbmenuitem_reimbursement":
            case "flex_oustangding":
            case "bar_pushpay":
            case "pushdown":
            case "reimbursebtn":
                function = "er_tripreimbursebill";
                break;
            case "mcostrequest":
            case "mblock_dailyapplybill_add":
                function = "er_dailyapplybill";
                break;
            case "mblock_loan":
            case "mblock_dailyloanbill_add":
            case "bar_loan":
            case "btn_loan":
            case "loan":
                function = "er_dailyloanbill";
                break;
            case "mblock_reimburse":
            case "mblock_dailyreimbill_add":
            case "flex_receivable":
            case "bar_push":
            case "reimburse":
            case "btn_reimburse":
            case "bar_reimburse":
            case "bar_toreimburse":
                function = "er_dailyreimbursebill";
                break;
            case "mblock_publicreimburse":
            case "mblock_publicreimburs_add":
            case "publicreimburse":
                function = "er_publicreimbursebill";
                break;
            case "mbaritemap_trip":
            case "book":
                function = "book";
                break;
            case "printsetting":
                function = "printsetting";
                break;
            case "mblock_dailyvehicle_add":
                function = "er_dailyvehiclebill";
                break;
            case "mblock_dailyvehiclebil":
                function = "er_dailyvehiclebill";
                break;
            default:
                break;
        }
        return function;
    }

    /**
     * Checks a single department passed in directly, finding its parent through getParentOrgId,
     * and returns true when the style allows it. Returns false when no enabled record exists for
     * the function.
     */
    public static Boolean getTrialControl(String function, Long deptId) {
        QFilter qA = new QFilter("enable", "=", "1");
        QFilter qB = new QFilter("function", "=", function);
        QFilter[] qFilters = new QFilter[]{qA, qB};
        Map<Object, DynamicObject> trialDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_trialorg",
                "function, trialstyle, entryentity.trialorg", qFilters);

        if (trialDynamicObjectMap == null || trialDynamicObjectMap.size() < 1) {
            return false;
        }
        List<DynamicObject> DOList = trialDynamicObjectMap.values().stream().collect(Collectors.toList());
        if (DOList == null || DOList.isEmpty()) {
            return false;
        }
        logger.info("试点单位，DOList.size()== {}", DOList.size());

        DynamicObject newTrial = new DynamicObject(DOList.get(0).getDynamicObjectType());
        DynamicObjectCollection newTrialEntry = newTrial.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < DOList.size(); i++) {
            DynamicObject trial = DOList.get(i);
            DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
            newTrialEntry.addAll(trialEntry);
        }
        // 试点类型：0=白名单 1=黑名单

        String trialStyle = DOList.get(0).getString("trialstyle");

        // The department's company and its parent id are both compared against the merged trialorg
        // entries below.
        Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        Long companyId = (Long) companyInfoMap.get("id");

        Long finalParentDeptId = getParentOrgId(deptId);
        logger.info("部门费用清单:公司:" + companyId + ",部门:" + deptId + ",上级部门:" + finalParentDeptId);
        // 部门
        boolean orgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(deptId));
        // 上级部门
        boolean parentOrgFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(finalParentDeptId));
        // 公司
        boolean companyFlag = newTrialEntry.stream().filter(v -> v.get("trialorg") != null).anyMatch(v -> ((DynamicObject) v.get("trialorg")).getPkValue().equals(companyId));

        // Same whitelist and blacklist rule as the bulk methods; for example, a blacklist that
        // lists the parent department gives false.
        boolean isAllow = getTrialFlagByTrialStyle(trialStyle,orgFlag,parentOrgFlag,companyFlag);
        return isAllow;
        
    }

    /**
     * Codes of the trip-booking functions that can carry pilot configuration. They serve as the
     * filter in isHaveTripBusinessFunction and as the default function list of the two-argument
     * functionPermissionToUseNew. The array is static and shared by every caller.
     */
    protected static String[] functionTripBusinessComboItems = {
            "bee_intair",
            "bee_domair",
            "bee_hotel",
            "bee_train",
            "bee_car",

            "corp_intair",
            "corp_domair",
            "corp_inthotel",
            "corp_hotel",
            "corp_car",
            "corp_train",

            "travelnoone_domair",
            "travelnoone_hotel",
            "travelnoone_car",
            "travelnoone_train",
            "didi_car",
            "meituan_dinner",
            "mt_dinner",
            // 差旅无忧餐饮
            "travelnoone_meal",
            // 高德叫车
            "gaode_car",
            "didi_home",
            "dtg_home",
            "dtg_plane_in",
            "dtg_plane_out",
            "dtg_hotel_in",
            "dtg_hotel_out",
            "dtg_train",
            "dtg_car",

            "ali_home",
            "ali_plane",
            "ali_hotel",
            "ali_train",
            "ali_car",

            // 启程企业版
            "qicheng_home",
            // 启程国内机票
            "qicheng_domair",
            // 启程国际机票
            "qicheng_intair",
            // 启程国内酒店
            "qicheng_domhotel",
            // 启程用车
            "qicheng_car",
            // 启程火车票
            "qicheng_train",

            "fj_home",
            "fj_domair",
            "fj_intair",
            "fj_domhotel",
            "fj_car",
            "fj_train",
            // 差旅无忧
            "travelnoone_home",

            "corp_home",
            "meiya_home",
            "meiya_plane",
            "meiya_hotel",
            "meiya_train",
            "didi_car",
            "didi_train",
            "didi_domair",
            "didi_domhotel",

            "qym_login",

            "tripbiz_home",
            "tripbiz_domair",
            "tripbiz_hotel",
            "tripbiz_train",

            "mt_home",
            "mt_domair",
            // 美团国内酒店
            "mt_hotel",
            "mt_train",

            "cx_home",
            "cx_plane_in",
            "cx_plane_out",
            "cx_hotel_in",
            "cx_hotel_out",
            "cx_train",
            "cx_car"
    };

}
