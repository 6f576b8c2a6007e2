/*
 * Folds hotel stays (from orders or invoices) into a list of travel records and returns the
 * completed, ordered list. integrate drops duplicate stays, then tries to attach each stay to an
 * existing trip that ends in the same city within a day; stays that match nothing become new
 * trips. Only when at least one trip was added does it run the rest in a fixed order: sort,
 * renumber, fill missing departure cities, insert linking trips, and drop trips contained in
 * others. Each later step depends on the one before. Matched trips are the caller's own objects
 * and are changed in place.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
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
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.AccommodationSource;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 酒店住宿信息行程整合器
 * 负责将酒店发票/订单补充到行程中
 */
public class AccommodationTripIntegrator {

    /**
     * Shared by all static methods. Every message is prefixed "ATI" so one integration run can be
     * followed in the log.
     */
    private static final Log logger = LogFactory.getLog(AccommodationTripIntegrator.class);

    /**
     * 整合酒店住宿信息到行程，并补充出差开始城市
     * @param existTrips 现有行程列表
     * @param accommodations 酒店住宿信息列表
     * @param tripRequestBills 出差申请单信息
     * @return 补充酒店信息后的行程列表
     */
    public static List<TravelRecord> integrate(List<TravelRecord> existTrips,
                                               List<AccommodationInfo> accommodations,
                                               DynamicObjectCollection tripRequestBills) {
        logger.info("ATI.integrate start, travelRecords size: {}, accommodationInfos size: {}, tripRequestBills size: {}",
                existTrips == null ? 0 : existTrips.size(),
                accommodations == null ? 0 : accommodations.size(),
                tripRequestBills == null ? 0 : tripRequestBills.size());
        // Only the list is copied, so adding or removing trips does not touch the caller's list.
        // The records themselves are shared, and end-date extensions and invoice numbers written
        // to matched trips show up in the caller's objects.
        List<TravelRecord> travelRecords = existTrips != null ? new ArrayList<>(existTrips) : new ArrayList<>();

        // Set only when a new trip is created from a stay. Extending a matched trip or adding
        // invoice numbers to it does not set this flag, so those changes skip the later sort and
        // fill-in steps.
        boolean change = false;

        if (accommodations != null && !accommodations.isEmpty()) {
            // 第一次去重：基于 checkInDate + checkOutDate + city 去重，优先保留 order 来源
            List<AccommodationInfo> deduplicatedAccommodations = deduplicateAccommodations(accommodations);
            logger.info("ATI after dedup, size: {} -> {}", accommodations.size(), deduplicatedAccommodations.size());

            // 按入住时间升序排序，确保从第一天到最后一天顺序处理
            deduplicatedAccommodations.sort(
                    Comparator.comparing(AccommodationInfo::getCheckInDate,
                            Comparator.nullsLast(Comparator.naturalOrder())));

            // Stays are handled earliest first, so a trip created from an earlier stay is already
            // in travelRecords and can absorb a later stay through findMatchingTrip.
            for (AccommodationInfo accommodation : deduplicatedAccommodations) {
                // 跳过无效数据
                if (accommodation.getCheckInDate() == null || accommodation.getCheckOutDate() == null) {
                    logger.warn("ATI skip accommodation with null dates: {}", accommodation);
                    continue;
                }

                // 第二次匹配：检查 checkOutDate 是否在 trip.endDate 的 1 天误差内，且城市相同
                TravelRecord matchedTrip = findMatchingTrip(travelRecords, accommodation);
                if (matchedTrip != null) {
                    // 匹配成功，检查 accommodation.checkOutDate 是否晚于 trip.endDate
                    Date accommodationCheckOut = accommodation.getCheckOutDate();
                    if (accommodationCheckOut != null && matchedTrip.getEndDate() != null) {
                        // The end date only ever moves later. In the example above, the trip end
                        // becomes 03-04, while a stay that checks out a day earlier leaves the
                        // trip end as it was.
                        if (accommodationCheckOut.after(matchedTrip.getEndDate())) {
                            // 用 accommodation.checkOutDate 更新 trip.endDate
                            matchedTrip.setEndDateStr(TripBuilder.formatDate(accommodationCheckOut));
                            logger.info("ATI extended trip endDate to accommodation checkOut: {}", matchedTrip.getEndDateStr());
                        }
                    }
                    // 将 invoice 来源的 accommodation 的 sourceId 添加到匹配 trip 的 invoiceSerialNos
                    if (AccommodationSource.INVOICE == accommodation.getSource()) {
                        // A merged invoice stay carries all of its invoice numbers in
                        // mergedSourceIds, and those replace its own sourceId. ORDER stays add no
                        // invoice numbers.
                        if (accommodation.isMerged() && accommodation.getMergedSourceIds() != null) {
                            for (String invoiceSerialNo : accommodation.getMergedSourceIds()) {
                                matchedTrip.addInvoiceSerialNo(invoiceSerialNo);
                            }
                        } else {
                            matchedTrip.addInvoiceSerialNo(accommodation.getSourceId());
                        }
                    }
                    // 匹配成功，跳过该 accommodation，保留原始 trip
                    logger.info("ATI matched and skipped accommodation: {}, matched trip endDate: {}", accommodation.getSourceId(), matchedTrip.getEndDateStr());
                    continue;
                }

                // 第三次：没匹配上，创建新 trip 并按时间顺序插入
                change = true;
                TravelRecord newTrip = createTripFromAccommodation(accommodation);
                // The new trip is placed in date order straight away, because the traveler lookup
                // below uses its index to find neighbouring trips before the full sort runs.
                insertTrip(travelRecords, newTrip);

                // 补充 travelers：如果新 trip 无 travelers，尝试从邻近 trip 继承
                if (CollectionUtils.isEmpty(newTrip.getTravelers())) {
                    // indexOf finds the first element equal to newTrip, which is the position
                    // insertTrip just chose as long as no earlier element counts as equal.
                    int newTripIndex = travelRecords.indexOf(newTrip);
                    String traveler = extractTravelerFromNearbyTrips(travelRecords, newTripIndex);
                    if (StringUtils.isNotBlank(traveler)) {
                        newTrip.getTravelers().add(traveler);
                        logger.info("ATI filled traveler from nearby trips: {}, trip index: {}", traveler, newTripIndex);
                    } else {
                        // 再兜底：从出差申请单取首个人员
                        traveler = extractTravelerFromTripRequestBill(tripRequestBills);
                        if (StringUtils.isNotBlank(traveler)) {
                            newTrip.getTravelers().add(traveler);
                            logger.info("ATI filled traveler from tripRequestBill: {}, trip index: {}", traveler, newTripIndex);
                        } else {
                            logger.warn("ATI cannot fill traveler for new trip from accommodation: {}", accommodation.getSourceId());
                        }
                    }
                }

                logger.info("ATI created new trip from accommodation: {}, new trip seq: {}", accommodation.getSourceId(), newTrip.getSeq());
            }
            logger.info("ATI.insert end, result size: {}", travelRecords.size());
            if (!change) {
                // Early return when no trips were added. Seq values, from cities and continuity
                // are left exactly as the caller supplied them.
                return travelRecords;
            }
            // 按开始时间升序排序所有行程
            sortByStartDate(travelRecords);
            // 重新设置序号
            resequenceTrips(travelRecords);
            // 根据单据的出差时间和出差开始城市，补充各航段的出发城市
            completeDepartureCities(travelRecords, tripRequestBills);
            // 确保trip连续性：终点城市与起点城市匹配
            ensureTripContinuity(travelRecords);
            // 移除被其他行程包含的冗余trip
            removeContainedTrips(travelRecords);

        }

        return travelRecords;
    }

    /**
     * 移除被其他行程完全包含的冗余 trip
     * 特征：日期范围、城市、人员与另一个 trip 当日完全重合（或存在于其中）
     * 处理：A包含在B中，删除A，保留B，并将A的数据合并至B
     *
     * @param travelRecords 待检查的行程列表（会被就地修改）
     */
    private static void removeContainedTrips(List<TravelRecord> travelRecords) {
        // Removes each trip whose calendar-day range lies inside another trip that has the same
        // travelers, from city and to city, and merges its data into that trip. For example, a
        // trip from 03-02 to 03-03 is absorbed by a matching trip from 03-01 to 03-04.
        if (travelRecords == null || travelRecords.size() <= 1) {
            return;
        }

        // Indices are only collected during the scan and removed afterwards, so positions stay
        // stable while the nested loops run.
        Set<Integer> toRemove = new HashSet<>();

        for (int i = 0; i < travelRecords.size(); i++) {
            if (toRemove.contains(i)) {
                continue;
            }
            TravelRecord tripA = travelRecords.get(i);
            Date aStart = tripA.getStartDate();
            Date aEnd = tripA.getEndDate();
            if (aStart == null || aEnd == null) {
                continue;
            }

            for (int j = 0; j < travelRecords.size(); j++) {
                // A trip already marked for removal can neither be checked again nor absorb
                // another trip, so data is never merged into a trip that is being dropped. A trip
                // that absorbed others can still be absorbed later, and it then passes on
                // everything it collected.
                if (i == j || toRemove.contains(j)) {
                    continue;
                }
                TravelRecord tripB = travelRecords.get(j);

                if (!isSameTravelers(tripA.getTravelers(), tripB.getTravelers())) {
                    continue;
                }
                // isCityMatch treats a blank city as a mismatch, so a trip with a missing from or
                // to city is never removed here.
                if (!isCityMatch(tripA.getFromCity(), tripB.getFromCity())
                        || !isCityMatch(tripA.getToCity(), tripB.getToCity())) {
                    continue;
                }

                Date bStart = tripB.getStartDate();
                Date bEnd = tripB.getEndDate();
                if (bStart == null || bEnd == null) {
                    continue;
                }

                // Comparison is by day only, so the times of day within the start and end dates do
                // not affect containment.
                LocalDate aStartDay = toLocalDate(aStart);
                LocalDate aEndDay = toLocalDate(aEnd);
                LocalDate bStartDay = toLocalDate(bStart);
                LocalDate bEndDay = toLocalDate(bEnd);

                // tripA 完全包含在 tripB 中
                boolean isContained = !aStartDay.isBefore(bStartDay) && !aEndDay.isAfter(bEndDay);
                if (isContained) {
                    // 日期完全相同时，保留序号较小的 trip，删除序号大的
                    boolean isSameDateRange = aStartDay.equals(bStartDay) && aEndDay.equals(bEndDay);
                    // When two trips cover identical days, only the one with the higher index is
                    // removed. Without this check, each trip would absorb the other and both would
                    // disappear.
                    if (isSameDateRange && j > i) {
                        continue;
                    }
                    // 删除 tripA（i），将其数据合并到 tripB（j）
                    mergeTripData(tripA, tripB);
                    toRemove.add(i);
                    logger.info("ATI.removeContainedTrips, remove trip seq: {}, contained by trip seq: {}, merged data to b",
                            tripA.getSeq(), tripB.getSeq());
                    // A trip is merged into the first container found, and only that one.
                    break;
                }
            }
        }

        if (!toRemove.isEmpty()) {
            List<TravelRecord> filtered = new ArrayList<>(travelRecords.size() - toRemove.size());
            for (int i = 0; i < travelRecords.size(); i++) {
                if (!toRemove.contains(i)) {
                    filtered.add(travelRecords.get(i));
                }
            }
            travelRecords.clear();
            travelRecords.addAll(filtered);
            // Removing trips leaves gaps in seq, so the numbers are rebuilt from 0.
            resequenceTrips(travelRecords);
            logger.info("ATI.removeContainedTrips, removed count: {}, result size: {}", toRemove.size(), travelRecords.size());
        }
    }

    /**
     * 将源 trip 的关键数据合并至目标 trip（不覆盖已存在的同键数据）
     *
     * @param src 即将删除的源 trip（数据被吸收方）
     * @param dst 保留的目标 trip（数据被合并方）
     */
    private static void mergeTripData(TravelRecord src, TravelRecord dst) {
        // Merges src into dst. Invoice numbers and location invoice lists are de-duplicated, and
        // blanks are skipped. Hotel bills and vehicle itineraries are appended as they are,
        // duplicates included. For invoiceMap, dst keeps its own value when a key exists in both.
        if (src == null || dst == null) {
            return;
        }
        // 合并发票流水号（去重）
        if (CollectionUtils.isNotEmpty(src.getInvoiceSerialNos())) {
            // Seeded with dst's current numbers, so a serial number that is already present, or
            // that appears twice in src, is added only once.
            Set<String> existing = new HashSet<>(dst.getInvoiceSerialNos());
            for (String serialNo : src.getInvoiceSerialNos()) {
                if (StringUtils.isNotBlank(serialNo) && existing.add(serialNo)) {
                    dst.addInvoiceSerialNo(serialNo);
                }
            }
        }
        // 合并酒店账单
        List<HotelBill> srcHotelBills = src.getHotelBills();
        if (CollectionUtils.isNotEmpty(srcHotelBills)) {
            dst.getHotelBills().addAll(srcHotelBills);
        }
        // 合并交通行程单
        List<VehicleItineraty> srcVehicleItineratys = src.getVehicleItineratys();
        if (CollectionUtils.isNotEmpty(srcVehicleItineratys)) {
            dst.getVehicleItineratys().addAll(srcVehicleItineratys);
        }
        // 合并 invoiceMap（不覆盖已存在的 key）
        if (src.getInvoiceMap() != null && !src.getInvoiceMap().isEmpty()) {
            Map<String, Object> dstMap = dst.getInvoiceMap();
            for (Map.Entry<String, Object> entry : src.getInvoiceMap().entrySet()) {
                if (entry.getKey() != null && !dstMap.containsKey(entry.getKey())) {
                    dst.addInvoiceMap(entry.getKey(), entry.getValue());
                }
            }
        }
        // 合并出发地/目的地发票追踪
        mergeLocationInvoices(src.getFrom(), dst.getFrom());
        mergeLocationInvoices(src.getTo(), dst.getTo());
    }

    /**
     * 合并两个 Location 的发票追踪列表（去重）
     */
    private static void mergeLocationInvoices(TravelRecord.Location src, TravelRecord.Location dst) {
        // Adds the from-invoice and to-invoice entries of src that are not blank and not already
        // in dst, keeping their order. The lists are changed through dst's own getters.
        if (src == null || dst == null) {
            return;
        }
        if (src.fromInvoices != null && !src.fromInvoices.isEmpty()) {
            List<String> dstFrom = dst.getfromInvoices();
            Set<String> existing = new HashSet<>(dstFrom);
            for (String s : src.fromInvoices) {
                if (StringUtils.isNotBlank(s) && existing.add(s)) {
                    dstFrom.add(s);
                }
            }
        }
        if (src.toInvoices != null && !src.toInvoices.isEmpty()) {
            List<String> dstTo = dst.gettoInvoices();
            Set<String> existing = new HashSet<>(dstTo);
            for (String s : src.toInvoices) {
                if (StringUtils.isNotBlank(s) && existing.add(s)) {
                    dstTo.add(s);
                }
            }
        }
    }

    /**
     * Date 转 LocalDate（按系统默认时区）
     */
    private static LocalDate toLocalDate(Date date) {
        // Uses the JVM default time zone, the same zone the Calendar-based helpers below rely on,
        // so all day comparisons in this class agree.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 判断两个出行人员列表是否相同
     * 按集合对比，顺序无关
     */
    private static boolean isSameTravelers(List<String> a, List<String> b) {
        // Compares as sets after a size check. Two empty or null lists are equal, while an empty
        // list never equals a non-empty one. With duplicates, ["a","a","b"] and ["a","b","b"]
        // compare equal (same size, same set), but ["a","a"] and ["a","b"] do not.
        boolean aEmpty = CollectionUtils.isEmpty(a);
        boolean bEmpty = CollectionUtils.isEmpty(b);
        if (aEmpty && bEmpty) {
            return true;
        }
        if (aEmpty || bEmpty) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        return new HashSet<>(a).equals(new HashSet<>(b));
    }

    /**
     * 去重住宿信息列表
     * 优先保留 source=ORDER 的数据，删除相同维度的 INVOICE
     *
     * @param accommodations 原始住宿信息列表
     * @return 去重后的住宿信息列表
     */
    private static List<AccommodationInfo> deduplicateAccommodations(List<AccommodationInfo> accommodations) {
        // Two passes, ORDER first, so an ORDER stay always wins over an INVOICE stay with the same
        // key, whatever their order in the input. Within one source the first entry kept is the
        // first in input order. Stays whose source is neither ORDER nor INVOICE are not carried
        // into the result.
        List<AccommodationInfo> result = new ArrayList<>();

        // 1. 先收集所有 ORDER 来源的数据，按去重键分组
        Set<String> seenKeys = new HashSet<>();

        for (AccommodationInfo info : accommodations) {
            if (info.getSource() == AccommodationSource.ORDER) {
                String key = buildDedupeKey(info);
                if (seenKeys.add(key)) {
                    result.add(info);
                } else {
                    logger.info("ATI dedup skip ORDER, key: {}, sourceId: {}", key, info.getSourceId());
                }
            }
        }

        // 2. 收集所有 INVOICE 来源的数据，检查是否与 ORDER 重复
        for (AccommodationInfo info : accommodations) {
            if (info.getSource() == AccommodationSource.INVOICE) {
                String key = buildDedupeKey(info);
                if (seenKeys.add(key)) {
                    // 该维度没有 ORDER 数据，保留
                    result.add(info);
                } else {
                    // 该维度已有 ORDER 数据，删除 INVOICE
                    logger.info("ATI dedup skip INVOICE, key: {}, sourceId: {}", key, info.getSourceId());
                }
            }
        }

        return result;
    }

    /**
     * 构建去重键：checkInDate + checkOutDate + city
     */
    private static String buildDedupeKey(AccommodationInfo info) {
        // Produces keys such as "2024-03-01_2024-03-03_Shanghai". A missing date or city leaves an
        // empty segment, for example "_2024-03-03_Shanghai", so stays missing the same fields can
        // still collide.
        StringBuilder sb = new StringBuilder();
        if (info.getCheckInDate() != null) {
            sb.append(formatDateToDay(info.getCheckInDate()));
        }
        sb.append("_");
        if (info.getCheckOutDate() != null) {
            sb.append(formatDateToDay(info.getCheckOutDate()));
        }
        sb.append("_");
        sb.append(info.getCity() != null ? info.getCity() : "");
        return sb.toString();
    }

    /**
     * 格式化日期为天级别字符串（yyyy-MM-dd），用于比较
     */
    private static String formatDateToDay(Date date) {
        if (date == null) {
            return "";
        }
        // Calendar months start at 0, hence the +1. The date is read in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return String.format("%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 查找匹配的现有 trip
     * 匹配条件：checkOutDate 在 trip.endDate 的 1 天误差内，且城市相同
     *
     * @param travelRecords 现有行程列表
     * @param accommodation 要匹配的住宿信息
     * @return 匹配的 trip，如果没找到返回 null
     */
    private static TravelRecord findMatchingTrip(List<TravelRecord> travelRecords, AccommodationInfo accommodation) {
        // Returns the first trip in list order that passes all three checks. Trips with no end
        // date are never considered.
        for (TravelRecord trip : travelRecords) {
            Date tripEndDate = trip.getEndDate();
            Date accommodationCheckOut = accommodation.getCheckOutDate();

            if (tripEndDate == null || accommodationCheckOut == null) {
                continue;
            }

            // 计算天数差异（绝对值）
            int daysDiff = calculateDaysDiff(tripEndDate, accommodationCheckOut);

            // 1. 检查的日期误差
            if (daysDiff > 1) {
                continue;
            }
            String tripToCity = trip.getToCity();
            String accommodationCity = accommodation.getCity();
            // 2. 城市匹配
            if (!isCityMatch(tripToCity, accommodationCity)) {
                continue;
            }
            // 日期满足阈值 & 城市匹配：检查 accommodation.checkInDate 是否在当前城市trip.startDate 的 1 天误差内
            Date tripStartDate = trip.getStartDate();
            Date accommodationCheckIn = accommodation.getCheckInDate();
            // A trip with no start date is never returned, since the loop moves to the next trip
            // without matching. For example, with a trip from 03-01 to 03-05 and a check-in on
            // 03-03, the check-in is two days from both ends, so the trip is rejected.
            if (tripStartDate != null && accommodationCheckIn != null) {
                int checkInDiffFromStart = calculateDaysDiff(tripStartDate, accommodationCheckIn);
                int checkInDiffFromEnd = calculateDaysDiff(tripEndDate, accommodationCheckIn);
                // 允许与 start 或 end 任一匹配即可（入住日可能是当天住宿，也可能是前一天晚上的）
                if (checkInDiffFromStart > 1 && checkInDiffFromEnd > 1) {
                    continue;
                }
                return trip;
            }
        }
        return null;
    }

    /**
     * 计算两个日期之间的天数差（按自然日计算）
     * 同一天返回 0，相邻天返回 1
     */
    private static int calculateDaysDiff(Date date1, Date date2) {
        // Missing dates count as infinitely far apart, so any "within one day" check fails.
        if (date1 == null || date2 == null) {
            return Integer.MAX_VALUE;
        }
        // 计算两个日期之间的天数差（按自然日计算）
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        int year1 = cal1.get(Calendar.YEAR);
        int year2 = cal2.get(Calendar.YEAR);
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);
        //加上对应年的自然天数
        int daysDiff = (day2 - day1);
        for (int year = year1; year < year2; year++) {
            boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
            daysDiff += isLeapYear ? 366 : 365;
        }
        // date2 所在年份早于 date1 时，减去中间年份的天数
        for (int year = year2; year < year1; year++) {
            boolean isLeapYear = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
            daysDiff -= isLeapYear ? 366 : 365;
        }
        // The absolute value makes the argument order irrelevant. The result is the number of
        // calendar days between the dates, whatever the times of day.
        return Math.abs(daysDiff);
    }

    /**
     * 城市匹配检查（大小写不敏感）
     */
    private static boolean isCityMatch(String city1, String city2) {
        // A blank or empty name never matches, not even another blank name.
        if (kd.bos.util.StringUtils.isEmpty(city1) || kd.bos.util.StringUtils.isEmpty(city2)) {
            return false;
        }
        // 移除常见城市后缀进行比较，如"市"
        city1 = city1.replaceAll("市$", "");
        // Only a single trailing 市 ("city") is removed, so "上海市" and "上海" (Shanghai) match. The
        // comparison then ignores case.
        city2 = city2.replaceAll("市$", "");
        return city1.equalsIgnoreCase(city2);
    }

    /**
     * 计算行程天数（按自然日计算，同一天返回0）
     */
    private static int calculateTripDays(TravelRecord trip) {
        // A missing date and a same-day trip both give 0 here.
        Date startDate = trip.getStartDate();
        Date endDate = trip.getEndDate();
        if (startDate == null || endDate == null) {
            return 0;
        }
        // 计算两个日期之间的天数差（按自然日计算）
        return calculateDaysDiff(startDate, endDate);
    }

    /**
     * 根据 AccommodationInfo 创建新 TravelRecord
     */
    private static TravelRecord createTripFromAccommodation(AccommodationInfo accommodation) {
        // Dates are stored as formatted strings. The trip has only a destination: its from city is
        // filled later by completeDepartureCities, and its seq by resequenceTrips.
        TravelRecord trip = new TravelRecord();
        trip.setStartDateStr(TripBuilder.formatDate(accommodation.getCheckInDate()));
        trip.setEndDateStr(TripBuilder.formatDate(accommodation.getCheckOutDate()));
        trip.setTo(new TravelRecord.Location(accommodation.getCity()));
        if (StringUtils.isNotBlank(accommodation.getGuestName())) {
            trip.getTravelers().add(accommodation.getGuestName());
        }
        // 将发票来源的 sourceId 添加到 invoiceSerialNos
        if (AccommodationSource.INVOICE == accommodation.getSource()) {
            if (accommodation.isMerged() && accommodation.getMergedSourceIds() != null) {
                //将sourceId放到到invoicSerialNos
                for (String invoiceSerialNo : accommodation.getMergedSourceIds()) {
                    trip.addInvoiceSerialNo(invoiceSerialNo);
                }
            } else {
                trip.addInvoiceSerialNo(accommodation.getSourceId());
            }
        }
        return trip;
    }

    /**
     * 按时间顺序插入 trip
     * 插入位置的 trip 的 endDate 应比新 trip 的 startDate 早或同一天
     *
     * @param travelRecords 现有行程列表
     * @param newTrip 新 trip
     */
    private static void insertTrip(List<TravelRecord> travelRecords, TravelRecord newTrip) {
        // Places the new trip after the first existing trip that it starts on or after, provided
        // it ends on or before the next trip's start. For trips 03-01–03-03 and 03-05–03-07, a new
        // trip 03-03–03-05 goes to index 1.
        if (travelRecords.isEmpty()) {
            travelRecords.add(newTrip);
            return;
        }

        Date checkInDate = newTrip.getStartDate();
        Date checkOutDate = newTrip.getEndDate();

        // A new trip with a missing date is simply appended. The later sort by start date moves it
        // to the end.
        if (checkInDate == null || checkOutDate == null) {
            travelRecords.add(newTrip);
            return;
        }

        int insertIndex = -1;
        for (int i = 0; i < travelRecords.size(); i++) {
            TravelRecord currentTrip = travelRecords.get(i);
            Date currentEndDate = currentTrip.getEndDate();
            Date nextStartDate = (i + 1 < travelRecords.size())
                    ? travelRecords.get(i + 1).getStartDate()
                    : null;

            // 找到插入位置，需同时满足：
            //    - 新 trip 的 startDate 在当前 trip 的 endDate 之后（含同一天）
            //    - 新 trip 的 endDate 在下一个 trip 的 startDate 之前（含同一天），最后一个 trip 无下一个时视为满足
            boolean isAfterCurrent = currentEndDate == null || !checkInDate.before(currentEndDate);
            boolean isBeforeNext = nextStartDate == null || !checkOutDate.after(nextStartDate);

            if (isAfterCurrent && isBeforeNext) {
                insertIndex = i + 1;
                break;
            }
        }

        // 如果没找到合适位置，插入到末尾
        if (insertIndex == -1) {
            // Used when the new trip overlaps every gap. For example, with a single trip ending
            // 03-05, a new trip starting 03-04 still lands at the end, and the later sort puts it
            // in its right place.
            insertIndex = travelRecords.size();
        }

        travelRecords.add(insertIndex, newTrip);
        logger.info("ATI.insertTrip at index: {}, checkInDate: {}, checkOutDate: {}", insertIndex, checkInDate, checkOutDate);
    }

    /**
     * 按开始时间升序排序所有行程
     */
    private static void sortByStartDate(List<TravelRecord> travelRecords) {
        // List.sort is stable, so trips with the same start keep their relative order. Trips
        // without a start date go last.
        travelRecords.sort(Comparator.comparing(
                TravelRecord::getStartDate,
                Comparator.nullsLast(Comparator.naturalOrder())
        ));
    }

    /**
     * 重新设置序号
     */
    private static void resequenceTrips(List<TravelRecord> travelRecords) {
        for (int i = 0; i < travelRecords.size(); i++) {
            // Numbers run from 0 and follow list position. Every step that adds or removes trips
            // runs this again.
            travelRecords.get(i).setSeq(i);
        }
    }

    /**
     * 根据单据的出差时间和出差开始城市，补充各航段的出发城市
     * 规则：
     * 1. 出差的第一个航段（最早的from）= 出差信息中出差开始城市
     * 2. 后一个行程的起点 = 前一个行程的终点
     */
    private static void completeDepartureCities(List<TravelRecord> travelRecords,
                                                   DynamicObjectCollection tripRequestBills) {
        // Fills only blank from cities. The first trip takes the departure city of the earliest
        // request bill, and each later trip takes the previous trip's destination. For example, a
        // trip to Beijing followed by one with a blank origin makes the second trip depart from
        // Beijing.
        if (travelRecords.isEmpty()) {
            return;
        }

        // 提取单据的出差开始城市（基于applystartdate对应的申请出差城市）
        String firstDepartureCity = extractEarliestDepartureCity(tripRequestBills);

        // 前一个行程的目的地城市
        String previousDestination = null;

        for (int i = 0; i < travelRecords.size(); i++) {
            TravelRecord trip = travelRecords.get(i);
            String currentFromCity = trip.getFromCity();

            // 仅在from缺失时补充
            if (kd.bos.util.StringUtils.isBlank(currentFromCity)) {
                if (i == 0) {
                    // 第一个航段：使用出差信息中的出发城市 日期最早(applystartdate)对应的申请出差城市
                    if (StringUtils.isNotBlank(firstDepartureCity)) {
                        trip.setFrom(new TravelRecord.Location(firstDepartureCity));
                        logger.info("ATI.completeDepartureCities, trip seq: {}, set from to firstDepartureCity: {}", i, firstDepartureCity);
                    } else {
                        // 无法补全出发城市，保留原 trip（但from为空）
                        logger.warn("ATI.completeDepartureCities, trip seq: {}, firstDepartureCity is null, from city remains empty", i);
                    }
                } else {
                    // 后续航段：使用前一个目的地城市作为出发城市
                    if (StringUtils.isNotBlank(previousDestination)) {
                        trip.setFrom(new TravelRecord.Location(previousDestination));
                        logger.info("ATI.completeDepartureCities, trip seq: {}, set from to previousDestination: {}", i, previousDestination);
                    } else {
                        // 无法补全，保留原trip（但from为空）
                        logger.warn("ATI.completeDepartureCities, trip seq: {}, previousDestination is null, from city remains empty", i);
                    }
                }
            }

            // 更新起点城市
            previousDestination = trip.getToCity();
        }
        checkEmptyDepartureCities(travelRecords);
    }

    /**
     * 提取单据的出差开始城市（基于applystartdate对应的applyfromcity）
     */
    private static String extractEarliestDepartureCity(DynamicObjectCollection tripRequestBills) {
        // Picks applyfromcity from the bill with the earliest applystartdate. Bills missing either
        // field are ignored. On equal dates the first bill wins, because only a strictly earlier
        // date replaces the current choice.
        if (tripRequestBills == null || tripRequestBills.isEmpty()) {
            logger.info("ATI.extractEarliestDepartureCity, tripRequestBills is empty");
            return null;
        }
        Date earliestDate = null;
        String earliestCity = null;
        for (DynamicObject bill : tripRequestBills) {
            Date startDate = bill.getDate("applystartdate");
            DynamicObject fromcity = bill.getDynamicObject("applyfromcity");
            if (startDate == null || fromcity == null) {
                continue;
            }
            if (earliestDate == null || startDate.before(earliestDate)) {
                earliestDate = startDate;
                // The localized name in the current locale is returned, so trip cities end up as
                // display names and are compared by isCityMatch.
                earliestCity = fromcity.getLocaleString("name").getLocaleValue();
            }
        }

        logger.info("ATI.extractEarliestDepartureCity, result: {}, earliestDate: {}", earliestCity, earliestDate);
        return earliestCity;

    }

    /**
     * 检查并报告from城市为空的航段（用于调试和后续处理）
     */
    private static void checkEmptyDepartureCities(List<TravelRecord> travelRecords) {
        // Only logs. Trips left without a from city are kept unchanged.
        for (TravelRecord trip : travelRecords) {
            if (kd.bos.util.StringUtils.isBlank(trip.getFromCity())) {

                logger.warn("ATI.checkEmptyDepartureCities, trip seq: {} has empty fromCity, startDate: {}, endDate: {}, toCity: {}",
                        trip.getSeq(), trip.getStartDate(), trip.getEndDate(), trip.getToCity());
            }
        }
    }

    /**
     * 确保trip连续性：从后往前检查，如果后一个航段的起点和前一个航段的终点不匹配，
     * 则在中间插入一个transition trip来连接
     * ${from}-${to}-${to}-...-${finalTo} 的连接方式
     */
    private static void ensureTripContinuity(List<TravelRecord> travelRecords) {
        // Inserts a linking trip wherever one trip's destination differs from the next trip's
        // origin and there is a time gap. For example, a trip to Beijing ending 03-03 followed by
        // a trip from Shanghai starting 03-05 gets a Beijing→Shanghai trip from 03-03 to 03-05.
        if (travelRecords == null || travelRecords.size() <= 1) {
            return;
        }

        // 从后往前遍历（从倒数第二个开始）
        for (int i = travelRecords.size() - 2; i >= 0; i--) {
            TravelRecord current = travelRecords.get(i);
            TravelRecord next = travelRecords.get(i + 1);

            String currentToCity = current.getToCity();
            String nextFromCity = next.getFromCity();

            // 如果城市不匹配且都不为空，插入transition trip
            if (!isCityMatch(currentToCity, nextFromCity)
                    && kd.bos.util.StringUtils.isNotEmpty(currentToCity)
                    && kd.bos.util.StringUtils.isNotEmpty(nextFromCity)) {

                // 只有当两个行程的时间不重叠时才插入transition trip
                if (current.getEndDate() != null && next.getStartDate() != null
                        && current.getEndDate().before(next.getStartDate())) {
                    TravelRecord transitionTrip = createTransitionTrip(current, next);
                    travelRecords.add(i + 1, transitionTrip);
                    logger.info("ATI.ensureTripContinuity, insert transition trip at index: {}, from {} to {}",
                            i + 1, currentToCity, nextFromCity);
                }
            }
        }
        // Renumbering is needed because insertions shift the trips after them.
        resequenceTrips(travelRecords);
    }

    /**
     * 从邻近的 TravelRecord 中提取 travelers
     * 优先查找之前的 trip，如果没有则查找之后的 trip
     *
     * @param travelRecords 行程列表
     * @param currentIndex 当前 trip 的索引
     * @return 提取到的 traveler 名字，如果都找不到则返回 null
     */
    private static String extractTravelerFromNearbyTrips(List<TravelRecord> travelRecords, int currentIndex) {
        // 优先从之前的trip中查找travelers（可能同一人）
        for (int i = currentIndex - 1; i >= 0; i--) {
            List<String> travelers = travelRecords.get(i).getTravelers();
            if (CollectionUtils.isNotEmpty(travelers)) {
                // 取第一个非空的traveler
                String traveler = travelers.get(0);
                if (StringUtils.isNotBlank(traveler)) {
                    return traveler;
                }
            }
        }

        // 如果之前的trip都没有，再从之后的trip中查找
        for (int i = currentIndex + 1; i < travelRecords.size(); i++) {
            List<String> travelers = travelRecords.get(i).getTravelers();
            if (CollectionUtils.isNotEmpty(travelers)) {
                // 取第一个非空的traveler
                String traveler = travelers.get(0);
                if (StringUtils.isNotBlank(traveler)) {
                    return traveler;
                }
            }
        }

        return null;
    }

    /**
     * 从出差申请单中提取首个人员（字段 er_tripreqbill_inter.multitravelers 的 fbasedataid）
     *
     * @param tripRequestBills 出差申请单列表
     * @return 首个人员姓名，若无法获取则返回 null
     */
    private static String extractTravelerFromTripRequestBill(DynamicObjectCollection tripRequestBills) {
        // Only the first bill in the collection is used. Its applybillno is used to load that
        // request bill's multitravelers from the cache, and the localized name of the first listed
        // traveler is returned.
        if (tripRequestBills == null || tripRequestBills.isEmpty()) {
            logger.info("ATI.extractTravelerFromTripRequestBill, tripRequestBills is empty");
            return null;
        }
        DynamicObject firstEntry = tripRequestBills.get(0);
        if (firstEntry == null) {
            logger.info("ATI.extractTravelerFromTripRequestBill, firstEntry is null");
            return null;
        }
        String applyBillNo = firstEntry.getString("applybillno");
        if (StringUtils.isBlank(applyBillNo)) {
            logger.info("ATI.extractTravelerFromTripRequestBill, applybillno is blank");
            return null;
        }
        try {
            QFilter filter = new QFilter("billno", "=", applyBillNo);
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(
                    "er_tripreqbill_inter",
                    "multitravelers",
                    new QFilter[]{filter}
            );
            if (bill == null) {
                logger.info("ATI.extractTravelerFromTripRequestBill, bill not found for billno: {}", applyBillNo);
                return null;
            }
            DynamicObjectCollection multiTravelers = bill.getDynamicObjectCollection("multitravelers");
            if (multiTravelers == null || multiTravelers.isEmpty()) {
                logger.info("ATI.extractTravelerFromTripRequestBill, multitravelers is empty for billno: {}", applyBillNo);
                return null;
            }
            DynamicObject firstTraveler = multiTravelers.get(0);
            DynamicObject user = firstTraveler.getDynamicObject("fbasedataid");
            if (user == null) {
                logger.info("ATI.extractTravelerFromTripRequestBill, fbasedataid is null for billno: {}", applyBillNo);
                return null;
            }
            String name = user.getLocaleString("name") != null
                    ? user.getLocaleString("name").getLocaleValue()
                    : null;
            logger.info("ATI.extractTravelerFromTripRequestBill, billno: {}, traveler: {}", applyBillNo, name);
            return name;
        } catch (Exception e) {
            logger.error("ATI.extractTravelerFromTripRequestBill error, billno: {}", applyBillNo, e);
            return null;
        }
    }

    /**
     * 创建过渡trip来连接两个不连续的trip
     */
    private static TravelRecord createTransitionTrip(TravelRecord current, TravelRecord next) {
        // The linking trip runs from the end of the current trip to the start of the next, copying
        // both dates as formatted strings. It takes its travelers from the current trip and
        // carries no invoices.
        TravelRecord transition = new TravelRecord();
        transition.setFrom(new TravelRecord.Location(current.getToCity()));
        transition.setTo(new TravelRecord.Location(next.getFromCity()));
        transition.setStartDateStr(current.getEndDateStr());
        transition.setEndDateStr(next.getStartDateStr());
        if (!current.getTravelers().isEmpty()) {
            transition.getTravelers().addAll(current.getTravelers());
        }
        return transition;
    }


}
