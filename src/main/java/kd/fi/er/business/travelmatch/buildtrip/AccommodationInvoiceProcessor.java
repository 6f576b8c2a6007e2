/*
 * Turns invoice entries into accommodation records with a city and check-in and check-out dates.
 * An invoice is kept only if its type is 26 or 27, it has a destination city and one of its items
 * has a goods name containing 住宿服务 or 住宿费. The dates come from the invoice remark when both can be
 * parsed there. Otherwise the invoice date is taken as check-out, and check-in is counted back by
 * that item's quantity. The records are then sorted by check-in, same-day same-city duplicates are
 * dropped, and back-to-back stays in one city are merged. All methods are static and share only
 * the logger.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.travelmatch.strategy.AccommodationInvoiceMatchingStrategy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 住宿发票处理器
 */
public class AccommodationInvoiceProcessor {
    
    private static final Log logger = LogFactory.getLog(AccommodationInvoiceProcessor.class);

    /**
     * 处理住宿发票列表，转换为住宿信息
     * @param invoiceEntryBOs 发票列表
     * @return 住宿信息列表
     */
    public static List<AccommodationInfo> process(List<InvoiceEntryBO> invoiceEntryBOs) {
        // A null list is logged as size 0 and gives an empty mutable list, never null.
        logger.info("AccommodationInvoiceProcessor.process start, invoiceEntry size: {}", invoiceEntryBOs != null ? invoiceEntryBOs.size() : 0);
        List<AccommodationInfo> result = new ArrayList<>();
        
        if (invoiceEntryBOs == null || invoiceEntryBOs.isEmpty()) {
            return result;
        }

        // 遍历发票，处理住宿发票
        for (InvoiceEntryBO invoice : invoiceEntryBOs) {
            // processInvoice returns null for every invoice that is not a usable accommodation
            // invoice, so those are simply left out here.
            AccommodationInfo info = processInvoice(invoice);
            if (info != null) {
                result.add(info);
            }
        }

        // 按入住日期升序排序
        result.sort(Comparator.comparing(AccommodationInfo::getCheckInDate));
        
        // 去重：过滤掉入住日期，退房日期，城市都相同的酒店
        result = removeDuplicateInvoices(result);
        
        // 合并相同城市且时间相邻的住宿记录
        result = mergeAdjacentInvoices(result);

        // Order matters here: dedupe keeps the first of equal records, and merge compares each
        // record only with its immediate neighbour, so both rely on the check-in sort done first.
        // Every record reaching that sort has a non-null check-in, because processInvoice uses
        // either two non-null remark dates or a non-null invoice date.
        return result;
    }

    /**
     * 处理单张发票
     * @param invoice 发票实体
     * @return 住宿信息，如果不是住宿发票则返回null
     */
    private static AccommodationInfo processInvoice(InvoiceEntryBO invoice) {
        String invoiceType = invoice.getInvoiceType();
        
        // 判断是否是住宿发票：发票类型为26或27
        if (!"26".equals(invoiceType) && !"27".equals(invoiceType)) {
            return null;
        }

        // 获取目的地
        String destCity = invoice.getDestCity();
        if (StringUtils.isEmpty(destCity)) {
            logger.warn("AccommodationInvoiceProcessor skip invoice due to empty destCity, serialNo: {}", invoice.getSerialNo());
            return null;
        }

        // 判断invoiceitementry的goodsname列是否包含"住宿服务"或"住宿费"
        List<InvoiceItemEntryBO> invoiceItemEntry = invoice.getInvoiceItemEntryBOs();
        if (invoiceItemEntry == null || invoiceItemEntry.isEmpty()) {
            logger.debug("AccommodationInvoiceProcessor skip invoice, no invoiceitementry, serialNo: {}", invoice.getSerialNo());
            return null;
        }

        // Only the first item whose goods name matches decides the stay length. A null, zero or
        // negative quantity on that item leaves the default of one day.
        boolean isAccommodationInvoice = false;
        BigDecimal stayDays = BigDecimal.ONE; // 默认1天
        for (InvoiceItemEntryBO item : invoiceItemEntry) {
            String goodsName = item.getGoodsName();
            if (StringUtils.isNotEmpty(goodsName) && (goodsName.contains("住宿服务") || goodsName.contains("住宿费"))) {
                isAccommodationInvoice = true;
                
                // 获取住宿天数
                BigDecimal num = item.getNum();
                if (num != null && num.compareTo(BigDecimal.ZERO) > 0) {
                    stayDays = num;
                }
                break;
            }
        }

        if (!isAccommodationInvoice) {
            logger.debug("AccommodationInvoiceProcessor skip invoice, goodsname not contains 住宿服务/住宿费, serialNo: {}", invoice.getSerialNo());
            return null;
        }

        logger.info("AccommodationInvoiceProcessor found accommodation invoice, serialNo: {}, invoicetype: {}, stayDays: {}", 
                    invoice.getSerialNo(), invoiceType, stayDays);

        // 提取入住日期和离店日期
        Date checkInDate;
        Date checkOutDate;

        // 先尝试从备注中提取日期
        String remarkInvoice = invoice.getRemark_Invoice();
        // The remark dates are used only when both are present. A remark giving only one of the
        // two dates falls back to the invoice date for both.
        Pair<Date, Date> remarkDate = AccommodationInvoiceMatchingStrategy.remarkDate(remarkInvoice);

        // 判断提取出来的日期是否为空
        if (remarkDate.getKey() != null && remarkDate.getValue() != null) {
            // 日期不为空，使用备注中的日期
            checkInDate = remarkDate.getKey();
            checkOutDate = remarkDate.getValue();
            logger.info("AccommodationInvoiceProcessor extract dates from remark, serialNo: {}, checkInDate: {}, checkOutDate: {}", 
                        invoice.getSerialNo(), checkInDate, checkOutDate);
        } else {
            // 日期为空，使用invoicedate - stayDays计算入住日期
            Date invoiceDate = invoice.getInvoiceDate();
            if (invoiceDate == null) {
                logger.warn("AccommodationInvoiceProcessor skip invoice, null invoicedate, serialNo: {}", invoice.getSerialNo());
                return null;
            }
            // The invoice date is treated as the check-out day, and check-in is counted back from
            // it.
            checkOutDate = invoiceDate;
            // intValue truncates a fractional quantity. For example, 2.5 becomes 2, so an invoice
            // dated the 10th gives check-in on the 8th, while 0.5 becomes 0 and gives check-in
            // equal to check-out.
            checkInDate = calculateCheckInDate(checkOutDate, stayDays.intValue());
            logger.info("AccommodationInvoiceProcessor calculate dates from invoicedate, serialNo: {}, invoicedate: {}, stayDays: {}, checkInDate: {}, checkOutDate: {}", 
                        invoice.getSerialNo(), invoiceDate, stayDays, checkInDate, checkOutDate);
        }

        // 构造住宿信息
        AccommodationInfo info = new AccommodationInfo();
        info.setCheckInDate(checkInDate);
        info.setCheckOutDate(checkOutDate);
        info.setCity(destCity);
        info.setSource(AccommodationSource.INVOICE);
        // The serial number becomes the source id that dedupe logs and merge collects into
        // mergedSourceIds.
        info.setSourceId(invoice.getSerialNo());

        return info;
    }

    /**
     * 计算入住日期
     * @param checkOutDate 离店日期
     * @param stayDays 住宿天数
     * @return 入住日期
     */
    private static Date calculateCheckInDate(Date checkOutDate, int stayDays) {
        // A zero or negative day count returns the check-out date itself, so such a stay starts
        // and ends on the same day.
        if (checkOutDate == null || stayDays <= 0) {
            return checkOutDate;
        }
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(checkOutDate);
        // Subtraction uses the default time zone and keeps the time of day. For example, the 10th
        // at 14:00 minus 3 days gives the 7th at 14:00.
        calendar.add(Calendar.DAY_OF_MONTH, -stayDays);
        return calendar.getTime();
    }

    /**
     * 去重逻辑：过滤掉入住日期，退房日期，城市都相同的酒店
     * @param invoices 住宿发票列表
     * @return 去重后的住宿发票列表
     */
    private static List<AccommodationInfo> removeDuplicateInvoices(List<AccommodationInfo> invoices) {
        // Lists of size 0 or 1 are returned as the same list object, not a copy.
        if (invoices == null || invoices.size() <= 1) {
            return invoices;
        }
        
        int beforeSize = invoices.size();
        List<AccommodationInfo> result = new ArrayList<>();
        // Each record is checked against every record already kept. The first occurrence is kept,
        // and later ones with the same check-in day, check-out day and city (ignoring case) are
        // dropped. A null city never matches, so such records are never treated as duplicates.
        List<AccommodationInfo> seen = new ArrayList<>();
        
        for (AccommodationInfo info : invoices) {
            boolean duplicate = false;
            for (AccommodationInfo s : seen) {
                if (isSameDay(info.getCheckInDate(), s.getCheckInDate()) &&
                    isSameDay(info.getCheckOutDate(), s.getCheckOutDate()) &&
                    isSameCity(info.getCity(), s.getCity())) {
                    duplicate = true;
                    break;
                }
            }
            
            if (duplicate) {
                logger.info("ATI removeDuplicateInvoices, duplicate invoice removed, sourceId: {}", info.getSourceId());
            } else {
                seen.add(info);
                result.add(info);
            }
        }
        
        logger.info("ATI removeDuplicateInvoices complete, before: {}, after: {}", beforeSize, result.size());
        return result;
    }

    /**
     * 合并相同城市且时间相邻的住宿发票
     * @param invoices 住宿发票列表
     * @return 合并后的住宿发票列表
     */
    private static List<AccommodationInfo> mergeAdjacentInvoices(List<AccommodationInfo> invoices) {
        List<AccommodationInfo> result = new ArrayList<>();
        if (invoices == null || invoices.isEmpty()) {
            return result;
        }
        
        // The AccommodationInfo objects from the input are changed in place: the first record of a
        // run gets the later check-out date and merge fields, and it stands in for the whole run.
        AccommodationInfo current = invoices.get(0);
        List<String> mergedSourceIds = new ArrayList<>();
        mergedSourceIds.add(current.getSourceId());
        
        for (int i = 1; i < invoices.size(); i++) {
            AccommodationInfo next = invoices.get(i);
            
            String currentCity = current.getCity();
            String nextCity = next.getCity();
            Date currentCheckOut = current.getCheckOutDate();
            Date nextCheckIn = next.getCheckInDate();
            
            // 只有满足以下条件才合并：
            // 1. 城市相同
            // 2. 上一条记录的退房日期 = 下一条记录的入住日期（完全相同，精确到天）
            if (isSameCity(currentCity, nextCity) && isSameDay(currentCheckOut, nextCheckIn)) {
                // Runs chain. Same-city stays A 1st→3rd, B 3rd→5th and C 5th→6th become one record
                // A 1st→6th with mergedSourceIds [A, B, C].
                current.setCheckOutDate(next.getCheckOutDate());
                mergedSourceIds.add(next.getSourceId());
                logger.info("ATI merge adjacent invoices, current serialNo: {}, next serialNo: {}, mergedSourceIds: {}", 
                            current.getSourceId(), next.getSourceId(), mergedSourceIds);
            } else {
                // The merged flag and id list are set only when the run absorbed at least one
                // other record; single records are left unmarked.
                if (mergedSourceIds.size() > 1) {
                    current.setMerged(true);
                    current.setMergedSourceIds(new ArrayList<>(mergedSourceIds));
                }
                result.add(current);
                current = next;
                mergedSourceIds = new ArrayList<>();
                mergedSourceIds.add(current.getSourceId());
            }
        }
        
        // The loop only flushes a run when the next record breaks it, so the last run is completed
        // and added here.
        if (mergedSourceIds.size() > 1) {
            current.setMerged(true);
            current.setMergedSourceIds(new ArrayList<>(mergedSourceIds));
        }
        result.add(current);
        
        logger.info("ATI mergeAdjacentInvoices complete, before merge: {}, after merge: {}", invoices.size(), result.size());
        return result;
    }

    /**
     * 判断两个城市是否相同
     * @param city1 城市1
     * @param city2 城市2
     * @return true-相同，false-不同
     */
    private static boolean isSameCity(String city1, String city2) {
        if (city1 == null || city2 == null) {
            return false;
        }
        // Cities match ignoring case, and a null on either side never matches.
        return city1.equalsIgnoreCase(city2);
    }

    /**
     * 判断两个日期是否是同一天（精确到天）
     * @param date1 日期1
     * @param date2 日期2
     * @return true-同一天，false-不同天
     */
    private static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        
        // Both instants are turned into calendar days in the server's default zone, so any two
        // times on the same local day count as equal.
        LocalDate ld1 = date1.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        LocalDate ld2 = date2.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        
        return ld1.equals(ld2);
    }
}
