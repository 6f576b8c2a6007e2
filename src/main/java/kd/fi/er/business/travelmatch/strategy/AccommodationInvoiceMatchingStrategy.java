/*
 * Attaches an invoice to one trip record of an AI travel record when at least one of its item
 * lines names an accommodation service or fee. Candidates are tried in a fixed order. First comes
 * a hotel bill on some record with the same tax-included amount. Then the dates that remarkDate
 * pulls from the invoice remark, then the invoice date, then the destination city. Last, the first
 * record is used when the company's trip standard is not controlled. The first rule that hits adds
 * the invoice serial number to the chosen TravelRecord, so the records are changed in place and
 * shared across calls.
 */
package kd.fi.er.business.travelmatch.strategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class AccommodationInvoiceMatchingStrategy implements TravelAttachMatchingStrategy {

    @Override
    public TravelRecord match(Object accommodationInvoice, AITravelRecord aiTravelRecord, Map<String, Object> customParams) {

        // A non-invoice attachment, or an invoice without item lines, yields null before any
        // record is touched.
        if (!(accommodationInvoice instanceof InvoiceEntryBO) || ((InvoiceEntryBO) accommodationInvoice).getInvoiceItemEntryBOs() == null) {
            return null;
        }
        InvoiceEntryBO invoiceVO = (InvoiceEntryBO) accommodationInvoice;
        // Only one item line needs to contain either keyword; an invoice whose lines contain
        // neither is not treated as accommodation and returns null below.
        Optional<InvoiceItemEntryBO> any = invoiceVO.getInvoiceItemEntryBOs().stream().filter(s -> s.getGoodsName().contains("住宿服务") || s.getGoodsName().contains("住宿费")).findAny();
        if (!any.isPresent()) {
            return null;
        }
        // An invoice whose serial number already sits on any record is skipped, so offering the
        // same invoice twice never attaches it to a second record.
        if(aiTravelRecord.getAllTravelRecords().stream().anyMatch(r -> r.getInvoiceSerialNos().contains(invoiceVO.getSerialNo()))){
            return null;
        }
        List<TravelRecord> travelRecords = aiTravelRecord.getAllTravelRecords();
        // An amount match wins over every date rule: records are scanned in list order, and the
        // first hotel bill whose tax-included amount compares equal to the invoice total decides
        // the record.
        for (TravelRecord record : travelRecords) {
            HotelBill hotelBill = record.getHotelBills().stream().filter(bill -> bill.getTaxIncludedAmount().compareTo(invoiceVO.getTotalAmount()) == 0).findFirst().orElse(null);
            if (hotelBill != null) {
                record.addInvoiceSerialNo(invoiceVO.getSerialNo());
                // Only this path also maps the serial number to the matched hotel bill; the later
                // rules add just the serial number.
                record.addInvoiceMap(invoiceVO.getSerialNo(), hotelBill);
                return record;
            }
        }
        
        // 尝试通过备注日期匹配
        Pair<Date, Date> remarkDate = remarkDate(invoiceVO.getRemark_Invoice());
        // Both remark dates must lie in the same record's period here, so a remark holding a
        // stay's start and end picks the trip covering the whole stay before the single-date
        // fallbacks below.
        if (remarkDate.getKey() != null && remarkDate.getValue() != null) {
            TravelRecord matchedByTwoInvoiceDate = matchByTowDateRange(remarkDate.getKey(), remarkDate.getValue(), travelRecords);
            if (matchedByTwoInvoiceDate != null) {
                matchedByTwoInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
                return matchedByTwoInvoiceDate;
            }
        }

        // Each remark date is then tried on its own, the first before the second, so a stay
        // crossing two trips goes to the trip holding the earlier-listed date.
        if (remarkDate.getKey() != null) {
            TravelRecord matchedByInvoiceDate = matchByDateRange(remarkDate.getKey(), travelRecords);
            if (matchedByInvoiceDate != null) {
                matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
                return matchedByInvoiceDate;
            }
        }
        if( remarkDate.getValue() != null) {
            TravelRecord matchedByInvoiceDate = matchByDateRange(remarkDate.getValue(), travelRecords);
            if (matchedByInvoiceDate != null) {
                matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
                return matchedByInvoiceDate;
            }
        }
        // 尝试通过单据日期匹配
        TravelRecord matchedByInvoiceDate = matchByDateRange(invoiceVO.getInvoiceDate(), travelRecords);
        if (matchedByInvoiceDate != null) {
            matchedByInvoiceDate.addInvoiceSerialNo(invoiceVO.getSerialNo());
            return matchedByInvoiceDate;
        }
        // 尝试通过目的地匹配
        if(invoiceVO.getDestCity() != null) {
            // getToCity is called on every record, so each record's destination city is expected
            // to be non-null; it is compared to the invoice destination city by exact string
            // equality.
            TravelRecord matchedByCity = travelRecords.stream().filter(r -> r.getToCity().equals(invoiceVO.getDestCity())).findFirst().orElse(null);
            if (matchedByCity != null) {
                matchedByCity.addInvoiceSerialNo(invoiceVO.getSerialNo());
                return matchedByCity;
            }
        }
        // 差旅标准不控制时，无法匹配则使用第一条行程单
        Long company = (Long)customParams.get("company");
        if (company != null && !travelRecords.isEmpty() && ControlMethodEnum.NO_CONTROL == SystemParamterUtil.getTripStandardControlLevel(company)) {
            // The fallback takes the first record, and is skipped when there are no records.
            TravelRecord matched = travelRecords.get(0);
            matched.addInvoiceSerialNo(invoiceVO.getSerialNo());
            return matched;
        }
        return null;
    }

    /**
     * Pulls up to two dates from the remark text and returns them as (first, second) in the order
     * they appear. Either side is null when fewer dates are found, and both are null for an empty
     * remark or one without a usable date. For example, a remark holding three distinct date
     * strings gives a pair of the first two that parse and pass isValidDate.
     */
    public static Pair<Date,Date> remarkDate(String remark_invoice) {
        if (StringUtils.isNotEmpty(remark_invoice)) {
            // 定义中文年月日
            String yearStr = ResManager.loadKDString("年", "EM-P-174780", "fi-er-business", new Object[0]);
            String monthStr = ResManager.loadKDString("月", "EM-P-571385", "fi-er-business", new Object[0]);
            String dayStr = ResManager.loadKDString("日", "EM-P-216421", "fi-er-business", new Object[0]);

            // 构建动态正则表达式（处理中文年月日）
            String chineseDatePattern = "\\d{4}" + yearStr + "\\d{1,2}" + monthStr + "\\d{1,2}" + dayStr;
            // Accepted shapes are a four-digit year with dash or dot separators, eight digits in a
            // row, and the year/month/day marker form; the markers are resource texts, so the
            // pattern follows whatever ResManager returns.
            Pattern pattern = Pattern.compile("(\\d{4}[-.]\\d{1,2}[-.]\\d{1,2}|\\d{8}|" + chineseDatePattern + ")");
            Matcher matcher = pattern.matcher(remark_invoice);
            List<String> dateStrs = new ArrayList<>();
            while (matcher.find()) {
                String dateStr = matcher.group(1).trim(); // 自动去除前后空格
                // Identical strings are kept once, so a date written twice the same way cannot
                // become both ends of the pair.
                if (!dateStrs.contains(dateStr)) {
                    dateStrs.add(dateStr);
                }
            }
            // 动态生成中文日期格式
            String chineseDateFormat = "yyyy" + yearStr + "MM" + monthStr + "dd" + dayStr;
            SimpleDateFormat[] formats = {
                    new SimpleDateFormat("yyyy-MM-dd"),
                    new SimpleDateFormat("yyyy.MM.dd"),
                    new SimpleDateFormat("yyyyMMdd"),
                    new SimpleDateFormat(chineseDateFormat)
            };
            // 设置日期解析非宽松模式
            for (SimpleDateFormat format : formats) {
                // Non-lenient parsing makes an impossible day or month throw ParseException
                // instead of rolling over into the next month.
                format.setLenient(false);
            }
            // 尝试所有格式
            List<Date> dates = new ArrayList<>();
            for (String dateStr : dateStrs) {
                // Formats are tried in array order: dash, dot, eight digits, then the marker form.
                for (SimpleDateFormat format : formats) {
                    try {
                        Date date = format.parse(dateStr);
                        // 月份有效性验证
                        if (isValidDate(date)) {
                            dates.add(date);
                        }
                        // The break also fires when isValidDate rejects the date, so a string that
                        // parses but falls outside the year range is dropped without trying the
                        // remaining formats.
                        break; // 成功解析后退出当前字符串的格式尝试
                    } catch (ParseException ignored) {
                        // 继续尝试下一种格式
                    }
                }
            }
            if(!dates.isEmpty()){
                Date first = dates.get(0);
                // Dates beyond the second are ignored.
                Date second = dates.size() > 1 ? dates.get(1) : null;
                return new Pair<>(first,second);
            }
        }
        return new Pair<>(null,null);
    }



    // 验证日期有效性
    private static boolean isValidDate(Date date) {
        // Years below 1900 or above 2200 are rejected, e.g. a parsed year of 1899 or 2201 drops
        // that date from the result.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // 年份边界检查
        if (year < 1900 || year > 2200) return false;
        if (month > 12) return false;  // 月份有效性检查

        // 动态获取月份最大天数
        int maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The day is checked against the month's actual length, so a February 29 passes only in a
        // leap year.
        return day <= maxDayOfMonth;
    }


}
