/*
 * Writes the state of a travel reimbursement bill back onto the travel-service orders and checking
 * bills linked to it. Each entry point first collects order numbers grouped by order form id,
 * together with every order number and every server, from the bill's rows and from er_allorderbill
 * rows that carry the bill number. The query helpers then load orders, er_allorderbill copies and
 * checking bills by those numbers and servers. reverseOrderBill sets flags, bill number, status
 * and cost org through setReverseValue before saving; reimburseStatus only stamps a given status.
 * The collect step must run before the query step, because the queries read only what it filled.
 */
package kd.fi.er.business.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销单反写商旅订单工具类
 **/
public class TripReimWriteBackOrderUtil {

    private static Log logger = LogFactory.getLog(TripReimWriteBackOrderUtil.class);

    //有酒店，飞机，火车，汽车，用餐核算单
    private static Set<String> checkingBillFormIDs = new HashSet<String>() {{
        add("er_hotelcheckingbill");
        add("er_planecheckingbill");
        add("er_vehiclecheckingbill");
        add("er_traincheckingbill");
        add("er_mealcheckingbill");
    }};

    /**
     * 反写差旅报销单反写商旅订单
     * @param billId
     */
    public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit) {
        // A null operate key means the save-only skip never applies, getReimburseStatus returns
        // "B", getReimBillno keeps the bill number for orders still on the bill, and settle fields
        // are rewritten.
        reverseOrderBill(billId, isReimburse, isAudit, null);
    }

    /**
     * 反写差旅报销单反写商旅订单
     * @param billId    差旅报销单id
     * @param isReimburse    是否确认报销
     * @param isAudit   是否审核通过
     * @param operateKey  操作
     */
    public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit, String operateKey) {
        logger.info(String.format("商旅集成,差旅报销单反写商旅订单和结算单start,差旅单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s", billId, isReimburse, isAudit, operateKey));
        // The tripentry.entryentity fields supply provider, orderformid and ordernum for
        // getTripEntryOrderInfo, and the cost fields feed getCostMap.
        DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill",
                "id,billno,company,encashamount,costcompany,costdept,tripentry,tripentry.entrycostcompany,tripentry.entrycostdept,tripentry.entryentity,travelcostcompany,travelcostdept,provider,orderformid,ordernum,billKind");
        // These three collections are filled together. orderNumMap holds order numbers per order
        // form id, allOrderNumSet holds all numbers across forms, and serverSet holds every
        // server. Later queries filter on both number and server.
        Map<String, Set<String>> orderNumMap = new HashMap<>();
        Set<String> allOrderNumSet = new HashSet<>();
        Set<String> serverSet = new HashSet<>();
        getTripEntryOrderInfo(reimburseBill,orderNumMap, allOrderNumSet, serverSet);
        logger.info(String.format("%1$s差旅报销单订单：%2$s %3$s", reimburseBill.getString("billno"),JSON.toJSONString(orderNumMap), JSON.toJSONString(allOrderNumSet)));
        // There are no complete order rows and no orders linked by bill number, so there is
        // nothing to write back.
        if(orderNumMap.size() < 1) {
            return;
        }
        Map<String, DynamicObject[]> billMap = new HashMap<>();

        //查询商旅单据
        Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
        // A null result means no order form produced a single order. Checking bills are then left
        // untouched too, even if some match.
        if(orderBillMap == null) {
            return;
        }
        billMap.putAll(orderBillMap);

        //查询差旅核算单
        Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
        // The merged map lets one loop set and save orders, er_allorderbill copies and checking
        // bills alike. setReverseValue tells them apart by form id.
        billMap.putAll(checkingBillMap);

        String billno = reimburseBill.getString("billno");

        //查询酒店等模块参数开启情况
        Map<String, Boolean> costParamMap = getCostParamMap(serverSet);

        //设置数据
        billMap.forEach((billFormId, billArray) -> {
            // Every bill is set before any is saved. getCostMap may flip a server's costParamMap
            // entry to false, and later bills in this loop see that change.
            for(DynamicObject bill : billArray) {
                setReverseValue(bill, costParamMap, reimburseBill, isReimburse, isAudit, billno, operateKey);
            }
        });

        //保存数据
        billMap.forEach((billFormId, billArray) -> {
            // Each form id's array goes to its own save call, after all forms have been set.
            SaveServiceHelper.save(billArray);
        });

        logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
    }

    /**
     * 反写差旅报销单反写商旅订单
     * @param billIds      差旅报销单id集合
     * @param isReimburse  是否确认报销
     * @param isAudit      是否审核通过
     * @param operateKey   操作
     */
    public static void reverseOrderBill(List<Object> billIds, Boolean isReimburse, Boolean isAudit, String operateKey) {
        logger.info(String.format("商旅集成,差旅报销单反写商旅订单和结算单start,差旅单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s", billIds, isReimburse, isAudit, operateKey));
        // Ids are first looked up as er_tripreimbursebill. The second entity, with orderentry
        // fields instead of tripentry, is loaded only when none of the ids matched the first.
        DynamicObject[] reimburseBills = BusinessDataServiceHelper.load("er_tripreimbursebill",
                "id,billno,company,encashamount,costcompany,costdept,tripentry,tripentry.entrycostcompany,tripentry.entrycostdept,tripentry.entryentity,travelcostcompany,travelcostdept,provider,orderformid,ordernum,billKind",
                new QFilter[]{new QFilter("id","in",billIds)});
        if(reimburseBills == null || reimburseBills.length == 0) {
            reimburseBills = BusinessDataServiceHelper.load("er_tripreimburse_cardgrid",
                    "id,billno,company,encashamount,costcompany,costdept,orderentry,orderentry.ordercostcompany,orderentry.ordercostdept,orderentry.server,orderentry.ordernumber,orderentry.oorderformid",
                    new QFilter[]{new QFilter("id","in",billIds)});
        }
        // Each bill gets fresh collections, so one bill's orders never enter another bill's
        // queries. A bill without orders, or without loaded orders, is skipped.
        for(DynamicObject reimburseBill:reimburseBills) {
            Map<String, Set<String>> orderNumMap = new HashMap<>();
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();
            // The entity name picks the reader: trip-entry detail rows for er_tripreimbursebill,
            // orderentry rows otherwise.
            if("er_tripreimbursebill".equals(reimburseBill.getDataEntityType().getName())){
                getTripEntryOrderInfo(reimburseBill,orderNumMap, allOrderNumSet, serverSet);
            }else{
                getTripOrderEntryInfo(reimburseBill,orderNumMap, allOrderNumSet, serverSet);
            }
            logger.info(String.format("%1$s差旅报销单订单：%2$s %3$s", reimburseBill.getString("billno"),JSON.toJSONString(orderNumMap), JSON.toJSONString(allOrderNumSet)));
            if(orderNumMap.size() < 1) {
                continue;
            }
            Map<String, DynamicObject[]> billMap = new HashMap<>();

            //查询商旅单据
            Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
            if(orderBillMap == null) {
                continue;
            }
            billMap.putAll(orderBillMap);

            //查询差旅核算单
            Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
            billMap.putAll(checkingBillMap);

            String billno = reimburseBill.getString("billno");

            //查询酒店等模块参数开启情况
            Map<String, Boolean> costParamMap = getCostParamMap(serverSet);

            //设置数据
            billMap.forEach((billFormId, billArray) -> {
                // This uses the same set-everything-then-save order as the single-bill overload,
                // with the same shared costParamMap effect.
                for(DynamicObject bill : billArray) {
                    setReverseValue(bill, costParamMap, reimburseBill, isReimburse, isAudit, billno, operateKey);
                }
            });

            // 更新商旅订单和核算单
            billMap.forEach((billFormId, billArray) -> {
                SaveServiceHelper.save(billArray);
            });
        }
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
    }

    /**
     * Walks every detail row under every trip entry. Rows missing provider, order form id or order
     * number are ignored, and a form id containing a comma is skipped. Example: rows (s1,
     * er_planebill, P1), (s1, er_planebill, P2) and (s2, er_hotelbill, H1) give
     * {er_planebill:[P1,P2], er_hotelbill:[H1]}, all numbers {P1,P2,H1} and servers {s1,s2}.
     */
    private static void getTripEntryOrderInfo(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
        DynamicObjectCollection tripEntrys = reimburseBill.getDynamicObjectCollection("tripentry");
        for(DynamicObject tripEntry : tripEntrys) {
            DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:entrys) {
                String server = entry.getString("provider");
                String orderFormId = entry.getString("orderformid");
                String orderNum = entry.getString("ordernum");
                if(StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum)) {
                    continue;
                }
                if(orderFormId.indexOf(",") != -1) {
                    continue;
                }
                Set<String> orderNumSet = orderNumMap.get(orderFormId);
                if(orderNumSet == null || orderNumSet.size() < 1) {
                    orderNumSet = new HashSet<>();
                    orderNumMap.put(orderFormId, orderNumSet);
                }
                orderNumSet.add(orderNum);
                allOrderNumSet.add(orderNum);
                serverSet.add(server);
            }
        }

        // Adding orders by bill number also picks up orders linked earlier whose rows are no
        // longer on the bill. getReimBillno finds no row for these, so they get an empty bill
        // number and status "A".
        getReimburseBillnoOrder(reimburseBill, orderNumMap, allOrderNumSet, serverSet);

    }


    /**
     * 按报销单号查询全部订单中已关联的订单
     * @param reimburseBill
     * @param orderNumMap
     * @param allOrderNumSet
     * @param serverSet
     */
    private static void getReimburseBillnoOrder(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
        String billno = reimburseBill.getString("billno");
        QFilter[] filters = new QFilter[1];
        // Matches er_allorderbill rows whose reimbursenum equals this bill's number. Their form
        // id, number and server are added without the blank checks used for bill rows.
        filters[0] = new QFilter("reimbursenum", "=", billno);
        DynamicObjectCollection allOrders = QueryServiceHelper.query("er_allorderbill", "orderformid,ordernum,server", filters);
        if(allOrders == null || allOrders.isEmpty()) {
            return;
        }
        for(DynamicObject allOrder : allOrders) {
            String server = allOrder.getString("server");
            String orderFormId = allOrder.getString("orderformid");
            String orderNum = allOrder.getString("ordernum");
            Set<String> orderNumSet = orderNumMap.get(orderFormId);
            if(orderNumSet == null || orderNumSet.isEmpty()) {
                orderNumSet = new HashSet<>();
                orderNumMap.put(orderFormId, orderNumSet);
            }
            orderNumSet.add(orderNum);
            allOrderNumSet.add(orderNum);
            serverSet.add(server);
        }
    }

    /**
     * Reads orderentry rows of the second reimbursement entity. Here the server is a reference, so
     * its number becomes the server key. Rows without a server, or with a blank form id or order
     * number, are skipped. The comma check from the trip-entry reader is not made here.
     */
    private static void getTripOrderEntryInfo(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
        DynamicObjectCollection orderentry = reimburseBill.getDynamicObjectCollection("orderentry");
        for(DynamicObject order:orderentry){
            if(null==order.get("server") || StringUtils.isBlank(order.getString("oorderformid")) || StringUtils.isBlank(order.getString("ordernumber"))) {
                continue;
            }
            String server = order.getDynamicObject("server").getString("number");
            String orderFormId = order.getString("oorderformid");
            String orderNum = order.getString("ordernumber");
            Set<String> orderNumSet = orderNumMap.get(orderFormId);
            if (orderNumSet == null || orderNumSet.size() < 1) {
                orderNumSet = new HashSet<>();
                orderNumMap.put(orderFormId, orderNumSet);
            }
            orderNumSet.add(orderNum);
            allOrderNumSet.add(orderNum);
            serverSet.add(server);
        }

        // 补充按报销单号关联的订单
        getReimburseBillnoOrder(reimburseBill, orderNumMap, allOrderNumSet, serverSet);

    }

    /**
     * 查询订单
     * @param orderNumMap
     * @param serverSet
     * @param allOrderNumSet
     * @return
     */
    private static Map<String, DynamicObject[]> queryOrderBill(Map<String, Set<String>> orderNumMap, Set<String> serverSet, Set<String> allOrderNumSet) {
        // One field list serves every order form and er_allorderbill. It covers every field
        // setReverseValue writes on orders.
        String selectOrderFields = "id, server, ordernum, isconfirm, isreimburse, isapprove, company, expcommitcomnum, expcommitdepnum," +
                "reimbursenum, reimbursestatus,reimbillformid";
        Map<String, DynamicObject[]> orderBillMap = new HashMap<>();
        orderNumMap.forEach((orderFormId, orderNumSet) -> {
            // Each form is filtered by its own order numbers, but by every server on the bill. An
            // order number present under two of the bill's servers therefore matches under both.
            DynamicObject[] orders = BusinessDataServiceHelper.load(orderFormId, selectOrderFields, new QFilter[]{
                    new QFilter("ordernum", "in", orderNumSet).and(new QFilter("server", "in", serverSet))});
            if(orders != null && orders.length >= 1) {
                orderBillMap.put(orderFormId, orders);
            }
        });
        if(orderBillMap.size() < 1) {
            // Null rather than an empty map tells callers to stop before loading checking bills.
            return null;
        }

        QFilter[] filters = new QFilter[1];
        // er_allorderbill is matched by all order numbers regardless of form, so its rows are set
        // and saved alongside the per-form orders.
        filters[0] = new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet));
        DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", selectOrderFields, filters);
        if(allOrders != null && allOrders.length > 0) {
            orderBillMap.put("er_allorderbill", allOrders);
        }

        return orderBillMap;
    }

    /**
     * 查询核算单
     * @param serverSet
     * @param allOrderNumSet
     * @return
     */
    private static Map<String, DynamicObject[]> queryCheckingBill(Set<String> serverSet, Set<String> allOrderNumSet) {
        String selectCheckingFields = "id, server, settlemain, settledept, reimbursestatus,ordernum,reimbillformid";
        QFilter[] filters = new QFilter[1];
        // One filter is reused for all five checking forms. Forms with no hits are left out, so
        // the result is an empty map, never null.
        filters[0] = new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet));

        Map<String, DynamicObject[]> checkingBillMap = new HashMap<>();
        checkingBillFormIDs.forEach(checkingBillFormID -> {
            DynamicObject[] checkingBills = BusinessDataServiceHelper.load(checkingBillFormID, selectCheckingFields, filters);
            if(checkingBills != null && checkingBills.length > 0) {
                checkingBillMap.put(checkingBillFormID, checkingBills);
            }
        });

        return checkingBillMap;
    }

    /**
     * 查询酒店等模块参数开启的情况
     * @param serverSet
     * @return
     */
    private static Map<String, Boolean> getCostParamMap(Set<String> serverSet) {
        Map<String, Boolean> costParamMap = new HashMap<>();
        //(供应商，参数是否启用)
        Arrays.stream(Supplier.values()).forEach(supplier -> costParamMap.put(supplier.name(), true));
        Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
        // The map keys are ignored; only each record's number and setcostorg matter.
        setCostMap.forEach((id, dynamicObject) -> {
            String server = dynamicObject.getString("number");
            String param = dynamicObject.getString("setcostorg");
            // A server counts as enabled when setcostorg is null, blank or "0". Any other value
            // turns off cost-org write-back for that server.
            boolean flag = param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param);
            costParamMap.put(server, flag);
        });
        return costParamMap;
    }

    /**
     * 设置订单和核算单的反写值
     * @param bill
     * @param costParamMap
     * @param reimburseBill
     * @param isReimburse
     * @param isAudit
     * @param billno
     * @param operateKey
     */
    private static void setReverseValue(DynamicObject bill, Map<String, Boolean> costParamMap, DynamicObject reimburseBill, boolean isReimburse, boolean isAudit, String billno, String operateKey) {
        // The form id decides the branch: checking-bill forms get settle fields and status, and
        // everything else, including er_allorderbill, gets order fields. The server is trimmed
        // before it is used as the costParamMap key.
        String billFormId = bill.getDataEntityType().getName();
        String server = bill.getString("server");
        String ordernum = bill.getString("ordernum");
        logger.info("商旅集成,差旅报销单反写商旅订单和结算单订单号{}", ordernum);
        if(StringUtils.isNotEmpty(server)) {
            server = server.trim();
        }
        // getCostMap runs before the flag is read because mode 0 inside it sets this server's
        // entry to false. The read on the next lines must see that change.
        Map<String, Long> costMap = getCostMap(reimburseBill, ordernum, costParamMap, server);
        Long costCompany = costMap.get("costCompany");
        Long costDept = costMap.get("costDept");
        boolean isReverseCost = costParamMap.get(server);
        String formId =reimburseBill.getDataEntityType().getName();
        // This is the bill number when the order is still on the bill and the operation does not
        // unlink it, and empty otherwise. An empty value also clears reimbillformid.
        String reimBillno = getReimBillno(operateKey, reimburseBill, ordernum);
        if(!checkingBillFormIDs.contains(billFormId)) {
            // 保存操作不更新报销确认和审核标记
            if(!"save".equals(operateKey)) {
                // isconfirm always takes the same value as isreimburse.
                bill.set("isreimburse", isReimburse);
                bill.set("isconfirm", isReimburse);
                bill.set("isapprove", isAudit);
            }
            bill.set("reimbursenum", reimBillno);
            bill.set("reimbillformid", StringUtils.isBlank(reimBillno) ? "" : formId);
            // Cost company and department reach orders only when the server's flag is true.
            if(isReverseCost) {
                bill.set("expcommitcomnum", costCompany);
                bill.set("expcommitdepnum", costDept);
            }
            // 订单设置报销状态
            if(Arrays.asList("er_planebill","er_trainbill","er_vehiclebill","er_hotelbill","er_mealbill").contains(billFormId)) {
                bill.set("reimbursestatus", StringUtils.isBlank(reimBillno) ? "A" : getReimburseStatus(operateKey, reimburseBill,isAudit));
            }

        }
        //核算单仅在启用承担组织反写时更新
        if(checkingBillFormIDs.contains(billFormId) && isReverseCost) {
            // For delete, converttoh, save, converttoi and closebill, settlemain and settledept
            // keep their current values; only status and form id change.
            if(!updateOnlyReimburse(operateKey)) {
                bill.set("settlemain", costCompany);
                bill.set("settledept", costDept);
            }
            // Example: with "closebill" on a bill still listing the order, reimBillno is the bill
            // number and the status is "C". With "delete", reimBillno is empty, so the status is
            // "A" and reimbillformid is cleared.
            bill.set("reimbursestatus", StringUtils.isBlank(reimBillno) ? "A" : getReimburseStatus(operateKey, reimburseBill, isAudit));
            bill.set("reimbillformid", StringUtils.isBlank(reimBillno) ? "" : formId);
        }

    }

    /**
     * 订单核算单反写承担组织
     * 取值界面上的核算组织
     */
    public static Map<String, Long> getCostMap(DynamicObject reimburseBill,String ordernum,
                                               Map<String, Boolean> costParamMap,String server){
        // The config value picks where the cost org comes from, with 1 as the default. Mode 0
        // disables cost write-back for this server by changing the caller's costParamMap. Mode 1
        // takes the header costcompany and costdept. Mode 2 takes the org from the row that holds
        // this order. Any other value, mode 0, or mode 2 without a matching row leaves both
        // results at 0L.
        int orgwritebackorder = TripSyncConfigUtil.getIntValue("trip_org_writeback_order",1);
        Long costCompany = 0L;
        Long costDept = 0L;
        Map<String,Long> costMap = new HashMap<>(2);
        /*
        *  关闭：不反写承担组织
        */
        if(0==orgwritebackorder){
            costParamMap.put(server, false);
        }
        /*
        *  不区分：取报销单头上的承担组织
        */
        if(1==orgwritebackorder){
            costCompany = (Long) reimburseBill.getDynamicObject("costcompany").getPkValue();
            costDept = (Long) reimburseBill.getDynamicObject("costdept").getPkValue();
        }
        /*
        *  区分：取订单对应分录上的承担组织
        */
        if(2==orgwritebackorder) {
            // For the second entity, the first orderentry row whose ordernumber equals this order
            // supplies the org, read as pks through ErCommonUtils.getPk.
            if (!reimburseBill.getDataEntityType().getName().equals("er_tripreimbursebill")) {
                DynamicObjectCollection orderentry = reimburseBill.getDynamicObjectCollection("orderentry");
                for (DynamicObject order : orderentry) {
                    if (ordernum.equals(order.getString("ordernumber"))) {
                        costCompany = ErCommonUtils.getPk(order.get("ordercostcompany"));
                        costDept = ErCommonUtils.getPk(order.get("ordercostdept"));
                        break;
                    }
                }
            }else{
                /*
                 * billKind为0取行程上的承担组织，否则取行程明细上的承担组织
                 */
                String billKind = reimburseBill.getString("billKind");
                DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
                for(DynamicObject tripentry:tripentrys){
                    DynamicObjectCollection entryentitys= tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryentity:entryentitys) {
                        if(ordernum.equals(entryentity.getString("ordernum"))){
                            if(StringUtils.equals(billKind,"0")){
                                costCompany = (Long) tripentry.getDynamicObject("entrycostcompany").getPkValue();
                                costDept = (Long) tripentry.getDynamicObject("entrycostdept").getPkValue();
                            }else{
                                costCompany = (Long) entryentity.getDynamicObject("travelcostcompany").getPkValue();
                                costDept = (Long) entryentity.getDynamicObject("travelcostdept").getPkValue();
                            }
                            // This break leaves only the inner loop. A later trip entry holding
                            // the same order number overwrites the values, so the last match wins.
                            break;
                        }
                    }
                }
            }
        }
        costMap.put("costCompany",costCompany);
        costMap.put("costDept",costDept);
        return costMap;
    }

    /**
     * 报销状态
     * @param operateKey
     * @return
     */
    private static String getReimburseStatus(String operateKey) {
        String reimburseStatus = "B";
        if(StringUtils.isEmpty(operateKey)) {
            return reimburseStatus;
        }

        if(Arrays.asList("delete", "converttoh", "invalidbtn").contains(operateKey)) {
            reimburseStatus = "A";
        }else if(Arrays.asList("converttoi", "closebill").contains(operateKey)) {
            reimburseStatus = "C";
        }
        return reimburseStatus;
    }

    /**
     * 报销状态：
     *  操作涵盖：作废，撤回 驳回 关闭
     *  操作没有涵盖的，审核通过且实付为0，则为已出账
     * @param operateKey
     * @param reimburseBill
     * @param isAudit
     * @return
     */
    private static String getReimburseStatus(String operateKey, DynamicObject reimburseBill, boolean isAudit) {
        // A null or empty operate key always gives "B", before audit state is looked at.
        // Otherwise, delete, converttoh and invalidbtn give "A", and converttoi and closebill give
        // "C". Any other operation gives "C" only when isAudit is true and encashamount is zero,
        // and "B" otherwise.
        String reimburseStatus = "B";
        if(StringUtils.isEmpty(operateKey)) {
            return reimburseStatus;
        }

        if(Arrays.asList("delete", "converttoh", "invalidbtn", "converttoi", "closebill").contains(operateKey)) {
            if(Arrays.asList("delete", "converttoh", "invalidbtn").contains(operateKey)) {
                reimburseStatus = "A";
            }else if(Arrays.asList("converttoi", "closebill").contains(operateKey)) {
                reimburseStatus = "C";
            }
        }else {
            // compareTo ignores scale, so 0.00 counts as zero. Example: "audit" with isAudit true
            // and encashamount 0.00 gives "C"; the same operation with 120.00 gives "B".
            if(isAudit && (reimburseBill.getBigDecimal("encashamount").compareTo(BigDecimal.ZERO) == 0) ) {
                reimburseStatus = "C";
            }
        }
        return reimburseStatus;
    }

    /**
     * 反写差旅报销单号
     * @param operateKey
     * @param reimburseBill
     * @param ordernum
     * @return
     */
    private static String getReimBillno(String operateKey, DynamicObject reimburseBill, String ordernum) {
        // isHas records whether the order number appears on the bill. orderentry.ordernumber is
        // checked for the second entity, and every trip-entry detail row otherwise.
        String billno = reimburseBill.getString("billno");
        Boolean isHas = false;
        if(!reimburseBill.getDataEntityType().getName().equals("er_tripreimbursebill")) {
            DynamicObjectCollection orderentry = reimburseBill.getDynamicObjectCollection("orderentry");
            for(DynamicObject order : orderentry) {
                if(ordernum.equals(order.getString("ordernumber"))) {
                    isHas = true;
                    break;
                }
            }
        } else{
            DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
            for(DynamicObject tripentry:tripentrys){
                DynamicObjectCollection entryentitys= tripentry.getDynamicObjectCollection("entryentity");
                for(DynamicObject entryentity:entryentitys){
                    if(ordernum.equals(entryentity.getString("ordernum"))){
                        isHas = true;
                        // Only the inner loop ends here. Outer iterations still run, but isHas
                        // stays true.
                        break;
                    }
                }
            }
        }
        // 作废操作，清空单号
        if(Arrays.asList("delete", "converttoh", "invalidbtn", "converttoi", "closebill").contains(operateKey)) {
            // Only delete, converttoh and invalidbtn force an empty result. converttoi and
            // closebill pass the outer check but keep the bill number.
            if(Arrays.asList("delete", "converttoh", "invalidbtn").contains(operateKey)) {
                isHas = false;
            }
        }
        return isHas ? billno : "";
    }

    /**
     * true 操作仅更新报销状态
     * @param operateKey
     * @return
     */
    private static boolean updateOnlyReimburse(String operateKey) {
        // invalidbtn is not in this list, so that operation still rewrites settlemain and
        // settledept on checking bills.
        if(Arrays.asList("delete", "converttoh", "save", "converttoi", "closebill").contains(operateKey)) {
            return true;
        }
        return false;
    }

    /**
     * 更新报销单关联的商旅订单和核算单的报销状态
     */
    public static void reimburseStatus(String entityId, Long billId,String reimburseStatus) {
        // Writes only reimbursestatus; numbers, flags and cost orgs are left alone. For the two
        // trip reimbursement entities, orders come from trip-entry or orderentry rows plus bill-number links.
        // Public and daily reimbursement bills trace their source bills to vehicle checking bills
        // and vehicle orders, then also read their own orderentry rows. Any other entity id does
        // nothing.
        logger.info(String.format(
                "更新商旅订单报销状态： billid： %s, reimburseStatus: %s, 单据类型： %s",billId,reimburseStatus,entityId));
        // This map starts empty and is filled inside updateOrderandCheckingStatus.
        Map<String, List<DynamicObject>> orderMap = new HashMap<>(8);
        Map<String, Set<String>> orderNumMap = new HashMap<>();

        if("er_tripreimbursebill".equals(entityId)
                || "er_tripreimburse_cardgrid".equals(entityId)){
            boolean isTripBill = "er_tripreimbursebill".equals(entityId);
            DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityId,
                    isTripBill ? "id,billno,costcompany,costdept,tripentry,tripentry.entryentity,provider,orderformid,ordernum"
                            : "id,billno,costcompany,costdept,orderentry,orderentry.server,orderentry.ordernumber,orderentry.oorderformid");

            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();

            // 报销单获取
            if(isTripBill) {
                getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
            } else {
                getTripOrderEntryInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
            }

            //  更新订单和差旅核算单
            updateOrderandCheckingStatus(orderMap, orderNumMap, allOrderNumSet, serverSet, reimburseStatus);

        }else if(ErEntityTypeUtils.isPublicReimburseBill(entityId)
                || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            // 通过单据追溯查找用车核算单及对应的用车订单
            List<DynamicObject> checkingBills = new ArrayList<>();
            List<DynamicObject> orderBills = new ArrayList<>();
            // Traced checking bills and vehicle orders are saved before the orderentry rows are
            // handled. A bill reached both ways is therefore saved twice with the same status.
            findTravelOrdersByReimburseBill(entityId, billId, checkingBills, orderBills);

            // 更新差旅核算单
            setReimburseStatus(reimburseStatus, checkingBills);

            // 更新差旅订单
            setReimburseStatus(reimburseStatus, orderBills);

            DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityId,
                    "id,billno,costcompany,costdept,orderentry,orderentry.ordernumber,orderformid,server");
            Set<String> allOrderNumSet = new HashSet<>();
            Set<String> serverSet = new HashSet<>();

            // 报销单获取
            if(null != reimburseBill) {
                DynamicObjectCollection entrys = reimburseBill.getDynamicObjectCollection("orderentry");
                for(DynamicObject entry:entrys) {
                    // Here the server is read as a string from the row, not as a reference as in
                    // getTripOrderEntryInfo.
                    String server = entry.getString("server");
                    String orderFormId = entry.getString("orderformid");
                    String orderNum = entry.getString("ordernumber");
                    if(StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum)) {
                        continue;
                    }
                    Set<String> orderNumSet = orderNumMap.get(orderFormId);
                    if(orderNumSet == null || orderNumSet.size() < 1) {
                        orderNumSet = new HashSet<>();
                        orderNumMap.put(orderFormId, orderNumSet);
                    }
                    orderNumSet.add(orderNum);
                    allOrderNumSet.add(orderNum);
                    serverSet.add(server);
                }
            }

            // 更新订单和差旅核算单
            updateOrderandCheckingStatus(orderMap, orderNumMap, allOrderNumSet, serverSet, reimburseStatus);
        }
    }


    /**
     * Loads each form's orders by number only, with no server filter, then sets and saves their
     * status. Checking bills are found through queryCheckingBill by number and server. An empty
     * orderNumMap returns before any load.
     */
    private static void updateOrderandCheckingStatus(Map<String, List<DynamicObject>> orderMap,
                                                     Map<String, Set<String>> orderNumMap,
                                                     Set<String> allOrderNumSet,
                                                     Set<String> serverSet,
                                                     String reimburseStatus) {

        if(orderNumMap.size() < 1) {
            return;
        }

        //  按订单行更新报销状态
        for(Map.Entry<String, Set<String>> entry : orderNumMap.entrySet()) {
            DynamicObject[] dynamicObjects = listOrdersByOrderNum(entry.getValue(), entry.getKey());
            // listOrdersByOrderNum returns an empty array instead of null, so wrapping it here is
            // always possible.
            orderMap.put(entry.getKey(), Arrays.asList(dynamicObjects));
        }

        for(Map.Entry<String,List<DynamicObject>> entry : orderMap.entrySet()) {
            setReimburseStatus(reimburseStatus, entry.getValue());
        }

        //  更新差旅核算单
        Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
        for(Map.Entry<String,DynamicObject[]> entry : checkingBillMap.entrySet()) {
            Arrays.stream(entry.getValue()).forEach(e -> e.set("reimbursestatus", reimburseStatus));
            SaveServiceHelper.save(entry.getValue());
        }

    }

    /**
     * 批量更新单据的报销状态
     * @param reimburseStatus
     * @param checkingBills
     */
    private static void setReimburseStatus(String reimburseStatus, List<DynamicObject> checkingBills) {
        // An empty list skips the save call.
        if(checkingBills.size() > 0) {
            checkingBills.forEach(e -> e.set("reimbursestatus", reimburseStatus));
            SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[0]));
        }
    }

    private static void findTravelOrdersByReimburseBill(String entityId, Long billId, List<DynamicObject> checkingBills, List<DynamicObject> orderBills) {

        // Source bill ids come back grouped by entity name. Only the er_vehiclecheckingbill group
        // is used, and the order numbers on those checking bills select er_vehiclebill orders.
        Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(entityId,new Long[]{billId});

        DynamicObject[] checkings = getVehicleCheckingBill(sourceBillIds);

        checkingBills.addAll(Arrays.asList(checkings));

        Set<String> orderNumsSet = new HashSet<>(checkings.length);

        for (int j = 0; j < checkings.length; j++) {
            orderNumsSet.add(checkings[j].getString("ordernum"));
        }

        orderBills.addAll(Arrays.asList(listOrdersByOrderNum(orderNumsSet,"er_vehiclebill")));
    }


    private static DynamicObject[] listOrdersByOrderNum(Set<String> orderNumsSet, String entityId) {
        // Matches by order number alone across all servers. The selected fields are just those
        // setReimburseStatus needs.
        QFilter qFilter = new QFilter("ordernum", "in", orderNumsSet);
        DynamicObject[] orderBills = BusinessDataServiceHelper.load(entityId, "id,ordernum, reimbursestatus",
                new QFilter[]{qFilter});
        if (null != orderBills && orderBills.length > 0) {
            return orderBills;
        }else {
            return new DynamicObject[0];
        }
    }


    private static DynamicObject[] getVehicleCheckingBill(Map<String, HashSet<Long>> sourceBillIds) {
        // Every empty case returns an empty array, so callers can always take length and wrap the
        // result.
        if(null == sourceBillIds || sourceBillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        HashSet<Long> vehiclecheckingbillIds = sourceBillIds.get("er_vehiclecheckingbill");
        if(null != vehiclecheckingbillIds && !vehiclecheckingbillIds.isEmpty()) {
            QFilter[] qFilters = {new QFilter("id", "in", vehiclecheckingbillIds)};
            String selectField = "id,isapprove,billstatus,ordernum, reimbursestatus";
            DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_vehiclecheckingbill",
                    selectField, qFilters);
            if (null != checkingBills && checkingBills.length > 0) {
                return checkingBills;
            }else {
                return new DynamicObject[0];
            }
        }else {
            return new DynamicObject[0];
        }
    }


    /**
     * 仅校验操作
     * @param operateName
     * @return
     */
    public static boolean onlyValidate(String operateName) {
        // Returns true only when the name maps to one of the six validate constants: pay, cancel
        // pay, refund, cancel refund, renote and cancel renote. Any other result of
        // getWriteOperateEnumByValue gives false.
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
        if(CasWriteBackOperateEnum.CANCELPAYVALIDATE == operateEnum || CasWriteBackOperateEnum.PAYVALIDATE == operateEnum
                || CasWriteBackOperateEnum.CANCELREFUNDVALIDATE == operateEnum || CasWriteBackOperateEnum.CANCELRENOTEVALIDATE == operateEnum
                || CasWriteBackOperateEnum.RENOTEVALIDATE == operateEnum || CasWriteBackOperateEnum.REFUNDVALIDATE == operateEnum) {
            return true;
        }
        return false;
    }

}
