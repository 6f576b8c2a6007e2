/*
 * Turns a flat list of travel tickets into per-passenger TravelRecord trips, and compares or
 * converts those records. build groups tickets by passenger, sorts each group by start time and
 * lets TripSequenceTracker split it into TripChains. buildTravelRecord then cuts each chain into
 * one record per pair of consecutive travel days, handles the last day separately, and appends
 * everything to one shared result list. The checkTravelRecordsDiff overloads pair two record lists
 * by position, and the JSON helpers map records to and from JSONObjects using the same key names.
 */
package kd.fi.er.business.travelmatch.buildtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.TripChain;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 判定规则说明：
 * 1. 以实际出发日为起点，到下一次出发日为一个行程
 *      A[一天机票] ---> B[2天机票] ---> C[一天机票]
 */
public class TripBuilder {
    /**
     * Pattern used to parse every ticket start time; a start time in another shape makes
     * LocalDateTime.parse throw during sorting or day grouping.
     */
    private static final String formatPattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * 构建行程信息
     */
    public static List<TravelRecord> build(List<TripTicket> tickets, TripBuilderConfig config) {
        // Passengers become keys of a TreeMap ordered by ChineseNameComparator, so records come
        // out passenger by passenger in that comparator's order rather than in ticket order.
        Map<String, List<TripTicket>> grouped = tickets.stream()
                .collect(Collectors.groupingBy(TripTicket::getPassenger, () -> new TreeMap<>(new ChineseNameComparator()), Collectors.toList()));
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(formatPattern);
        List<TravelRecord> result = new ArrayList<>(4);
        for(Map.Entry<String, List<TripTicket>> entry : grouped.entrySet()) {
            String passenger = entry.getKey();
            List<TripTicket> userTickets = entry.getValue();
            // 先根据出发时间进行排序
            userTickets.sort(Comparator.comparing(t->LocalDateTime.parse(t.getStartTime(), fmt)));

            // The tracker receives the sorted list itself, so chains follow time order; passing
            // null makes it use the first ticket's departure city as the base.
            TripSequenceTracker tracker = new TripSequenceTracker(userTickets);
            List<TripChain> tripChains = tracker.buildChains(null);
            for(int i=0; i<tripChains.size(); i++) {
                TripChain chain = tripChains.get(i);
                buildTravelRecord(config, chain, fmt, passenger, result);
            }

        }
        return result;
    }

    /**
     * Relies on the chain holding at least one ticket, which TripSequenceTracker always gives; an
     * empty chain would make dates.get(-1) throw. Records for this chain are gathered in curResult
     * and added to result together at the end.
     */
    private static void buildTravelRecord(TripBuilderConfig config, TripChain chain, DateTimeFormatter fmt, String passenger, List<TravelRecord> result) {
        // 一次行程的数据以日期为维度
        Map<LocalDate, List<TripTicket>> dailyTickets = new TreeMap<>();
        for(TripTicket ticket : chain.getTickets()) {
            LocalDate date = LocalDateTime.parse(ticket.getStartTime(), fmt).toLocalDate();
            if(!dailyTickets.containsKey(date)) {
                dailyTickets.put(date, new ArrayList<>());
            }
            dailyTickets.get(date).add(ticket);
        }
        // TreeMap keys come out in ascending date order, so dates[i] and dates[i+1] are
        // consecutive travel days of this chain.
        List<LocalDate> dates = new ArrayList<>(dailyTickets.keySet());
        List<TravelRecord> curResult = Lists.newArrayListWithExpectedSize(8);
        // i is declared outside the loop because its final value, dates.size()-1, is reused as the
        // seq of the last-day records.
        int i;
        // Each pair of neighbouring days yields one record that starts at the earlier day's first
        // ticket and ends at the later day's first departure. Example: A→B on day 1 and B→C on day
        // 3 give one record from A to B, ending at day 3's start time, and day 3 is then handled
        // as the last day below.
        for(i=0; i< dates.size()-1; i++) {
            LocalDate startDate = dates.get(i);
            LocalDate endDate = dates.get(i+1);
            List<TripTicket> startDateTickets = dailyTickets.get(startDate);
            TravelRecord trip = new TravelRecord();
            trip.setSeq(i);
            trip.getTravelers().add(passenger);
            if(startDateTickets != null && startDateTickets.size()>0) {
                TravelRecord.Location from = new TravelRecord.Location(startDateTickets.get(0).getFrom());
                List<String> invoices = startDateTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList());
                from.getfromInvoices().addAll(invoices);
                trip.setFrom(from);
                trip.setVehicles(startDateTickets.get(0).getType());
                trip.setStartDateStr(startDateTickets.get(0).getStartTime());
                trip.getInvoiceSerialNos().addAll(invoices);
            }
            List<TripTicket> endDateTickets = dailyTickets.get(endDate);
            if(endDateTickets != null && endDateTickets.size() > 0) {
                // The destination is the later day's departure city (getFrom, not getTo), and that
                // day's invoices go only onto this Location, not into invoiceSerialNos; they reach
                // a serial list when their own day is processed.
                TravelRecord.Location to = new TravelRecord.Location(endDateTickets.get(0).getFrom());
                List<String> invoices = endDateTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList());
                to.gettoInvoices().addAll(invoices);
                trip.setTo(to);
                trip.setEndDateStr(endDateTickets.get(0).getStartTime());
            }

            curResult.add(trip);
        }

        // 处理最后一天的机票
        List<TripTicket> curDayTickets = dailyTickets.get(dates.get(dates.size() - 1));
        if(curDayTickets != null && curDayTickets.size() > 0) {
            boolean isClosedLoop = chain.isClosedLoop();
            // A standalone last-day record is made when the chain spans a single day, or when
            // neither the chain nor the last day's own tickets report isClosedLoop. Otherwise the
            // last day is merged into the previous record or becomes a return record.
            if(curResult.size() == 0 || !(isClosedLoop || isCurDayClosedLoop(curDayTickets))) {
                // 没有前序行程或非闭环时，最后一天单独作为一个行程
                TravelRecord trip = new TravelRecord();
                trip.setSeq(i);
                trip.getTravelers().add(passenger);
                trip.getInvoiceSerialNos().addAll(curDayTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList()));
                trip.setFrom(new TravelRecord.Location(curDayTickets.get(0).getFrom()));
                trip.setStartDateStr(curDayTickets.get(0).getStartTime());
                // isClosedLoop can be true here only for a one-day chain; then the end point is
                // the last ticket's departure city, otherwise it is the last ticket's arrival
                // city.
                if(isClosedLoop) {
                    trip.setTo(new TravelRecord.Location(curDayTickets.get(curDayTickets.size() - 1).getFrom()));
                } else {
                    trip.setTo(new TravelRecord.Location(curDayTickets.get(curDayTickets.size() - 1).getTo()));
                }
                trip.setEndDateStr(curDayTickets.get(curDayTickets.size() - 1).getEndTime());
                trip.setVehicles(curDayTickets.get(curDayTickets.size() - 1).getType());
                curResult.add(trip);
            } else {
                // Reached only when earlier records exist. A closed chain with generateReturnTrip
                // set gets a separate record with seq dates.size()-1, e.g. three days give earlier
                // records with seq 0 and 1 and this one with seq 2; otherwise the day's invoices
                // are appended to the previous record.
                if(isClosedLoop && config.isGenerateReturnTrip()) {
                    TravelRecord returnTrip = new TravelRecord();
                    returnTrip.setSeq(i);
                    returnTrip.getTravelers().add(passenger);

                    returnTrip.getInvoiceSerialNos().addAll(curDayTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList()));
                    returnTrip.setFrom(new TravelRecord.Location(curDayTickets.get(0).getFrom()));
                    returnTrip.setTo(new TravelRecord.Location(curDayTickets.get(curDayTickets.size() - 1).getTo()));
                    returnTrip.setStartDateStr(curDayTickets.get(0).getStartTime());
                    returnTrip.setEndDateStr(curDayTickets.get(curDayTickets.size() - 1).getEndTime());
                    returnTrip.setVehicles(curDayTickets.get(curDayTickets.size() - 1).getType());
                    curResult.add(returnTrip);
                } else {
                    curResult.get(curResult.size() - 1).getInvoiceSerialNos().addAll(curDayTickets.stream().map(TripTicket::getInvoice).collect(Collectors.toList()));
                }
            }

            result.addAll(curResult);
        }
    }

    /**
     * 检查当日行程是否为 '闭环'的
     */
    private static boolean isCurDayClosedLoop(List<TripTicket> curDayTickets) {
        // A single ticket never counts as a closed day; for two or more, the day's tickets are
        // chained with the first ticket's departure as base, and only the first chain's
        // isClosedLoop is used.
        boolean curDayClosedLoop = false;
        if(curDayTickets.size() > 1) {
            TripSequenceTracker tripSequenceTracker = new TripSequenceTracker(curDayTickets);
            List<TripChain> tripChains = tripSequenceTracker.buildChains(null);
            if(tripChains.size() > 0) {
                curDayClosedLoop = tripChains.get(0).isClosedLoop();
            }
        }
        return curDayClosedLoop;
    }

    /**
     * java.util.Date 转 yyyy-MM-dd HH:mm:ss格式
     *
     * @param date Date对象
     * @return 格式化的日期字符串
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Formats in the JVM's default time zone, so the same Date can give different strings
        // under different zone settings.
        return date.toInstant().atZone(ZoneId.systemDefault()).format(formatter);
    }

    /**
     * 检查行程差异
     * @param aiTrips 待比较的行程数组
     * @param manualTrips 待检查的行程数组
     * @return 比较结果，包含相同部分、源数组剩余部分和目标数组剩余部分
     */
    public static TravelRecordMap checkTravelRecordsDiff(List<TravelRecord> aiTrips, List<TravelRecord> manualTrips) {
        // With no generated records, each manual record is paired with itself and both extra lists
        // are null; with neither side present the result is null.
        if(CollectionUtils.isEmpty(aiTrips)) {
            if(manualTrips == null || manualTrips.isEmpty()) {
                return null;
            } else {
                List<TravelRecord[]> commonPart = Lists.newArrayListWithExpectedSize(manualTrips.size());
                for(TravelRecord manualTrip: manualTrips) {
                    commonPart.add(new TravelRecord[] {manualTrip, manualTrip});
                }
                return new TravelRecordMap(commonPart, null, null);
            }

        }

        int size = aiTrips.size();
        int existTravelRecordsSize = manualTrips == null ? 0 : manualTrips.size();
        // Records are paired by position only, with no content matching. Example: 3 generated and
        // 1 manual give one pair, srcExtra holding the last 2 generated and tarExtra null; a null
        // manual list gives no pairs and all generated records as srcExtra.
        int minSize = Math.min(size, existTravelRecordsSize);

        List<TravelRecord[]> commonPart = Lists.newArrayListWithExpectedSize(minSize);
        for(int i=0; i<minSize; i++){
            commonPart.add(new TravelRecord[]{aiTrips.get(i),
                    manualTrips == null? null : manualTrips.get(i)});
        }

        List<TravelRecord> srcExtra = null;
        if(size > minSize){
            srcExtra = Lists.newArrayListWithExpectedSize(size - minSize);
            srcExtra.addAll(aiTrips.subList(minSize, size));
        }

        List<TravelRecord> tarExtra = null;
        if(existTravelRecordsSize > minSize && manualTrips != null){
            tarExtra = Lists.newArrayListWithExpectedSize(existTravelRecordsSize - minSize);
            tarExtra.addAll(manualTrips.subList(minSize, existTravelRecordsSize));
        }

        return new TravelRecordMap(commonPart, srcExtra, tarExtra);

    }

    /**
     * 检查行程差异
     * @param aiTrips 待比较的行程数组
     * @param manualTrips 待检查的行程数组
     * @return 比较结果，包含相同部分、源数组剩余部分和目标数组剩余部分
     */
    public static TravelRecordMap checkTravelRecordsDiff(JSONArray aiTrips, JSONArray manualTrips) {
        // Unlike the List overload, a null generated array returns null even when manual entries
        // exist, while an empty one still yields a map whose tarExtra holds all manual entries.
        if(aiTrips != null) {
            int size = aiTrips.size();
            int existTravelRecordsSize = manualTrips == null ? 0 : manualTrips.size();
            int minSize = Math.min(size, existTravelRecordsSize);

            List<TravelRecord[]> commonPart = Lists.newArrayListWithExpectedSize(minSize);
            for(int i=0; i<minSize; i++){
                // Each JSON entry becomes a fresh TravelRecord before pairing; when manualTrips is
                // null, minSize is 0 and this loop never runs.
                commonPart.add(new TravelRecord[]{convertToTravelRecord(aiTrips.getJSONObject(i)),
                        convertToTravelRecord(manualTrips == null ? null : manualTrips.getJSONObject(i))});
            }

            List<TravelRecord> srcExtra = null;
            if(size > minSize){
                srcExtra = Lists.newArrayListWithExpectedSize(size - minSize);
                srcExtra.addAll(convertToTravelRecord(aiTrips, minSize, size));
            }

            List<TravelRecord> tarExtra = null;
            if(existTravelRecordsSize > minSize){
                tarExtra = Lists.newArrayListWithExpectedSize(existTravelRecordsSize - minSize);
                tarExtra.addAll(convertToTravelRecord(manualTrips, minSize, existTravelRecordsSize));
            }

            return new TravelRecordMap(commonPart, srcExtra, tarExtra);
        }
        return null;
    }

    /**
     * Converts entries from index minSize up to size, also stopping at the array's end; a null
     * array gives an empty list.
     */
    private static Collection<? extends TravelRecord> convertToTravelRecord(JSONArray trips, int minSize, int size) {
        List<TravelRecord> result = Lists.newArrayListWithExpectedSize(size - minSize);
        if(trips != null) {
            for(int i=minSize; i<size && i<trips.size();i++) {
                result.add(convertToTravelRecord(trips.getJSONObject(i)));
            }
        }
        return result;
    }

    /**
     * Reads the keys that convertJSONObject writes except id, so seq is not set here, and a
     * placeholder written by nullFormat is read back as that text. The invoiceSerialNos key is
     * expected to hold an array.
     */
    private static TravelRecord convertToTravelRecord(JSONObject jsonObject) {
        if(jsonObject == null) return null;

        TravelRecord travelRecord = new TravelRecord();
        travelRecord.setStartDateStr(jsonObject.getString("startDate"));
        travelRecord.setEndDateStr(jsonObject.getString("endDate"));
        travelRecord.setFrom(new TravelRecord.Location(jsonObject.getString("from")));
        travelRecord.setTo(new TravelRecord.Location(jsonObject.getString("to")));
        travelRecord.setVehicles(jsonObject.getString("vehicletype"));
        travelRecord.getTravelers().add(jsonObject.getString("travels"));
        travelRecord.getInvoiceSerialNos().addAll(jsonObject.getJSONArray("invoiceSerialNos").toJavaList(String.class));
        return travelRecord;
    }

    /**
     * A null record gives an empty JSONObject. Null or blank fields get nullFormat's placeholder,
     * and only the first traveler is written.
     */
    public static JSONObject convertJSONObject(TravelRecord travelRecord) {
        JSONObject jsonObject = new JSONObject();
        if(travelRecord != null){
            jsonObject.put("id", travelRecord.getSeq());
            jsonObject.put("startDate", nullFormat(travelRecord.getStartDateStr()));
            jsonObject.put("endDate", nullFormat(travelRecord.getEndDateStr()));
            jsonObject.put("from", nullFormat(travelRecord.getFromCity()));
            jsonObject.put("to", nullFormat(travelRecord.getToCity()));
            jsonObject.put("vehicletype", nullFormat(travelRecord.getVehicles()));
            jsonObject.put("travels", travelRecord.getTravelers() == null ? "" :
                            travelRecord.getTravelers().stream().findFirst().orElse(""));
            jsonObject.put("invoiceSerialNos", travelRecord.getInvoiceSerialNos());
        }

        return jsonObject;
    }
    /**
     * Returns two HTML non-breaking space entities for null and for blank strings; any other value
     * is returned unchanged.
     */
    private static Object nullFormat(Object obj) {
        if(obj instanceof String) {
            return StringUtils.isNotBlank(obj.toString())? obj : "&nbsp;&nbsp;";
        } else {
            return obj == null ? "&nbsp;&nbsp;" : obj;
        }
    }

}
