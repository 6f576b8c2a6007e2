/*
 * Loads and saves the records a reconciliation run touches for one server: statement headers,
 * their detail rows, difference orders, integrated orders and order details. Callers fill the
 * public filter sets (billNums, checingBillFilter, allChecingBillFilter, checkingbillType) and set
 * the server, then call query. Query runs the inherited request-bill lookups and fills the public
 * maps, keyed by bill or order number. Whatever those maps hold when save is called is written in
 * one transaction, in a fixed order. If any write fails, the whole transaction is rolled back.
 */
package kd.fi.er.business.trip.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.invoice.GenerateInvoicerAssistant;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.utils.ActionLocalCache;

/**
 * 存在数据模型-差异单
 */
public class CheckingBillExistDataModel extends ExistDataModel {
    private static final Log logger = LogFactory.getLog(CheckingBillExistDataModel.class);

    /**
     * 对账单明细 map 结构：<订单号，dynamic>
     */
    public final Map<String, DynamicObject> checkingbillDetailMapping = new HashMap();

    /**
     * 集成订单(差异单) map 结构：<订单号，dynamic>
     */
    public final Map<String, DynamicObject> allCheckingBillDynamicMapping = new HashMap();

    /**
     * 集成订单 map 结构：<订单号，dynamic>
     */
    public final Map<String, DynamicObject> allOrderBillMapping = new HashMap<>();

    /**
     * 订单详情 map
     */
    public final Map<String, DynamicObject> orderDetailMapping = new HashMap<>();

    /**
     * 对账单：<对账单号，dynamic>
     */
    public final Map<String, DynamicObject> checkingbill = new HashMap();

    /**
     * Order numbers that query looks up in er_allcheckingbill and er_allorderbill, and then in
     * each found order's detail entity; nothing in this class fills it, so callers must fill it
     * before query.
     */
    public final Set<String> allChecingBillFilter = new HashSet();

    /**
     * Keyed by detail entity name, each value holding the order numbers to fetch from that entity;
     * query also adds up all the set sizes to tell whether every expected detail row came back.
     */
    public final Map<String, Set<String>> checingBillFilter = new HashMap();

    /**
     * Statement numbers that query loads from er_checkingbill; the caller must fill this set
     * beforehand.
     */
    public final Set<String> billNums = new HashSet();

    /**
     * Detail entity names for which query reserves new ids when detail rows are missing; each name
     * is also looked up in checingBillFilter, whose set size gives the number of ids.
     */
    public final Set<String> checkingbillType = new HashSet();

    /**
     * Per detail entity, the block of ids from DBServiceHelper.genLongIds, one per order number in
     * that entity's checingBillFilter set; filled only when some detail rows were not found.
     */
    public final Map<String, long[]> idsMap = new HashMap();

    /**
     * Position in the matching idsMap array, set to 0 when that array is created.
     */
    public final Map<String, Integer> idIndexMap = new HashMap();

    /**
     * 发票设置
     */
    private List<Map<String, String>> invoiceSetting = null;

    /**
     * Null until query has run, since invoiceSetting is assigned only as the last step of query.
     */
    public List<Map<String, String>> getInvoiceSetting() {
        return invoiceSetting;
    }

    /**
     * Returns the live map, so rows changed or added through it are written by save.
     */
    public Map<String, DynamicObject> getCheckingbillDetailMapping() {
        return checkingbillDetailMapping;
    }

    public CheckingBillExistDataModel() {

    }

    @Override
    public void query() {
        // Loads the parent's request bills, travelers and users before the statement data; those
        // parent lookups do not filter by server.
        super.query();
        IErDao checkingbillDao = ErDaoFactory.getInstance("er_checkingbill");
        DynamicObject[] checkings = checkingbillDao
                .query(new QFilter("billnum", "in", billNums)
                        .and(new QFilter("server", "=", getServer())));
        // Keyed by statement number; a second row with the same number would replace the first.
        for (DynamicObject checking : checkings) {
            checkingbill.put(checking.getString("billnum"), checking);
        }
        // One query per detail entity, each limited to its own order numbers and the current
        // server; all results share one map keyed by order number.
        checingBillFilter.forEach((key, value) -> {
            IErDao checkingDao = ErDaoFactory.getInstance(key);
            DynamicObject[] checkingBillDynamics = checkingDao
                    .query(new QFilter("ordernum", "in", value).and(new QFilter("server", "=", getServer())));
            for (DynamicObject checkingBillDynamic : checkingBillDynamics) {
                checkingbillDetailMapping.put(checkingBillDynamic.getString("orderNum"),
                        checkingBillDynamic);
            }
        });
        final Collection<DynamicObject> values = checkingbillDetailMapping.values();
        // Total expected detail rows. Example: {A:{o1,o2}, B:{o3}} gives 3; if only o1 and o3 come
        // back, the map holds 2, and ids are reserved below.
        long count = checingBillFilter.entrySet().stream().flatMap(v -> v.getValue().stream()).count();
        // Ids are reserved for the full size of each type's set, not just for the missing numbers,
        // so in the example above A gets 2 ids and B gets 1.
        if (values.size() <= 0 || values.size() != count) {// 仅处理需要重新增加明细的情况
            checkingbillType.forEach(type -> {
                // Null or empty type names are skipped and get no id block.
                if (null != type && !type.isEmpty()) {
                    // genLongIds is given the entity's alias from the metadata cache rather than
                    // the form name.
                    String entityName = EntityMetadataCache.getDataEntityType(type).getAlias();
                    long[] ids = DBServiceHelper.genLongIds(entityName, checingBillFilter.get(type).size());
                    idsMap.put(type, ids);
                    idIndexMap.put(type, 0);
                }
            });
        }
        // Difference orders are matched by order number and server only.
        IErDao allCheckingBillDao = ErDaoFactory.getInstance("er_allcheckingbill");
        DynamicObject[] allCheckingBillDynamics = allCheckingBillDao
                .query(new QFilter("orderNum", "in", allChecingBillFilter)
                        .and(new QFilter("server", "=", getServer())));
        for (DynamicObject allCheckingBill : allCheckingBillDynamics) {
            allCheckingBillDynamicMapping.put(allCheckingBill.getString("orderNum"), allCheckingBill);
        }
        // 查询已存在的集成单数据
        QFilter orderFilter = new QFilter("orderNum", "in", allChecingBillFilter)
                .and(new QFilter("server", "=", getServer()));
        // Only the listed fields are loaded; orderformid is needed next to choose each order's
        // detail entity.
        IErDao allOrderDao = ErDaoFactory.getInstance("er_allorderbill");
        DynamicObject[] allOrderBillDynamics = allOrderDao.query(
                "ordernum, totalamount, server, expcommitcomnum, expcommitdepnum, operationtype,orderformid,isreconciliation",
                orderFilter);
        // Null-checked here and again before grouping, so a null result leaves both
        // allOrderBillMapping and orderDetailMapping empty.
        if (allOrderBillDynamics != null) {
            for (DynamicObject allOrder : allOrderBillDynamics) {
                allOrderBillMapping.put(allOrder.getString("orderNum"), allOrder);
            }
        }
        // 已生成集成订单才查询集成订单详情
        if (allOrderBillDynamics != null && allOrderBillDynamics.length > 0) {
            // Grouped by orderformid, whose string value is used as the DAO entity name, so each
            // detail entity is queried once.
            Arrays.stream(allOrderBillDynamics)
                    .collect(Collectors.groupingBy(dynamic -> dynamic.get("orderformid")))
                    .forEach((key, dynamicObjects) -> {
                        IErDao orderDetailDao = ErDaoFactory.getInstance(key.toString());
                        // Fields common to all detail entities; plane bills add ticketstatus,
                        // train bills add trainticketnum, and every entity except er_mealbill adds
                        // tripid.
                        String selectProperties = "id, server, orderNum, expcommitcomnum, expcommitdepnum, isreconciliation, reimbursestatus,downloadlink,kddownloadlink,std_project";
                        if ("er_planebill".equalsIgnoreCase(String.valueOf(key))) {
                            selectProperties += ",ticketstatus";
                        }
                        if ("er_trainbill".equalsIgnoreCase(String.valueOf(key))) {
                            selectProperties += ",trainticketnum";
                        }
                        if (!"er_mealbill".equalsIgnoreCase(String.valueOf(key))) {
                            selectProperties = String.join(",", selectProperties, "tripid");
                        }
                        // Uses orderFilter, which holds all order numbers and not only this
                        // group's; rows from every group land in one map keyed by order number.
                        DynamicObject[] orderDetailBillDynamics = orderDetailDao.query(selectProperties, orderFilter);
                        for (DynamicObject orderDetail : orderDetailBillDynamics) {
                            orderDetailMapping.put(orderDetail.getString("orderNum"), orderDetail);
                        }
                    });
        }
        logger.info("结算单订单详情map:" + orderDetailMapping.size());

        // Passes null as the second argument; the result is exposed through getInvoiceSetting.
        invoiceSetting = GenerateInvoicerAssistant.getInvoiceSetting(getServer(), null);
    }

    @Override
    public void save() throws TripException {
        // TX.required puts every save below in one transaction; a failure marks it for rollback,
        // so no map is left partly written.
        try (TXHandle txHandle = TX.required()) {
            boolean isJsonData = false;
            try {
                // If reading or casting the cached flag fails, the error is logged and the flag
                // stays false, so the headers are saved.
                isJsonData = (Boolean) ActionLocalCache.get().getDefaultIfNull("isJsonData", false);
            } catch (Exception e) {
                logger.error("参数获取错误");
            }
            try {
                // 保存结算单
                if (checkingbill != null && checkingbill.size() > 0 && !isJsonData) {
                    SaveServiceHelper.save(checkingbill.values().toArray(new DynamicObject[checkingbill.size()]));
                } else if (checkingbill == null || checkingbill.size() == 0) {
                    throw new TripException(
                            ResManager.loadKDString("数据组装错误，没有对账单头信息，请核对。", "CheckingBillExistDataModel_0", "fi-er-business"));
                }
                // 保存结算单明细
                if (checkingbillDetailMapping.size() > 0) {
                    // Grouped by DynamicObjectType so each SaveServiceHelper.save call gets rows
                    // of a single entity, because the map mixes rows from several detail entities.
                    checkingbillDetailMapping.values().stream()
                            .collect(Collectors.groupingBy(DynamicObject::getDynamicObjectType))
                            .forEach((key, values) -> {
                                if (values != null && values.size() > 0) {
                                    SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                                }
                            });
                }
                // 保存集成差异单
                if (allCheckingBillDynamicMapping.size() > 0) {
                    // Saved after statements and details and before integrated orders and order
                    // details, all in the same transaction.
                    SaveServiceHelper.save(allCheckingBillDynamicMapping.values()
                            .toArray(new DynamicObject[allCheckingBillDynamicMapping.size()]));
                }
                // 保存集成单
                if (allOrderBillMapping.size() > 0) {
                    SaveServiceHelper
                            .save(allOrderBillMapping.values().toArray(new DynamicObject[allOrderBillMapping.size()]));
                }
                // 保存集成单详情
                if (orderDetailMapping.size() > 0) {
                    orderDetailMapping.values().stream()
                            .collect(Collectors.groupingBy(DynamicObject::getDynamicObjectType))
                            .forEach((key, values) -> {
                                if (values != null && values.size() > 0) {
                                    SaveServiceHelper.save(values.toArray(new DynamicObject[values.size()]));
                                }
                            });
                }
            } catch (Exception e) {
                // Rolls back every save already made in this call, then rethrows the cause wrapped
                // with error code -1, including the TripException above.
                txHandle.markRollback();
                throw new KDException(e, new ErrorCode("-1", e.getMessage()));
            }
        } catch (Exception e) {
            // Also catches the KDException thrown just above, so the caller gets it wrapped a
            // second time with code -1; no TripException leaves this method.
            throw new KDException(e, new ErrorCode("-1", e.getMessage()));
        }

    }
}
