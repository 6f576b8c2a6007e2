/*
 * Synchronizes invoice attachment links between a settlement bill ("er_checkingbill") and its
 * plane and train detail records. mergeData adds stored invoice entries to incoming bills, and
 * dealInnerDownloadUrl turns each entry's download links into internal links on worker threads.
 * saveUrlToPlaneBill and processTrainVouchers then copy those links to plane or train settlement
 * records and their orders, matching by ticket number or by passenger/trip key. Every write path
 * ends in saveData, which saves the order records, then the detail records, then the settlement
 * bill, all in one transaction.
 */
package kd.fi.er.business.trip.v2.utils;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.OrderKey;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 同步发票附件 公用处理工具类
 */
public class TripSyncInvoiceCommonDealUtil {

    /**
     * Shared by the worker threads in dealInnerDownloadUrl and by the train flow, which log
     * failures instead of throwing them.
     */
    private static final Log logger = LogFactory.getLog(TripSyncInvoiceCommonDealUtil.class);


    /**
     * 合并结算单数据
     *
     * @param infos 待合并的结算单数据
     */
    public static void mergeData(List<DynamicObject> infos) {
        // 根据结算单单号 将查询到的数据进行分组
        Map<String, DynamicObject> billNumToDataMap = infos.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("billnum")))
                .collect(Collectors.toMap(obj -> obj.getString("billnum"), obj -> obj));

        // Only bills with a non-empty billnum get this far. Collectors.toMap throws
        // IllegalStateException if two incoming bills share a billnum, so callers must pass bills
        // with unique numbers.
        List<String> billNumList = new ArrayList<>(billNumToDataMap.keySet());
        // Returning here avoids a database load with an empty IN filter.
        if (billNumList.isEmpty()) {
            return;
        }
        // Loads the stored versions of the same bills, with every invoice entry field that an
        // entry copied onto the incoming bill needs to carry.
        DynamicObject[] existData = BusinessDataServiceHelper.load("er_checkingbill",
                "invoiceentry.invoicetype,invoiceentry.invoicecode,invoiceentry.invoiceno,invoiceentry.flightitineraryandtrain," +
                        "invoiceentry.totalamount,invoiceentry.taxamount_invoice,invoiceentry.checkingbillno,invoiceentry.passengername," +
                        "invoiceentry.invoicefromcity,invoiceentry.invoicetocity,invoiceentry.buyerorgname,invoiceentry.makeoutcompname," +
                        "invoiceentry.downloadurl,invoiceentry.ticketno,invoiceentry.orderstatus,invoiceentry.innerdownloadurl,invoiceentry.departtime,invoiceentry.number,billnum"
                , new QFilter[]{new QFilter("billnum", "in", billNumList)});
        // Makes the method a no-op when nothing could be loaded.
        if (existData == null) {
            return;
        }
        for (DynamicObject existDatum : existData) {
            String billNum = existDatum.getString("billnum");
            // Only stored bills that have an incoming counterpart are merged. The incoming bill is
            // changed in place, and the stored one is only read.
            DynamicObject targetObject = billNumToDataMap.get(billNum);
            if (targetObject == null) {
                continue;
            }
            DynamicObjectCollection existingEntries = existDatum.getDynamicObjectCollection("invoiceentry");
            DynamicObjectCollection targetEntries = targetObject.getDynamicObjectCollection("invoiceentry");

            // 创建一个 Set，以实现更快的查找（通过发票号）
            Set<String> existingInvoiceNos = targetEntries.stream()
                    .map(entry -> entry.getString("invoiceno"))
                    .collect(Collectors.toSet());

            // 遍历已存在的条目，并添加那些尚未存在的条目
            for (DynamicObject entry : existingEntries) {
                // The set holds the invoice numbers already on the incoming bill. A stored entry
                // is appended only when its number is not there, so incoming entries win. For
                // example, incoming {A, B} and stored {B, C} give A, B, C. Two stored entries with
                // the same new number are both appended, because the set is not updated inside the
                // loop.
                String invoiceno = entry.getString("invoiceno");
                if (!existingInvoiceNos.contains(invoiceno)) {
                    targetEntries.add(entry);
                }
            }
        }
    }

    /**
     * 处理 内部下载链接
     *
     * @param checkingBill 结算单
     */
    public static void dealInnerDownloadUrl(DynamicObject checkingBill, String serverName) {
        // 获取结算单分录
        DynamicObjectCollection invoiceEntries = checkingBill.getDynamicObjectCollection("invoiceentry");

        // Splits the entries into groups of up to 10, one task per group. For example, 25 entries
        // give 3 tasks of 10, 10 and 5. With no entries, the latch count is 0, await returns at
        // once, and the bill is still saved.
        List<List<DynamicObject>> partition = Lists.partition(invoiceEntries, 10);
        int size = partition.size();
        CountDownLatch countDownLatch = new CountDownLatch(size);
        for (int i = 0; i < size; i++) {
            // The anonymous Runnable can only capture an effectively final copy of the loop index.
            int finalI = i;
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    // Any exception ends the rest of this group's work and is only logged, so some
                    // entries can stay without an internal link while the bill is still saved.
                    try {
                        List<DynamicObject> dynamicObjects = partition.get(finalI);
                        String fileUrl = "";
                        for (DynamicObject entry : dynamicObjects) {
                            fileUrl = entry.getString("downloadurl");
                            // The download link field can hold several links separated by commas.
                            // Each non-empty piece produces one conversion call, and the non-empty
                            // results are joined back with commas.
                            String[] urlArr = fileUrl.split(",");
                            List<String> inUrlList = new ArrayList<>(16);
                            for (String url : urlArr) {
                                if (StringUtils.isEmpty(url)) {
                                    continue;
                                }
                                String innerDownloadUrl = TripCheckingInvoiceImageInfoUtil
                                        .convertKDDownLoadLink(url, entry.getString("invoiceno") + entry.getString("invoicetype"), serverName);
                                if (!StringUtils.isEmpty(innerDownloadUrl)) {
                                    inUrlList.add(innerDownloadUrl);
                                }
                            }
                            // Each task writes only entries in its own group, so no two threads
                            // set the same entry.
                            entry.set("innerdownloadurl", String.join(",", inUrlList));
                        }
                    } catch (Exception e) {
                        logger.error("线程执行异常", e);
                    } finally {
                        // Counting down in finally means a failing group cannot leave the caller
                        // stuck in await.
                        countDownLatch.countDown();
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
        try {
            // Blocks until every group has finished, so the save below sees all internal links
            // that were produced.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // Even when interrupted, the finally block still saves whatever entries were updated
            // by then.
            logger.error("线程等待异常", e);
        } finally {
            // 批量保存
            saveData(null, null, checkingBill);
        }
    }


    /**
     * 将发票下载链接回写到机票结算单和机票订单并保存
     *
     * @param ticketnoAndOrderNum 票号与订单号
     * @param checkingBill        结算单数据
     * @param billNum             结算单单号
     */
    public static void saveUrlToPlaneBill(Map<String, String> ticketnoAndOrderNum, DynamicObject checkingBill, String billNum){
        // Only the keys (ticket numbers) of this map are read. The order numbers stored as its
        // values are not used.
        if (ticketnoAndOrderNum == null || ticketnoAndOrderNum.isEmpty()){
            return;
        }
        // Several invoice entries can carry the same ticket number, so entries are grouped into
        // lists. Only the first entry in each list supplies links.
        DynamicObjectCollection invoiceEntry = checkingBill.getDynamicObjectCollection("invoiceentry");

        // 目前分录行存在多张机票票号相同的情况,这次一对多关联,
        Map<String, List<DynamicObject>> ticketnoAndEntryMap = invoiceEntry.stream().filter(entry -> StringUtils.isNotEmpty(entry.getString("ticketno")))
                .collect(Collectors.groupingBy(entry -> entry.getString("ticketno")));

        // Loads the plane settlement records tied to this settlement bill number. They are keyed
        // by ticketnum for lookup by ticket.
        DynamicObject[] dys = BusinessDataServiceHelper.load("er_planecheckingbill",
                "downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,expcommitcomnum,formid,ordernum,ticketnum"
                , new QFilter[]{new QFilter("checkingbillnum",  "=", billNum)});
        // A null result is treated as no records, so later lookups just find nothing.
        if (dys == null){
            dys = new DynamicObject[0];
        }
        Map<String, List<DynamicObject>> dysMap = Arrays.stream(dys).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ticketnum")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("ticketnum")));
        List<DynamicObject> planeCheckingBillList = new ArrayList<>();
        List<String> orderNumList = new ArrayList<>();
        for(Map.Entry<String, String> ordernumEntry : ticketnoAndOrderNum.entrySet()){
            String ticketNo = ordernumEntry.getKey();
            List<DynamicObject> invoiceEntries = ticketnoAndEntryMap.get(ticketNo);
            if(CollectionUtils.isEmpty(invoiceEntries)){
                continue;
            }
            // A ticket number with no direct match loses its first three characters before a
            // second lookup. For example, a 13-character invoice ticket number is tried as its
            // last 10 characters.
            if (StringUtils.isNotEmpty(ticketNo) && ticketNo.length() >= 3 && !dysMap.containsKey(ticketNo)){
                ticketNo = ticketNo.substring(3);
            }
            DynamicObject entry = invoiceEntries.get(0);
            if (dysMap.containsKey(ticketNo)){
                List<DynamicObject> dynamicObjects = dysMap.get(ticketNo);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    dynamicObject.set("downloadlink", entry.getString("downloadurl"));
                    dynamicObject.set("kddownloadlink", entry.getString("innerdownloadurl"));
                    planeCheckingBillList.add(dynamicObject);
                    String ordernum = dynamicObject.getString("ordernum");
                    // When several plane records share a ticket, each one overwrites
                    // checkingbillno on the entry, so the last record's order number remains.
                    entry.set("checkingbillno", ordernum);
                    orderNumList.add(ordernum);
                }
            }
        }

        // Order numbers are queried in groups of 1000 to keep each IN filter bounded. Duplicate
        // order numbers are not removed.
        List<List<String>> partition = Lists.partition(orderNumList, 1000);
        List<DynamicObject> planeBillList = new ArrayList<>();
        Map<String, List<DynamicObject>> checkingBillMap = planeCheckingBillList.stream()
                .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("ordernum")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("ordernum")));
        for (List<String> list : partition) {
            DynamicObject[] planeBills = BusinessDataServiceHelper.load("er_planebill",
                    "downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,expcommitcomnum,formid,ordernum,ticketnum"
                    , new QFilter[]{new QFilter("ordernum", "in", list)});
            for (DynamicObject planeBill : planeBills) {
                String orderNum = planeBill.getString("ordernum");
                List<DynamicObject> checkingBills = checkingBillMap.get(orderNum);
                if (CollectionUtils.isEmpty(checkingBills)) {
                    continue;
                }
                // A plane order takes its links from the first settlement record with the same
                // order number. Orders with no such record are not changed or saved.
                DynamicObject planeCheckingBill = checkingBills.get(0);
                planeBill.set("downloadlink", planeCheckingBill.getString("downloadlink"));
                planeBill.set("kddownloadlink", planeCheckingBill.getString("kddownloadlink"));
                planeBillList.add(planeBill);
            }
        }
        if (CollectionUtils.isNotEmpty(planeCheckingBillList)) {
            // Identification runs only when at least one plane settlement record got links. The
            // order list may still be empty at that point.
            CtripSyncInvoiceUtil.identify(planeBillList, planeCheckingBillList);
        }
        // Saves are always attempted, even when nothing matched, so the settlement bill is
        // rewritten in every case that gets past the empty-map check.
        saveData(planeBillList, planeCheckingBillList, checkingBill);
    }


    /**
     * 事务保存
     *
     * @param orderBills    订单数据
     * @param checkingBills 结算单数据
     * @param checkingBill  结算单数据
     */
    private static void saveData(List<DynamicObject> orderBills, List<DynamicObject> checkingBills, DynamicObject checkingBill) {
        // TX.required joins a running transaction or starts one. On any save failure, markRollback
        // undoes all three saves together. The error is wrapped and rethrown, then wrapped again
        // by the outer catch.
        try(TXHandle txHandle = TX.required()){
            try {
                if (orderBills != null && !orderBills.isEmpty()) {
                    SaveServiceHelper.save(orderBills.toArray(new DynamicObject[0]));
                }
                if (checkingBills != null && !checkingBills.isEmpty()) {
                    SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[0]));
                }
                // The settlement bill is saved last and always; the two lists are skipped when
                // null or empty, which is how dealInnerDownloadUrl saves only the bill.
                SaveServiceHelper.save(new DynamicObject[]{checkingBill});
            } catch (Exception e) {
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * 处理火车票处理
     *
     * @param eTrainVouchers 报销单火车票数据
     * @param checkingBill   结算单数据
     */
    public static void processTrainVouchers(Map<OrderKey, Set<String>> eTrainVouchers, DynamicObject checkingBill) {
        // Every failure, including a failed save, is logged here and not rethrown, so callers
        // never see train matching errors. Nothing is saved unless all steps before saveData
        // succeed.
        try {
            if (eTrainVouchers == null || eTrainVouchers.isEmpty()) {
                return;
            }
            // Load train checking bill data在结算单中获取所有火车匹配数据
            DynamicObject[] trainBills = loadTrainCheckingData(checkingBill);

            // Initialize necessary maps and lists
            // 根据订单key获取发票
            Map<OrderKey, Set<ThreeTuple<String, String, String>>> invoiceNoMap = buildInvoiceNoMap(checkingBill);
            // 根据订单号 将下载链接关联起来（一个报销单可能对包含多个火车票信息）
            Map<String, List<Tuple<String, String>>> downloadLinkMap = new HashMap<>();
            // 根据发票号 将订单号关联起来
            Map<String, List<String>> checkingNumMap = new HashMap<>();

            // Match orders with train bills
            matchOrdersWithTrainBills(trainBills, eTrainVouchers, invoiceNoMap, downloadLinkMap, checkingNumMap);

            // 在结算单数据中设置url地址
            List<DynamicObject> checkingList = setDownLoadUrl(trainBills, downloadLinkMap);


            // Load train order data在订单表（er_trainbill）中获取对应火车票数据
            List<DynamicObject> orderList = loadTrainOrderData(downloadLinkMap.keySet(), downloadLinkMap);

            // Assign checking bill numbers
            assignCheckingBillNumbers(checkingBill, checkingNumMap);

            // Validate train tickets
            if (CollectionUtils.isNotEmpty(checkingList)) {
                CtripSyncInvoiceUtil.identify(orderList, checkingList);
            }
            // Save all the data
            saveData(orderList, checkingList, checkingBill);
        } catch (Exception ex) {
            logger.error("火车结算单匹配失败:", ex);
        }
    }

    /**
     * 加载火车结算单
     *
     * @param checkingBill 结算单数据
     * @return {@link DynamicObject[] }
     */
    private static DynamicObject[] loadTrainCheckingData(DynamicObject checkingBill) {
        // Train settlement records are selected by the settlement bill number, just like the plane
        // records.
        return BusinessDataServiceHelper.load("er_traincheckingbill",
                "downloadlink,kddownloadlink,serialno,invoiceidentityflag,identityerrormsg,settlemain,ordernum,vendorname,departaddress,arriveaddress,passegername,departtime",
                new QFilter[]{new QFilter("checkingbillnum", "=", checkingBill.getString("billnum"))});
    }

    /**
     * 构建发票数据
     *
     * @param checkingBill 结算单数据
     * @return {@link Map }
     */
    private static Map<OrderKey, Set<ThreeTuple<String, String, String>>> buildInvoiceNoMap(DynamicObject checkingBill) throws ParseException {
        // Groups train invoice entries by a trip key. One key can map to several invoices, each
        // stored as (invoice number, download link, internal link).
        Map<OrderKey, Set<ThreeTuple<String, String, String>>> invoiceNoMap = new HashMap<>(16);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection invoiceEntry = checkingBill.getDynamicObjectCollection("invoiceentry");
        // Only entries whose invoicetype equals "29" take part. With none, an empty map is
        // returned and no train record can be matched later.
        List<DynamicObject> trainInvoiceEntry = invoiceEntry.stream().filter(obj -> "29".equals(obj.getString("invoicetype"))).collect(Collectors.toList());
        if (trainInvoiceEntry.isEmpty()) {
            return invoiceNoMap;
        }
        for (DynamicObject entry : trainInvoiceEntry) {
            // Parsing and reformatting with a day-only pattern cuts any time part, because parse
            // ignores text after the day. An unparsable value throws ParseException and ends the
            // whole train flow.
            Date parse = format.parse(entry.getString("departtime"));
            String dateStr = format.format(parse);
            // The field order here (passenger, number, day, from city, to city) must line up with
            // the key built in matchOrdersWithTrainBills, or the lookups there find nothing.
            OrderKey orderKey = new OrderKey(entry.getString("passengername"), entry.getString("number"), dateStr, entry.getString("invoicefromcity"), entry.getString("invoicetocity"));
            ThreeTuple<String, String, String> tuple = new ThreeTuple<String, String, String>(entry.getString("invoiceno"), entry.getString("downloadurl"), entry.getString("innerdownloadurl"));
            // merge starts each key with a new mutable HashSet, so later invoices for the same key
            // can be added to it.
            invoiceNoMap.merge(orderKey, new HashSet<>(Collections.singletonList(tuple)), (v1, v2) -> {
                v1.addAll(v2);
                return v1;
            });
        }
        return invoiceNoMap;
    }

    /**
     * 将发票和结算单匹配
     *
     * @param trainBills     结算单数据
     * @param eTrainVouchers 报销单数据
     * @param invoiceNoMap   发票数据
     * @param downloadLinkMap  订单号 将下载链接关联起来（一个报销单可能对包含多个火车票信息）
     * @param checkingNumMap   根据发票号 将订单号关联起来
     */
    private static void matchOrdersWithTrainBills(DynamicObject[] trainBills,
                                                  Map<OrderKey, Set<String>> eTrainVouchers,
                                                  Map<OrderKey, Set<ThreeTuple<String, String, String>>> invoiceNoMap,
                                                  Map<String, List<Tuple<String, String>>> downloadLinkMap,
                                                  Map<String, List<String>> checkingNumMap) throws ParseException {
        // SimpleDateFormat is created per call because instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        for (DynamicObject bill : trainBills) {
            String dateStr;
            try {
                // departtime is read as a string first. If that parse fails, it falls back to the
                // stored Date value, so both text and date values produce the same day string.
                Date parse = format.parse(bill.getString("departtime"));
                dateStr = format.format(parse);
            } catch (Exception ex) {
                // 无法按字符串解析时直接取日期值
                Date date = bill.getDate("departtime");
                dateStr = format.format(date);
            }

            // 根据结算单信息获取到所对应的计算key（此时与发票中的key计算方式一致）
            OrderKey orderKey = new OrderKey(bill.getString("passegername"), bill.getString("vendorname"), dateStr, bill.getString("departaddress"), bill.getString("arriveaddress"));

            // 根据计算key  从 eTrainVouchers（报销单中） 是否存在结算单中对应的信息 （有可能部分订单是不由报销单拉取的）
            Set<String> orderIds = eTrainVouchers.get(orderKey);
            // Train records whose trip key is not in the vouchers are skipped, so records not
            // pulled in through a reimbursement stay unchanged.
            if (orderIds == null || orderIds.isEmpty()) {
                continue;
            }

            String orderNum = bill.getString("ordernum"); // 结算单中的订单号

            // 循环判断 结算单中的订单号（存在拼接单号的情况）是否在 报销单的订单号中存在
            for (String orderId : orderIds) {
                // A prefix match accepts combined order numbers. For example, voucher order
                // "12345" matches record order "12345_1". Only the first matching voucher order
                // counts, even when the key has no invoices.
                if (orderNum.startsWith(orderId)) {
                    if (invoiceNoMap.containsKey(orderKey)) {
                        Set<ThreeTuple<String, String, String>> tuple = invoiceNoMap.get(orderKey);
                        for (ThreeTuple<String, String, String> entry : tuple) {
                            // Each invoice under the key links both ways. The order number gets
                            // the invoice's links, and the invoice number gets the order number.
                            updateDownloadLinkMap(orderNum, entry, downloadLinkMap);
                            updateCheckingNumMap(entry, orderNum, checkingNumMap);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 根据订单号 将下载链接关联起来
     *
     * @param orderNum        订单号
     * @param tuple        发票数据
     * @param downloadLinkMap  订单号 将下载链接关联起来（一个报销单可能对包含多个火车票信息）
     */
    private static void updateDownloadLinkMap(String orderNum, ThreeTuple<String, String, String> tuple, Map<String, List<Tuple<String, String>>> downloadLinkMap) {
        // A new mutable ArrayList is needed because the merge function appends to the stored list,
        // which singletonList alone would not allow.
        downloadLinkMap.merge(orderNum, new ArrayList<>(Collections.singletonList(Tuple.create(tuple.item2, tuple.item3))), (existing, newLinks) -> {
            existing.addAll(newLinks);
            return existing;
        });
    }

    /**
     * 根据发票号 将订单号关联起来
     *
     * @param tuple            发票数据
     * @param orderNum         订单编号
     * @param checkingNumMap   根据发票号 将订单号关联起来
     */
    private static void updateCheckingNumMap(ThreeTuple<String, String, String> tuple, String orderNum, Map<String, List<String>> checkingNumMap) {
        // One invoice matched by several train records collects all their order numbers, in the
        // order they were matched.
        checkingNumMap.merge(tuple.item1, new ArrayList<>(Collections.singletonList(orderNum)), (existing, newNumbers) -> {
            existing.addAll(newNumbers);
            return existing;
        });
    }

    /**
     * 获取订单数据
     *
     * @param orderNums        订单号
     * @param downloadLinkMap  订单号 将下载链接关联起来（一个报销单可能对包含多个火车票信息）
     * @return {@link List }<{@link DynamicObject }>
     */
    private static List<DynamicObject> loadTrainOrderData(Set<String> orderNums, Map<String, List<Tuple<String, String>>> downloadLinkMap) {
        List<DynamicObject> orderList = new ArrayList<>();
        // Loads train orders in groups of 1000 numbers. An empty key set means no load and an
        // empty result.
        List<List<String>> partition = Lists.partition(new ArrayList<>(orderNums), 1000);

        for (List<String> orderNumList : partition) {
            DynamicObject[] trainBills = BusinessDataServiceHelper.load("er_trainbill",
                    "kddownloadlink,downloadlink,ordernum,expcommitcomnum,serialno,identityerrormsg",
                    new QFilter[]{new QFilter("ordernum", "in", orderNumList)});
            // Only orders that have links in the map are returned, and so only those are saved.
            orderList.addAll(setDownLoadUrl(trainBills, downloadLinkMap));
        }

        return orderList;
    }

    /**
     * 为结算单编号分录赋值
     *
     * @param checkingBill     结算单数据
     * @param checkingNumMap   根据发票号 将订单号关联起来
     */
    private static void assignCheckingBillNumbers(DynamicObject checkingBill, Map<String, List<String>> checkingNumMap) {
        DynamicObjectCollection invoiceEntry = checkingBill.getDynamicObjectCollection("invoiceentry");
        // Entries with no matched order numbers keep their current checkingbillno. Matched entries
        // get the order numbers joined with commas, for example "O1,O2".
        for (DynamicObject entry : invoiceEntry) {
            List<String> invoiceNoList = checkingNumMap.get(entry.getString("invoiceno"));
            if (invoiceNoList != null && !invoiceNoList.isEmpty()) {
                entry.set("checkingbillno", String.join(",", invoiceNoList));
            }
        }
    }

    /**
     * 赋值url信息
     * @param dys             待赋值的单据
     * @param downLoadLinkMap 订单号与下载链接
     * @return 已赋值的单据
     */
    private static List<DynamicObject> setDownLoadUrl(DynamicObject[] dys, Map<String, List<Tuple<String, String>>> downLoadLinkMap) {
        List<DynamicObject> returnData = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            // Records whose order number has no links are skipped and left out of the returned
            // list.
            List<Tuple<String, String>> downLoadLinkList = downLoadLinkMap.get(dy.getString("ordernum"));
            if(downLoadLinkList == null || downLoadLinkList.isEmpty()){
                continue;
            }
            // The links are collected into sets to drop duplicates. For example, [(a,x),(a,y)]
            // gives downloadlink "a" and kddownloadlink "x" and "y" joined in set order, which is
            // not fixed.
            Set<String> outUrl = downLoadLinkList.stream().map(obj -> obj.item1).collect(Collectors.toSet());
            Set<String> innerUrl = downLoadLinkList.stream().map(obj -> obj.item2).collect(Collectors.toSet());
            dy.set("downloadlink", String.join(",", outUrl));
            dy.set("kddownloadlink", String.join(",", innerUrl));
            returnData.add(dy);
        }
        return returnData;
    }
}
