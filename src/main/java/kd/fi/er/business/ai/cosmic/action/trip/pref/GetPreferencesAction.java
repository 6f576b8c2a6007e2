/*
 * Builds the travel-preference JSON returned for the tripPrefrences action. Weights are read from
 * config first, then each source with a positive weight adds an entry: the current user's personal
 * preferences, the company text from config, and, for hotel requests, the hotel name the user
 * stayed at most in the destination city over the last 24 months. Each entry holds the preference
 * text and its weight, or is an empty object when there is no text.
 */
package kd.fi.er.business.ai.cosmic.action.trip.pref;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 【自然语言】获取差旅偏好（个人、企业、历史入住）
 */
public class GetPreferencesAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(GetPreferencesAction.class);

	// 个人偏好权重
    private double personalWeight = 0.7;
	// 企业偏好权重
    private double companyWeight = 0D;
	// 历史入住偏好权重
	private double historyWeight = 0.3;

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        logger.info("action:{},params:{}", action, params);
        Map<String, String> result = Maps.newHashMapWithExpectedSize(4);
		// 获取偏好信息
        if ("tripPrefrences".equals(action)) {
			JSONObject perf = new JSONObject();
            try {
				JSONObject tripInfo = JSONObject.parseObject(params.get("tripInfo"));
				String agentNo = params.get("agentNo");
				String personalPreferences = ErAIUtils.queryPersonalPreferences(RequestContext.get().getCurrUserId());
				// 加载权重
				loadWeight();
				if (personalWeight > 0D) {
					JSONObject jsonObject = getJsonObject(personalPreferences, personalWeight);
					perf.put("personal", jsonObject);
				}
				if (companyWeight > 0D) {
					JSONObject jsonObject = getJsonObject(ErStdConfig.get("ai.h5.perf"), companyWeight);
					perf.put("company", jsonObject);
				}
				if (historyWeight > 0D) {
					JSONObject jsonObject = getJsonObject(queryHistoryPreferences(tripInfo, agentNo), historyWeight);
					perf.put("history", jsonObject);
				}
                // With the default weights the output has personal and history entries only,
                // because company's weight is 0.
                result.put("prefrences", perf.toJSONString());
            } catch (Exception e) {
                logger.error("errorMsg", e);
                result.put("errorMsg", e.getMessage());
            }
        }
        return result;
    }

	/**
	 * 构建偏好json，偏好为空时返回空对象
	 */
	private JSONObject getJsonObject(String preferences, double weight) {
		JSONObject jsonObject = new JSONObject();
		if (StringUtils.isNotBlank(preferences)) {
			// 已设置偏好参数
			jsonObject.put("preferences", preferences);
			jsonObject.put("weight", weight);
		}
		return jsonObject;
	}

	/**
	 * 加载权重
	 */
	private void loadWeight() {
		// 权重配置：个人权重|企业权重|历史权重
		String weight = ErStdConfig.get("ai.h5.recommand.weight");
		if (StringUtils.isNotBlank(weight)) {
			String[] split = weight.split("\\|");
			// Expects exactly three parts, e.g. "0.6|0.2|0.2"; any other count leaves all three
			// weights unchanged.
			if (split.length == 3) {
				personalWeight = Double.parseDouble(split[0]);
				companyWeight = Double.parseDouble(split[1]);
				historyWeight = Double.parseDouble(split[2]);
			}
		}
	}

	private String queryHistoryPreferences(JSONObject tripInfo, String agentNo) {
		// 仅酒店查询目的地城市的历史偏好
		if (!"hotel".equals(agentNo)) {
			return null;
		}
		if (tripInfo == null) {
			return null;
		}
		Object to = tripInfo.get("to");
		if (to == null) {
			return null;
		}
		String toCity = TripCityUtil.judgeCityName(to.toString());
		if (StringUtils.isBlank(toCity)) {
			return null;
		}

		// 城市名超过100字符时不查询
		if (toCity.length() > 100) {
			return null;
		}
		// 转义%、_，避免被识别成通配符
		toCity = toCity.replace("%", "\\%").replace("_", "\\_");

		// 查询最近两年内的入住历史
		QFilter userFilter = new QFilter("sourcetravelerid", "=", RequestContext.get().getCurrUserId());
		// Prefix match: a destination of Shanghai matches cityname values starting with Shanghai,
		// and the % and _ escaped above match literally.
		QFilter cityFilter = QFilter.like("cityname", toCity + "%");
		// The cutoff is midnight in the system time zone on today's date 24 months back.
		LocalDate monthsAgo = LocalDate.now().minusMonths(24);
		Date date = Date.from(monthsAgo.atStartOfDay(ZoneId.systemDefault()).toInstant());
		QFilter dateFilter = new QFilter("checkoutdate", ">=", date);

		DynamicObjectCollection query = QueryServiceHelper.query("er_hotelcheckingbill", "checkoutdate,hotelname", new QFilter[]{
				userFilter, cityFilter, dateFilter
		});
		if (!query.isEmpty()) {
			List<HotelPreferenceService.HotelOrder> history = Lists.newArrayListWithCapacity(query.size());
			// 遍历结果集
			for (DynamicObject checkingBill : query) {
				Date checkoutdate = checkingBill.getDate("checkoutdate");
				// The checkout date is what goes into HotelOrder's checkinDate, so the decay is
				// measured from checkout.
				history.add(new HotelPreferenceService.HotelOrder(checkingBill.getString("hotelname"),
						checkoutdate.toInstant()
								.atZone(ZoneId.systemDefault())
								.toLocalDate()));
			}

			// 获取偏好列表
			HotelPreferenceService service = new HotelPreferenceService();
			List<String> preferred = service.getPreferredBrands(history);
			if (!preferred.isEmpty()) {
				logger.info("preferred:{}", preferred);
				// Only the top-scoring hotel name is returned; tied names come in hash-map
				// iteration order.
				return preferred.get(0);
			}
		}
		return null;
	}
}
