/*
 * Serves a custom web API for travel integration. It first checks that service, method and data
 * are present. It then switches on the method value to the invoice handler, the order/checking
 * handler or the order-change-notify handler, and returns that handler's ApiResult.
 * verifyRequiredKey must run first, because it is what stores the method the switch reads.
 */
package kd.fi.er.business.trip.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.trip.openapi.Handler.GetTripInvoiceHandler;
import kd.fi.er.business.trip.openapi.Handler.TripAINotifyHandler;
import kd.fi.er.business.trip.openapi.Handler.TripOrderAndCheckingHandler;

public class TripSyncOpenApi implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(TripSyncOpenApi.class);

    /**
     * This is set only by verifyRequiredKey, after all three keys pass. It is held on the
     * instance, so the switch depends on that call coming first.
     */
    private String method;

    private static final String INVOICE_OPENAPI_METHOD = "invoiceReceiveInvoke";

    @SuppressWarnings("deprecation")
    @Override
	public ApiResult doCustomService(Map<String, Object> params) {
        // A non-null result means a required key is missing. It is returned unchanged, with
        // success false.
        ApiResult result = verifyRequiredKey(params);
        if (result != null) {
            return result;
        }

        try {
            switch (method) {
                case INVOICE_OPENAPI_METHOD:
                    result = new GetTripInvoiceHandler().doHandleInvoice(params);
                    break;
                // All order, checking-bill and image methods share one handler, which receives the
                // full params map.
                case "er_planebill":
                case "er_planecheckingbill":
                case "er_hotelbill":
                case "er_hotelcheckingbill":
                case "er_trainbill":
                case "er_traincheckingbill":
                case "er_vehiclebill":
                case "er_vehiclecheckingbill":
                case "er_checkingbill":
                case "er_planebill_image":
                case "er_trainbill_image":
                case "er_checkingbill_image":
                	result = new TripOrderAndCheckingHandler().doHandleOrderAndChecking(params);
                    break;
                case "er_orderchangenotify":
                    result = new TripAINotifyHandler().doHandleAINotify(params);
                    break;
                // An unknown method returns error code 500 and a message naming the method;
                // nothing is thrown.
                default:
                    result = new ApiResult();
                    result.setErrorCode("500");
                    result.setSuccess(Boolean.FALSE);
                    result.setMessage(String.format(ResManager.loadKDString("接口暂不支持该方法 %s。", "TripSyncOpenApi_01","fi-er-business", new Object[0]), method));
            }
        }catch (Exception e){
            String detail = ErExceptionServiceHelper.getStackTrace(e);
            logger.info("商旅集成,商旅信息推送同步失败,异常信息:"+detail);
            throw  e;
        }
        logger.info("商旅集成,商旅信息推送同步,返回结果:" + JSON.toJSONString(result));
        return result;
    }


    private ApiResult verifyRequiredKey(Map<String, Object> data) {
        String serviceSign = "service";
        Object service = data.get(serviceSign);
        // Keys are checked in the order service, method, data, and only the first missing key is
        // reported. A value counts as missing when it is null or its string form is empty.
        if (service == null || StringUtils.isEmpty(String.valueOf(service))) {
            return getVerifyResult(serviceSign);
        }
        String methodSign = "method";
        Object method = data.get(methodSign);
        if (method == null || StringUtils.isEmpty(String.valueOf(method))) {
            return getVerifyResult(methodSign);
        }

        String dataSign = "data";
        Object dataValue = data.get(dataSign);
        if (dataValue == null || StringUtils.isEmpty(String.valueOf(dataValue))) {
            return getVerifyResult(dataSign);
        }
        this.method = (String) method;
        return null;
    }


    private ApiResult getVerifyResult(String requiredKey) {
        // No error code is set here, unlike the result for an unsupported method.
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(
                String.format(
                        ResManager.loadKDString("商旅集成，缺少必填项:%s。", "TripSyncOpenApi_0","fi-er-business", new Object[0]),
                        requiredKey));
        return result;
    }
}
