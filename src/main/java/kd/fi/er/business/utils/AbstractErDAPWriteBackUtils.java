/*
 * Writes voucher booking dates back onto expense bills after the accounting service creates,
 * submits, renumbers or deletes vouchers. writeBack takes the caller's bill-to-voucher map. On
 * Delete it first sets aside bills that still have other vouchers, giving them the latest booking
 * date among those vouchers. It then runs the base write-back on the remaining bills and sets or
 * clears Fbookeddate on the bill table. handleOrderBookedDate copies the same date to each linked
 * order table and to er_allorderbill. All of this runs in one transaction, and the caller's map is
 * put back as it was on the paths that reach the end.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Subclasses implement the two field hooks and may override the voucher-status column, its values
 * and the database route.
 */
public abstract class AbstractErDAPWriteBackUtils extends AbstractDapWriteBackImpl {

    private static Log logger = LogFactory.getLog(AbstractErDAPWriteBackUtils.class);
    /**
     * Only these bill entity numbers get booking-date write-back; any other entity returns right
     * after the base write-back.
     */
    private static final List<String> FORM_IDS = Collections.unmodifiableList(Lists.newArrayList(
            "er_tripreqbill",
            "er_repaymentbill",
            "er_dailyreimbursebill",
            "er_dailyloanbill",
            "er_tripreimbursebill",
            "er_publicreimbursebill",
            "er_expensesharebill",
            "er_prepaybill",
            "er_withholdingbill",
            "er_applypaybill",
            "er_costestimatebill",
            "er_costestimatebill",
            "er_tripreimbill_grid",
            "er_tripreimburse_cardgrid",
            "er_checkingpaybill"));

    public AbstractErDAPWriteBackUtils() {
    }

    protected abstract void handleDeleteField(Map<String, Object> params, DynamicObject dataEntity, long id);

    protected abstract void handleCreateField(Map<String, Object> params, DynamicObject dataEntity, long id);

    /**
     * Defaults to column fhasvoucher with the values true and false from the next two methods;
     * subclasses may override all three.
     */
    protected String getVchStatusField() {
        return "fhasvoucher";
    }

    protected Object getVchEnableStatus() {
        return true;
    }

    protected Object getVchDisableStatus() {
        return false;
    }

    /**
     * Used for the bill-table updates in writeBack; order-table updates in handleOrderBookedDate
     * always use route "er" directly.
     */
    protected DBRoute getDBRoute() {
        return DBRoute.of("er");
    }

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {

        // Joins or opens a transaction; any failure inside marks it for rollback and is rethrown
        // wrapped in a RuntimeException.
        try(TXHandle txHandle = TX.required()) {
            try {

                logger.info("AbstractErDAPWriteBackUtils operation:{}", JSON.toJSON(operation));
                MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
                // The copy is taken before bills are removed below, so the caller's map can be
                // refilled at the end.
                Map<Long, Voucher> billToVchCopy = new HashMap<>(billToVch);


                // The ai service returns, for each bill, the voucher ids still linked to it after
                // this delete.
                if (VoucherOperation.Delete == operation && FORM_IDS.contains(billEntityNumber)) {
                    //查询单据仍关联的凭证，用于更新过账日期
                    Map<Long, Set<Long>> billIdToVoucherIds = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai", "DapQueryDataService",
                            "getVoucherInfofromBill", new Object[]{billEntityNumber, billToVch.keySet()});
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the caller's map is filtered in place.
                    Iterator<Map.Entry<Long, Voucher>> it = billToVch.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Long, Voucher> entry = it.next();
                        if (billIdToVoucherIds.containsKey(entry.getKey())) {
                            Set<Long> voucherids = billIdToVoucherIds.get(entry.getKey());
                            // A bill that still has a voucher is left out, so the base write-back
                            // and the Fbookeddate clearing below skip it.
                            if (null != voucherids && voucherids.size() > 0) {
                                //找到了报销单体上的凭证没有被删上，就不回写
                                it.remove();
                            }
                        }
                    }
                    if (billIdToVoucherIds.size() > 0) {
                        // All remaining voucher ids across all bills, for a single gl_voucher
                        // query.
                        Set<Long> voucherIds = billIdToVoucherIds.values().parallelStream().flatMap(Set::stream).collect(Collectors.toSet());
                        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher", "id,bookeddate",
                                new QFilter[]{new QFilter("id", "in", voucherIds)});
                        if (dynamicObjectCollection != null) {
                            // The merge function keeps one date if a voucher id appears twice, so
                            // toMap does not throw.
                            Map<Long, Date> bookeddateMap = dynamicObjectCollection.stream().filter(obj -> null != obj.getDate("bookeddate")).collect(
                                    Collectors.toMap(obj -> obj.getLong("id"),
                                            obj -> obj.getDate("bookeddate"),
                                            (newData, exist) -> exist));
                            List<Object[]> params = new ArrayList<>(billIdToVoucherIds.size());
                            Map<Long, Date> billmap = new HashMap<>(billIdToVoucherIds.size());
                            List<Long> ids = new ArrayList<>(billIdToVoucherIds.size());
                            for (Map.Entry<Long, Set<Long>> entry : billIdToVoucherIds.entrySet()) {
                                //找到一张单据对应的所有凭证日期最大的值
                                Date date = null;
                                // Takes the latest booking date among the bill's vouchers; for
                                // example, vouchers 11 (day 1) and 12 (day 5) give day 5.
                                for (Map.Entry<Long, Date> dateEntry : bookeddateMap.entrySet()) {
                                    if (entry.getValue().contains(dateEntry.getKey())) {
                                        if (null == date || date.compareTo(dateEntry.getValue()) < 0) {
                                            date = dateEntry.getValue();
                                        }
                                    }
                                }
                                // Bills whose remaining vouchers have no booking date get no
                                // update and no order propagation.
                                if (null != date) {
                                    Object[] param = {date, entry.getKey()};
                                    params.add(param);
                                    billmap.put(entry.getKey(), date);
                                    ids.add(entry.getKey());
                                }
                            }

                            logger.info("AbstractErDAPWriteBackUtils update Fbookeddate params:{}", JSON.toJSON(params));
                            DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?", params);
                            // isDelete=true makes orders take the date from billmap, not the
                            // bill's stored column.
                            handleOrderBookedDate(billEntityNumber, ids, billmap, true);
                        }
                    }
                }

                // If every bill was set aside, the base write-back is skipped and the map is
                // restored.
                if (null == billToVch || billToVch.size() == 0) {
                    billToVch.clear();
                    billToVch.putAll(billToVchCopy);
                    return;
                }

                // Runs on the filtered map, so it sees only bills with no voucher left when the
                // operation is Delete.
                super.writeBack(operation, billEntityNumber, billToVch);



                if (FORM_IDS.contains(billEntityNumber)) {
                    // For these operations each bill takes the booking date of the voucher now
                    // mapped to it.
                    if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation || VoucherOperation.AdjustBillno == operation) {

                        List<Object[]> params = new ArrayList<>(billToVch.size());
                        Map<Long, Date> billmap = new HashMap<>(billToVch.size());
                        List<Long> ids = new ArrayList<>(billToVch.size());
                        Set<Long> voucherIds = new HashSet<>(billToVch.size());
                        for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                            Voucher voucher = entry.getValue();
                            Long id = (Long) voucher.getId();
                            voucherIds.add(id);
                        }
                        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("gl_voucher", "id,bookeddate",
                                new QFilter[] { new QFilter("id", "in", voucherIds) });
                        if (null == dynamicObjectCollection) {
                            logger.info("gl_voucher 查询不到");
                            return;
                        }
                        for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
                            Long billId = entry.getKey();
                            Voucher voucher = entry.getValue();
                            Long id = (Long) voucher.getId();
                            // Bills whose voucher id is not found in gl_voucher add no parameter
                            // and are left unchanged.
                            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                                if (id.equals(dynamicObject.getLong("id"))) {
                                    Object[] param = { dynamicObject.getDate("bookeddate"), billId };
                                    params.add(param);
                                    billmap.put(billId, dynamicObject.getDate("bookeddate"));
                                    ids.add(billId);
                                }
                            }

                        }
                        logger.info("AbstractErDAPWriteBackUtils params:{}", JSON.toJSON(params));
                        logger.info("AbstractErDAPWriteBackUtils update", "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?");
                        DB.executeBatch(getDBRoute(), "update " + mt.getAlias() + " set Fbookeddate = ?  where fid =?", params);

                        // With isDelete=false and a non-null billmap, orders get the bill's
                        // bookeddate as re-read from the bill entity.
                        handleOrderBookedDate(billEntityNumber, ids, billmap, false);
                    } else if (VoucherOperation.Delete == operation) {
                        logger.info("AbstractErDAPWriteBackUtils update", "update " + mt.getAlias() + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")");
                        // Clears the date on every bill still in the map, which after filtering
                        // means bills with no voucher left; their ids are joined into the IN list.
                        DB.execute(getDBRoute(), "update " + mt.getAlias() + " set Fbookeddate = null  where fid in (" + StringUtils.join(billToVch.keySet().toArray(), ',') + ")", new Object[0]);
                        List<Long> ids = new ArrayList<>(billToVch.keySet());
                        //删除后查找单据关联的订单，清空订单的过账日期

                        handleOrderBookedDate(billEntityNumber, ids, null, false);
                    }
                } else {
                    logger.info("AbstractErDAPWriteBackUtils billEntityNumber:{}", JSON.toJSON(billEntityNumber));
                    return;
                }

                // Puts back any entries removed during the Delete filtering.
                billToVch.clear();
                billToVch.putAll(billToVchCopy);
            } catch (Exception exception) {
                txHandle.markRollback();
                throw new RuntimeException(exception);
            }
        }catch (Exception exception){
            throw new RuntimeException(exception);
        }
    }

    /**
     * Only trip reimbursement bills and bills that ErEntityTypeUtils classes as public or daily
     * reimbursement have linked orders here. The date written is null when billmap is null. When
     * isDelete is true it is the billmap date; otherwise it is the bill's bookeddate.
     */
    private void handleOrderBookedDate(String billEntityNumber, List<Long> ids, Map billmap, boolean isDelete) {
        if (("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber) || ErEntityTypeUtils.isPublicReimburseBill(billEntityNumber) || ErEntityTypeUtils.isDailyReimburseBill(billEntityNumber)) && ids.size() > 0) {
            // 查出报销单关联的订单，然后更新订单的过账日期
            QFilter qFilter = new QFilter("id", "in", ids);
            String entityName = "er_tripreimbursebill";
            DynamicObjectCollection dynamicObjects;
            // Both trip forms are queried as er_tripreimbursebill, so entityName stays on the trip
            // field paths in both loops.
            if ("er_tripreimbursebill".equals(billEntityNumber) || "er_tripreimbill_grid".equals(billEntityNumber)) {
                // Selecting entry-level fields returns one row per order line, so a bill id can
                // repeat across rows.
                dynamicObjects = QueryServiceHelper.query(entityName, "id,bookeddate,tripentry.entryentity.ordernum,tripentry.entryentity.orderformid", new QFilter[]{qFilter});
            } else {
                entityName = billEntityNumber;
                dynamicObjects = QueryServiceHelper.query(entityName, "id,bookeddate,orderentry.ordernumber,orderentry.orderformid", new QFilter[]{qFilter});
            }
            if (null == dynamicObjects || dynamicObjects.size() == 0) {
                return;
            }
            Set<String> ordernums = new HashSet<>(dynamicObjects.size());
            List<Object[]> params = new ArrayList<>(dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                String ordernum;
                String formid;
                if ("er_tripreimbursebill".equals(entityName) || "er_tripreimburse_cardgrid".equals(entityName)) {
                    ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                    formid = dynamicObject.getString("tripentry.entryentity.orderformid");
                } else {
                    ordernum = dynamicObject.getString("orderentry.ordernumber");
                    formid = dynamicObject.getString("orderentry.orderformid");
                }
                Long id = dynamicObject.getLong("id");
                // Skips blank order numbers and order form ids holding more than one form. When
                // billmap is given, it also skips bills with no date in it.
                if (null != ordernum && ordernum.trim().length() != 0 && formid.indexOf(",") == -1 && (null == billmap || null != billmap.get(id))) {
                    ordernums.add(ordernum);
                    // The order form id names the order entity, whose alias gives the table to
                    // update.
                    MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);

                    Object[] orderparam = {null == billmap ? null : isDelete ? billmap.get(id) : dynamicObject.getDate("bookeddate"), ordernum};
                    params = new ArrayList<>(1);
                    params.add(orderparam);
                    // Each order is updated with its own single-row batch, because each can belong
                    // to a different order table.
                    DB.executeBatch(DBRoute.of("er"), "update " + ordermt.getAlias() + " set Fbookeddate = ?  where fordernum = ?", params);
                }
            }
            // Loads the summary order rows matching every collected order number, so their
            // bookeddate can be changed and saved as entities.
            DynamicObject[] allorders = BusinessDataServiceHelper.load("er_allorderbill", "id,ordernum,bookeddate", new QFilter[]{new QFilter("ordernum", "in", ordernums)});
            if (null == allorders || allorders.length == 0) {
                return;
            }

            // Second pass over the same rows applies the same date rule to each matching
            // er_allorderbill entry.
            for (DynamicObject dynamicObject : dynamicObjects) {
                String ordernum;
                if ("er_tripreimbursebill".equals(entityName) || "er_tripreimburse_cardgrid".equals(entityName)) {
                    ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                } else {
                    ordernum = dynamicObject.getString("orderentry.ordernumber");
                }
                Long id = dynamicObject.getLong("id");
                for (DynamicObject allorder : allorders) {
                    if (null != ordernum && ordernum.equals(allorder.getString("ordernum"))) {
                        allorder.set("bookeddate", null == billmap ? null : isDelete ? billmap.get(id) : dynamicObject.getDate("bookeddate"));
                    }
                }
            }
            // Saves all loaded summary orders together, including any whose order number matched
            // no row in the second pass.
            SaveServiceHelper.save(allorders);
        }
    }
}
