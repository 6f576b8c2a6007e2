/*
 * Builds the data behind a "my bills" workbench: filter options for bill type, date and status, a
 * paged list of the user's bills, a two-section summary card, and submit or delete actions on
 * selected bills. getMyBillList resolves the enabled bill types and a QFilter, then asks
 * BillQueryUtil for matching bill ids grouped by entity, optionally caching that id map in the
 * view's page cache. It then slices the current page out of the groups and loads the full bills
 * for that slice only. Each bill becomes a flat string map with amount, icon, mobile URL and a
 * multi-line content text from getContent. The date presets in buildBizdateParam and getDate are
 * computed the same way, so a preset key the client sends back resolves to the range it was shown.
 */
package kd.fi.er.business.workbenches;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.enums.MyBillQueryTypeEnum;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class WorkBenchesMyBillUtil {
    /**
     * Shared class logger; getMyBillList uses it to record how long one list request took.
     */
    private static Log log = LogFactory.getLog(WorkBenchesMyBillUtil.class);

    /**
     * 获取过滤条件配置数据
     */
    public static Map<String, Object> getMyBillFilterStaticResource(String status) {
        // Always uses the user from the request context, not a parameter, and includes every
        // enabled type, because onlyReimburse is false.
        LinkedHashMap<Object, DynamicObject> map = getBillTypeList(RequestContext.get().getCurrUserId(), false);
        Map<String, Object> dataMap = new HashMap<>(3);
        Map<String, Object> typeOptionMap = new HashMap<>(2);
        /**
         * 单据类型
         */
        typeOptionMap.put("name", ResManager.loadKDString("单据类型", "ER-P-617731", "fi-er-business"));
        List<Map<String, String>> billtypeMapList = new ArrayList<>(6);
        // The map is a LinkedHashMap loaded in modifytime-descending order, so the options keep
        // that order.
        if (map != null && map.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
                Map<String, String> billtypeMap = new HashMap<>(2);
                DynamicObject obj = entry.getValue();
                billtypeMap.put("value", obj.getString("billentity.number"));
                billtypeMap.put("name", obj.getString("name"));
                billtypeMap.put("status", obj.getString("type"));
                billtypeMapList.add(billtypeMap);
            }
        }
        // The catch-all option goes last with an empty value; resolveFilter treats a blank type as
        // "no narrowing", so choosing it keeps every enabled type.
        Map<String, String> otherbilltypeMap = new HashMap<>(2);
        otherbilltypeMap.put("value", "");
        otherbilltypeMap.put("name", ResManager.loadKDString("不限", "TripOrderRpt_1", "fi-er-report"));
        billtypeMapList.add(otherbilltypeMap);

        typeOptionMap.put("list", billtypeMapList);

        dataMap.put("typeOption", typeOptionMap);

        Map<String, Object> dateOptionMap = buildBizdateParam();
        dataMap.put("dateOption", dateOptionMap);

        Map<String, Object> statusOptionMap = buildBillStatusParam();
        // Echoes the caller's status so the client preselects it; the value matches one of the
        // "1"/"2" options built in buildBillStatusParam.
        statusOptionMap.put("defaultValue", status);
        dataMap.put("statusOption", statusOptionMap);

        dataMap.put("type", "visibleTodo");
        dataMap.put("webTitle", ResManager.loadKDString("我的单据", "", "fi-er-formplugin"));
        return dataMap;
    }

    /**
     * 我的单据列表
     */
    public static Map<String, Object> getMyBillList(IFormView view, Long userId, String args,
                                                    MyBillQueryTypeEnum queryType, boolean enableCache) {
        // Start time for the duration log at the end; the early return for a page past the end
        // skips that log.
        Long start = System.currentTimeMillis();
        //解析请求参数
        JSONObject jsonObject = JSON.parseObject(args);
        String status = jsonObject.getString("status");
        // Missing page or pageSize fall back to 1 and 10; values of zero or below are not checked
        // here.
        int page = jsonObject.getInteger("page") == null ? 1 : jsonObject.getInteger("page");
        int pageSize = jsonObject.getInteger("pageSize") == null ? 10 : jsonObject.getInteger("pageSize");
        // 获取对应用户的我的单据功能设置类型（启用还是停用）
        LinkedHashMap<Object, DynamicObject> billTypeMap = null;
        // Status "1" restricts the types to rows whose type field is "1"; any other or missing
        // status uses every enabled type.
        if ("1".equals(status)) {
            billTypeMap = getBillTypeList(userId, true);
        } else {
            billTypeMap = getBillTypeList(userId);
        }
        // Entity numbers of the allowed types; resolveFilter may clear and refill this list, and
        // the cache key below is built from its contents after that.
        List<String> billTypeList = new ArrayList<>(20);
        for (Map.Entry<Object, DynamicObject> entry : billTypeMap.entrySet()) {
            billTypeList.add(entry.getValue().getString("billentity.number"));
        }

        // 查询条件的处理
        QFilter userFilter = resolveFilter(userId, jsonObject, billTypeList);

        String value = null;
        String qfilterCacheKey = null;
        if (enableCache) {
            // The key hashes the serialized filter plus the type list, then prefixes the current
            // user id and query type, so different users, query types, filters or type sets never
            // share an entry.
            qfilterCacheKey = MD5.getMD5Sign(userFilter.toSerializedString() + billTypeList.toString());
            //有缓存用缓存
            qfilterCacheKey = RequestContext.get().getCurrUserId() + "_" + queryType + "_" + qfilterCacheKey;
            // A miss gives a null or empty value, which the check below treats the same as caching
            // being off.
            value = view.getPageCache().get(qfilterCacheKey);
        }

        List<Object> ids = null;
        // 封装对应功能清单 及 要查询的id
        LinkedHashMap<String, List<Long>> billIds = Maps.newLinkedHashMapWithExpectedSize(32);
        // Cache miss: run the full query once and keep only the ids per entity, which is all the
        // paging step needs.
        if (StringUtils.isEmpty(value)) {

            Map<String, List<DynamicObject>> billListMap = BillQueryUtil.getBillList(userId, queryType, userFilter,
                    billTypeList);

            for (Map.Entry<String, List<DynamicObject>> entry : billListMap.entrySet()) {
                String key = entry.getKey();
                List<DynamicObject> billList = entry.getValue();

                // The LinkedHashMap keeps the group order returned by BillQueryUtil; the paging
                // below walks groups in this order, so a reordering would move bills between
                // pages.
                billIds.put(key, billList.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            }
            if (enableCache) {
                // Later pages of the same filter read this JSON instead of querying again.
                view.getPageCache().put(qfilterCacheKey, JSON.toJSONString(billIds));
            }
        } else {
            // The TypeReference rebuilds a LinkedHashMap with Long lists, keeping the group order
            // that was stored.
            billIds = JSON.parseObject(value, new TypeReference<LinkedHashMap<String, List<Long>>>() {
            });
        }

        int total = 0;
        // Total is the sum of all group sizes, e.g. groups of 5 and 8 ids give 13.
        for (Object ele : billIds.values()) {
            total += ((List) ele).size();
        }

        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("page", page);
        dataMap.put("total", total);
        // Ceiling division: total 13 with pageSize 4 gives (13 + 3) / 4 = 4 pages; total 0 gives
        // 0.
        dataMap.put("totalPage", (total + pageSize - 1) / pageSize);
        // A page that starts at or past the last bill returns an empty list without loading any
        // bill.
        if ((page - 1) * pageSize >= total) {
            dataMap.put("list", new ArrayList<>(0));
            return dataMap;
        } else {
            // s is the inclusive and e the exclusive global index of the page, with e clipped to
            // total; page 4 of 13 with size 4 gives s = 12, e = 13.
            int s = (page - 1) * pageSize;
            int e = page * pageSize;
            e = e > total ? total : e;

            //封装真实要查询的id
            Map<String, List<Long>> idMap = Maps.newLinkedHashMapWithExpectedSize(32);
            // t1 is the global index of the current group's first id, so the group covers t1 to t1
            // + size - 1.
            int t1 = 0;
            for (Map.Entry<String, List<Long>> entry : billIds.entrySet()) {
                String key = entry.getKey();
                List<Long> billList = entry.getValue();
                if (billList.size() == 0) {
                    continue;
                }
                int subs = 0;
                int sube = 0;
                boolean full = false;
                // Both page ends fall inside this group: take the slice and stop, since the page
                // is complete.
                if (s <= t1 + billList.size() - 1 && s >= t1 &&
                        e <= t1 + billList.size() - 1 && e >= t1) {
                    subs = s - t1;
                    sube = e - t1;
                    full = true;
                } else if (s <= t1 + billList.size() - 1 && s >= t1 && e > t1 + billList.size() - 1) {
                    subs = s - t1;
                    sube = billList.size();
                } else if (s < t1 && e <= t1 + billList.size() - 1 && e >= t1) {
                    subs = 0;
                    sube = e - t1;
                    full = true;
                }
                // Keeps the end index within the group so subList cannot overrun.
                if (sube > billList.size()) {
                    sube = billList.size();
                }
                // A group that matched no branch gets subList(0, 0), an empty slice, and leaves s
                // unchanged.
                idMap.put(key, billList.subList(subs, sube));
                t1 += billList.size();
                // Moves s past the ids just taken. Example, groups of 5 and 8, page 2 of size 4 (s
                // = 4, e = 8): the first group takes index 4 only, s becomes 5 and t1 5; the
                // second group then takes indexes 0 to 2 and stops, giving 4 ids.
                s = s + sube - subs;
                if (full) {
                    break;
                }
            }
            // 根据对应功能单据id查询出单据信息
            Map<String, List<DynamicObject>> billData = Maps.newLinkedHashMapWithExpectedSize(32);
            for (Map.Entry<String, List<Long>> entry : idMap.entrySet()) {
                // Second query, per group and only for this page's ids; the draft list (DOINGLIST)
                // also requires billstatus "A".
                QFilter idQfilter = new QFilter("id", "in", entry.getValue());
                if (MyBillQueryTypeEnum.DOINGLIST == queryType) {
                    idQfilter.and(new QFilter("billstatus", "=", "A"));
                }
                // The result is keyed by entity; putAll keeps the order of idMap because billData
                // is a LinkedHashMap.
                Map<String, List<DynamicObject>> map = BillQueryUtil.getBillList(idQfilter, entry.getKey());
                billData.putAll(map);
            }

            List<Map<String, String>> billMapList = buildWaitReimburseListItem(userId, billData);
            dataMap.put("list", billMapList);
        }
        log.info("耗时： {}", System.currentTimeMillis() - start);
        return dataMap;
    }

    public static JSONObject getMyBillCard(IFormView view, Long userId) {
        // Builds the same JSON arguments the client would send: an empty date object, so only the
        // one-year default filter applies, and three items per section.
        JSONObject e = new JSONObject(1);
        e.put("date", new JSONObject(0));
        e.put("pageSize", 3);
        e.put("status", "1");
        // Caching is off for the card, so no page cache entry is written or read.
        Map<String, Object> undoMap = getMyBillList(view, userId, e.toString(), MyBillQueryTypeEnum.UNDOLIST, false);
        // Descriptions are cut to 20 characters before being copied into content below.
        truncateDescription(undoMap);
        e.put("status", "2");
        Map<String, Object> doingMap = getMyBillList(view, userId, e.toString(), MyBillQueryTypeEnum.DOINGLIST, false);
        truncateDescription(doingMap);

        JSONObject undo = new JSONObject(3);
        undo.put("id", "undoList");
        undo.put("name", ResManager.loadKDString("待报销", "EXP-P-463226", "fi-er-business"));
        undo.put("num", undoMap.get("total"));
        undo.put("list", undoMap.get("list"));
        // Replaces the multi-line text from getContent with the shortened description for each
        // card item.
        List<Map> list = (List<Map>) undoMap.get("list");
        list.stream().forEach(m -> m.put("content", m.get("description")));
        JSONObject doing = new JSONObject(3);
        doing.put("id", "doingList");
        doing.put("name", ResManager.loadKDString("草稿", "EXP-P-688821", "fi-er-business"));
        doing.put("num", doingMap.get("total"));
        doing.put("list", doingMap.get("list"));
        list = (List<Map>) doingMap.get("list");
        list.stream().forEach(m -> m.put("content", m.get("description")));


        JSONObject result = new JSONObject(3);
        JSONObject data = new JSONObject(4);
        result.put("id", "todoCard");
        result.put("type", "todoCard");
        result.put("data", data);
        data.put("undo", undo);
        data.put("doing", doing);
        // Only the inner object with the undo and doing sections is returned to the caller.
        return data;
    }


    /**
     * 操作功能
     *
     * @param eventName todoCommit(条目-提交)、todoDelete(条目-删除)
     * @param param     选中的单据记录
     */
    public static Tuple<List, List> operateMyBill(String eventName, IFormView view, JSONArray param, Map<String, String> option, IFormPlugin plugin) {
        String opKey = "todoCommit".equals(eventName) ? "submit" : "delete";
        Object[] ids = param.stream().map(m -> ((JSONObject) m).getLong("id")).toArray();
        // Every selected record is run under the first record's formType; an empty param array
        // makes get() throw NoSuchElementException.
        String entity = param.stream().map(m -> ((JSONObject) m).getString("formType")).findFirst().get();
        OperationService operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Each option entry becomes an operation variable, passed through unchanged.
        if (option.size() > 0) {
            for (Map.Entry<String, String> entry : option.entrySet()) {
                operateOption.setVariableValue(entry.getKey(), entry.getValue());
            }
        }
        // The service returns the operation result as a serialized string, which is turned back
        // into an OperationResult on the next line.
        String result = operationService.invokeOperation(opKey, entity, ids, operateOption);
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result, OrmUtils.getDataEntityType(OperationResult.class));

        //业务数据校验时会在operationResult的allErrorOrValidateInfo集合中包含n条错误信息。
        StringBuilder sb = new StringBuilder();
        StringBuilder error = new StringBuilder();
        // Error and FatalError messages go to error, Warning messages to sb; other levels and
        // infos that are not OperateErrorInfo are dropped. Messages are concatenated without a
        // separator.
        if (!operationResult.isSuccess()) {
            for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
                if (info instanceof OperateErrorInfo) {
                    OperateErrorInfo operateErrorInfo = (OperateErrorInfo) info;
                    if (operateErrorInfo.getLevel() == ErrorLevel.Error || operateErrorInfo.getLevel() == ErrorLevel.FatalError) {
                        error.append(info.getMessage());
                    } else if (operateErrorInfo.getLevel() == ErrorLevel.Warning) {
                        sb.append(info.getMessage());
                    }
                }
            }
        }
        // 操作成功的集合
        List<Object> successIds = operationResult.getSuccessPkIds();
        // 操作失败的集合
        List failIds = new ArrayList(ids.length);
        // Failed ids are the requested ids minus those the result reports as successful.
        for (Object id : ids) {
            failIds.add(id);
        }
        failIds.removeAll(successIds);
        boolean waitConfrim = false;
        // If even one record succeeded, only the success notice is shown, and errors for the other
        // records are not displayed.
        if (successIds.size() > 0) {
            String message = StringUtils.isNotBlank(operationResult.getMessage()) ? operationResult.getMessage() : ResManager.loadKDString("操作成功。", "", "fi-er-formplugin");
            view.showSuccessNotification(message);
        } else {
            if (error.toString().length() > 0) {
                String message = error.toString();
                view.showErrorNotification(message);
            } else if (sb.toString().length() > 0) {
                waitConfrim = true;
                view.getPageCache().put(eventName, param.toJSONString());
                view.showConfirm(sb.toString(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(eventName, plugin), null, param.toJSONString());
            }

        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", successIds);
        // For a delete with successes, "id" holds only the first successful id instead of the
        // list.
        if ("todoDelete".equals(eventName) && successIds.size() > 0) {
            map.put("id", successIds.get(0));
        }
        map.put("success", successIds.size() > 0);
        // AI data is skipped while a confirm is pending, so it is only written once the operation
        // is actually final.
        if (!waitConfrim) {
            ErAIUtils.setErgptData(eventName, map, view);
        }
        return Tuple.create(successIds, failIds);
    }

    /**
     * Cuts descriptions longer than 20 characters to their first 20 plus "...", so a 25-character
     * text becomes 23 characters; shorter, empty or null values and entries that are not maps stay
     * as they are.
     */
    private static void truncateDescription(Map<String, Object> map) {
        ((List) map.get("list")).forEach(m -> {
            if (m instanceof Map) {
                String description = (String) ((Map) m).get("description");
                if (StringUtils.isNotEmpty(description) && description.length() > 20) {
                    description = description.substring(0, 20) + "...";
                    ((Map) m).put("description", description);
                }
            }
        });
    }

    /**
     * 构建我的单据列表项
     *
     * @param notReimburseListMap 未报销单据
     */
    private static List<Map<String, String>> buildWaitReimburseListItem(Long userId,
                                                                        Map<String, List<DynamicObject>> notReimburseListMap) {
        // Turns each bill, grouped by entity key, into a map of strings for the client; group
        // order and bill order within a group are kept.
        List<Map<String, String>> billMapList = new ArrayList<>(10);
        // Entity number to entity name for all enabled types, used as the default label before the
        // type-specific cases.
        Map<String, String> billTypeNameMap = getBillTitle();
        if (notReimburseListMap != null && notReimburseListMap.size() > 0) {
            for (Map.Entry<String, List<DynamicObject>> entry : notReimburseListMap.entrySet()) {
                String billType = entry.getKey();
                List<DynamicObject> billList = entry.getValue();
                // Null or empty groups, such as groups that got an empty slice in paging, add
                // nothing.
                if (billList == null || billList.size() == 0) {
                    continue;
                }
                for (DynamicObject bill : billList) {
                    Map<String, String> billMap = new HashMap<>(8);
                    billMap.put("id", bill.getPkValue().toString());
                    billMap.put("formNo", bill.getString("billno"));
                    //单据类型(用于分类处理单据)
                    billMap.put("formType", billType);
                    //单据类型名称
                    billMap.put("formName", billTypeNameMap.get(billType));
                    // A missing bizdate yields an empty string rather than null.
                    billMap.put("formTime", bill.getDate("bizdate") != null ?
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(bill.getDate("bizdate")) : "");

                    String domainContextUrl = UrlService.getDomainContextUrl();
                    // Ensures exactly one slash between the domain context and the relative icon
                    // and form paths.
                    domainContextUrl = domainContextUrl.endsWith("/") ? domainContextUrl : domainContextUrl + "/";
                    String entityId = null;
                    String appNum = null;
                    String str = null;
                    // The switch uses the map key, not the bill's entity name; only the default
                    // branch reads the entity name from the bill.
                    switch (billType) {
                        case "er_tripreqbill": //差旅-出差申请单
                            billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                    bill.getBigDecimal("approveamount")));
                            billMap.put("formIcon", domainContextUrl + "kingdee/er/images/er_tripreq_list.png");
                            billMap.put("formUrl", domainContextUrl + "mobile.html#/form/er_mainpage_daily/?formId=er_tripreqbill_mob&license=tra&pkId=" + bill.getPkValue().toString());
                            // Trip requests marked isloan get a different form name, overriding
                            // the title from getBillTitle.
                            if (bill.getBoolean("isloan")) {
                                billMap.put("formName", ResManager.loadKDString("出差申请单（借）", "ReimburseTipsBillTypeEnum_4", "fi-er-business"));
                            }
                            break;
                        case "er_contractbill": //合同申请单
                            billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                    bill.getBigDecimal("applyamount")));
                            billMap.put("formIcon", domainContextUrl + "kingdee/er/images/er_contractbill_list.png");
                            billMap.put("formUrl", domainContextUrl + "mobile.html#/form/er_mainpage_daily/?formId=er_contractbill_mob&license=cexp&pkId=" + bill.getPkValue().toString());
                            break;
                        case "er_applyprojectbill": //专项申请单
                            billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                    bill.getBigDecimal("approveamount")));
                            billMap.put("formIcon", domainContextUrl + "kingdee/er/images/er_applyprojectbill_list.png");
                            billMap.put("formUrl", domainContextUrl + "mobile.html#/form/er_mainpage_daily/?formId=er_applyprojectbill_mob&license=cexp&pkId=" + bill.getPkValue().toString());
                            break;
                        case "er_dailyapplybill": //费用- 事前申请单
                            billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                    bill.getBigDecimal("approveamount")));
                            billMap.put("formIcon", domainContextUrl + "kingdee/er/images/er_dailyapply_list.png");
                            billMap.put("formUrl", domainContextUrl + "mobile.html#/form/er_mainpage_daily/?formId=er_dailyapplybill_mob&license=exp&pkId=" + bill.getPkValue().toString());
                            break;
                        case "er_dailyloanbill": //费用-事前借款单
                            billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                    bill.getBigDecimal("approveamount")));
                            billMap.put("formIcon", domainContextUrl + "kingdee/er/images/er_dailyloan_list.png");
                            billMap.put("formUrl", domainContextUrl + "mobile.html#/form/er_mainpage_daily/?formId=er_dailyloanbill_mob&license=exp&pkId=" + bill.getPkValue().toString());
                            break;
                        default:
                            entityId = bill.getDataEntityType().getName();
                            // Entities without an approveamount property get no price here;
                            // repayment and apply-pay bills then overwrite or set price from
                            // amount and loanamount.
                            if (bill.getDataEntityType().getProperties().containsKey("approveamount")) {
                                billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                        bill.getBigDecimal("approveamount")));
                            }
                            if (ErEntityTypeUtils.isRepaymentBill(entityId)) {
                                billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                        bill.getBigDecimal("amount")));
                            } else if (ErEntityTypeUtils.isApplyPayBill(entityId)) {
                                billMap.put("price", AmountFormatsUtil.formatMoneyByUser(userId, bill.getDynamicObject("currency"),
                                        bill.getBigDecimal("loanamount")));
                            }
                            // One extra query per bill on this path, reading the app number
                            // configured for the entity; it is empty when no row matches.
                            appNum = getAppNum(entityId);
                            billMap.put("formIcon", domainContextUrl + "kingdee/er/images/er_tripreq_list.png");
                            str = "mobile.html#/form/er_mainpage_daily/?formId=%1$s_mob&license=%2$s&pkId=";
                            //行程报销单混合版
                            if (ErEntityTypeUtils.isTripReimburseBill(entityId) && "1".equals(bill.getString("billkind"))) {
                                str = "mobile.html#/form/%1$s?app=%2$s&pkId=";
                                str = String.format(str, "er_tripreim_grid_mb", appNum);
                            } else {
                                // Fills the entity name and app number, e.g. an entity named X
                                // with app number Y gives ".../?formId=X_mob&license=Y&pkId="
                                // followed by the primary key.
                                str = String.format(str, bill.getDataEntityType().getName(), appNum);
                            }
                            billMap.put("formUrl", domainContextUrl + str + bill.getPkValue().toString());
                            break;
                    }
                    /**
                     * 申请日期：{0}
                     * 事由：{1}
                     */
                    billMap.put("content", getContent(billType, bill));
                    // The full description; getMyBillCard shortens it later, while the list keeps
                    // it whole.
                    billMap.put("description", bill.getString("description"));
                    billMapList.add(billMap);
                }
            }
        }
        return billMapList;
    }

    /**
     * Builds a localized multi-line summary for one bill, one field per line each ending in a
     * newline; the three trip request keys get dates, cities, reason and travellers, the others a
     * date line and a description line.
     */
    private static String getContent(String billtype, DynamicObject bill) {
        String content = "";
        switch (billtype) {
            case "er_tripreqbill_loan":
            case "er_tripreqbill":
            case "er_tripreqbill_inter":
                DynamicObjectCollection tripEntries = bill.getDynamicObjectCollection("tripentry");
                String cityContent = "";
                // Planned days are read as an int and widened to long for the format argument.
                long planDays = bill.getInt("plandays");
                String startDate = TripCommonUtil.DateToShortStr(bill.getDate("rstartdate"));
                String endDate = TripCommonUtil.DateToShortStr(bill.getDate("renddate"));
                DynamicObjectCollection multitravelers = new DynamicObjectCollection();
                if (tripEntries != null && !tripEntries.isEmpty()) {
                    List<String> cityList = new ArrayList<>(tripEntries.size() * 2);
                    String lastCity = "";
                    // Consecutive legs share their joint city once: A→B then B→C gives A-B-C,
                    // while A→B then D→E gives A-B-D-E because D differs from the last arrival B.
                    for (DynamicObject tripEntry : tripEntries) {
                        String from = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("from"));
                        if (!lastCity.equals(from)) {
                            cityList.add(from);
                        }
                        String to = ErCommonUtils.getDynObjLocalName(tripEntry.getDynamicObject("to"));
                        lastCity = to;
                        cityList.add(to);
                        DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
                        // Travellers of every leg are gathered; the same person on several legs is
                        // deduplicated later by name.
                        multitravelers.addAll(travelers);
                    }
                    // For the international request type the bill-level traveller list replaces
                    // the per-leg ones, but only when the bill has trip entries.
                    if (ErEntityTypeUtils.isTripReqBillInter(billtype)) {
                        DynamicObjectCollection travelers = bill.getDynamicObjectCollection("multitravelers");
                        multitravelers = travelers;
                    }
                    cityContent = String.format(ResManager.loadKDString("城市：%1$s", "ER-P-028172", "fi-er-business"),
                            ErCommonUtils.join(cityList, "-")) + "\n";
                }
                // Period line from the actual start and end dates plus the planned day count, e.g.
                // a start, an end and "(3 days)".
                String daysContent = String.format(ResManager.loadKDString("期间：%1$s~%2$s（%3$s天）", "ER-P-704707", "fi-er-business"), startDate, endDate, planDays) + "\n";
                // Descriptions longer than 20 characters are cut to 20 plus "..."; a null
                // description is passed to the format as null.
                String descContent = String.format(ResManager.loadKDString("事由：%1$s", "ER-P-081401", "fi-er-business"), bill.getString("description") != null && bill.getString("description").length() > 20 ? bill.getString("description").substring(0, 20) + "..." : bill.getString("description")) + "\n";
                String applierContent = ResManager.loadKDString("出差人", "ER-P-681038", "fi-er-business");
                if (multitravelers != null && !multitravelers.isEmpty()) {
                    // A HashSet removes duplicate names but does not keep their order; a traveller
                    // without a name adds an empty string.
                    Set<String> userList = new HashSet<>(multitravelers.size());
                    for (DynamicObject multitraveler : multitravelers) {
                        DynamicObject user = multitraveler.getDynamicObject("fbasedataid");
                        userList.add(user.getLocaleString("name") != null ? user.getLocaleString("name").getLocaleValue() : "");
                    }
                    applierContent += "：" + ErCommonUtils.join(userList, "、") + "\n";
                } else {
                    // Without travellers, the applier's name is used, or an empty string if either
                    // the applier or its name is missing.
                    applierContent += "：" + (bill.getDynamicObject("applier") != null && bill.getDynamicObject("applier").getLocaleString("name") != null ? bill.getDynamicObject("applier").getLocaleString("name").getLocaleValue() : "") + "\n";
                }
                // Line order is period, cities (absent when there are no entries), reason, then
                // travellers.
                content = daysContent + cityContent + descContent + applierContent;
                break;
            case "er_applyprojectbill":
                String bizDate = String.format(ResManager.loadKDString("申请日期：%1$s", "ER-P-155804", "fi-er-business"), TripCommonUtil.DateToShortStr(bill.getDate("bizdate"))) + "\n";
                // This loadKDString overload takes the shortened description as the argument for
                // the %1$s placeholder.
                descContent = ResManager.loadKDString("立项说明：%1$s", "ER-P-444223", "fi-er-business", bill.getString("description") != null && bill.getString("description").length() > 20 ?
                        bill.getString("description").substring(0, 20) + "..." : bill.getString("description")) + "\n";
                content = bizDate + descContent;
                break;
            case "er_contractbill":
                // Contracts show the contract start and end dates instead of an application date.
                bizDate = String.format(ResManager.loadKDString("合同期间：%1$s~%2$s", "ER-P-702115", "fi-er-business"),
                        TripCommonUtil.DateToShortStr(bill.getDate("startdate")),
                        TripCommonUtil.DateToShortStr(bill.getDate("enddate"))) + "\n";
                descContent = ResManager.loadKDString("合同说明：%1$s", "ER-P-385787", "fi-er-business", bill.getString("description") != null && bill.getString("description").length() > 20 ?
                        bill.getString("description").substring(0, 20) + "..." : bill.getString("description")) + "\n";
                content = bizDate + descContent;
                break;
            // Every other entity uses the application date plus a shortened reason line.
            default:
                bizDate = String.format(ResManager.loadKDString("申请日期：%1$s", "ER-P-155804", "fi-er-business"), TripCommonUtil.DateToShortStr(bill.getDate("bizdate"))) + "\n";
                descContent = ResManager.loadKDString("事由：%1$s", "ER-P-081401", "fi-er-business", bill.getString("description") != null && bill.getString("description").length() > 20 ?
                        bill.getString("description").substring(0, 20) + "..." : bill.getString("description")) + "\n";
                content = bizDate + descContent;
        }
        return content;
    }

    /**
     * Two status options whose values "1" and "2" match the status values getMyBillList and
     * getMyBillCard use to pick the reimbursable or draft list.
     */
    private static Map<String, Object> buildBillStatusParam() {
        Map<String, Object> statusMap = new HashMap<>(8);
        statusMap.put("name", ResManager.loadKDString("单据状态", "", "fi-er-business"));
        List<Map<String, String>> billStatusList = new ArrayList<>(4);
        statusMap.put("list", billStatusList);

        Map<String, String> status1 = new HashMap<>(4), status2 = new HashMap<>(4);
        billStatusList.add(status1);
        billStatusList.add(status2);

        status1.put("value", "1");
        status1.put("name", ResManager.loadKDString("待报销", "", "fi-er-business"));
        status2.put("value", "2");
        status2.put("name", ResManager.loadKDString("草稿", "", "fi-er-business"));
        return statusMap;
    }

    /**
     * Preset application-date ranges as formatted strings for the client; each computation must
     * stay the same as in getDate, which turns the chosen value key back into dates.
     */
    private static Map<String, Object> buildBizdateParam() {
        Map<String, Object> dateOptionMap = new HashMap<>(3);
        dateOptionMap.put("name", ResManager.loadKDString("申请日期", "EM-P-612254", "fi-er-business"));
        dateOptionMap.put("hasCustom", true);
        List<Map<String, String>> dateMapList = new ArrayList<>(7);

        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDate today = LocalDate.now();
        Map<String, String> dateMap = new HashMap<>(4);
        dateMap.put("name", ResManager.loadKDString("今天", "CompareTypeEnum_14", "fi-er-formplugin"));
        dateMap.put("value", "today");
        dateMap.put("startTime", today.atStartOfDay().format(formatter));
        dateMap.put("endTime", today.atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        dateMap.put("name", ResManager.loadKDString("昨天", "CompareTypeEnum_15", "fi-er-formplugin"));
        dateMap.put("value", "yesterday");
        dateMap.put("startTime", today.plusDays(-1).atStartOfDay().format(formatter));
        dateMap.put("endTime", today.plusDays(-1).atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        dateMap.put("name", ResManager.loadKDString("本周", "CompareTypeEnum_16", "fi-er-formplugin"));
        dateMap.put("value", "thisweek");
        // Weeks run Monday to Sunday: for a Wednesday the 10th, the range is Monday the 8th
        // 00:00:00 to Sunday the 14th 23:59:59.
        LocalDate startOfWeekDate = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate endOfWeekDate = startOfWeekDate.plusDays(6);
        dateMap.put("startTime", startOfWeekDate.atStartOfDay().format(formatter));
        dateMap.put("endTime", endOfWeekDate.atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        // Last week is this week's range shifted back seven days.
        LocalDate lastWeekStartDate = startOfWeekDate.minusWeeks(1);
        LocalDate lastWeekEndDate = endOfWeekDate.minusWeeks(1);
        dateMap.put("name", ResManager.loadKDString("上周", "CompareTypeEnum_17", "fi-er-formplugin"));
        dateMap.put("value", "lastweek");
        dateMap.put("startTime", lastWeekStartDate.atStartOfDay().format(formatter));
        dateMap.put("endTime", lastWeekEndDate.atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        dateMap.put("name", ResManager.loadKDString("本月", "CompareTypeEnum_18", "fi-er-formplugin"));
        dateMap.put("value", "thismonth");
        dateMap.put("startTime", today.withDayOfMonth(1).atStartOfDay().format(formatter));
        // lengthOfMonth gives the real last day, e.g. 29 for February of a leap year.
        dateMap.put("endTime", today.withDayOfMonth(today.lengthOfMonth()).atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        LocalDate startOfLastMonth = today.minusMonths(1).withDayOfMonth(1);
        // minusMonths clamps the day, so on 31 March it lands on the last day of February, and the
        // range runs from its first to its last day.
        LocalDate endOfLastMonth = today.minusMonths(1).withDayOfMonth(today.minusMonths(1).lengthOfMonth());
        dateMap.put("name", ResManager.loadKDString("上月", "CompareTypeEnum_19", "fi-er-formplugin"));
        dateMap.put("value", "lastmonth");
        dateMap.put("startTime", startOfLastMonth.atStartOfDay().format(formatter));
        dateMap.put("endTime", endOfLastMonth.atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        // Not whole calendar months: from the same day three months ago at 00:00:00 through the
        // end of today.
        LocalDate startOfLastThreeMonth = today.minusMonths(3);
        LocalDate endOfLastThreeMonth = today;
        dateMap.put("name", ResManager.loadKDString("最近三个月", "EXP-P-400536", "fi-er-business"));
        dateMap.put("value", "lastthreemonth");
        dateMap.put("startTime", startOfLastThreeMonth.atStartOfDay().format(formatter));
        dateMap.put("endTime", endOfLastThreeMonth.atTime(23, 59, 59).format(formatter));
        dateMapList.add(dateMap);

        dateMap = new HashMap<>(4);
        // Empty value and times mean no date restriction; resolveFilter skips an empty preset
        // value.
        dateMap.put("name", ResManager.loadKDString("不限", "TripOrderRpt_1", "fi-er-report"));
        dateMap.put("value", "");
        dateMap.put("startTime", "");
        dateMap.put("endTime", "");
        dateMapList.add(dateMap);

        dateOptionMap.put("list", dateMapList);
        return dateOptionMap;
    }

    /**
     * Maps each enabled entity number to its entity name for the current user's request, used as
     * list labels.
     */
    private static Map<String, String> getBillTitle() {
        LinkedHashMap<Object, DynamicObject> map = getBillTypeList(RequestContext.get().getCurrUserId(), false);
        Map<String, String> dataMap = new HashMap<>(32);
        if (map != null && map.size() > 0) {
            for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
                DynamicObject obj = entry.getValue();
                dataMap.put(obj.getString("billentity.number"),
                        obj.getString("billentity.name"));
            }
        }
        return dataMap;
    }

    /**
     * Builds the query filter from the request JSON and may narrow billTypeList in place as a side
     * effect.
     */
    private static QFilter resolveFilter(Long userId, JSONObject args, List<String> billTypeList) {
        //创建时间前1年
        QFilter userFilter = new QFilter("createtime", ">", ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusYears(1)));

        String status = args.getString("status");
        String type = args.getString("type");
        // A non-blank type replaces the whole list with that single entity number, which the
        // caller then uses both for querying and for the cache key.
        if (StringUtils.isNotBlank(type)) {
            billTypeList.clear();
            billTypeList.add(type);
        }
        JSONObject date = args.getJSONObject("date");
        if (date != null) {
            JSONArray dates = date.getJSONArray("value");
            JSONObject checked = date.getJSONObject("check");
            Date start = null, end = null;
            // An explicit range must hold two "yyyy-MM-dd" dates; the second is extended to
            // 23:59:59 so the whole end day is included.
            if (dates != null && dates.size() > 0) {
                start = DateUtils.parseDateTime(dates.getString(0), "yyyy-MM-dd");
                end = DateUtils.parseDateTime(dates.getString(1) + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
            } else if (checked != null) {
                String val = checked.getString("value");
                if (StringUtils.isNotEmpty(val)) {
                    // getDate returns an empty list for a key it does not know, and these two
                    // reads do not check the size.
                    List<Date> dateList = getDate(val);
                    start = dateList.get(0);
                    end = dateList.get(1);
                }

            }
            if (start != null && end != null) {
                // When a date range is set it replaces the one-year createtime filter entirely, so
                // the range alone bounds the query.
                userFilter = new QFilter("bizdate", ">=", start).and("bizdate", "<=", end);
            }

        }
        return userFilter;
    }

    /**
     * Resolves a preset key into a two-element start/end list with the same rules as
     * buildBizdateParam; unknown keys produce an empty list.
     */
    private static List<Date> getDate(String timeKey) {
        LocalDate today = LocalDate.now();
        LocalDateTime start = null, end = null;
        switch (timeKey) {
            case "today":
                start = today.atStartOfDay();
                end = today.atTime(23, 59, 59);
                break;
            case "yesterday":
                start = today.plusDays(-1).atStartOfDay();
                end = today.plusDays(-1).atTime(23, 59, 59);
                break;
            case "thisweek":
                LocalDate startOfWeekDate = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                LocalDate endOfWeekDate = startOfWeekDate.plusDays(6);
                start = startOfWeekDate.atStartOfDay();
                end = endOfWeekDate.atTime(23, 59, 59);
                break;
            case "lastweek":
                startOfWeekDate = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                endOfWeekDate = startOfWeekDate.plusDays(6);
                LocalDate lastWeekStartDate = startOfWeekDate.minusWeeks(1);
                LocalDate lastWeekEndDate = endOfWeekDate.minusWeeks(1);
                start = lastWeekStartDate.atStartOfDay();
                end = lastWeekEndDate.atTime(23, 59, 59);
                break;
            case "thismonth":
                start = today.withDayOfMonth(1).atStartOfDay();
                end = today.withDayOfMonth(today.lengthOfMonth()).atTime(23, 59, 59);
                break;
            case "lastmonth":
                LocalDate startOfLastMonth = today.minusMonths(1).withDayOfMonth(1);
                LocalDate endOfLastMonth = today.minusMonths(1).withDayOfMonth(today.minusMonths(1).lengthOfMonth());
                start = startOfLastMonth.atStartOfDay();
                end = endOfLastMonth.atTime(23, 59, 59);
                break;
            case "lastthreemonth":
                LocalDate startOfLastThreeMonth = today.minusMonths(3);
                LocalDate endOfLastThreeMonth = today;
                start = startOfLastThreeMonth.atStartOfDay();
                end = endOfLastThreeMonth.atTime(23, 59, 59);
                break;
            default:
        }
        List<Date> dateList = new ArrayList<>(2);
        if (start != null && end != null) {
            dateList.add(ErCommonUtils.getDateFromLocalDate(start));
            dateList.add(ErCommonUtils.getDateFromLocalDate(end));
        }
        return dateList;
    }

    private static LinkedHashMap<Object, DynamicObject> getBillTypeList(Long userId) {
        return getBillTypeList(userId, false);
    }

    /**
     * Loads the enabled rows of er_workbench_bill_enable keyed by primary key, newest modification
     * first; onlyReimburse adds the condition type = "1".
     */
    private static LinkedHashMap<Object, DynamicObject> getBillTypeList(Long userId, boolean onlyReimburse) {
        QFilter q = new QFilter("enable", "=", "1");
        if (onlyReimburse) {
            q.and("type", "=", "1");
        }
        // loadFromCache reads through the platform's data cache; the cast relies on it returning a
        // LinkedHashMap, which keeps the sort order.
        LinkedHashMap<Object, DynamicObject> map = (LinkedHashMap<Object, DynamicObject>) BusinessDataServiceHelper.loadFromCache("er_workbench_bill_enable",
                "billentity.number, billentity.name, type, name",
                new QFilter[]{q}, "modifytime desc");
        return map;
    }

    /**
     * Looks up the app number configured for an entity; with no matching row the result is an
     * empty string, which still ends up in the built URL.
     */
    private static String getAppNum(String entityId) {
        QFilter q = new QFilter("billentity.number", "=", entityId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_workbench_bill_enable", "app.number",
                new QFilter[]{q});
        if (dynamicObject != null) {
            return dynamicObject.getString("app.number");
        }
        return "";
    }
}
