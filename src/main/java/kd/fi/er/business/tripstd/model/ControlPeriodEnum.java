/*
 * Defines the control periods for trip standards (month, quarter, half year, year) and turns a
 * trip end date plus a period key into the first and last instants of the period containing that
 * date. Each constant pairs a lowercase key with a multi-language label. getBetweenDates matches
 * the key case-insensitively, builds the bounds as text and parses them back in the default time
 * zone.
 */
package kd.fi.er.business.tripstd.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.common.enums.MultiLangEnumBridge;

public enum ControlPeriodEnum {

    MONTH("month",new MultiLangEnumBridge("月","EM-P-571385","fi-er-business")),
    SEASON("season",new MultiLangEnumBridge("季度","EM-P-478380","fi-er-business")),
    HALFYEAR("halfyear",new MultiLangEnumBridge("半年","EM-P-456308","fi-er-business")),
    YEAR("year",new MultiLangEnumBridge("年","EM-P-174780","fi-er-business"));

    private String name;
    private String key;
    /**
     * Set by the constructor every constant uses; name stays null for these constants because only
     * the other constructor assigns it.
     */
    private MultiLangEnumBridge multiLangEnumBridge =null;
    private static Log logger=LogFactory.getLog(ControlPeriodEnum.class);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    ControlPeriodEnum(String key,MultiLangEnumBridge multiLangEnumBridge){
        this.multiLangEnumBridge=multiLangEnumBridge;
        this.key=key;
    }

    ControlPeriodEnum(String key,String name){
        this.name=name;
        this.key=key;
    }
    //根据行程结束日和控制周期 ，返回相应的行程所在的月或季度或半年或年的开始结束两个时间，返回Date数组，第一个时间是开始时间，第二个时间是结束时间
    public static Date[] getBetweenDates(Date tripEnddate,String controlPeriod){
        // Remains null unless every step succeeds, so a null return means a null date, a null or
        // unrecognised period key, or a parse failure.
        Date [] dateArray = null;
        if(tripEnddate ==null){
            logger.info("tripEnddate is null");
            return null;
        }
        try {
            // Calendar.MONTH is zero-based; a May date gives 4, so tripmonth becomes 5.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(tripEnddate);
            //Calendar 月份从0开始
            int tripmonth = calendar.get(Calendar.MONTH)+1;
            //获取年份
            int year = calendar.get(Calendar.YEAR);

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
            String startDateStr = "";
            String  endDateStr = "";
            if(controlPeriod.equalsIgnoreCase(MONTH.getKey())){

                // The year-month prefix comes from the trip date itself; only the day part is
                // chosen below.
                String monthStr = format.format(tripEnddate);

                startDateStr = monthStr+"-01 00:00:00";
                // Month lengths are fixed here and only February consults isLeapYear, ending on
                // day 29 in leap years and day 28 otherwise.
                if(tripmonth == 1||tripmonth == 3||tripmonth == 5||tripmonth == 7||tripmonth == 8||tripmonth == 10||tripmonth == 12){
                    endDateStr =monthStr+"-31 23:59:59";
                }else if(tripmonth ==2){
                    if(isLeapYear(year)){
                        endDateStr = monthStr+"-29 23:59:59";
                    }else{
                        endDateStr = monthStr+"-28 23:59:59";
                    }
                }else if(tripmonth == 4 ||tripmonth == 6|| tripmonth== 9|| tripmonth == 11){
                    endDateStr = monthStr+"-30 23:59:59";
                }

            }else if(controlPeriod.equalsIgnoreCase(SEASON.getKey())){

                // Fixed calendar quarters: months 1–3, 4–6, 7–9, 10–12. For example, month 5 gives
                // April 1 through June 30 of the same year.
                if(tripmonth == 1 ||tripmonth == 2 ||tripmonth == 3 ){
                    startDateStr = year+"-01-01 00:00:00";
                    endDateStr = year+"-03-31 23:59:59";

                }else if(tripmonth ==4 ||tripmonth ==5 ||tripmonth ==6){
                    startDateStr = year+"-04-01 00:00:00";
                    endDateStr = year+"-06-30 23:59:59";
                }else if(tripmonth ==7 ||tripmonth ==8 ||tripmonth ==9){
                    startDateStr = year+"-07-01 00:00:00";
                    endDateStr = year+"-09-30 23:59:59";
                }else if(tripmonth ==10 ||tripmonth ==11 ||tripmonth ==12){
                    startDateStr = year+"-10-01 00:00:00";
                    endDateStr = year+"-12-31 23:59:59";
                }


            }else if(controlPeriod.equalsIgnoreCase(HALFYEAR.getKey())){
                // The half-year splits after June, so month 7 onward falls into the second half.
                if(tripmonth == 1 ||tripmonth == 2 ||tripmonth == 3 ||tripmonth == 4 ||tripmonth == 5 ||tripmonth == 6){
                    startDateStr = year+"-01-01 00:00:00";
                    endDateStr = year+"-06-30 23:59:59";
                }else if(tripmonth ==7 ||tripmonth ==8 ||tripmonth ==9 ||tripmonth ==10 ||tripmonth ==11 ||tripmonth ==12){
                    startDateStr = year+"-07-01 00:00:00";
                    endDateStr = year+"-12-31 23:59:59";
                }

            }else if(controlPeriod.equalsIgnoreCase(YEAR.getKey())){
                startDateStr = year+"-01-01 00:00:00";
                endDateStr = year+"-12-31 23:59:59";
            }

            // Both bounds carry second precision, so the end is the last second of the period's
            // final day, not midnight of the next day.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startDate = format.parse(startDateStr);
            Date endDate = format.parse(endDateStr);
            dateArray=new Date[2];
            dateArray[0]=startDate;
            dateArray[1]=endDate;
        }catch (Exception ex){
            logger.info("errorinfo {}",ex);
        }

        return dateArray;
    }

    public static boolean isLeapYear(int year){
        // Gregorian rule: divisible by 4, except century years not divisible by 400; a year
        // divisible by 100 but not by 400 is not leap.
        return year%4 ==0 &&(year%100 !=0 || year%400 ==0);
    }

    /**
     * Matches keys case-sensitively, unlike getBetweenDates, and returns null when nothing
     * matches. Being an instance method, it needs some constant as receiver.
     */
    public ControlPeriodEnum getValue(String key){
        ControlPeriodEnum cpe;
        for(ControlPeriodEnum modelTypeEnum :ControlPeriodEnum.values()){
            if(modelTypeEnum.key.equals(key)){
                cpe =modelTypeEnum;
                return cpe;
            }
        }
        return null;
    }

}
