/*
 * Builds the single sign-on link that opens the DiDi enterprise travel page for the current
 * employee. login reads the DiDi supplier settings and passes them to getH5SignUrl. If DiDi grant
 * servers are configured, getH5SignUrl uses the grant-login endpoint, which also sends name, rank,
 * budget centre and superior; otherwise it uses the plain login endpoint. Either way it then
 * appends client id and jump-page parts derived from param's businessType and isPC. Both endpoint
 * methods sign one map with the supplier key and send an identical copy plus the sign by GET.
 * process later opens the link or shows errorMsg, so the fetch must run first.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * 滴滴企业用户端单点授权登录
 */
@SdkDeprecated
public class DiDiTripLoginInvoke extends AbstractLoginInvoke {

	private static final Log logger =  LogFactory.getLog(DiDiTripLoginInvoke.class);
	
	/**
	 * Holds the errmsg text from DiDi's last rejected call, for process to show. It is only set
	 * from a DiDi response; exceptions are shown on the view directly and leave it untouched.
	 */
	private String errorMsg;

	@Override
	public String login() {
		// The returned map supplies appkey (client id), orationid (company id) and reservedfield1
		// (signing key) to the methods below.
		Map<String, String> bizInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		String url = getH5SignUrl(bizInfoMap);
		return url;
	}

	/**
	 * 获取授权链接
	 * 
	 * @param supplierMap
	 * @return
	 */
	private String getH5SignUrl(Map<String, String> supplierMap) {
		String loginEncryptStr;
		// A non-empty server list switches to the grant-login path, which registers personnel
		// details and may start a background user sync.
		DynamicObjectCollection servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
		// 是否授权登录
		if(CollectionUtils.isNotEmpty(servers)){
			loginEncryptStr = getGrantUrl(supplierMap);
		}else{
			loginEncryptStr = getLoginEncryptStr(supplierMap);
		}
		// Null means DiDi rejected the request, and the error has already been shown on the view.
		if (loginEncryptStr == null) {
			logger.info("商旅集成,滴滴登录,获取当前用户登录地点企业H5的加密串为空.");
			return "";
		}
		StringBuilder h5UrlBuilder = new StringBuilder(loginEncryptStr);
		h5UrlBuilder.append("&client_id=").append(supplierMap.get("appkey"));
		// businessType must be present in param, or equals throws. A list or orderlist type adds
		// only this jump page; another type adds a PC one below. The three checks let a missing or
		// null isPC count as mobile instead of failing the cast.
		if (param.get("businessType").equals("orderlist") || param.get("businessType").equals("list")) {
			h5UrlBuilder.append("&jumpPage=orderlist");
		} else if (param.containsKey("isPC") && param.get("isPC") != null && (boolean) param.get("isPC")) {
			if (param.get("businessType").equals("domair")) {
				h5UrlBuilder.append("&jumpPage=tripFlight");
			} else if (param.get("businessType").equals("train")) {
				h5UrlBuilder.append("&jumpPage=tripTrain");
			} else if (param.get("businessType").equals("domhotel")) {
				h5UrlBuilder.append("&jumpPage=tripHotel ");
			} else {
				h5UrlBuilder.append("&jumpPage=trip");
			}
		}
		logger.info("商旅集成,滴滴登录,h5Url:" +  h5UrlBuilder);
		return  h5UrlBuilder.toString();
	}

	/**
	 * 通过接口获取登录加密串
	 *
	 * @param supplierMap
	 * @return java.lang.String
	 */
	protected String getLoginEncryptStr(Map<String, String> supplierMap) {
		String encrypt_str = null;
		// Any exception below is shown on the view and leaves encrypt_str null, which the caller
		// turns into an empty URL.
		try {
			String client_id = supplierMap.get("appkey");
			String company_id = supplierMap.get("orationid");
			// The token comes from a cache queried with the current time. Without it no signed
			// request can be built, so the method returns an empty string.
			String access_token = DiDiServiceUtil.getCacheToken(new Date());
			if (access_token == null) {
				logger.info("商旅集成,滴滴登录,获取token为空.");
				return "";
			}
			HashMap<String, Object> signMap = new HashMap<>();
			signMap.put("client_id", client_id);
			signMap.put("company_id", company_id);
			signMap.put("access_token", access_token);
			// PC logins use app_type 3. Mobile logins use 2 and may also get a product_type that
			// picks flight, train or hotel.
			if (param.containsKey("isPC") && param.get("isPC") != null && (boolean) param.get("isPC")) {
				signMap.put("app_type", 3);
			} else {
				signMap.put("app_type", 2);
				this.setProductType(signMap);
			}
			// 当前登录用户手机号
			String employeePhone = (String) param.get("tel");
			// Numbers stored with a dash become international form, e.g. "86-1234" becomes "+86
			// 1234".
			if (employeePhone != null && employeePhone.contains("-")) {
				employeePhone = "+" + employeePhone.replace("-", " ");
			}

			signMap.put("phone", employeePhone);
			// 当前登录用户员工工号
			String employeeNumber = param.get("number") == null ? "" : (String) param.get("number");
			signMap.put("employee_number", employeeNumber);
			// Seconds since the epoch, built once so the signed map and the sent map carry the
			// same value.
			String timestamp_temp = String.valueOf(System.currentTimeMillis() / 1000);
			signMap.put("timestamp", timestamp_temp);
			String signKey = supplierMap.get("reservedfield1");
			// 生成签名
			String h5LoginSign = DiDiServiceUtil.genSign(signMap, signKey);
			Map<String, Object> h5LoginparamMap = new HashMap<>();
			h5LoginparamMap.put("client_id", client_id);
			h5LoginparamMap.put("company_id", company_id);
			h5LoginparamMap.put("access_token", access_token);
			h5LoginparamMap.put("timestamp", timestamp_temp);
			if (param.containsKey("isPC") && param.get("isPC") != null && (boolean) param.get("isPC")) {
				h5LoginparamMap.put("app_type", 3);
			} else {
				h5LoginparamMap.put("app_type", 2);
				this.setProductType(h5LoginparamMap);
			}
			h5LoginparamMap.put("phone", employeePhone);
			h5LoginparamMap.put("employee_number", employeeNumber);
			h5LoginparamMap.put("sign", h5LoginSign);

			JSONObject result = HttpRetryServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("getLoginEncryptKey"),
					h5LoginparamMap, JSONObject.class);
			// errno 0 is success, and data holds the encrypted login string. Any other code stores
			// errmsg, notifies the user and returns null.
			if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
				HashMap<String, Object> encryptList = (HashMap<String, Object>) result.get("data");
				encrypt_str = (String) encryptList.get("encrypt_str");
			} else {
				errorMsg = (String) result.get("errmsg");
				logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
				IFormView view = (IFormView) param.get("view");
				view.showErrorNotification(result.get("errmsg") == null ? "" : result.get("errmsg").toString());
				return null;
			}
		} catch (Exception e) {
			// Exceptions reach the user through the view, not through errorMsg.
			IFormView view = (IFormView) param.get("view");
			view.showErrorNotification(e.getMessage());
		}
		return encrypt_str;
	}

	/**
	 * 滴滴前端结果解析
	 *
	 * @param loginString
	 */
	@Override
	protected void process(String loginString) {
		// The argument is the URL built by getH5SignUrl; an empty value means the fetch failed.
		IFormView formView = (IFormView) param.get("view");
		if (!StringUtils.isEmpty(loginString)) {
			formView.openUrl(loginString);
		} else {
			formView.showMessage(
					String.format(
							ResManager.loadKDString("登录滴滴企业版页面失败，原因：%s。", "DiDiTripLoginInvoke_0",
									"fi-er-business", new Object[0]),
							errorMsg));
		}
	}



	/**
	 * 获取授权链接
	 * 
	 * @param supplierMap
	 * @return
	 */
	private String getGrantUrl(Map<String, String> supplierMap) {
		// On success, the DiDi member id is also saved in the trip data mapping for the employee
		// number.
		String encrypt_str = null;
		// 保存人员信息
		List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
		try {
			String client_id = supplierMap.get("appkey");
			String company_id = supplierMap.get("orationid");
			String access_token = DiDiServiceUtil.getCacheToken(new Date());
			if (access_token == null) {
				logger.info("商旅集成,滴滴登录,获取token为空.");
				return "";
			}
			// The real name is sent only when param's name is a localised value; otherwise an
			// empty string is signed and sent.
			Object name = param.get("name");
			String realName = "";
			if(name instanceof OrmLocaleValue){
				OrmLocaleValue localeName = (OrmLocaleValue) name;
				realName = localeName.getLocaleValue();
			}

			String timestamp_temp = String.valueOf(System.currentTimeMillis() / 1000);
			// signMap and the request map must end up with the same business fields, because the
			// signature below covers signMap.
			HashMap<String, Object> signMap = Maps.newHashMapWithExpectedSize(16);
			// 获取预算中心id
			Object budgetCenterId = getBudgetCenterId();
			// 是否使用公司商旅钱包
			Integer useCompanyMoney = getUseCompanyMoney();
			signMap.put("client_id", client_id);
			signMap.put("company_id", company_id);
			signMap.put("access_token", access_token);
			if (param.containsKey("isPC") && param.get("isPC") != null && (boolean) param.get("isPC")) {
				signMap.put("app_type", 3);
			} else {
				signMap.put("app_type", 2);
				this.setProductType(signMap);
			}

			signMap.put("timestamp", timestamp_temp);
			// 当前登录用户手机号
			String employeePhone = (String) param.get("tel");
			if (employeePhone != null && employeePhone.contains("-")) {
				employeePhone = "+" + employeePhone.replace("-", " ");
			}
			signMap.put("phone", employeePhone);
			// 用户真实姓名
			signMap.put("realname", realName);

			// 获取用户费用报销标准
			List<Map<String, Object>> userChangeInfos = new ArrayList<>(1);
			// A one-entry list holding person id and company id, so the lookup returns a map keyed
			// by that person id.
			Map<String, Object> userChangeInfo = new HashMap<>(2);
			// 此id为人员id
			userChangeInfo.put("id", param.get("id"));
			// The company is derived from the user's org. It selects the reimbursement level and,
			// in setUserReimburseLevel, supplies the company number prefix.
			Long companyPk = CoreBaseBillServiceHelper.initCompanyByDept(
					ErCommonUtils.getPk(param.get("org")));
			userChangeInfo.put("companyId", companyPk);
			userChangeInfos.add(userChangeInfo);
			// 获取用户费用报销标准
			Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNumberNew(userChangeInfos);

			// out_rank_id 滴滴用户的费用报销标准
			setUserReimburseLevel(param.get("id"), reimburseLevelMap, signMap, companyPk);
			// 当前登录用户员工工号
			String employeeNumber = param.get("number") == null ? "" : (String) param.get("number");

			QFilter qFilter = new QFilter("number", "=", employeeNumber);
			// The user is read from cache only to get the superior's number, which is sent only
			// when superior sync is on.
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
					"entryentity,entryentity.superior,entryentity.superior.number", new QFilter[] { qFilter });
			signMap.put("employee_number", employeeNumber);


			// 是否需要设置直接上级
			// 当"是否同步主管"为“是”时，必传此参数，值为员工的[上级主管工号]
			// 当"是否同步主管"为“否”时，不传此参数，不考虑是否有值
			int intValue = TripSyncConfigUtil.getIntValue("trip_Superior", 0, Arrays.asList(0, 1));
			if (intValue == 1) {
				signMap.put("immediate_superior_employee_number",user.get("entryentity.superior.number") == null?"":user.get("entryentity.superior.number"));
			}

			// 自动通知人员，固定传2
			signMap.put("is_remark", 2);

			// budget_center_id 预算中心ID
			if (budgetCenterId != null) {
				signMap.put("budget_center_id", budgetCenterId);
			}
			// use_company_money 是否使用公司商旅钱包
			signMap.put("use_company_money", useCompanyMoney);

			String signKey = supplierMap.get("reservedfield1");
			// 生成签名
			String h5LoginSign = DiDiServiceUtil.genSign(signMap, signKey);
			Map<String, Object> h5LoginparamMap = new HashMap<>();
			h5LoginparamMap.put("client_id", client_id);
			h5LoginparamMap.put("company_id", company_id);
			h5LoginparamMap.put("access_token", access_token);
			h5LoginparamMap.put("timestamp", timestamp_temp);
			if (param.containsKey("isPC") && param.get("isPC") != null && (boolean) param.get("isPC")) {
				h5LoginparamMap.put("app_type", 3);
			} else {
				h5LoginparamMap.put("app_type", 2);
				this.setProductType(h5LoginparamMap);
			}
			h5LoginparamMap.put("phone", employeePhone);
			h5LoginparamMap.put("employee_number", employeeNumber);
			// 自动通知人员，固定传2
			h5LoginparamMap.put("is_remark", 2);
			// 真实姓名
			h5LoginparamMap.put("realname", realName);

			if (intValue == 1) {
				h5LoginparamMap.put("immediate_superior_employee_number", user.get("entryentity.superior.number")==null?"":user.get("entryentity.superior.number"));
			}
			// 报销标准
			setUserReimburseLevel(param.get("id"), reimburseLevelMap, h5LoginparamMap, companyPk);
			// budget_center_id 预算中心ID
			if (budgetCenterId != null) {
				h5LoginparamMap.put("budget_center_id", budgetCenterId);
			}
			// use_company_money 是否使用公司商旅钱包
			h5LoginparamMap.put("use_company_money", useCompanyMoney);
			h5LoginparamMap.put("sign", h5LoginSign);

			logger.info("即将登录授权接口DIDI");
			JSONObject result = HttpRetryServiceHelper
					.doGet(ExternalConstants.DIDIURLMAP.get("grantLoginEncryptKey"), h5LoginparamMap, JSONObject.class);
			logger.info("授权接口返回数据:{}", result);

			// Three outcomes: 0 returns the login string, 50252 starts a user sync and returns
			// null, and any other code shows DiDi's message and returns null.
			Object errno = result.get("errno");
			if (Integer.parseInt(String.valueOf(errno)) == 0) {

				HashMap<String, Object> encryptList = (HashMap<String, Object>) result.get("data");
				encrypt_str = (String) encryptList.get("encrypt_str");
				// Saving the member id is secondary: a failure here is only logged and the login
				// string is still returned.
				try {
					// 保存滴滴端人员id
					TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user", Supplier.DIDI.name());
					Object outdataid = encryptList.get("member_id");
					// Without a member id, nothing is mapped and the login string is returned at
					// once.
					if (outdataid == null) {
						logger.info("滴滴单点授权URL:{}", encrypt_str);
						return encrypt_str;
					}
					// 员工工号
					TripSyncDataMappingObj.setNumber(employeeNumber);
					TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid.toString()));
					dataMappingList.add(TripSyncDataMappingObj);
					TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
				} catch (Exception e) {
					logger.error("商旅集成,滴滴授权登录,员工工号为:" + employeeNumber + "记录滴滴侧人员ID失败原因:", e);
				}
			} else if(Integer.parseInt(String.valueOf(errno)) == 50252){
				errorMsg = (String) result.get("errmsg");
				logger.info("商旅集成,滴滴登录,员工工号为:"+ employeeNumber + "登录失败原因:" + result.get("errmsg"));
				IFormView view = (IFormView) param.get("view");
				// The error flag on the form's show parameter is set on every failure path of this
				// method.
				view.getFormShowParameter().setCustomParam("error", "true");
				view.showErrorNotification(
						ResManager.loadKDString("正在同步人员，请稍后重试。", "DiDiTripLoginInvoke_1", "fi-er-business"));
				// 人员授权登录-同步用户
				ThreadService.execute(new Runnable() {
					@Override
					public void run() {
						// Uses the same employee number as the failed login to reload the user and
						// push only that user to DiDi; didi=1 is passed with the user list.
						ITripService iTripService = TripServiceFactory.getTripService("DiDiTripService");
						Map<String, Object> params = new HashMap<>(1);
						DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
								new QFilter[] { new QFilter("number", "=", employeeNumber) });
						params.put("userList", Collections.singletonList(ErCommonUtils.getPk(dynamicObject)));
						params.put("didi", 1);
						iTripService.synUserToTrip(params);
					}
				}, TaskType.ER_TRIP_TASK, RequestContext.get());
			} else {
				// Any other error code: the message is stored for process and shown at once.
				errorMsg = (String) result.get("errmsg");
				logger.info("商旅集成,滴滴登录,员工工号为:"+ employeeNumber + "登录失败原因:" + result.get("errmsg"));
				IFormView view = (IFormView) param.get("view");
				view.getFormShowParameter().setCustomParam("error", "true");
				view.showErrorNotification(result.get("errmsg") == null ? "" : result.get("errmsg").toString());
				return encrypt_str;
			}
		} catch (Exception e) {
			// Covers token, lookup, HTTP and parsing failures alike; the exception message goes to
			// the view and the method returns null.
			logger.error("授权接口失败:",e);
			IFormView view = (IFormView) param.get("view");
			view.getFormShowParameter().setCustomParam("error", "true");
			view.showErrorNotification(e.getMessage());
		}


		logger.info("滴滴单点授权URL:{}", encrypt_str);
		return encrypt_str;
	}

	/**
	 * Maps businessType to DiDi's product_type: domair 2, train 3, domhotel 1. Any other type adds
	 * no product_type. businessType must be non-null.
	 */
	private void setProductType(Map<String, Object> signMap){
		if (param.get("businessType").equals("domair")) {
			signMap.put("product_type", 2);
		} else if (param.get("businessType").equals("train")) {
			signMap.put("product_type", 3);
		} else if (param.get("businessType").equals("domhotel")) {
			signMap.put("product_type", 1);
		}
	}

	/**
	 * 设置用户费用报销标准编码
	 *
	 * @param userId 人员id
	 * @param reimburseLevelMap 员工费用报销标准Map
	 * @param userDataJsonObject 待设置的参数Map
	 * @param companyPk 公司id
	 */
	private void setUserReimburseLevel(Object userId, Map<Long, String> reimburseLevelMap,
			Map<String, Object> userDataJsonObject, Long companyPk) {
		// Reads the dtrip_personnel_rank setting. Empty or "0" means no rank is sent, so
		// out_rank_id is left out of the map.
		String dtrip_personnel_rank = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_personnel_rank");
		if (StringUtils.isEmpty(dtrip_personnel_rank)){
			return;
		}
		// userId must be a non-null value whose text parses as a long. Its level code may be
		// missing, which the cases below handle.
		String reimbursenumber = reimburseLevelMap.get(Long.parseLong(userId.toString()));
		if ("0".equals(dtrip_personnel_rank)){
			// 不同步报销标准
			return ;
		}
		// Loads the company org for its number, which prefixes the company-level codes.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,name,number", new QFilter[] { new QFilter("id", "in", companyPk) });
		// With company number C01 and level " L2 ", cases 1, 3 and 5 give "C01-L2", while 2 and 4
		// give "L2". With no level, 1 and 2 send nothing, 3 sends "C01-General-01", and 4 and 5
		// send "General-01". Other values send nothing.
		switch (dtrip_personnel_rank){
			case "1": //公司级报销标准
				if (StringUtils.isNotEmpty(reimbursenumber)){
					userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-" + reimbursenumber.trim());
				}

				break;
			case "2":// 部门报销标准

				if (StringUtils.isNotEmpty(reimbursenumber)){
					userDataJsonObject.put("out_rank_id", reimbursenumber.trim());
				}

				break;
			case "3": // 公司级报销规则
				if (StringUtils.isNotEmpty(reimbursenumber)){
					userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-" + reimbursenumber.trim());
				}else{

					userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-General-01");
				}

				break;
			case "4": //部门报销规则
				if (StringUtils.isNotEmpty(reimbursenumber)){
					userDataJsonObject.put("out_rank_id", reimbursenumber.trim());
				}else{
					userDataJsonObject.put("out_rank_id", "General-01");

				}

				break;
			case "5": //公司级报销规则-不区分公司
				if (StringUtils.isNotEmpty(reimbursenumber)){
					userDataJsonObject.put("out_rank_id", dynamicObject.getString("number") + "-" + reimbursenumber.trim());
				}else{

					userDataJsonObject.put("out_rank_id","General-01");
				}

				break;
			default:

		}
	}

	/**
	 * 是否使用公司商旅钱包
	 *
	 * @return
	 */
	private Integer getUseCompanyMoney() {
		// DiDi expects 1 or 0 rather than a boolean.
		return TripSyncConfigUtil.getBoolean("dtrip_use_company_money") ? 1 : 0;
	}

	/**
	 * 获取预算中心
	 *
	 * @return
	 */
	private Object getBudgetCenterId() {
		// Collects DiDi's org mappings as internal org id to DiDi id; the budget centre is looked
		// up in this map.
		QFilter uFilter = new QFilter("server", "=", Supplier.DIDI.name());
		uFilter.and(new QFilter("datatype", "=", "bos_org"));
		Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
		// 0 is returned rather than null when nothing is mapped, so the caller still sends
		// budget_center_id.
		if (dataOrgMappingMap.isEmpty()) {
			return 0;
		}
		// 查询当前人员部门ID
		DynamicObject userInfo = BusinessDataServiceHelper.loadSingle("bos_user",
				"id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
				new QFilter[] { new QFilter("id", "=", RequestContext.get().getCurrUserId()) });
		// The department is taken from the user in the request context, not from param.
		if (userInfo == null){
			return 0;
		}

		// Default 1 means company level. 0 and 2 use the department, and 3 uses the accounting
		// org. Any other value leaves the result null, so no budget centre is sent.
		int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
		Object budgetCenterId = null;
		// 获取当前登录人的部门ID
		Long dptId = this.getDptId(userInfo);
		logger.info("当前人员部门ID:{}", dptId);
		/*
		预算中心ID
		 0、2-取人员部门在组织映射表里面对应的预算中心；
		 1-取人员所属公司在组织映射表里面对应的预算中心；
		 3-取人员核算组织在组织映射表里面对应的预算中心；
		 */
		switch (paramValue){
			case 2:
			case 0:
				budgetCenterId = dataOrgMappingMap.get(dptId);
				break;
			case 1:
				// Resolves the company that owns the department, then looks up that company's
				// mapping.
				Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(dptId);
				logger.info("当前人员公司ID:{}", companyId);
				budgetCenterId = dataOrgMappingMap.get(companyId);
				break;
			case 3:
				//获取核算组织Id
				Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(Long.parseLong(dptId.toString()));
				logger.info("当前人员核算组织ID:{}", accountOrgId);
				budgetCenterId = dataOrgMappingMap.get(accountOrgId);
				break;
		}

		return budgetCenterId;
	}

	/**
	 * 获取人员非兼职任职的部门ID
	 *
	 * @param userInfo
	 * @return
	 */
	private Long getDptId(DynamicObject userInfo) {
		// Every entry that is not a part-time post overwrites the result, so the last such entry
		// wins: for main A, part-time B and main C, C is returned. With none, 0 is returned.
		Long dptId = 0L;
		DynamicObjectCollection entryEntity = userInfo.getDynamicObjectCollection("entryentity");
		int size = entryEntity.size();
		for (int i = 0; i < size; i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			boolean ispartjob = dynamicObject.getBoolean("ispartjob");
			if (!ispartjob) {
				dptId = ErCommonUtils.getPk(dynamicObject.get("dpt"));
			}
		}
		return dptId;
	}
}
