/*
 * Decides whether trip booking can be offered for a trip request bill and, if so, returns web and
 * app iframe URLs for the booking chooser form. Checks run in order, and a failed check returns
 * early. Most failures return an empty map; only a bill that cannot be loaded adds an error
 * message. An enabled supplier must make the booking button visible. The bill must exist and have
 * a trip entry with a non-blank vehicle code. The company reserve control type of the user's main
 * job must allow booking. The vehicle name, bill id, root page id and client type travel to the
 * chooser in customParams.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * cosmic商旅预约action
 */
public class CosmicTripBookAction implements IGPTAction {
	private static final Log logger = LogFactory.getLog(CosmicTripBookAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> returnParams = new HashMap<>();

		String cosmicRootPageId = params.getOrDefault("ROOT_PAGE_ID", StringUtils.EMPTY);
		String billId = params.getOrDefault("billId", StringUtils.EMPTY);
		// 判断是否需要展示
		List<String> tmpList = Arrays.stream(Supplier.values()).map(Supplier::getValue).collect(Collectors.toList());
		QFilter[] qFilters = new QFilter[]{
				new QFilter("number", "in", tmpList),
				new QFilter("enable", "=", "1")
		};
		Boolean isVisible = TripCommonUtil.reqBtnIsVisible(qFilters);
		if (!isVisible) {
			return returnParams;
		}

		// 加载单据
		DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill", "applier,tripentry.vehicles");
		if (reqBill == null) {
			logger.info("cosmic商旅预订展示失败，根据单据ID：{}没有查询到单据,请重试。", billId);
			returnParams.put("errorMsg", ResManager.loadKDString("商旅预订展示失败，没有获取到单据信息，请重试。", "CosmicTripBookAction_0", "fi-er-business", new Object[0]));
			return returnParams;
		}
		DynamicObjectCollection tripEntries = reqBill.getDynamicObjectCollection("tripentry");
		if (tripEntries == null || tripEntries.isEmpty()) {
			return returnParams;
		}
		// 交通工具
		String vehicles = tripEntries.get(0).getString("vehicles");
		Optional<String> optional = Arrays.stream(vehicles.split(",")).filter(StringUtils::isNotBlank).findAny();
		if (!optional.isPresent()) {
			return returnParams;
		}
		String vehicleVal = optional.get();
		// A code other than 1, 2 or 3 leaves vehicle empty, but the flow still continues to build
		// the URL.
		String vehicle = "";
		if ("1".equals(vehicleVal)) {
			vehicle = "plane";
		} else if ("2".equals(vehicleVal)) {
			vehicle = "train";
		} else if ("3".equals(vehicleVal)) {
			vehicle = "vehicle";
		}
		// ================= 预订审批校验 =================
		Long userId = RequestContext.get().getCurrUserId();
		// The main job is the first entryentity row not marked as a part-time job. Its department
		// resolves to the company whose reserve control type applies. With no main job, the type
		// stays "0".
		DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
		String tripReverseControlType = "0";
		if (mainJobOp.isPresent()) {
			Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
			tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
		}
		// Type "0" allows booking. Type "1" allows it only when the user has an
		// er_businesswhitelist row with enble true. Any other type returns an empty map. For
		// example, type "1" with no whitelist row stops here.
		if (!StringUtils.equals(tripReverseControlType, "0") &&
				(!StringUtils.equals(tripReverseControlType, "1") ||
						!QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)}))) {
			return returnParams;
		}
		// ================= 预订审批校验 =================
		HashMap<String, Object> urlParams = new HashMap<>(16);
		// The same urlParams, including this height, feed both URL builders below.
		urlParams.put("height", 155);
		//传递参数
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put("cosmicRootPageId", cosmicRootPageId);
		//传递单据ID
		customParams.put("billId", billId);
		//传递交通工具
		customParams.put("vehicle", vehicle);
		customParams.put("clientType", params.get("clientType"));
		urlParams.put("customParams", customParams);

		// The web and app URLs both target form er_cosmictripbookchoose in app "tra", so the
		// chooser receives identical customParams on either client.
		returnParams.put("billIFrameUrl", ErAIUtils.getCosmicUrl("er_cosmictripbookchoose", "tra", "", urlParams));
		returnParams.put("appBillIFrameUrl", ErAIUtils.getCosmicAPPIframeUrl("er_cosmictripbookchoose", "tra", "", urlParams));

		return returnParams;
	}
}
