/*
 * Fetches the supplier's settlement records for one business type (HOTEL, PLANE, CAR or TRAIN) and
 * turns them into checking bill models. process either parses JSON passed in through params or
 * calls the settlement endpoint, following pages when needed. It then flattens the nested
 * settlement lists into one "data" array tagged with businessType. convert reads that shape and,
 * depending on the Ctrip_Billing_method setting, builds either one bill for the whole result or
 * one bill per settlement batch. Detail rows pass through per-type converters and extension hooks,
 * and rows that share an order number are then split by batch or merged, so each order appears
 * once with summed amounts.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.context.CtripContext;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripCarCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripHotelCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripTrainCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 携程对账单明细执行
 *
 */
@SdkDeprecated
public class CTripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {

	/**
	 * Shared static logger for conversion errors, response sizes and page counts.
	 */
	private static final Log logger = LogFactory.getLog(CTripCheckingInvoke.class);
	/**
	 * Key read from the response's Status object; only a true value there makes getCheckingOrder
	 * return the response.
	 */
	private static final String SUCCESS = "Success";

	/**
	 * No-argument constructor kept alongside the parameterised one; it only delegates to the
	 * superclass.
	 */
	@SdkDeprecated
	public CTripCheckingInvoke(){ super();
	}
	/**
	 * Passes the query parameters to the superclass; process later receives a Map holding keys
	 * such as businessType, jsondata, corpId, orationId, ordernum, beginDate, endDate,
	 * checkingbillnum and BatchNo.
	 */
	public CTripCheckingInvoke(Map<String, ? extends Object> params) {
		super(params);
	}

	/**
	 * Tags the bills and sync logs from this invoke with the XIECHENG supplier name.
	 */
	@Override
	protected String supplier() {
		return Supplier.XIECHENG.name();
	}

	/**
	 * Expects the JSONObject built by process, with a "data" array and a "businessType" string. It
	 * returns null for null input, or in single-bill mode when no detail survives conversion.
	 * Otherwise it returns a list of CheckingBillModel.
	 */
	@Override
	protected Object convert(Object value) throws TripException {
		if (value == null) {
			return null;
		}
		// The cast relies on process having produced this value; any other type throws
		// ClassCastException.
		JSONObject t = (JSONObject) value;
		// 构建单据关系模型
		CheckingBillModel billModel = new CheckingBillModel();
		//获取对账单获取参数选择项
		int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method",1);

		// Setting value 1 yields a single bill covering the whole response. Any other value groups
		// rows into one bill per batch number (see getBatchParam for how 3 differs).
		List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
		if (paramValue == 1){
			// 构建明细模型
			List<AbstractCheckingBillDetailModel> details = buildDetailModel(t);
			// 构建对账单头
			CheckingBillHeaderModel headerModel = buildHeaderModel(t, details);
			// Only this single-bill path returns null on empty details. The batch path can still
			// add bills with empty detail lists.
			if(details.size()==0){
				return null;
			}
			billModel.setCheckingBillHeaderModel(headerModel);
			billModel.setCheckingBillDetailModels(details);
			checkingBillModelList.add(billModel);
		} else {
			buildDataByBatchNo(t, checkingBillModelList, paramValue);
		}
		return checkingBillModelList;
	}

	/**
	 * Returns an empty list when "data" is absent. A missing businessType becomes "" and matches
	 * no case in finalBuildDetailModel, so the list stays empty.
	 */
	private List<AbstractCheckingBillDetailModel> buildDetailModel(JSONObject checkingBillJson) {
		JSONArray detailCheckingBill = checkingBillJson.getJSONArray("data");
		if (null == detailCheckingBill){
			return new ArrayList<>(0);
		}
		List<AbstractCheckingBillDetailModel> details = new ArrayList<>(detailCheckingBill.size());
		String businessType = checkingBillJson.getOrDefault("businessType","").toString();
		//通过对应的对账单类型来生成统一的明细模型
		finalBuildDetailModel(detailCheckingBill, businessType, details);
		return details;
	}

	/**
	 * Shared by the single-bill and per-batch paths. It appends converted rows to the caller's
	 * details list rather than returning a new one. Null array entries are skipped. Each converted
	 * model is passed with its source JSON to the matching handle*CheckingExtCovert hook before
	 * duplicate handling, so hooks see the original order numbers.
	 */
	private void finalBuildDetailModel(JSONArray detailCheckingBill, String businessType, List<AbstractCheckingBillDetailModel> details) {
		switch (businessType) {
		case "HOTEL":
			// Hotel rows are collected separately so handleRepeatHotelTicketNo can split and merge
			// them before they join the shared list.
			List<HotelCheckingBillDetailModel> hotelDetails = Lists.newArrayListWithCapacity(detailCheckingBill.size());
			try {
				// When Split_hotel_settlement is false, CTripHotelUtil.handleHotelJson rewrites
				// the array in place before any row is converted. The converters and hooks
				// therefore see its adjusted entries.
				boolean paramValue = TripSyncConfigUtil.getBoolean("Split_hotel_settlement");
				if (!paramValue){
					//携程酒店特殊处理不分润的和多日期返回情况
					CTripHotelUtil.handleHotelJson(detailCheckingBill);
				}
				for (int hotelIndex = 0; hotelIndex < detailCheckingBill.size(); hotelIndex++) {
					if (null == detailCheckingBill.get(hotelIndex)) {
						continue;
					}
					JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(hotelIndex);
					// One settlement JSON object can yield several detail models, so results are
					// added as a list.
					List<HotelCheckingBillDetailModel> datas = CTripHotelCheckingDetailConvert.convert(settlementInfoDetailObject);
					if (!CollectionUtils.isEmpty(datas)) {
						hotelDetails.addAll(datas);
						for (HotelCheckingBillDetailModel data:datas) {
							handleHotelCheckingExtCovert(data, settlementInfoDetailObject);
						}
					}
				}
				details.addAll(handleRepeatHotelTicketNo(hotelDetails));
			} catch (CloneNotSupportedException e1) {
				logger.error("商旅集成,携程结算单,HotelCheckingDetailConvert_error:", e1);
				throw new RuntimeException(e1);
			}
			break;
		case "PLANE":
			try {
				// Same flow as the hotel case, without the in-place pre-processing step.
				List<PlaneCheckingBillDetailModel> planedetails = new ArrayList<>(detailCheckingBill.size());
				for (int planeIndex = 0; planeIndex < detailCheckingBill.size(); planeIndex++) {
					if (null == detailCheckingBill.get(planeIndex)) {
						continue;
					}
					JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(planeIndex);
					List<PlaneCheckingBillDetailModel> datas = CTripPlaneCheckingDetailConvert.convert(settlementInfoDetailObject);
					if (null != datas && !datas.isEmpty()) {
						planedetails.addAll(datas);
						for (PlaneCheckingBillDetailModel data:datas) {
							handlePlaneCheckingExtCovert(data, settlementInfoDetailObject);
						}
					}
				}
				// Reassigned because handleRepeatTicketNo returns a new list that keeps only the
				// first row per final order number.
				planedetails = handleRepeatTicketNo(planedetails);
				details.addAll(planedetails);

			} catch (CloneNotSupportedException e) {
				logger.error("商旅集成,携程结算单,PlaneCheckingDetailConvert_error:", e);
				throw new RuntimeException(e);
			}
			break;
		// Car and train conversion declares no checked exception, so these cases need no try
		// block.
		case "CAR":
			List<VehicleCheckingBillDetailModel> vehicleDetails = Lists.newArrayListWithCapacity(detailCheckingBill.size());
			for (int carIndex = 0; carIndex < detailCheckingBill.size(); carIndex++) {
				if (null == detailCheckingBill.get(carIndex)) {
					continue;
				}
				JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(carIndex);
				List<VehicleCheckingBillDetailModel> datas = CTripCarCheckingDetailConvert.convert(settlementInfoDetailObject);
				if (null != datas && !datas.isEmpty()) {
					vehicleDetails.addAll(datas);
					for (VehicleCheckingBillDetailModel data:datas) {
						handleCarCheckingExtCovert(data, settlementInfoDetailObject);
					}
				}
			}
			details.addAll(handleRepeatVehicleTicketNo(vehicleDetails));
			break;
		case "TRAIN":
			List<TrainCheckingBillDetailModel> trainDetails = Lists.newArrayListWithCapacity(detailCheckingBill.size());
			for (int trainIndex = 0; trainIndex < detailCheckingBill.size(); trainIndex++) {
				if (null == detailCheckingBill.get(trainIndex)) {
					continue;
				}
				JSONObject settlementInfoDetailObject = (JSONObject) detailCheckingBill.get(trainIndex);
				List<TrainCheckingBillDetailModel> datas = CTripTrainCheckingDetailConvert.convert(settlementInfoDetailObject);
				if (null != datas && !datas.isEmpty()) {
					trainDetails.addAll(datas);
					for (TrainCheckingBillDetailModel data:datas) {
						handleTrainCheckingExtCovert(data, settlementInfoDetailObject);
					}
				}
			}
			details.addAll(handleRepeatTrainTicketNo(trainDetails));
			break;
		// Unknown business types leave details unchanged.
		default:
			break;
		}
	}

	/**
	 * First calls splitOrderByBatchno, which renames order numbers of rows that are not in the
	 * smallest batch. Rows still sharing an order number are then collapsed into the first one.
	 * For example, two rows of order 100 in the same batch with totals 50 and 30 leave one row
	 * with total 80. Null amounts count as zero in every sum.
	 */
	private static List<PlaneCheckingBillDetailModel> handleRepeatTicketNo(List<PlaneCheckingBillDetailModel> details) {
		Multimap<String, PlaneCheckingBillDetailModel> mapS2 = ArrayListMultimap.create();
		List<PlaneCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
		splitOrderByBatchno(details);
		List<String> orderNums = new ArrayList<>(details.size());
		// Grouping happens after the split, so renamed rows such as "100-5699" form their own
		// groups and are not merged back.
		details.forEach(e -> mapS2.put(e.getOrderNum(), e));
		for(PlaneCheckingBillDetailModel detail:details) {
			// Rows after the first for an order are dropped; their amounts already live in the
			// kept row. List.contains makes this quadratic in the row count.
			if (orderNums.contains(detail.getOrderNum())) {
				continue;
			}
			BigDecimal size = new BigDecimal(mapS2.get(detail.getOrderNum()).size());
			// A single row keeps its own amounts untouched, including nulls.
			if (size.longValue() > 1) {
				List<PlaneCheckingBillDetailModel> list = (List<PlaneCheckingBillDetailModel>)mapS2.get(detail.getOrderNum());
				detail.setTotalAmount(list.stream().map(e-> e.getTotalAmount() == null ? BigDecimal.ZERO : e.getTotalAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setAirportPrice(list.stream().map(e-> e.getAirportPrice() == null ? BigDecimal.ZERO : e.getAirportPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setFuelPrice(list.stream().map(e-> e.getFuelPrice() == null ? BigDecimal.ZERO : e.getFuelPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setRefundAmount(list.stream().map(e-> e.getRefundAmount() == null ? BigDecimal.ZERO : e.getRefundAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setAssuranceAmount(list.stream().map(e-> e.getAssuranceAmount() == null ? BigDecimal.ZERO : e.getAssuranceAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setServiceFee(list.stream().map(e-> e.getServiceFee() == null ? BigDecimal.ZERO : e.getServiceFee()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setOtherAmount(list.stream().map(e-> e.getOtherAmount() == null ? BigDecimal.ZERO : e.getOtherAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setTicketPrice(list.stream().map(e-> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
				detail.setEndorsementAmount(list.stream().map(e-> e.getEndorsementAmount() == null ? BigDecimal.ZERO : e.getEndorsementAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
			}
			newDetails.add(detail);
			orderNums.add(detail.getOrderNum());
		}
		return newDetails;
	}

	/**
	 * Header for the single-bill mode. The bill number is businessType followed by the first-day
	 * string of the previous month. The period always covers the whole previous month, whatever
	 * dates the request used.
	 */
	private CheckingBillHeaderModel buildHeaderModel(JSONObject checkingBillJson,
			List<AbstractCheckingBillDetailModel> details) {
		CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
		JSONArray CheckingBillArray = checkingBillJson.getJSONArray("data");
		if (null == CheckingBillArray) {
			CheckingBillArray = new JSONArray();
		}
		String businessType = checkingBillJson.getOrDefault("businessType", "").toString();
		BigDecimal totalAmount = BigDecimal.ZERO;
		// Only rows whose operation type matches the business type count toward the settlement
		// amount; see getTotalAmount.
		totalAmount = getTotalAmount(details, businessType, totalAmount);
		headerModel.setBillNo(businessType + TripCommonUtil.getLastMonthFirstDay());
		headerModel.setSettlementAmount(totalAmount);
		// Status name is set to the literal "1" here and in completeHeaderData.
		headerModel.setBillstatusname("1");
		headerModel.setPeriodStartDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(), "yyyy-MM-dd"));
		headerModel.setPeriodEndDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(), "yyyy-MM-dd"));
		headerModel.setServer(Supplier.XIECHENG.name());
		return headerModel;
	}

	/**
	 * Adds totalAmount to the sum of non-null detail totals whose operation-type key belongs to
	 * the business type: 1 and 5 for HOTEL, 2 and 4 for PLANE, 3 for CAR, 6 for TRAIN. An unknown
	 * type uses an empty list and returns the input unchanged. Example: HOTEL rows with keys 1, 5
	 * and 2 and totals 10, 20 and 30 give 30.
	 */
	private BigDecimal getTotalAmount(List<AbstractCheckingBillDetailModel> details, String businessType, BigDecimal totalAmount) {
		List<String> operationTypeList;
		switch (businessType) {
			case "HOTEL":
				operationTypeList = Arrays.asList("1","5");
				break;
			case "PLANE":
				operationTypeList = Arrays.asList("2","4");
				break;
			case "CAR":
				operationTypeList = Collections.singletonList("3");
				break;
			case "TRAIN":
				operationTypeList = Collections.singletonList("6");
				break;
            default:
                operationTypeList = new ArrayList<>();
                break;
		}
		// getOperationType() must be non-null for every detail, or the filter throws.
		List<AbstractCheckingBillDetailModel> filterData = details.stream().filter(obj -> operationTypeList.contains(obj.getOperationType().getKey())).collect(Collectors.toList());
		for (AbstractCheckingBillDetailModel filterDatum : filterData) {
			BigDecimal amount = filterDatum.getTotalAmount();
			if (amount == null) {
				continue;
			}
			totalAmount = totalAmount.add(amount);
		}
		return totalAmount;
	}

	/**
	 * When params contains jsondata, that string is parsed instead of calling the supplier, so
	 * replayed or hand-supplied responses take the same flattening path. It returns null when
	 * nothing could be fetched. Otherwise it returns the response with "data" set to every
	 * non-null inner settlement object and "businessType" added.
	 */
	@Override
	protected JSONObject process(Map params) throws TripException {
		JSONObject dataJsonObject = new JSONObject();
		JSONArray checkingArray = new JSONArray();
		String businessType = (String) params.get("businessType");
		// The isJsonData flag goes into the action-local cache only when trip_isdev is false (the
		// default), so development runs leave it unset.
		if(params.get("jsondata")!=null){
			boolean isDev = TripSyncConfigUtil.getBoolean("trip_isdev", Boolean.FALSE);
			if(!isDev){
				ActionLocalCache.get().put("isJsonData", true);
			}

			dataJsonObject = JSONObject.parseObject((String)params.get("jsondata"));
		}else {
			dataJsonObject = getCheckingOrder(params, businessType);
		}

		// A null here comes from getCheckingOrder on an unsuccessful or unparsable response, and
		// it propagates to convert, which also returns null.
		if(dataJsonObject==null){
			return dataJsonObject;
		}
		// Each type nests rows two levels deep under different keys. The loops copy the inner
		// objects into one flat array, so later steps never need the type-specific layout.
		switch (businessType) {
		case "HOTEL":
			JSONArray hotelsettlementArray = dataJsonObject.getJSONArray("LstHtlSettlement");
			if(hotelsettlementArray!=null) {
				for (int i = 0; i < hotelsettlementArray.size(); i++) {
					JSONObject hotelsettlementObjects = hotelsettlementArray.getJSONObject(i);
					if (null == hotelsettlementObjects) {
						continue;
					}
					JSONArray hotelSettlementDetail = hotelsettlementObjects.getJSONArray("LstHotelSettlementDetail") == null ? new JSONArray()
							: hotelsettlementObjects.getJSONArray("LstHotelSettlementDetail");
					JSONObject hotelSettlementObject = new JSONObject();
					// A missing inner list is treated as empty, so that outer entry contributes
					// nothing.
					for (int j = 0; j < hotelSettlementDetail.size(); j++) {
						hotelSettlementObject = hotelSettlementDetail.getJSONObject(j);
						if (null == hotelSettlementObject) {
							continue;
						}
						checkingArray.add(hotelSettlementObject);
					}
				}
			}
			break;
		case "PLANE":
			JSONArray planesettlementArray = dataJsonObject.getJSONArray("FlightOrderAccountSettlementList");
			if(planesettlementArray!=null) {
				for (int i = 0; i < planesettlementArray.size(); i++) {
					JSONObject planeSettlementObjects = planesettlementArray.getJSONObject(i);

					if (null == planeSettlementObjects) {
						continue;
					}
					JSONArray planeSettlementDetail = planeSettlementObjects.getJSONArray("OrderSettlementList");
					planeSettlementDetail = planeSettlementDetail == null ? new JSONArray() : planeSettlementDetail;
					JSONObject planeSettlementObject = new JSONObject();
					for (int j = 0; j < planeSettlementDetail.size(); j++) {
						planeSettlementObject = planeSettlementDetail.getJSONObject(j);
						if (null == planeSettlementObject) {
							continue;
						}
						checkingArray.add(planeSettlementObject);
					}
				}
			}
			break;
		case "CAR":
			JSONArray carOrderAccountSettlementList = dataJsonObject.getJSONArray("CarOrderAccountSettlementList");
			if(carOrderAccountSettlementList!=null) {
				for (int i = 0; i < carOrderAccountSettlementList.size(); i++) {
					// Unlike the other types, outer car entries are not null-checked before their
					// inner list is read.
					JSONObject carOrderSettlementObjects = carOrderAccountSettlementList.getJSONObject(i);
					JSONArray carSettlementDetailList = carOrderSettlementObjects.getJSONArray("CarSettlementDetailList");
					carSettlementDetailList = carSettlementDetailList == null ? new JSONArray() : carSettlementDetailList;
					for (int j = 0; j < carSettlementDetailList.size(); j++) {
						JSONObject carSettlementObject = carSettlementDetailList.getJSONObject(j);
						if (null == carSettlementObject) {
							continue;
						}
						checkingArray.add(carSettlementObject);

					}
				}
			}
			break;
		case "TRAIN":
			JSONArray trainOrderAccountSettlementList = dataJsonObject.getJSONArray("LstTrainSettlement");
			if(trainOrderAccountSettlementList!=null) {
				for (int i = 0; i < trainOrderAccountSettlementList.size(); i++) {
					JSONObject trainOrderSettlementObjects = trainOrderAccountSettlementList.getJSONObject(i);
					if (null == trainOrderSettlementObjects) {
						continue;
					}
					JSONArray trainSettlementDetailList = trainOrderSettlementObjects
							.getJSONArray("LstTrainSettlementDetail");
					trainSettlementDetailList = trainSettlementDetailList == null ? new JSONArray()
							: trainSettlementDetailList;
					for (int j = 0; j < trainSettlementDetailList.size(); j++) {
						JSONObject trainSettlementObject = trainSettlementDetailList.getJSONObject(j);
						if (null == trainSettlementObject) {
							continue;
						}
						checkingArray.add(trainSettlementObject);

					}
				}
			}
			break;
		default:
			break;
		}
		// Overwrites any "data" key the supplier sent. The original nested lists stay in the
		// object alongside it.
		dataJsonObject.put("data", checkingArray);
		dataJsonObject.put("businessType", businessType);
		// Logs the number of top-level keys in the response, not the number of rows.
		logger.info("商旅集成,携程结算单,返回结果:"+dataJsonObject.size());
		return dataJsonObject;
	}

	// 调用携程结算单接口获取数据
	private JSONObject getCheckingOrder(Map<String, String> params, String businessType) {
		// Builds the request body, posts it, follows extra pages when a date range or batch is
		// given, records request and response in the sync log parameter, and returns the merged
		// response only when Status.Success is true.
		JSONObject backJson;
		JSONObject postJson = new JSONObject();
		boolean isNeedPage = false;
		Long applierCompanyId = null;
		Long accountId = null;
		// An explicit corpId takes precedence. Otherwise orationId is matched against the
		// "orationid" of each company in the context's settings map, and the first match supplies
		// the company id. With neither, the id stays null.
		boolean isContains = params.containsKey("orationId");
		if(params.containsKey("corpId")){
			applierCompanyId=Long.parseLong(params.get("corpId"));
		}else if(isContains){
			CtripContext context = CtripContext.getInstance(true);
			Map<Long, Map<String, String>> corpSettingMap = context.getCorpSettingMap();
			String outOrationId = params.get("orationId");
			for (Map.Entry<Long, Map<String, String>> entry : corpSettingMap.entrySet()) {
				Map<String, String> value = entry.getValue();
				String innerOrationId = value.get("orationid");
				if (innerOrationId != null && innerOrationId.equals(outOrationId)) {
					applierCompanyId = entry.getKey();
					break;
				}
			}
		}
		// accountId is always null here, so authentication depends only on the resolved company
		// id.
		postJson.put("Auth", CorpSync.getAuthentification(applierCompanyId, accountId));
		if (null != params.get("ordernum")) {
			postJson.put("OrderID",params.get("ordernum"));
			// The order number doubles as bill id and bill number in the sync log. A batch number
			// set further down overwrites both.
			tripSyncLogParam.setBillid(params.get("ordernum"));
			tripSyncLogParam.setBillno(params.get("ordernum"));
		}
		// Dates arrive in java.util.Date#toString form, such as "Mon Jan 05 10:00:00 CST ...",
		// parsed with Locale.US so English day and month names work. They are then reformatted to
		// yyyy-MM-dd for DateFrom and DateTo.
		if(null != params.get("beginDate") && null != params.get("endDate")){//时间戳转化
			String dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),"yyyy-MM-dd");
			String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")),"EEE MMM dd HH:mm:ss zzz yyyy", Locale.US),"yyyy-MM-dd");
			postJson.put("DateFrom",dateFromStr);
			postJson.put("DateTo",dateToStr);
			// A date range can span many rows, so paging is switched on.
			isNeedPage = true;
		}
		String billId = "";
		//结算批次
		if (null!=params.get("checkingbillnum")&&!params.get("checkingbillnum").isEmpty()) {
			billId = String.valueOf(params.get("checkingbillnum"));
			postJson.put("BatchNo",params.get("checkingbillnum"));
			tripSyncLogParam.setBillid(billId);
			tripSyncLogParam.setBillno(billId);
			isNeedPage = true;
		}
		//结算批次参数值
		if (null!=params.get("BatchNo")) {
			billId = String.valueOf(params.get("BatchNo"));
			postJson.put("BatchNo",billId);
			tripSyncLogParam.setBillid(billId);
			tripSyncLogParam.setBillno(billId);
			isNeedPage = true;
		}
		//同步结算单接口

		String url = "";
        // Read with default 0 and allowed values 1 and 0. With 0, each type adds its own filter
        // field (PayType, SelType or SettlementType). With 1, only PLANE sends a filter, PayType
        // "ALL", and the other types send none.
        int scope_settlement_data = TripSyncConfigUtil.getIntValue("scope_settlement_data",0, Arrays.asList(1,0));
		// Each business type uses its own endpoint. An unknown type leaves the URL empty, and the
		// post still runs.
		switch (businessType) {
		case "HOTEL":
			url = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
            if (scope_settlement_data == 0){
                postJson.put("PayType","Y");
            }
			break;
		case "PLANE":
			url = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
            if (scope_settlement_data == 0){
                postJson.put("PayType","Y");
            }else {
                postJson.put("PayType","ALL");
            }
			break;
		case "CAR":
			url = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
            if (scope_settlement_data == 0){
                postJson.put("SelType","M");
            }
			break;
		case "TRAIN":
			url = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
            if (scope_settlement_data == 0){
                postJson.put("SettlementType","M");
            }
			break;
		default:
			break;
		}
		int pageIndex = 1;
		// Only paged queries send PageIndex and PageSize, with 500 rows per page starting at page
		// 1.
		if (isNeedPage){
			postJson.put("PageIndex",pageIndex);
			postJson.put("PageSize",500);
		}
		Map<String, Object> map = new HashMap<>(8);
		map.put("businessType", businessType);
		// Extension hook that may adjust the URL, body or map before the first request. The map
		// carries only businessType.
		handleQueryParamsExt(url, postJson, map);//拓展
		tripSyncLogParam.setRequesturl(url);
		tripSyncLogParam.setRequestdata(postJson);
		String result = HttpRetryServiceHelper.PostData(url, postJson.toJSONString());
		tripSyncLogParam.setResponsedata(result);

		// A response that is not valid JSON throws from the parser. An empty or null result yields
		// null and falls through to the failure status.
		backJson = JSONObject.parseObject(result); // 转成JSONObject
		boolean pageFailed = false;

		if (null != backJson) {//判断是否为空
			//判断是分页查询
			if (isNeedPage) {
				// TotalSize is read from the first response and used as the loop bound, so pages 2
				// up to TotalSize are requested. A missing TotalSize gives 0 and no extra
				// requests.
				int totalSize = backJson.getIntValue("TotalSize");
				logger.info("totalSize{}",totalSize);
				List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(totalSize);

				while (pageIndex < totalSize) {
					// Each extra page clones the first request body, so filters stay the same and
					// only PageIndex changes. Each page also gets its own cloned log entry.
					JSONObject newPostJson = postJson.clone();
					TripSyncLogParam syncLogParam = tripSyncLogParam.clone();

					pageIndex++;
					newPostJson.put("PageIndex",pageIndex);
					handleQueryParamsExt(url, postJson, map);
					String newResult = HttpRetryServiceHelper.PostData(url, newPostJson.toJSONString());
					JSONObject newBackJson = JSONObject.parseObject(newResult);
					syncLogParam.setResponsedata(newBackJson);
					syncLogParam.setRequestdata(newPostJson);
					syncLogParam.setRequesturl(url);
					logLists.add(syncLogParam);
					if (!isPageSuccess(newBackJson)) {
						syncLogParam.setStatus("B");
						pageFailed = true;
						break;
					}
					// Merges each later page into the first response, so result arrays are
					// concatenated and scalar fields take the last page's values.
					jsonMerge(newBackJson, backJson);
				}
				//业务日志批量存储
				TripSyncLogUtils.saveErrorLog(logLists);
			}

			JSONObject statusJson = backJson.getJSONObject("Status");
			statusJson = statusJson == null ? new JSONObject() : statusJson;
			// The Success flag is read after merging; with paging every extra page must also have
			// succeeded. A missing Status counts as failure.
			Boolean sucess = (Boolean) statusJson.getOrDefault(SUCCESS, false);
			if (sucess && !pageFailed) {
				return backJson;
			}
		}
		// Marks the shared sync log with status "B" for a null, failed or unsuccessful response
		// before returning null.
		tripSyncLogParam.setStatus("B");

		return null;
	}

	/**
	 * Same split-then-merge flow as the plane version, summing total, refund, assurance, service
	 * fee and ticket price across rows with the same final order number. Null amounts are skipped,
	 * and all-null groups give zero.
	 */
	private List<TrainCheckingBillDetailModel> handleRepeatTrainTicketNo(List<TrainCheckingBillDetailModel> details) {
		Multimap<String, TrainCheckingBillDetailModel> mapS2 = ArrayListMultimap.create();
		List<TrainCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
		splitOrderByBatchno(details);
		List<String> orderNums = new ArrayList<>(details.size());
		details.forEach(e -> mapS2.put(e.getOrderNum(), e));
		for(TrainCheckingBillDetailModel detail:details) {
			if (orderNums.contains(detail.getOrderNum())) {
				continue;
			}
			BigDecimal size = new BigDecimal(mapS2.get(detail.getOrderNum()).size());
			if (size.longValue() > 1) {
				List<TrainCheckingBillDetailModel> list = (List<TrainCheckingBillDetailModel>)mapS2.get(detail.getOrderNum());
				detail.setTotalAmount(list.stream().filter(e-> e.getTotalAmount() !=null).map(e-> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setRefundamount(list.stream().filter(e-> e.getRefundamount() !=null).map(e-> e.getRefundamount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setAssuranceAmount(list.stream().filter(e-> e.getAssuranceAmount() !=null).map(e-> e.getAssuranceAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setServiceFee(list.stream().filter(e-> e.getServiceFee() !=null).map(e-> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setTicketPrice(list.stream().map(e-> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
			}
			newDetails.add(detail);
			orderNums.add(detail.getOrderNum());
		}
		return newDetails;
	}

	/**
	 * Car variant of the split-then-merge flow. It sums total, deal amount and service fee into
	 * the first row of each order and drops the rest.
	 */
	private Collection<? extends AbstractCheckingBillDetailModel> handleRepeatVehicleTicketNo(List<VehicleCheckingBillDetailModel> details) {
		Multimap<String, VehicleCheckingBillDetailModel> mapS2 = ArrayListMultimap.create();
		splitOrderByBatchno(details);
		List<VehicleCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
		List<String> orderNums = new ArrayList<>(details.size());
		details.forEach(e -> mapS2.put(e.getOrderNum(), e));
		for(VehicleCheckingBillDetailModel detail:details) {
			if (orderNums.contains(detail.getOrderNum())) {
				continue;
			}
			BigDecimal size = new BigDecimal(mapS2.get(detail.getOrderNum()).size());
			if (size.longValue() > 1) {
				List<VehicleCheckingBillDetailModel> list = (List<VehicleCheckingBillDetailModel>)mapS2.get(detail.getOrderNum());
				detail.setTotalAmount(list.stream().filter(e-> e.getTotalAmount() !=null).map(e-> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setDealAmount(list.stream().filter(e-> e.getDealAmount() !=null).map(e-> e.getDealAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setServiceFee(list.stream().filter(e-> e.getServiceFee() !=null).map(e-> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
			}
			newDetails.add(detail);
			orderNums.add(detail.getOrderNum());
		}
		return newDetails;
	}

	/**
	 * For an order number held by several rows, the batch whose last eight characters (hyphens
	 * removed) form the smallest number is kept as the main one. Every other row gets "-" plus the
	 * last four characters of its own batch number appended. Example: batches "ACC12345678" and
	 * "ACC12345699" on order 100 leave the first as 100 and rename the second to "100-5699".
	 */
	private static void splitOrderByBatchno(List<? extends AbstractCheckingBillDetailModel> details) {
		Multimap<String, AbstractCheckingBillDetailModel> mapS1 = ArrayListMultimap.create();
		// The grouping is built once before any rename, so renaming one row does not change the
		// groups the later rows see.
		details.forEach(e -> mapS1.put(e.getOrderNum(), e));
		for(AbstractCheckingBillDetailModel detail:details) {
			Collection<AbstractCheckingBillDetailModel> checkingBillDetailModels = mapS1.get(detail.getOrderNum());
			if (checkingBillDetailModels.size() > 1) {
				//取批次号最小的为主单
				String  minBatchNo = null;
				for (AbstractCheckingBillDetailModel checkingBillDetailModel : checkingBillDetailModels){
					// getBatchno() must be non-null for any order that appears more than once.
					String batchno = checkingBillDetailModel.getBatchno().replaceAll("-", "");
					String fix = batchno.length() >= 8? batchno.substring(batchno.length()-8) : batchno;
					// The first batch becomes the starting minimum without a numeric check. Later
					// candidates are compared only if NumberUtils.isCreatable accepts them.
					if (minBatchNo == null){
						minBatchNo = fix;
						continue;
					}
					if (NumberUtils.isCreatable(fix)){
						if (NumberUtils.isCreatable(minBatchNo) && new BigDecimal(minBatchNo).compareTo(new BigDecimal(fix)) > 0){
							minBatchNo = fix;
						}
					}
				}
				String batchno = detail.getBatchno().replaceAll("-", "");
				String fix = batchno.length() >= 8? batchno.substring(batchno.length()-8) : batchno;
				// Rows whose batch suffix equals the minimum keep their order number, so two rows
				// in the main batch still share it and are merged afterwards.
				if (null != minBatchNo && !minBatchNo.equals(fix)){
					fix = batchno.length() >= 4? batchno.substring(batchno.length()-4) : batchno;
					detail.setOrderNum(detail.getOrderNum() +"-"+ fix);
				}
			}

		}
	}

	/**
	 * Hotel variant of the split-then-merge flow. It sums total, service fee, room amount and
	 * personal fee into the first row of each final order number.
	 */
	private Collection<? extends AbstractCheckingBillDetailModel> handleRepeatHotelTicketNo(List<HotelCheckingBillDetailModel> details) {
		Multimap<String, HotelCheckingBillDetailModel> mapS2 = ArrayListMultimap.create();
		List<HotelCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
		splitOrderByBatchno(details);
		List<String> orderNums = new ArrayList<>(details.size());
		details.forEach(e -> mapS2.put(e.getOrderNum(), e));
		for(HotelCheckingBillDetailModel detail:details) {
			if (orderNums.contains(detail.getOrderNum())) {
				continue;
			}
			BigDecimal size = new BigDecimal(mapS2.get(detail.getOrderNum()).size());
			if (size.longValue() > 1) {
				List<HotelCheckingBillDetailModel> list = (List<HotelCheckingBillDetailModel>)mapS2.get(detail.getOrderNum());
				detail.setTotalAmount(list.stream().filter(e-> e.getTotalAmount() !=null).map(e-> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setServiceFee(list.stream().filter(e-> e.getServiceFee() !=null).map(e-> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setRoomAmount(list.stream().filter(e-> e.getRoomAmount() !=null).map(e-> e.getRoomAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
				detail.setPersonalFee(list.stream().filter(e-> e.getPersonalFee() !=null).map(e-> e.getPersonalFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
			}
			newDetails.add(detail);
			orderNums.add(detail.getOrderNum());
		}
		return newDetails;
	}

	/**
	 * Batch mode: groups the raw rows by batch number, then builds one bill per group into the
	 * caller's list.
	 */
	private void buildDataByBatchNo(JSONObject checkingBillJson, List<CheckingBillModel> checkingBillModelList, int paramValue) {
		//批次号分组
		Map<String, JSONArray> batchNoMap = getBatchNoMap(checkingBillJson, paramValue);
		String businessType = checkingBillJson.getString("businessType");
		getHeaderDataAndDetailData(batchNoMap, checkingBillModelList, businessType);
	}


	/**
	 * The batch number sits inside a type-specific sub-object of each row. detailKey names that
	 * sub-object, and getBatchParam names the field inside it. An unknown type leaves detailKey
	 * empty, so every row lands in the "" group.
	 */
	private Map<String, JSONArray> getBatchNoMap(JSONObject checkingBillJson, int paramValue) {
		String businessType = checkingBillJson.getString("businessType");
		JSONArray checkingBillArray = checkingBillJson.getJSONArray("data");
		// The map is a plain HashMap, so the order of the produced bills does not follow the
		// response order.
		Map<String, JSONArray> batchNoMap = Maps.newHashMapWithExpectedSize(16);
		String batchParam = getBatchParam(paramValue, businessType);
		String detailKey = "";
		switch (businessType) {
			case "HOTEL":
				detailKey = "SettlementDetail";
				break;
			case "PLANE":
				detailKey = "OrderSettlementBaseInfo";
				break;
			case "CAR":
				detailKey = "SettlementBaseInfo";
				break;
			case "TRAIN":
				detailKey = "TrainSettlementDetail";
				break;
            default:
                break;
		}
		dealData(checkingBillArray, batchNoMap, batchParam, detailKey);
		return batchNoMap;
	}

	/**
	 * Setting value 3 uses SubAccCheckBatchNo for every business type. Any other non-1 value uses
	 * AccCheckBatchNo for HOTEL and PLANE, and BatchNo for CAR and TRAIN.
	 */
	private String getBatchParam(int paramValue, String businessType) {
		String batchParam = "";
		if (paramValue == 3 ){
			batchParam = "SubAccCheckBatchNo";
			return batchParam;
		}
		switch (businessType) {
			case "HOTEL":
			case "PLANE":
				batchParam = "AccCheckBatchNo";
				break;
			case "CAR":
			case "TRAIN":
				batchParam = "BatchNo";
				break;
            default:
                break;
		}
		return batchParam;
	}


	/**
	 * Rows missing the sub-object or the batch field are grouped under the empty string. That
	 * group still becomes its own bill, numbered with just the business type.
	 */
	private void dealData(JSONArray CheckingBillArray, Map<String, JSONArray> batchNoMap, String batchParam, String detailKey) {
		for (int i = 0; i < CheckingBillArray.size(); i++) {
			JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
			if (null == settlementInfoDetailObject) {
				continue;
			}
			// A missing sub-object is replaced with an empty one, so the lookup below falls back
			// to "" instead of throwing.
			JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject(detailKey);
			settlementDetailObject = settlementDetailObject == null ? new JSONObject() : settlementDetailObject;
			//批次号
			String batchNo = settlementDetailObject.getOrDefault(batchParam, "").toString();
			if (batchNoMap.containsKey(batchNo)) {
				JSONArray value = batchNoMap.get(batchNo);
				value.add(settlementInfoDetailObject);
			} else {
				JSONArray dataArray = new JSONArray();
				dataArray.add(settlementInfoDetailObject);
				batchNoMap.put(batchNo, dataArray);
			}
		}
	}


	/**
	 * Every batch group produces a bill, even one whose rows all convert to nothing. Duplicate
	 * handling runs within each group only, so the same order in two groups is not merged.
	 */
	private void getHeaderDataAndDetailData(Map<String, JSONArray> batchNoMap, List<CheckingBillModel> checkingBillModelList, String businessType) {
		if (batchNoMap.isEmpty()) {
			return;
		}
		Set<Map.Entry<String, JSONArray>> entries = batchNoMap.entrySet();
		for (Map.Entry<String, JSONArray> entry : entries) {
			List<AbstractCheckingBillDetailModel> details = Lists.newArrayListWithCapacity(16);
			CheckingBillModel billModel = new CheckingBillModel();
			// The model is added before it is filled; the same reference is completed below.
			checkingBillModelList.add(billModel);
			JSONArray value = entry.getValue();
			CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
			String batchNo = entry.getKey();
			finalBuildDetailModel(value, businessType, details);
			billModel.setCheckingBillHeaderModel(completeHeaderData(headerModel, details, batchNo, businessType));
			billModel.setCheckingBillDetailModels(details);
		}
	}

	/**
	 * Bill number is businessType followed by the batch number. The period comes from the batch
	 * number when it ends in "_" plus eight characters read as yyyyMMdd; otherwise it is the
	 * previous calendar month.
	 */
	private CheckingBillHeaderModel completeHeaderData(CheckingBillHeaderModel headerModel, List<AbstractCheckingBillDetailModel> details, String batchNo, String businessType) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		totalAmount = getTotalAmount(details, businessType, totalAmount);

		headerModel.setBillNo(businessType + batchNo);
		headerModel.setSettlementAmount(totalAmount);
		headerModel.setBillstatusname("1");
		//批次号 小于8/没有分隔符 采用上月一日-上月末日
		if (batchNo.contains("_") && batchNo.substring(batchNo.lastIndexOf("_") + 1).length() == 8){
			String date = batchNo.substring(batchNo.lastIndexOf("_") + 1);
			//批次号末尾8位日期为起始日期
			Calendar cal = Calendar .getInstance();
			// Calendar's month is zero-based, hence the minus one. Non-digit characters in the
			// suffix make parseInt throw.
			cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)), 0, 0, 0);
			headerModel.setPeriodStartDate(TripCommonUtil.strToDate(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), "yyyy-MM-dd"));
			//获取末日
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// End date is one month after the start, minus one day. For a start on the 1st, day 0
			// of the next month rolls back through Calendar's lenient handling to the last day of
			// the start month. A start on the 15th ends on the 14th of the following month.
			cal.set(Calendar.MONTH, month +1);
			cal.set(Calendar.DAY_OF_MONTH, day -1);
			headerModel.setPeriodEndDate(TripCommonUtil.strToDate(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), "yyyy-MM-dd"));
		}else {
			headerModel.setPeriodStartDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(), "yyyy-MM-dd"));
			headerModel.setPeriodEndDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(), "yyyy-MM-dd"));
		}
		headerModel.setServer(Supplier.XIECHENG.name());
		return headerModel;
	}

	private static boolean isPageSuccess(JSONObject pageJson) {
		if (pageJson == null) {
			return false;
		}
		JSONObject statusJson = pageJson.getJSONObject("Status");
		return statusJson != null && Boolean.TRUE.equals(statusJson.get(SUCCESS));
	}

	// 合并页数
	private static JSONObject jsonMerge(JSONObject source, JSONObject target) {
		if (target == null) {
			return source;
		}
		for (String key : source.keySet()) {
			Object value = source.get(key);
			if (!target.containsKey(key)) {
				target.put(key, value);
			} else {
				if (value instanceof JSONObject) {
					JSONObject valueJson = (JSONObject) value;
					JSONObject targetValue = jsonMerge(valueJson, target.getJSONObject(key));
					target.put(key, targetValue);
				} else if (value instanceof JSONArray) {
					JSONArray valueArray = (JSONArray) value;
					// Assumes target holds an array under this key whenever source does. A
					// non-array value there would fail the conversion.
					target.getJSONArray(key).addAll(valueArray);
				} else {
					target.put(key, value);
				}
			}
		}
		return target;
	}

}
