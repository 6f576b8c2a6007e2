/*
 * Normalizes a digital special invoice into an invoice entry: runs all shared mappers, joins item
 * goods names, then decides the invoiceTripStation flag. The flag comes from the existing entry
 * snapshot in the context when that entry already has a non-empty value; otherwise it is "1" only
 * when some item is a transport service and the remark, trip or a traveler's start or end place
 * names an airport or station, and "0" in every other case.
 */
package kd.fi.er.business.invoicecloud.normalize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.TravelerInfo;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电专票标准化器
 * <p>
 * 继承 {@link AbstractInvoiceNormalizer}，在通用流程之上，增加以下差异点：
 * <ul>
 *   <li>invoicetripstation(出行站标识)字段赋默认值，需保持原有值不重置</li>
 *   <li>invoicetripstation(出行站标识)未设默认值时，通过判定是否含关键字逻辑，调用 {@link AbstractInvoiceNormalizer#containsAirportOrStation} 赋值</li>
 * </ul>
 * </p>
 */
public class DigitalSpecialInvoiceNormalizer extends AbstractInvoiceNormalizer {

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
        mapPassengerName(vo, bo);
        mapTransportNote(vo, bo);
        mapTicketChanges(vo, bo);
        mapVerifyResult(vo, bo);
        mapFirstItemFields(vo, bo);

        // 合并 invoiceGoodsName
        List<InvoiceItemVO> items = vo.getItems();
        if (items != null) {
            String goodsName = items.stream().filter(v -> StringUtils.isNotBlank(v.getGoodsName()))
                    .map(InvoiceItemVO::getGoodsName).collect(Collectors.joining("，"));
            bo.setInvoiceGoodsName(goodsName);
        }

        // invoicetripstation
        String invoiceTripStation = "0";

        // Snapshot is keyed by entry serial number; an unknown serial gives an empty map, so the
        // lookup below yields null and the flag is computed fresh.
        Map<String, String> existingEntry = (Map) context.getExistingInvoiceEntrySnapshot()
                .getOrDefault(bo.getSerialNo(), Collections.emptyMap());

        String existingTripStation = existingEntry.get("invoicetripstation");
        // Keeping a stored value means re-normalizing an existing entry never resets a flag that
        // is already set.
        if (StringUtils.isNotEmpty(existingTripStation)) {
            invoiceTripStation = existingTripStation;
        } else {
            // Keyword is loaded through ResManager, so the match uses the localized text; a goods
            // name merely containing it counts, and a null goods name never matches.
            String transportService = ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4",
                    "fi-er-business");
            boolean isContains = items != null && items.stream()
                    .anyMatch(item -> StringUtils.contains(item.getGoodsName(), transportService));
            if (isContains) {
                String remark = StringUtils.defaultIfBlank(vo.getRemark(), "");
                String trip = vo.getTrip();
                // Any one source suffices; a blank remark is passed as "" while trip is passed as
                // it is.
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
