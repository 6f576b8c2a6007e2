/*
 * Turns the seat text printed on a train ticket into the seat grade name the trip standards use:
 * "新空调硬座" -> "硬座", "二等" -> "二等座", "一等卧" -> "软卧". Text it doesn't know stays as it is.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrainSeatGradeMap {

    private static final Map<String, String> GRADES = new LinkedHashMap<>();

    static {
        GRADES.put("一等卧", "软卧");
        GRADES.put("二等卧", "硬卧");
        GRADES.put("商务座", "商务座");
        GRADES.put("商务", "商务座");
        GRADES.put("特等座", "特等座");
        GRADES.put("特等", "特等座");
        GRADES.put("一等座", "一等座");
        GRADES.put("一等", "一等座");
        GRADES.put("二等座", "二等座");
        GRADES.put("二等", "二等座");
        GRADES.put("高级软卧", "高级软卧");
        GRADES.put("动卧", "动卧");
        GRADES.put("软卧", "软卧");
        GRADES.put("硬卧", "硬卧");
        GRADES.put("软座", "软座");
        GRADES.put("硬座", "硬座");
        GRADES.put("无座", "无座");
    }

    private TrainSeatGradeMap() {
    }

    public static String getTargetSeatGrade(String seatGrade) {
        if (seatGrade == null) {
            return null;
        }
        String text = seatGrade.trim().replace("新空调", "").replace("空调", "");
        String grade = GRADES.get(text);
        if (grade != null) {
            return grade;
        }
        for (Map.Entry<String, String> e : GRADES.entrySet()) {
            if (text.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return seatGrade;
    }
}
