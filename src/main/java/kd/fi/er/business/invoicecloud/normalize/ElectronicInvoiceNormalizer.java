/*
 * Normalizes an electronic invoice into an invoice entry. It runs the shared mappers except those
 * for passenger name and transport note, which it derives itself. For invoice types "1" and "26"
 * it sets the transport note from the items, takes route, seat, date, traveler and card number
 * from the first traveler, and falls back to parsing the passenger name out of the remark. The
 * passenger name is then cleaned, goods names joined, and for type "26" only the
 * invoiceTripStation flag is kept from the existing entry or derived from keywords; every other
 * type gets "0".
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.TravelerInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 电子发票标准化器
 * <p>
 * 继承 {@link AbstractInvoiceNormalizer}，在通用流程之上，增加 {1/26}的差异点：
 * <ul>
 *   <li>票种为 1 或 26 时，从 {@link TravelerInfo} 取乘车人信息，而非直接从 vo 取</li>
 *   <li>当 travelerInfo 存在时，姓名、起止站、座位等级、日期、身份证号均取自该对象</li>
 *   <li>当乘车人姓名为空且 remark 非空时，通过正则表达式从 remark 提取乘车人姓名</li>
 *   <li>票种为 26 时计算 invoiceTripStation(出行站)字段：优先保留原有值，否则通过判定是否含关键字逻辑赋值</li>
 * </ul>
 * </p>
 */
public class ElectronicInvoiceNormalizer extends AbstractInvoiceNormalizer {

    /**
     * Used only to record a failed regex build in the remark fallback.
     */
    private static final Log logger = LogFactory.getLog(ElectronicInvoiceNormalizer.class);

    @Override
    protected void doNormalize(InvoiceVO vo, InvoiceEntryBO bo, InvoiceContext context) {
        mapBasicInfo(vo, bo, context);
        mapAmountInfo(vo, bo);
        mapTaxRateInfo(vo, bo);
        mapRemarkInfo(vo, bo);
        mapCarrierDate(vo, bo, context);
        mapAirportFeeInfo(vo, bo);
        mapCurrencyInfo(vo, bo, context);
        mapMiscFields(vo, bo, context);
        mapAreaInfo(vo, bo);
        mapStationInfo(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);
        mapFirstItemFields(vo, bo);

        // Start from vo's passenger name; the type branch below may replace it.
        String invoiceType = vo.getInvoiceType();
        List<InvoiceItemVO> items = vo.getItems();
        String passengerName = vo.getPassengerName();
        boolean isTranNote = false;

        // 票种 1/26 特殊逻辑
        if (StringUtils.equalsAny(invoiceType, "1", "26")) {
            String transportService = ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4",
                    "fi-er-business");
            // indexOf returns -1 for a null goods name, so such items never count; for types other
            // than 1 and 26 isTranNote stays false and transportNote is left as it was.
            isTranNote = items != null
                    && items.stream().anyMatch(item -> StringUtils.indexOf(item.getGoodsName(), transportService) != -1);
            bo.setTransportNote(isTranNote ? "1" : "0");

            // 从 travelerList 取乘车人信息
            List<TravelerInfo> travelerList = vo.getTravelerList();
            if (travelerList != null && !travelerList.isEmpty()) {
                // Only the first traveler is read; a null first element leaves every field and the
                // passenger name as they were.
                TravelerInfo traveler = travelerList.get(0);
                if (traveler != null) {
                    bo.setFrom(traveler.getStartPlace());
                    bo.setTo(traveler.getEndPlace());
                    bo.setSeatGrade(traveler.getSeatClass());
                    bo.setAirTime(traveler.getTravelDate());
                    passengerName = traveler.getTraveler();
                    String cardNo = traveler.getCardNo();
                    // Writes back into vo; a literal "null" card number in any letter case becomes
                    // "", anything else is copied as is.
                    vo.setCustomerIdentityNum("null".equalsIgnoreCase(cardNo) ? "" : cardNo);
                }
            }

            // 兜底：从 remark 提取乘车人信息
            if (StringUtils.isEmpty(passengerName) && StringUtils.isNotBlank(vo.getRemark())) {
                try {
                    String template = ResManager.loadKDString("出行人：%s出行日期：。", "EM-E-355487", "fi-er-business");
                    // The %s slot becomes a lazy group and the template's last character, the
                    // trailing full stop, is cut off, so group 1 captures the shortest text
                    // between the traveler label and the date label, trimmed; no match leaves the
                    // name empty.
                    String regex = String.format(template, "(.*?)");
                    regex = regex.substring(0, regex.length() - 1);
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(vo.getRemark());
                    if (matcher.find()) {
                        passengerName = matcher.group(1).trim();
                    }
                } catch (PatternSyntaxException e) {
                    // A bad localized template only logs; normalization goes on with the name
                    // still empty.
                    logger.error("Failed to build regex pattern: {}", e.getMessage());
                }
            }
        }

        // passengerName（处理 "null" 和默认值）
        bo.setPassengerName("null".equalsIgnoreCase(passengerName) ? "" : StringUtils.defaultIfBlank(passengerName, ""));

        // 合并 invoiceGoodsName
        if (items != null) {
            // Blank goods names are dropped and the rest joined with a full-width comma; a null
            // list leaves invoiceGoodsName untouched.
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                    .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            bo.setInvoiceGoodsName(goodsName);
        }

        // invoicetripstation（仅 26 类型）
        String invoiceTripStation = "0";
        // Other types always get "0". Type 26 keeps a non-empty stored value from the snapshot
        // entry with the same serial number, otherwise it needs a transport-service item plus an
        // airport or station keyword in the remark, trip or traveler places to get "1".
        if ("26".equals(invoiceType)) {
            Map<String, String> existingEntry = (Map) context.getExistingInvoiceEntrySnapshot()
                    .getOrDefault(bo.getSerialNo(), Collections.emptyMap());

            String existingTripStation = existingEntry.get("invoicetripstation");
            if (StringUtils.isNotEmpty(existingTripStation)) {
                invoiceTripStation = existingTripStation;
            } else if (isTranNote) {
                String remark = StringUtils.defaultIfBlank(vo.getRemark(), "");
                String trip = vo.getTrip();
                if (containsAirportOrStation(remark) || containsAirportOrStation(trip)
                        || containsAirportOrStationInTravelerList(vo)) {
                    invoiceTripStation = "1";
                }
            }
        }
        bo.setInvoiceTripStation(invoiceTripStation);
    }

    /**
     * 检查 travelerList 的起止地点是否包含机场或车站关键字
     */
    private static boolean containsAirportOrStationInTravelerList(InvoiceVO invoiceVO) {
        List<TravelerInfo> travelerList = invoiceVO.getTravelerList();
        if (travelerList == null || travelerList.isEmpty()) {
            return false;
        }
        for (TravelerInfo info : travelerList) {
            if (containsAirportOrStation(info.getStartPlace()) || containsAirportOrStation(info.getEndPlace())) {
                return true;
            }
        }
        return false;
    }
}
