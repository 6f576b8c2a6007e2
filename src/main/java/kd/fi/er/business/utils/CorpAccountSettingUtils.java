/*
 * Assigns a corporate travel sub-account name to users in bulk: for each sub-account row it
 * collects the enabled users of the row's organization, its subordinate organizations and the
 * organizations that delegate to it, then writes the name into the user extension table.
 * generateCorpAccount runs the steps in a fixed order: build entries, make sure every user has an
 * extension row, optionally narrow to task targets, drop manually modified users, update in
 * batches of 1000, then stamp the generation time on the selected form rows. ChooseEntry carries
 * each row's name, organization and user ids between these steps, and the outcome comes back as a
 * localized message with two counts.
 */
package kd.fi.er.business.utils;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

public class CorpAccountSettingUtils {
    private static final Log logger = LogFactory.getLog(CorpAccountSettingUtils.class);
    /**
     * Page-cache key holding the chosen travel supplier; when it is absent, the XIECHENG value is
     * used.
     */
    private static final String DEFAULT_SERVER_CACHE_KEY = "kd.fi.er.formplugin.trip.base.CorpAccountSettingEdit.afterDoOperation.server";
    private static final String SUBACCOUNT_FIELD_XIECHENG = "subaccountname";
    private static final String SUBACCOUNT_FIELD_TRIPBIZ = "tripbizsubaccountname";
    private static final String DB_SUBACCOUNT_FIELD_XIECHENG = "FSUBACCOUNTNAME";
    private static final String DB_SUBACCOUNT_FIELD_TRIPBIZ = "ftripbizsubaccountname";
    private static final String MANUAL_MODIFY_FIELD = "manualmodify";
    private static final String MANUAL_FILTER_ALGO_KEY = "manual_filter";
    private static final String ID_FIELD = "id";
    private static final String T_SEC_USER_E_TABLE = "T_SEC_USER_E";
    private static final String T_SEC_USER_TABLE = "T_SEC_USER";
    private static final SimpleDateFormat LONG_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * subAccountList gives one sub-account name and related organization per row, and selectRows
     * are indexes into subAccountEntry. isTask is unboxed, so it must not be null. The returned
     * message reports the number of distinct user ids updated and the number of distinct ids
     * collected as failed.
     */
    public static String generateCorpAccount(List<DynamicObject> subAccountList, List<Integer> selectRows,
                                             DynamicObjectCollection subAccountEntry, Boolean isTask) {
        // 1. 获取服务配置（携程/差旅通）
        String server = ActionLocalCache.get()
                .getDefaultIfNull(DEFAULT_SERVER_CACHE_KEY, Supplier.XIECHENG.getValue()).toString();
        // Only an exact match with the XIECHENG name selects subaccountname; any other server
        // value selects the tripbiz field.
        String subAccountNameField = server.equals(Supplier.XIECHENG.name()) ?
                SUBACCOUNT_FIELD_XIECHENG : SUBACCOUNT_FIELD_TRIPBIZ;
        // One timestamp serves both the database modify time and the form's generation time, so
        // the two always agree.
        Date now = new Date();

        // 2. 构建操作列表
        List<ChooseEntry> entryList = buildChooseEntries(subAccountList, subAccountNameField);
        // Returns the "0 succeeded, 0 failed" message without touching the database.
        if (entryList.isEmpty()) {
            return buildResult(0, 0);
        }

        // 3. 补充用户扩展表数据
        CorpAccountSettingUtils.innerusere();

        // 4. 预加载任务目标用户集合
        List<Long> taskTargetUsers = isTask ? loadTaskTargetUsers(server) : null;
        // In task mode an empty target set means nothing is eligible, so the method stops before
        // any user query or update.
        if (isTask && taskTargetUsers.isEmpty()) {
            return buildResult(0, 0);
        }

        // 5. 批量处理用户数据
        for (ChooseEntry entry : entryList) {
            // Replaces each entry's user list; in task mode the list is narrowed to the preloaded
            // targets.
            fillUsersForEntry(entry, isTask, taskTargetUsers);
        }

        // 6. 过滤手动修改记录
        for (ChooseEntry entry : entryList) {
            // Must run after filling, because it queries by the ids that filling produced and
            // replaces the list with the survivors.
            filterManualModifiedUsers(entry);
        }

        // 7. 执行批量更新
        UpdateResult updateResult = executeBatchUpdate(entryList, server, now, isTask, TripSyncConfigUtil.getIntValue("Access_range_subaccount", 0));

        // 8. 更新生成时间
        writeGenerateTime(subAccountEntry, selectRows, entryList, subAccountNameField, now);

        return buildResult(updateResult.success, updateResult.fail);
    }

    // 构建操作条目
    private static List<ChooseEntry> buildChooseEntries(List<DynamicObject> list, String nameField) {
        List<ChooseEntry> result = new ArrayList<>(16);
        for (DynamicObject d : list) {
            ChooseEntry e = new ChooseEntry();
            e.setSubName(d.getString(nameField));
            // The related organization's id is what later drives the user and
            // delegating-organization lookups.
            e.setOrgId(d.getLong("accountrelorg.id"));
            result.add(e);
        }
        return result;
    }

    // 预加载任务目标用户集合
    private static List<Long> loadTaskTargetUsers(String server) {
        List<Long> ids = new ArrayList<>();
        String subAccountNameField = server.equals(Supplier.XIECHENG.name()) ? SUBACCOUNT_FIELD_XIECHENG : SUBACCOUNT_FIELD_TRIPBIZ;
        int accessRangeSubAccount = TripSyncConfigUtil.getIntValue("Access_range_subaccount", 0);
        // Matches records whose sub-account field holds a blank value, that is, users without a
        // sub-account yet.
        QFilter filter = new QFilter(subAccountNameField, QCP.equals, ' ');
        // With a positive range, recently modified records are also targeted; for example, a value
        // of 7 adds records changed within the last 7 days.
        if (accessRangeSubAccount > 0){
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, -accessRangeSubAccount);
            Date time = cal.getTime();
            filter.or(new QFilter("modifytime", ">=", time));
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("task_user_query",
                "er_corpusersubaccount", "id", new QFilter[]{filter}, null)) {
            for (Row d : ds) {
                ids.add(d.getLong("id"));
            }
        }
        return ids;
    }

    // 填充用户数据
    private static void fillUsersForEntry(ChooseEntry entry, boolean isTask, List<Long> taskUsers) {
        // The user lookups take a list, so the single organization is wrapped.
        List<Long> orgList = Collections.singletonList(entry.getOrgId());
        // Enabled, non-part-time users of the organization and all its subordinates.
        List<Long> adminUsers = getPerson(orgList, false, true);
        // Delegating organizations are found for relation type "01" to "01"; their users are added
        // without subordinates. Ids found through both paths can appear twice in the list.
        List<Long> fromOrgs = getFromOrgs("01", orgList, "01");
        if (Utils.isListNotEmpty(fromOrgs)){
            List<Long> fromOrgUsers = getPerson(fromOrgs, false, false);
            adminUsers.addAll(fromOrgUsers);
        }
        if (isTask && taskUsers != null){
            // Keeps only users that are also task targets; this is a linear contains per user on a
            // list.
            adminUsers = adminUsers.stream().filter(taskUsers::contains)
                    .collect(Collectors.toList());
        }
        entry.setUserIds(adminUsers);
    }

    // 过滤手动修改记录
    private static void filterManualModifiedUsers(ChooseEntry entry) {
        // A null or empty list is left unchanged, so executeBatchUpdate skips the entry.
        if (!Utils.isListNotEmpty(entry.getUserIds())) {
            return;
        }
        // Keeps ids whose record has manualmodify equal to '0'; ids with no record in
        // er_corpusersubaccount also drop out.
        QFilter filter = new QFilter(ID_FIELD, "in", entry.getUserIds())
                .and(MANUAL_MODIFY_FIELD, QCP.equals, '0');
        List<Long> result = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(MANUAL_FILTER_ALGO_KEY,
                "er_corpusersubaccount", "id", new QFilter[]{filter}, null)) {
            for (Row d : ds) {
                result.add(d.getLong("id"));
            }
        }
        entry.setUserIds(result);
    }

    // 执行批量更新
    private static UpdateResult executeBatchUpdate(List<ChooseEntry> entries, String server,
                                                   Date now, boolean isTask, int accessRangeSubAccount) {
        // Column name matching the form field chosen in generateCorpAccount.
        String dbField = server.equals(Supplier.XIECHENG.name()) ? DB_SUBACCOUNT_FIELD_XIECHENG : DB_SUBACCOUNT_FIELD_TRIPBIZ;
        // Sets deduplicate ids, so a user reached through several entries or twice in one list is
        // counted once.
        Set<Long> successSet = new HashSet<>();
        Set<Long> failSet = new HashSet<>();
        for (ChooseEntry entry : entries) {
            if (!Utils.isListNotEmpty(entry.getUserIds())) {
                continue;
            }
            // For example, 2500 ids give batches of 1000, 1000 and 500, keeping each IN list
            // bounded.
            List<List<Long>> batches = splitList(entry.getUserIds(), 1000);
            for (List<Long> batch : batches) {
                // Each batch runs in its own transaction, so one batch's rollback leaves earlier
                // batches committed.
                try (TXHandle tx = TX.required()) {
                    try {
                        // Ids are joined with "','" and wrapped in quotes, giving for example IN
                        // ('1','2','3').
                        String idList = batch.stream().map(String::valueOf)
                                .collect(Collectors.joining("','"));
                        // 更新用户表E字段
                        String sql1 = "UPDATE " + T_SEC_USER_E_TABLE + " SET " + dbField + " = ? WHERE FID IN ('" + idList + "')";
                        // The sub-account name is the only bound parameter; the extension rows
                        // must exist, which innerusere ensured earlier.
                        DB.execute(DBRoute.base, sql1, new Object[]{entry.getSubName()});
                        // 更新修改时间
                        Boolean barSavesubaccount = (Boolean) ActionLocalCache.get().getDefaultIfNull(
                                "bar_savesubaccount", false
                        );
                        // && binds before ||, so this is (isTask and range 0) or the cache flag;
                        // for example, a task with range 3 and the flag false skips the modify
                        // time.
                        boolean needUpdatedTime = isTask && accessRangeSubAccount == 0 || barSavesubaccount;
                        if (needUpdatedTime) {
                            String sql2 = "UPDATE " + T_SEC_USER_TABLE + " SET FMODIFYTIME = ? WHERE FID IN ('" + idList + "')";
                            DB.execute(DBRoute.base, sql2, new Object[]{now});
                        }
                        // Reached only after both statements return, so a batch counts as
                        // successful only when its updates ran.
                        successSet.addAll(batch);
                    } catch (Exception ex) {
                        // Marks the batch's transaction for rollback, undoing both updates of that
                        // batch together.
                        tx.markRollback();
                        logger.error("子账户生成异常：", ex);
                        failSet.addAll(batch);
                    }
                } catch (Exception ex) {
                    logger.error("子账户生成异常：", ex);
                    // Ids are also recorded as failed when this outer handler catches the
                    // exception.
                    failSet.addAll(batch);
                }
            }
        }
        return new UpdateResult(successSet.size(), failSet.size());
    }

    // 更新生成时间
    private static void writeGenerateTime(DynamicObjectCollection entry, List<Integer> selectRows,
                                          List<ChooseEntry> entries, String subAccountNameField, Date now) {
        // Rows are matched by sub-account name, so a selected row is stamped whenever its name
        // appears among the entries, even if that entry updated no user.
        Set<String> subNames = entries.stream().map(ChooseEntry::getSubName).collect(Collectors.toSet());
        for (int index : selectRows) {
            // Each selected index must be within the collection, or get fails.
            DynamicObject obj = entry.get(index);
            if (subNames.contains(obj.getString(subAccountNameField))){
                obj.set("generatetimestr", ((SimpleDateFormat) LONG_FORMAT.clone()).format(now));
                obj.set("generatetime", now);
            }
        }
    }


    /**
     * Returns views over the source list, not copies, so the source must not change while the
     * batches are in use.
     */
    private static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i += size) {
            result.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return result;
    }

    /**
     * Fills two positional placeholders in the localized text: success count first, then failure
     * count.
     */
    private static String buildResult(int success, int fail) {
        return String.format(
                ResManager.loadKDString(
                        "总共批量成功生成%1$s条，生成失败%2$s条。",
                        "CorpAccountSettingEdit_1",
                        "fi-er-formplugin"),
                success,
                fail
        );
    }

    /**
     * Holds the two counts returned by executeBatchUpdate.
     */
    private static class UpdateResult {
        int success;
        int fail;

        public UpdateResult(int success, int fail) {
            this.success = success;
            this.fail = fail;
        }
    }

    /**
     * One per sub-account row: its name, its organization, and the user ids that the later steps
     * narrow down.
     */
    private static class ChooseEntry {
        private String subName;
        private Long orgId;
        private List<Long> userIds;

        public String getSubName() {
            return subName;
        }

        public void setSubName(String subName) {
            this.subName = subName;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public List<Long> getUserIds() {
            return userIds;
        }

        public void setUserIds(List<Long> userIds) {
            this.userIds = userIds;
        }
    }

    /**
     * Builds the filter for non-part-time users: enabled only when isIncludeDisable is false,
     * limited to orgIds, or to them and their subordinates, when the list is not empty.
     */
    private static List<Long> getPerson(List<Long> orgIds, boolean isIncludeDisable, boolean isIncludeSubOrg) {
        QFilter filter = new QFilter("entryentity.ispartjob", "=", false);
        if (!isIncludeDisable) {
            QFilter enableFilter = new QFilter("enable", "=", true);
            filter = filter.and(enableFilter);
        }
        if (Utils.isListNotEmpty(orgIds)) {
            QFilter orgFilter = null;
            if (isIncludeSubOrg) {
                // Subordinates are resolved under view 1 with true as the last flag; the result
                // replaces the organization list in the filter.
                orgFilter = new QFilter("entryentity.dpt", "in",
                        OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true));
            } else {
                orgFilter = new QFilter("entryentity.dpt", "in", orgIds);
            }
            filter = filter.and(orgFilter);
        }
        return getPerson(filter);
    }

    /**
     * Queries bos_user and keeps only users whose user type id is 1; the set drops duplicates from
     * multi-row results.
     */
    private static List<Long> getPerson(QFilter filter) {
        QFilter[] filters = {filter};
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user",
                "id,usertypes.fbasedataid", filters);
        if (Utils.isListEmpty(userCol)) {
            return new ArrayList<>(0);
        }
        Set<Long> userIds = new HashSet<>(userCol.size());
        for (DynamicObject userObj : userCol) {
            if (1L == userObj.getLong("usertypes.fbasedataid")) {
                userIds.add(userObj.getLong("id"));
            }
        }
        return new ArrayList<>(userIds);
    }

    /**
     * 获取受托组织对应的委托组织
     */
    private static List<Long> getFromOrgs(String toOrgType, List<Long> toOrgIds, String fromOrgType) {
        // An empty type or empty organization list raises a business exception instead of
        // querying.
        if (StringUtils.isEmpty(toOrgType) || toOrgIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("未指定协作组织类型或受托组织，参数异常。",
                    "CorpAccountSettingEdit_9",
                    "fi-er-formplugin"));
        }

        // A result of 0 means no relation type was found, and the method then returns an empty
        // list.
        long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
        // 组织关系不存在
        if (relationOrgId == 0) {
            return new ArrayList<>(0);
        }

        List<Long> fromOrgs = getFromOrgs(relationOrgId, toOrgIds);
        return fromOrgs;
    }

    private static List<Long> getFromOrgs(long relationOrgId, List<Long> toOrgIds) {
        List<Long> fromOrgs = new ArrayList<Long>();
        //申明查询逻辑所需变量
        String selectProperties = "id,fromorg";
        QFilter relationTypeFilter = new QFilter("typerelation", "=", relationOrgId);
        QFilter toOrgIdFilter = new QFilter("toorg", "in", toOrgIds);
        QFilter[] filters = {relationTypeFilter, toOrgIdFilter};
        // Sorting by isdefaultfromorg descending puts default delegating organizations first.
        DynamicObjectCollection orgRelationList = QueryServiceHelper.query("bos_org_orgrelation", selectProperties, filters, "isdefaultfromorg desc");
        if (orgRelationList == null || orgRelationList.size() == 0) {
            return fromOrgs;
        }
        for (DynamicObject relationObj : orgRelationList) {
            // Rows without a delegating organization are skipped; the others contribute its
            // primary key.
            if (relationObj.get("fromorg") == null) {
                continue;
            }
            fromOrgs.add(ErCommonUtils.getPk(relationObj.get("fromorg")));
        }

        return fromOrgs;
    }

    /**
     * Looks up the relation type for the given from and to organization types and returns the id
     * of the first match, or 0 when none exists.
     */
    private static long getOrgRelationId(String fromOrgType, String toOrgType) {
        List<QFilter> filterList = new ArrayList<>();

        QFilter toTypeFilter = new QFilter("totype", "=", toOrgType);
        filterList.add(toTypeFilter);

        if (StringUtils.isEmpty(fromOrgType)) {
            // An empty from-type is queried as a single space.
            QFilter fromTypeFilter = new QFilter("fromtype", "=", " ");// 取空字符串处理
            filterList.add(fromTypeFilter);
        } else {
            QFilter fromTypeFilter = new QFilter("fromtype", "=", fromOrgType);
            filterList.add(fromTypeFilter);
        }

        QFilter[] filters = new QFilter[filterList.size()];
        for (int i = 0; i < filterList.size(); i++) {
            filters[i] = filterList.get(i);
        }
        //申明查询逻辑所需变量
        String selectProperties = "id";
        DynamicObjectCollection relationTypeList = QueryServiceHelper.query("bos_org_typerelation", selectProperties, filters);

        if (relationTypeList == null || relationTypeList.size() == 0) {
            return 0L;
        }
        return relationTypeList.get(0).getLong("id");
    }

    /**
     * 为缺少扩展记录的用户补充 t_sec_user_e 数据
     */
    public static void innerusere() {
        // Finds users that have no extension row yet, so the sub-account UPDATE has rows to
        // change.
        List<Object[]> idList = DB.query(DBRoute.base,
                "select fid from t_sec_user where fid not in (select fid from t_sec_user_e)",
                new ResultSetHandler<List<Object[]>>() {
                    @Override
                    public List<Object[]> handle(ResultSet rs) throws Exception {
                        List<Object[]> list = new ArrayList<>(2);
                        while (rs.next()) {
                            list.add(new Object[]{rs.getLong("fid")});
                        }
                        return list;
                    }
                });
        if (idList != null && !idList.isEmpty()) {
            // Each missing user gets an extension row with audit status 'A'; the batch runs only
            // when at least one id was found.
            String insertSql = "insert into t_sec_user_e (fid, fauditstatus) values (?, 'A')";
            DB.executeBatch(DBRoute.base, insertSql, idList);
        }
    }
}
