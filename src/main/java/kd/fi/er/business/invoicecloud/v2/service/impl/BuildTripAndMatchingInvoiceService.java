/*
 * Builds a traveller's trip records from travel invoices and business-trip orders on the current
 * form, then matches those trips against hotel bills, vehicle itineraries and other invoices.
 * process takes the invoice entries and any AI travel record from the shared InvoiceContext. If
 * the record has no trip map yet, calcTripData turns travel invoices and valid orders into
 * TripTickets, builds records with TripBuilder, merges accommodation data and diffs the result
 * against the form's existing trip rows. When a changed record needs user confirmation, the map is
 * stored on the record and as JSON in the page cache before AITripConfirmException is thrown, so a
 * later call reuses it instead of rebuilding it. TravelAttachMatchingService.matchTravel then
 * receives the collected attachments.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.travelmatch.buildtrip.AccommodationInvoiceProcessor;
import kd.fi.er.business.travelmatch.buildtrip.AccommodationTripIntegrator;
import kd.fi.er.business.travelmatch.buildtrip.BuildTripDateUtil;
import kd.fi.er.business.travelmatch.buildtrip.HotelOrderProcessor;
import kd.fi.er.business.travelmatch.buildtrip.TravelRecordMap;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilder;
import kd.fi.er.business.travelmatch.buildtrip.TripBuilderConfig;
import kd.fi.er.business.travelmatch.buildtrip.TripTicket;
import kd.fi.er.business.travelmatch.model.AITravelRecord;
import kd.fi.er.business.travelmatch.model.AccommodationInfo;
import kd.fi.er.business.travelmatch.model.HotelBill;
import kd.fi.er.business.travelmatch.model.TravelRecord;
import kd.fi.er.business.travelmatch.model.VehicleItineraty;
import kd.fi.er.business.travelmatch.service.TravelAttachMatchingService;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErGenerateBillByAiUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.AITripConfirmException;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs as one step of the invoice service chain, reading and writing only through the inherited
 * invoiceContext and its form view.
 */
public class BuildTripAndMatchingInvoiceService extends AbstractInvoiceService {

    private static final Log log = LogFactory.getLog(BuildTripAndMatchingInvoiceService.class);

    public BuildTripAndMatchingInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * Either returns early by throwing AITripConfirmException (confirmation needed, or no trip
     * found), or ends by handing every attachment and non-travel invoice to matchTravel together
     * with the AI travel record.
     */
    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        AITravelRecord aiTravelRecord = (AITravelRecord) this.invoiceContext.getAiTravelRecord();
        TravelRecordMap travelRecordMap = null;
        // A missing AI record is created and put back on the context, so the map built below
        // survives into the next call on the same context.
        if (aiTravelRecord != null) {
            travelRecordMap = aiTravelRecord.getTravelRecordMap();
        } else {
            aiTravelRecord = new AITravelRecord();
            this.invoiceContext.setAiTravelRecord(aiTravelRecord);
        }
        // The map is null both for a fresh record and for a stored record that never got one; a
        // record that already carries a map skips rebuilding and confirmation.
        if (travelRecordMap == null) {
            travelRecordMap = calcTripData(invoiceEntryBOs);
            aiTravelRecord.setTravelRecordMap(travelRecordMap);
            boolean fromAiReimburse = ErGenerateBillByAiUtil.fromAiReimburse(this.invoiceContext.getView());
            // Short-circuit order matters: showTravelRecordConfirm writes the AITRIPCONFIRM
            // page-cache flag, so that flag is only set for non-AI-reimburse views with
            // NeedTripCompare enabled.
            boolean needConfirm = !fromAiReimburse && ErStdConfig.getBoolean("NeedTripCompare") && showTravelRecordConfirm(travelRecordMap);
            if (needConfirm) {
                // The map was already set on aiTravelRecord, so after confirmation a repeat call
                // goes straight to matching with the same records.
                this.invoiceContext.getView().getPageCache().put("AITRIPRECORDS", JSON.toJSONString(travelRecordMap));
                throw new AITripConfirmException("aiTripRecords needConfirm");
            }
        }
        // An empty map means no usable ticket, order or accommodation produced a record, so
        // matching would have nothing to attach to.
        if (travelRecordMap == null || travelRecordMap.getAllRecord().size() == 0) {
            this.invoiceContext.getView()
                    .showTipNotification(ResManager.loadKDString("请关联商旅订单或上传大交通发票（如飞机、火车及轮船等），以便执行智能报销。", "ER-W-828610", "fi-er-business", new Object[0]));
            throw new AITripConfirmException("no travelRecord");
        }
        List<Object> attachs = new ArrayList<>(10);
        IDataModel model = this.invoiceContext.getView().getModel();
        DynamicObjectCollection invoiceAttachInfo = model.getEntryEntity("invoiceattachinfo");
        // Rows with attocrtype "1" each become one HotelBill; rows with "2" are merged per
        // attachment below.
        invoiceAttachInfo.stream().filter(info -> "1".equals(info.getString("attocrtype"))).forEach(info -> attachs.add(convert2HotelBill(info)));
        List<VehicleItineraty> its = new ArrayList<>(5);
        // Several rows of one attachment share an attachurl and are folded into a single itinerary
        // with one item per row.
        invoiceAttachInfo.stream().filter(info -> "2".equals(info.getString("attocrtype"))).forEach(info -> convert2VehicleItineraty(info, its));
        attachs.addAll(its);
        // Keyed by type number; if two models share a number the first one is kept, so toMap never
        // fails on duplicates here.
        Map<String, InvoiceTypeModel> vehicleTypeModels =
                this.invoiceContext.getDbCache().getInvoiceTypeGroup().loadDetailedTravelInvoiceTypeModels().stream().collect(Collectors.toMap(InvoiceTypeModel::getNumber, invoiceType -> invoiceType, (type1, type2) -> type1));
        // Travel-type invoices already went into the trip tickets, so only the remaining invoices
        // join the attachments; the list holds hotel bills, then itineraries, then those invoices.
        List<InvoiceEntryBO> invoice = invoiceEntryBOs.stream().filter(invoiceEntryBO -> !vehicleTypeModels.containsKey(invoiceEntryBO.getInvoiceType())).collect(Collectors.toList());
        attachs.addAll(invoice);
        Map<String, Object> customParams = new HashMap<>(2);
        DynamicObject company = (DynamicObject) model.getValue("company");
        // The company id is passed as null when the form has no company.
        customParams.put("company", company == null ? null : company.getLong("id"));
        TravelAttachMatchingService.matchTravel(attachs, aiTravelRecord, customParams);
    }

    /**
     * Returns true on the first updated pair whose two records differ per compareDetail, flagging
     * the page cache as it does; null or empty update lists give false.
     */
    private boolean showTravelRecordConfirm(TravelRecordMap travelRecordMap) {
        if (travelRecordMap != null) {
            List<TravelRecord[]> updateRecord = travelRecordMap.getUpdateRecord();
            if (updateRecord != null && !updateRecord.isEmpty()) {
                for (TravelRecord[] travelRecord : updateRecord) {
                    if (!TravelRecordMap.compareDetail(travelRecord[0], travelRecord[1])) {
                        this.invoiceContext.getView().getPageCache().put("AITRIPCONFIRM", "need");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pipeline: invoice tickets, then order tickets, TripBuilder, accommodation merge from hotel
     * orders and hotel invoices, then a diff against the trip rows already on the form.
     */
    private TravelRecordMap calcTripData(final List<InvoiceEntryBO> invoiceEntryBOs) {
        final List<TripTicket> tripTickets = Lists.newArrayListWithExpectedSize(invoiceEntryBOs.size());
        //汇总无效发票流水号
        final List<String> unValidInvoices = Lists.newArrayListWithExpectedSize(invoiceEntryBOs.size());
        // Travel invoices that fail validation are not ticketed; their serial numbers are
        // collected here instead.
        convertInvoiceEntryBoToTripTicket(invoiceEntryBOs, tripTickets, unValidInvoices);
        DynamicObjectCollection orderEntry = this.invoiceContext.getView().getModel().getEntryEntity("orderentry");
        // Orders are only converted to tickets when present, while HotelOrderProcessor below still
        // reads the same collection either way.
        if (!orderEntry.isEmpty()) {
            convertOrderEntryToTripTicket(this.invoiceContext.getView(), orderEntry, tripTickets);
        }
        log.info(tripTickets.toString());
        //构建商旅行程数据
        TripBuilderConfig config = TripBuilderConfig.create();
        config.setGenerateReturnTrip(ErStdConfig.getBoolean("ai.tripbuild.generateReturnTrip"));
        List<TravelRecord> travelRecords = TripBuilder.build(tripTickets, config);
        log.info(travelRecords.toString());
        // 处理商旅订单酒店信息
        List<AccommodationInfo> accommodationInfos = HotelOrderProcessor.process(orderEntry);
        log.info("HotelOrderProcessor result size: {}", accommodationInfos.size());
        // 处理酒店发票信息
        List<AccommodationInfo> invoiceAccommodations = AccommodationInvoiceProcessor.process(invoiceEntryBOs);
        log.info("AccommodationInvoiceProcessor result size: {}", invoiceAccommodations.size());
        // 合并住宿信息
        accommodationInfos.addAll(invoiceAccommodations);
        DynamicObjectCollection tripRequestBills = this.invoiceContext.getView().getModel().getEntryEntity("writeoffapply");
        // 整合住宿信息到行程中
        if (!accommodationInfos.isEmpty()) {
            travelRecords = AccommodationTripIntegrator.integrate(travelRecords, accommodationInfos, tripRequestBills);
            log.info("After AccommodationTripIntegrator, travelRecords size: {}", travelRecords.size());
        }
        DynamicObjectCollection tripEntries = this.invoiceContext.getView().getModel().getEntryEntity("tripentry");
        // Null when the form has no trip rows; checkTravelRecordsDiff receives that null as the
        // existing list.
        List<TravelRecord> existTravelRecords = convertDynamicObjectCollectionToTravelRecord(tripEntries);
        TravelRecordMap travelRecordMap = TripBuilder.checkTravelRecordsDiff(travelRecords, existTravelRecords);
        if (travelRecordMap != null) {
            List<TravelRecord> allTravelRecords = travelRecordMap.getAllRecord();
            // Invalid invoice serials are attached to the first record so they stay linked to the
            // trip; with no records they are dropped.
            if (allTravelRecords != null && !allTravelRecords.isEmpty()) {
                allTravelRecords.get(0).getInvoiceSerialNos().addAll(unValidInvoices);
            }
        }
        return travelRecordMap;
    }

    /**
     * Only orders surviving filterValidOrders that have both places and both times become tickets;
     * the rest are skipped silently.
     */
    private void convertOrderEntryToTripTicket(IFormView view, DynamicObjectCollection orderEntry, List<TripTicket> tripTickets) {
        List<DynamicObject> validOrder = filterValidOrders(view, orderEntry);
        for (int i = 0; i < validOrder.size(); i++) {
            DynamicObject order = validOrder.get(i);
            String operationtype = order.getString("operationtype");
            DynamicObject traveler = order.getDynamicObject("travelerid");
            String from = order.getString("fromplace");
            String to = order.getString("toplace");
            Date begintime = order.getDate("begintime");
            Date endtime = order.getDate("endtime");
            if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to) && begintime != null && endtime != null) {
                TripTicket tripTicket = new TripTicket();
                tripTicket.setSource(TripTicket.TicketResource.ORDER);
                tripTicket.setFrom(replaceEndSuffix(from));
                tripTicket.setTo(replaceEndSuffix(to));
                tripTicket.setStartTime(BuildTripDateUtil.getDateStr(begintime));
                tripTicket.setEndTime(BuildTripDateUtil.getDateStr(endtime));
                // The literal "null" for a missing traveler matches the grouping key used in
                // filterValidOrders.
                tripTicket.setPassenger(traveler != null ? traveler.getString("name") : "null");
                // operationtype "2" or "4" gives ticket type "1" and "6" gives "2"; any other
                // value leaves the type unset.
                if ("2".equals(operationtype) || "4".equals(operationtype)) {
                    tripTicket.setType("1");
                } else if ("6".equals(operationtype)) {
                    tripTicket.setType("2");
                }
                tripTickets.add(tripTicket);
            }
        }
    }

    // 使用索引遍历判断是否存在往返
    private static boolean containsRoundTrip(List<DynamicObject> orders) {
        // isRoundTrip is symmetric, so checking each pair once with j greater than i covers both
        // directions; a group of n orders costs n(n-1)/2 checks.
        for (int i = 0; i < orders.size(); i++) {
            for (int j = i + 1; j < orders.size(); j++) {
                if (isRoundTrip(orders.get(i), orders.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    // 辅助方法：判断两个订单是否构成往返
    private static boolean isRoundTrip(DynamicObject orderA, DynamicObject orderB) {
        // True when B runs in exactly the opposite direction of A, for example A from X to Y and B
        // from Y to X.
        return orderA.getString("fromplace").equals(orderB.getString("toplace"))
                && orderA.getString("toplace").equals(orderB.getString("fromplace"));
    }

    /**
     * A blank parent order number only triggers a warning; such orders are still kept and grouped
     * under a key with an empty or "null" parent part.
     */
    private static List<DynamicObject> filterValidOrders(IFormView view, DynamicObjectCollection orderEntry) {
        boolean existUnValidOrder = orderEntry.stream().anyMatch(order -> StringUtils.isBlank(order.getString("parentordernum")));
        if (existUnValidOrder) {
            view.showTipNotification(ResManager.loadKDString("检查到存在商旅订单的父订单号为空，将影响行程正确性，建议商旅平台优化并同步父订单号后，再使用智能报销功能。",
                    "ER-W-763405", "fi-er-business"));
        }
        //过滤废单
        List<DynamicObject> alive = orderEntry.stream().filter(order -> !"T".equals(order.getString("oordertype"))).filter(order -> !"REFOUND".equals(order.getString("ticketstatus"))).collect(Collectors.toList());
        // Orders are grouped per parent order and traveler name, so change and refund checks only
        // look at tickets of the same person and booking.
        Map<String, List<DynamicObject>> group = orderEntry.stream().collect(Collectors.groupingBy(order -> order.getString("parentordernum") + "_" +
                (order.getDynamicObject("travelerid") != null ? order.getDynamicObject("travelerid").getString("name") : "null")));
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(8);
        //检查是否有往返
        for (List<DynamicObject> groupOrders : group.values()) {
            List<DynamicObject> orders = groupOrders.stream().filter(alive::contains).collect(Collectors.toList());
            boolean hasChange = orders.stream().anyMatch(o -> "G".equals(o.getString("oordertype")));
            boolean hasRefund = groupOrders.stream().anyMatch(o -> "T".equals(o.getString("oordertype")));
            boolean isRoundTripGroup = BuildTripAndMatchingInvoiceService.containsRoundTrip(orders);
            for (DynamicObject order : orders) {
                // An "O" order is dropped from a one-way group that also holds a "G" order, so
                // only the changed ticket remains; a "G" order is dropped when its group has a
                // refund; round-trip groups keep their "O" orders.
                if (!(!isRoundTripGroup && "O".equals(order.getString("oordertype")) && (hasChange || hasRefund)) && !("G".equals(order.getString("oordertype")) && hasRefund)) {
                    result.add(order);
                }
            }
        }
        return result;
    }

    /**
     * Invoices whose type is not a detailed travel type are skipped entirely; travel invoices
     * either become a ticket or land in unValidInvoices.
     */
    private void convertInvoiceEntryBoToTripTicket(List<InvoiceEntryBO> invoiceEntryBOs, List<TripTicket> tripTickets, List<String> unValidInvoices) {
        IFormView view = this.invoiceContext.getView();
        IDataModel model = view.getModel();
        Map<String, DynamicObject> invoiceEntryMap = new HashMap<>();
        if (ErCommonUtils.hasProperties(model, "invoiceentry")) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // Keyed by serial number; toMap throws IllegalStateException if two form rows share
            // one.
            invoiceEntryMap = invoiceEntry.stream().collect(Collectors.toMap(o -> o.getString("serialno"), o -> o));
        }
        Set<String> vehicleTypeModels = this.invoiceContext.getDbCache().getInvoiceTypeGroup().loadDetailedTravelInvoiceTypes();
        for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBOs) {
            if (vehicleTypeModels.contains(invoiceEntryBO.getInvoiceType())) {
                DynamicObject invoiceEntity = invoiceEntryMap.get(invoiceEntryBO.getSerialNo());
                // Values edited on the form row win over the BO values whenever the row has the
                // property.
                String from = ErCommonUtils.hasProperties(invoiceEntity, "istartcity") ? invoiceEntity.getString("istartcity") : invoiceEntryBO.getStartCity();
                String to = ErCommonUtils.hasProperties(invoiceEntity, "idestcity") ? invoiceEntity.getString("idestcity") : invoiceEntryBO.getDestCity();
                String carrierTime = getFullTime(invoiceEntryBO, invoiceEntity);
                String passenger = ErCommonUtils.hasProperties(invoiceEntity, "passengername") ? invoiceEntity.getString("passengername")
                        : invoiceEntryBO.getPassengerName();
                String businessType = invoiceEntryBO.getBusinessType();
                // A null business type counts as normal, like "1"; any other type marks the
                // invoice invalid even with full data.
                boolean normal = businessType == null || "1".equals(businessType);
                if (!normal || StringUtils.isBlank(from) || StringUtils.isBlank(to) || StringUtils.isBlank(carrierTime) || StringUtils.isBlank(passenger)) {
                    unValidInvoices.add(invoiceEntryBO.getSerialNo());
                } else {
                    TripTicket tripTicket = new TripTicket();
                    tripTicket.setFrom(replaceEndSuffix(from));
                    tripTicket.setTo(replaceEndSuffix(to));
                    // An invoice carries one departure time, so the ticket starts and ends at the
                    // same moment.
                    tripTicket.setStartTime(carrierTime);
                    tripTicket.setEndTime(carrierTime);
                    tripTicket.setPassenger(passenger);
                    tripTicket.setInvoice(invoiceEntryBO.getSerialNo());
                    tripTicket.setType(getVehicleType(invoiceEntryBO));
                    tripTickets.add(tripTicket);
                }
            }
        }
    }

    /**
     * Any invoice type not listed below keeps the default type "5".
     */
    private String getVehicleType(InvoiceEntryBO invoiceEntryBO) {
        String type = "5";
        InvoiceTypeEnum invoceTypeEnum = InvoiceTypeEnum.getByValue(invoiceEntryBO.getInvoiceType());
        if (InvoiceTypeEnum.key_10 == invoceTypeEnum || InvoiceTypeEnum.key_28 == invoceTypeEnum) {
            type = "1";
        } else if (InvoiceTypeEnum.key_9 == invoceTypeEnum || InvoiceTypeEnum.key_29 == invoceTypeEnum) {
            type = "2";
        } else if (InvoiceTypeEnum.key_20 == invoceTypeEnum) {
            type = "4";
        }
        return type;
    }

    private String replaceEndSuffix(String city) {
        // 去掉城市名称中的“市”字
        if (city != null) {
            city = city.replaceAll("\u5e02", "");
        }
        return city;
    }

    /**
     * Returns null rather than an empty list when there are no trip rows; seq follows row order
     * starting at 0.
     */
    private List<TravelRecord> convertDynamicObjectCollectionToTravelRecord(DynamicObjectCollection tripEntries) {
        if (tripEntries != null && !tripEntries.isEmpty()) {
            List<TravelRecord> travelRecords = Lists.newArrayListWithExpectedSize(tripEntries.size());
            int i = 0;
            for (DynamicObject tripEntry : tripEntries) {
                TravelRecord travelRecord = new TravelRecord();
                travelRecord.setStartDateStr(TripBuilder.formatDate(tripEntry.getDate("startdate")));
                travelRecord.setEndDateStr(TripBuilder.formatDate(tripEntry.getDate("enddate")));
                DynamicObject from = tripEntry.getDynamicObject("from");
                DynamicObject to = tripEntry.getDynamicObject("to");
                // A missing city becomes an empty location name, with the same suffix stripping as
                // tickets so names compare equally.
                travelRecord.setFrom(new TravelRecord.Location(replaceEndSuffix(from != null ? from.getString("name") : "")));
                travelRecord.setTo(new TravelRecord.Location(replaceEndSuffix(to != null ? to.getString("name") : "")));
                travelRecord.setVehicles(tripEntry.getString("vehicles"));
                travelRecord.setSeq(i++);
                DynamicObjectCollection travelers = (DynamicObjectCollection) tripEntry.get("travelers");
                if (travelers != null) {
                    // Traveler names are collected as a set, so duplicate names collapse into one.
                    Set<String> travelerNames = travelers.stream().map(v -> v.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    travelRecord.getTravelers().addAll(travelerNames);
                }
                travelRecords.add(travelRecord);
            }
            return travelRecords;
        }
        return null;
    }

    /**
     * Combines the carrier date with the hour and minute of airTime in the system time zone; for
     * example airTime "08:30" gives that day at 08:30:00 as "yyyy-MM-dd HH:mm:ss".
     */
    private static String getFullTime(InvoiceEntryBO invoiceEntryBO, DynamicObject invoiceEntity) {
        String startTime = invoiceEntryBO.getAirTime();
        Date carrierDate = ErCommonUtils.hasProperties(invoiceEntity, "carrierdate") ? invoiceEntity.getDate("carrierdate") :
                invoiceEntryBO.getCarrierDate();

        String fullTime = null;
        // Without a carrier date there is no time, and the caller treats the invoice as invalid.
        if (carrierDate == null) {
            return fullTime;
        }
        try {
            int hour = 0;
            int minute = 0;
            if (startTime != null) {
                String[] timeParts = startTime.split(":");
                // A missing time or one without a colon leaves hour and minute at 0, i.e.
                // midnight.
                if (timeParts.length >= 2) {
                    hour = Integer.parseInt(timeParts[0]);
                    minute = Integer.parseInt(timeParts[1]);
                }
            }

            LocalDateTime localDateTime = carrierDate.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .withHour(hour)
                    .withMinute(minute)
                    .withSecond(0);

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            fullTime = localDateTime.format(formatter);
        } catch (Exception e) {
            log.error("full time error", e);
        }
        return fullTime;
    }

    private void convert2VehicleItineraty(DynamicObject info, List<VehicleItineraty> its) {
        String attachurl = info.getString("attachurl");
        // Linear search by attachurl; the first row of an attachment sets the itinerary's name,
        // dates and total, later rows only add items.
        VehicleItineraty iti = its.stream().filter(it -> it.getId().equals(attachurl)).findFirst().orElse(null);
        if (iti == null) {
            String attachname = info.getString("attachname");
            Date startDate = info.getDate("attstartdate");
            Date endDate = info.getDate("attenddate");
            BigDecimal totalAmount = info.getBigDecimal("atttotalamount");
            iti = new VehicleItineraty(attachurl, attachname, startDate, endDate, totalAmount);
            its.add(iti);
        }
        Date attstarttime = info.getDate("attstarttime");
        String city = info.getString("attcity");
        String attfrom = info.getString("attfrom");
        String attto = info.getString("attto");
        BigDecimal amount = info.getBigDecimal("attamount");
        iti.addItineratyItem(new VehicleItineraty.ItineratyItem(attstarttime, city, attfrom, attto, amount));
    }

    private HotelBill convert2HotelBill(DynamicObject info) {
        Date checkInDate = info.getDate("attstartdate");
        Date checkOutDate = info.getDate("attenddate");
        String city = info.getString("attcity");
        BigDecimal taxIncludedAmount = info.getBigDecimal("atttotalamount");
        // Hotel bills from attachments carry no id; only dates, city and total amount are used for
        // matching.
        return new HotelBill(null, checkInDate, checkOutDate, city, taxIncludedAmount);
    }

}
