/*
 * Static date helpers that format Dates and Calendars as yyyy-MM-dd or HH:mm:ss text, parse text
 * back into dates, shift a date by whole months, name the weekday through localized labels and
 * measure time gaps. The gap methods chain, each unit dividing the result of the one below it,
 * from seconds up to days. Parse failures are logged and come back as null, not as an exception.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;

public class DateUtils {

	private static final String YMD = "yyyy-MM-dd";
	/**
	 * Declared before MIN_TRIP_DATE, so it is already set when that field's initializer calls
	 * dateFomat and may log.
	 */
	private static final Log logger = LogFactory.getLog(DateUtils.class);


	/**
	 * 日期按月递推时间 默认为0即本月，-1为上个月，+1为下个月
	 *
	 * @param date
	 * @param delayMonth
	 * @return
	 */
	public static Date delayByMonth(Date date, int delayMonth) {
		// Calendar is lenient by default, so month overflow carries into the year: month index 11
		// plus 1 becomes January of the next year. The day of month is kept, so a 31st moved into
		// a shorter month rolls forward into the month after.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int month = cal.get(Calendar.MONTH);
		cal.set(Calendar.MONTH, month + delayMonth);
		return cal.getTime();
	}

	/**
	 * 获取当前系统时间
	 *
	 * @return
	 */
	public static String getTime() {
		// A new formatter is made on each call because SimpleDateFormat keeps mutable parsing
		// state and is not thread-safe; every formatter below follows the same rule.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(Calendar.getInstance().getTime());
	}

	/**
	 * 获取当前系统日期
	 *
	 * @return
	 */
	public static String getDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(YMD);
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * 获取指定日期的时间
	 *
	 * @param calendar 需要获取的日期
	 * @return
	 */
	public static String getTime(Calendar calendar) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		return simpleDateFormat.format(calendar.getTime());

	}

	/**
	 * 获取指定日期
	 *
	 * @param calendar 需要获取的日期
	 * @return yyyy-MM-dd
	 */
	public static String getDate(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat(YMD);
		return sdf.format(calendar.getTime());
	}

	/**
	 * 获取指定日期
	 *
	 * @param date 需要获取的日期
	 * @return yyyy-MM-dd
	 */
	public static String getDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat(YMD);
		return sdf.format(date);
	}


	/**
	 * 返回当前日期的星期
	 *
	 * @return
	 */
	public static String getWeek() {
		String[] weeks = getWeeks();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
		// Sunday-first array: a Wednesday, value 4, picks index 3.
		return weeks[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * 返回指定日期的星期
	 *
	 * @param calendar 需要获取的日期
	 * @return
	 */
	public static String getWeek(Calendar calendar) {
		String[] weeks = getWeeks();
		return weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * The seven labels are loaded through ResManager on every call, keys DateUtils_0 to
	 * DateUtils_6 in fi-er-business, in Calendar's Sunday-first order.
	 */
	private static String[] getWeeks() {
		return new String[]{ResManager.loadKDString("星期日", "DateUtils_0", "fi-er-business"), ResManager.loadKDString("星期一", "DateUtils_1", "fi-er-business"), ResManager.loadKDString("星期二", "DateUtils_2", "fi-er-business"), ResManager.loadKDString("星期三", "DateUtils_3", "fi-er-business"), ResManager.loadKDString("星期四", "DateUtils_4", "fi-er-business"), ResManager.loadKDString("星期五", "DateUtils_5", "fi-er-business"), ResManager.loadKDString("星期六", "DateUtils_6", "fi-er-business")};
	}

	/**
	 * 将String类型的时间转换为Calendar类型
	 *
	 * @param date 需要转换的日期 yyyy-MM-dd
	 * @return Calendar类型日期
	 */
	public static Calendar str2Date(String date) {
		// The pattern has no time part, so the result is at midnight in the default time zone;
		// text that fails to parse is logged and gives null, which callers must check for.
		Calendar newTime = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(YMD);
		try {
			newTime.setTime(sdf.parse(date));
			return newTime;
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
	}

	/**
	 * 设置指定日期的时间引用类型
	 *
	 * @param calendar 需要赋值的日期
	 * @param hour     小时
	 * @param minute   分
	 * @param second   秒
	 * @return
	 */
	public static Calendar setTime(Calendar calendar, int hour, int minute, int second) {
		// The passed Calendar is changed in place and the same instance is returned; its
		// milliseconds are left as they were.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		return calendar;
	}


	/**
	 * 两个日期相差的秒数(用参数中的时间-当前系统时间)
	 *
	 * @param calendar
	 * @return
	 */
	public static double secondsBetween(Calendar calendar) {
		// The millisecond gap is divided by 1000 as a long before widening to double, so the
		// result is whole seconds; a positive value means the argument lies after now.
		return (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000;
	}

	/**
	 * 两个日期相差的秒数
	 *
	 * @param calendar1 calendar1-calendar2
	 * @param calendar2
	 * @return
	 */
	public static double secondsBetween(Calendar calendar1, Calendar calendar2) {
		// Same whole-second rule: 90,500 ms apart gives 90.0, and minutesBetween then gives 1.5
		// because the later divisions are done in double.
		return (calendar1.getTimeInMillis() - calendar2.getTimeInMillis()) / 1000;
	}

	/**
	 * 两个日期相差的分钟数(用参数中的时间-当前系统时间)
	 *
	 * @param calendar
	 * @return
	 */
	public static double minutesBetween(Calendar calendar) {
		return secondsBetween(calendar) / 60;
	}

	/**
	 * 两个日期相差的分钟数
	 *
	 * @param calendar1 calendar1-calendar2
	 * @param calendar2
	 * @return
	 */
	public static double minutesBetween(Calendar calendar1, Calendar calendar2) {
		return secondsBetween(calendar1, calendar2) / 60;
	}

	/**
	 * 两个日期相差的小时数(用参数中的时间-当前系统时间)
	 *
	 * @param calendar
	 * @return
	 */
	public static double hoursBetween(Calendar calendar) {
		return minutesBetween(calendar) / 60;
	}

	/**
	 * 两个日期相差的小时数
	 *
	 * @param calendar1 calendar1-calendar2
	 * @param calendar2
	 * @return
	 */
	public static double hoursBetween(Calendar calendar1, Calendar calendar2) {
		return minutesBetween(calendar1, calendar2) / 60;
	}

	/**
	 * 两个日期相差的天数(用参数中的时间-当前系统时间)
	 *
	 * @param calendar
	 * @return
	 */
	public static double daysBetween(Calendar calendar) {
		return hoursBetween(calendar) / 24;
	}

	/**
	 * 两个日期相差的天数
	 *
	 * @param calendar1 calendar1-calendar2
	 * @param calendar2
	 * @return
	 */
	public static double daysBetween(Calendar calendar1, Calendar calendar2) {
		return hoursBetween(calendar1, calendar2) / 24;
	}


	/**
	 * Parses with the caller's pattern; a ParseException is logged at info level with both inputs,
	 * and null is returned.
	 */
	public static Date dateFomat(String dateStr, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		try {
			Date date = sdf.parse(dateStr);
			return date;
		} catch (ParseException e) {
			logger.info("DateUtils_dateFomat>>> dateStr:" + dateStr + ",dateFormat:" + dateFormat + " ,exmsg:" + e.getMessage());
			return null;
		}
	}


	/**
	 * Parsed once at class load from the literal shown; getMinTripDate hands out this same
	 * instance each time.
	 */
	private final static Date MIN_TRIP_DATE = DateUtils.dateFomat("2000-01-01", "yyyy-MM-dd");


	public static Date getMinTripDate() {
		return MIN_TRIP_DATE;
	}

	/**
	 * month is 1-based, as YearMonth expects, and YearMonth.of throws for a month outside 1 to 12.
	 * When year and month are the current ones, the current moment is returned instead of the
	 * month end. Otherwise the text has no zero padding: year 2023, month 2 gives 28 days and the
	 * string 2023-2-28, which the parser reads as midnight of that day.
	 */
	public static Date getLastDayOfMonth(int year, int month) {
		//创建一个年月对象
		YearMonth yearMonth = YearMonth.of(year, month);
		//获取对应月份的最后一天
		int lastDay = yearMonth.lengthOfMonth();
		LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(new Date());
		if (happenDate.getYear() == year && happenDate.getMonthValue() == month) {
			return new Date();
		}
		return DateUtils.dateFomat(year + "-" + month + "-" + lastDay, "yyyy-MM-dd");
	}

	/**
	 * 格式化时间
	 * @param date
	 * @param format
	 * @return
	 */
	public static String formatDate(Date date,String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

}
