/*
 * Declares the contract each attachment strategy implements. match takes an attachment as Object,
 * checks its type itself, and returns the TravelRecord it was attached to, or null. Two default
 * helpers pick the first record, in list order, whose travel period contains one given date or
 * both of two dates.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.TravelRecord;

/**
 * 定义差旅信息与附件匹配的策略接口
 */
public interface TravelAttachMatchingStrategy {
    
    /**
     * 执行匹配逻辑
     * @param attachment 附件信息
     * @param aiTravelRecord 差旅记录
     * @param customParams 自定义参数
     * @return 匹配到的差旅记录，如果匹配失败则返回null
     */
    TravelRecord match(Object attachment, AITravelRecord aiTravelRecord, Map<String, Object> customParams);
    
    /**
     * 通过日期范围匹配差旅记录
     * @param date 日期
     * @return 匹配到的差旅记录，如果匹配失败则返回null
     */
    default TravelRecord matchByDateRange(Date date, List<TravelRecord> travelRecords) {
        if(date == null || travelRecords == null || travelRecords.isEmpty()) {
            return null;
        }
        // Ties go to the earliest record in the list, since findFirst keeps list order.
        return travelRecords.stream().filter(record -> record.isDateInTravelPeriod(date)).findFirst().orElse(null);
    }

    default TravelRecord matchByTowDateRange(Date firstDate, Date lastDate, List<TravelRecord> travelRecords) {
        if(firstDate == null || lastDate == null || travelRecords == null || travelRecords.isEmpty()) {
            return null;
        }
        // Both dates must fall in one record's period; two dates split across different trips give
        // null.
        return travelRecords.stream().filter(record -> record.isDateInTravelPeriod(firstDate) && record.isDateInTravelPeriod(lastDate)).findFirst().orElse(null);

    }
}
