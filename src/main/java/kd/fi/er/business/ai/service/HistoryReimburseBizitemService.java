/*
 * Builds a per-user "habit memory" of business items from that user's recent reimbursement
 * history. queryUserHabitMemory(long) first builds one shared filter set: applier, bill status,
 * and business date within the last year. collectExpenseItemIds then runs that filter against each
 * bill type in EXPENSE_ITEM_FIELDS and gathers the distinct expense item ids used on entry rows.
 * buildResult maps those ids to er_standard_type records and wraps them in a nested map. The
 * no-argument and JSON variants only supply the current request user or serialize that same map.
 */
package kd.fi.er.business.ai.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public class HistoryReimburseBizitemService {

    /**
     * Maps each bill entity to the path of its entry-level expense item field; the LinkedHashMap
     * fixes the query order (daily bills first, then trip bills), which also fixes the order in
     * which ids are collected.
     */
    private static final Map<String, String> EXPENSE_ITEM_FIELDS;
    /**
     * Bill status codes accepted by the status filter; the same array is applied to both bill
     * types.
     */
    private static final String[] BILL_STATUS_SCOPE;
    /**
     * Upper bound on the number of business items placed in frequent_combinations.
     */
    private static final int MAX_COMBINATIONS = 20;

    /**
     * Row cap passed to each per-bill-type query, so at most 5000 entry rows per bill type, not
     * per bill, are read.
     */
    private static final int MAX_QUERY_ROWS = 5000;

    static {
        EXPENSE_ITEM_FIELDS = new LinkedHashMap<String, String>();
        EXPENSE_ITEM_FIELDS.put("er_dailyreimbursebill", "expenseentryentity.expenseitem");
        EXPENSE_ITEM_FIELDS.put("er_tripreimburse_cardgrid", "tripentry.entryentity.expenseitem");

        BILL_STATUS_SCOPE = new String[] {"E", "F", "G", "I"};
    }


    /**
     * Returns true only when CommonServiceHelper.getUser finds a record for the id.
     */
    public boolean isValidUser(long userId) {
        DynamicObject user = CommonServiceHelper.getUser(userId);
        return user != null;
    }

    /**
     * 查询当前用户历史报销单据中使用的费用项目，反查业务项目，组装用户习惯库
     *
     * @return 业务项目-排重后，组装的用户习惯库对象
     */
    public Map<String, Object> queryUserHabitMemory() {
        return queryUserHabitMemory(RequestContext.get().getCurrUserId());
    }


    /**
     * 查询指定用户的历史报销业务项目习惯库
     *
     * @param userId 指定用户id
     * @return 用户习惯库数据
     */
    public Map<String, Object> queryUserHabitMemory(long userId) {
        // 构建查询过滤条件
        QFilter[] filters = buildQueryFilters(userId);

        // 查询历史报销费用项目id
        Set<Long> expenseItemIds = collectExpenseItemIds(filters);

        // 组装用户习惯库数据
        return buildResult(userId, expenseItemIds);
    }

    /**
     * 查询历史单据中费用项目id
     *
     * @param filters 过滤条件
     * @return 费用项目ids
     */
    private Set<Long> collectExpenseItemIds(QFilter[] filters) {
        // Insertion-ordered set, so an item used on many entry rows or on both bill types appears
        // once, at its first position.
        Set<Long> expenseItemIds = new LinkedHashSet<Long>();

        for (Map.Entry<String, String> entry : EXPENSE_ITEM_FIELDS.entrySet()) {
            String billType = entry.getKey();
            // Appending ".id" selects the referenced item's primary key; the same string is then
            // used to read that column back from each row.
            String expenseItemIdField = entry.getValue() + ".id";

            try (DataSet ds = QueryServiceHelper.queryDataSet("HistoryReimburseBizitemService",
                    billType,
                    expenseItemIdField,
                    filters,
                    null,
                    MAX_QUERY_ROWS)) {
                for (Row row : ds) {
                    Long expenseItemId = row.getLong(expenseItemIdField);
                    // Entry rows without an expense item give null or 0 and are dropped, so an
                    // empty set means no usable history.
                    if (expenseItemId != null && expenseItemId != 0L) {
                        expenseItemIds.add(expenseItemId);
                    }
                }
            } catch (Exception e) {
                // Any failure, including one raised while iterating rows, aborts the whole
                // collection with a localized message naming the bill type; bill types after it
                // are not queried.
                throw new RuntimeException(String.format(ResManager.loadKDString("查询单据[%1$s]历史报销数据异常。","ER-D-060577", "fi-er-business", new Object[0]), billType),e);

            }
        }

        return expenseItemIds;
    }

    /**
     * 构建查询条件
     *  1.单据状态
     *  2.申请人
     *  3.取近一年数据
     *
     * @param userId 用户id
     * @return 查询条件
     */
    private QFilter[] buildQueryFilters(long userId) {

        // 用户
        QFilter userFilter = new QFilter("applier", QCP.equals, userId);
        // 单据状态
        QFilter statusFilter = new QFilter("billstatus", QCP.in, BILL_STATUS_SCOPE);
        // 近一年记录范围
        Calendar calendar = Calendar.getInstance();
        // Steps back one calendar year from now and truncates to midnight, so a call at 15:30
        // matches bills whose bizdate is at or after 00:00 on the same day one year earlier.
        calendar.add(Calendar.YEAR,-1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        QFilter dateFilter = new QFilter("bizdate", QCP.large_equals, calendar.getTime());

        // The three filters are applied together and reused unchanged for every bill type, so each
        // bill entity must expose applier, billstatus and bizdate.
        return new QFilter[] {userFilter, statusFilter, dateFilter};
    }

    /**
     * 查询当前用户的历史报销业务项目习惯库，并转化为json
     *
     * @return 用户习惯库Json字符串
     */
    public String queryUserHabitMemoryAsJson() {
        Map<String, Object> result = queryUserHabitMemory();
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 查询指定用户的历史报销业务项目习惯库，并转化为json
     *
     * @param userId 用户id
     * @return 用户习惯库Json字符串
     */
    public String queryUserHabitMemoryAsJson(long userId) {
        Map<String, Object> result = queryUserHabitMemory(userId);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 根据费用项目反查业务项目
     *
     * @param userId 用户id
     * @param expenseItemIds 费用项目ids
     * @return 用户习惯库数据
     */
    private Map<String, Object> buildResult(long userId, Set<Long> expenseItemIds) {

        Map<String, Object> result = new LinkedHashMap<String, Object>();
        Map<String, Object> userHabitMemory = new LinkedHashMap<String, Object>();
        userHabitMemory.put("submitter_id", String.valueOf(userId));
        List<Map<String, Object>> frequentCombinations = new ArrayList<Map<String, Object>>();

        // With no collected ids the lookup is skipped, and the result still carries submitter_id
        // and an empty frequent_combinations list.
        if (!expenseItemIds.isEmpty()) {
            // A standard type qualifies if any of its entry rows references one of the collected
            // items and its status and enable fields equal "C" and "1"; it appears once even when
            // several items match.
            Map<Object, DynamicObject> standardTypes = BusinessDataServiceHelper.loadFromCache("er_standard_type",
                    "id,number,name",
                    new QFilter[] {new QFilter("entryentity.expenseitem.id", QCP.in, expenseItemIds),
                            new QFilter("status", QCP.equals, "C"),
                            new QFilter("enable", QCP.equals, "1")});
            for (DynamicObject st : standardTypes.values()) {
                Map<String, Object> combination = new LinkedHashMap<String, Object>();
                combination.put("biz_item", st.getString("name"));
                combination.put("biz_item_number", st.getString("number"));
                // Ids are written as strings, like submitter_id, rather than as numbers.
                combination.put("biz_item_id", String.valueOf(st.getPkValue()));
                frequentCombinations.add(combination);

                // Checked after adding, so the list stops at exactly 20 entries; which 20 depends
                // on the iteration order of the map returned by loadFromCache.
                if (frequentCombinations.size() >= MAX_COMBINATIONS) {
                    break;
                }
            }

        }

        userHabitMemory.put("frequent_combinations", frequentCombinations);
        // Final shape: {"user_habit_memory": {"submitter_id": "...", "frequent_combinations":
        // [{"biz_item", "biz_item_number", "biz_item_id"}, ...]}}.
        result.put("user_habit_memory", userHabitMemory);
        return result;
    }



}
