/*
 * Pulls invoice data, merges it and saves it through the parent class. For the first saved record
 * it then queues a low-frequency background task that downloads itinerary files and writes their
 * locations onto the ticket booking bill named by the billnum parameter. Electronic and ordinary
 * itinerary vouchers in the request parameters are flattened into one map from ticket number to a
 * composite order key. That map is passed with the bill number to the save step, and train
 * vouchers are handled last on the same task. The task reads the instance's params field after
 * saveInfos has returned, so that map has to stay unchanged while the task runs.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.business.trip.v2.utils.TripSyncInvoiceCommonDealUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CtripSyncInvoiceInvoke extends PullInvoke {

    private static Log logger = LogFactory.getLog(CtripSyncInvoiceInvoke.class);

    @Override
    public Object execute(Map<String,Object> map) {
        return super.execute(map);
    }

    @Override
    public Boolean businessIsContinue() {
        return Boolean.FALSE;
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {

        // 1.数据合并
        TripSyncInvoiceCommonDealUtil.mergeData((List) infos);

        // 2.保存（携程）
        List<DynamicObject> list = super.saveInfos(infos);
        // The trace id is copied into a local now so that the background task logs the id of this
        // call.
        String traceid = tripSyncLogParam.getTraceid();

        // 3.若返回的行程为空，直接返回
        if(CollectionUtils.isNotEmpty(list)){
            ThreadService.execute(new Runnable(){
                @Override
                public void run() {
                    logger.info("携程获取发票 traceid：{}",traceid);
                    // Only the first saved record is used as the checking bill, for the download,
                    // the URL save and the train vouchers alike.
                    DynamicObject checkingBill = list.get(0);

                    // 1.下载行程单
                    TripSyncInvoiceCommonDealUtil.dealInnerDownloadUrl(checkingBill, Supplier.XIECHENG.name());

                    // 2.保存URL到订票申请单中
                    Map<String, String> ticketnoAndOrderNum = new HashMap<>();

                    // 获取渠道订单号（电子行程单）
                    Object eVouchersObj = params.get("eItineraryVouchers");
                    List<JSONObject> eVouchers = null;
                    // The instanceof check covers a missing or non-list value. The elements are
                    // taken to be JSONObject without a check, so other element types fail during
                    // iteration.
                    if(eVouchersObj instanceof List){
                        eVouchers = (List<JSONObject>) eVouchersObj;
                    }
                    if(CollectionUtils.isNotEmpty(eVouchers)){
                        // Electronic vouchers are added first, so an ordinary voucher with the
                        // same ticket number overwrites the electronic entry's key.
                        getTicketnoAndOrderNum(eVouchers, ticketnoAndOrderNum, "EItineraryVoucher");
                    }
                    // 获取渠道订单号（普通行程单）
                    Object iVouchersObj = params.get("itineraryVouchers");
                    List<JSONObject> iVouchers = null;
                    if(iVouchersObj instanceof List){
                        iVouchers = (List<JSONObject>) iVouchersObj;
                    }
                    if(CollectionUtils.isNotEmpty(iVouchers)){
                        getTicketnoAndOrderNum(iVouchers, ticketnoAndOrderNum, "ItineraryVoucher");
                    }
                    // The empty default means a missing or non-string billnum ends the task right
                    // after the itinerary download, skipping the URL save and the train vouchers.
                    String billnum = "";
                    Object billNumObject = params.get("billnum");
                    if(billNumObject instanceof String){
                        billnum = (String) billNumObject;
                    }
                    if(billnum.isEmpty()){
                        return;
                    }
                    // 3.将下载路径保存到订票申请单
                    TripSyncInvoiceCommonDealUtil.saveUrlToPlaneBill(ticketnoAndOrderNum, checkingBill, billnum);

                    // 4.处理火车票发票
                    TripSyncInvoiceCommonDealUtil.processTrainVouchers((Map)params.get("eTrainVouchers"), checkingBill);
                }
            },
                    TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }

        return list;
    }

    /**
     * Builds the key orderId-passengerName-toCity-orderType for each voucher, and missing fields
     * become empty strings. For example, orderId 123, passenger A, city B and type C give
     * "123-A-B-C". When vouchers share a ticket number, only the last one's key is kept.
     */
    private void getTicketnoAndOrderNum(List<JSONObject> vouchers, Map<String, String> ticketnoAndOrderNum, String type){
        String ticketNoKey = getTicketNoKey(type);
        for (JSONObject voucher : vouchers) {
            String ticketNo = TripDataDealUtils.getValue(voucher, ticketNoKey, "", String::new);
            String orderId = TripDataDealUtils.getValue(voucher, "orderId", "", String::new);
            String passengerName = TripDataDealUtils.getValue(voucher, "passengerName", "", String::new);
            String toCity = getToCity(voucher, type);
            String orderType = getOrderType(voucher, type);
            String orderNum = orderId + "-" + passengerName + "-" + toCity + "-" + orderType;
            ticketnoAndOrderNum.put(ticketNo, orderNum);
        }
    }

    /**
     * Ordinary vouchers carry their number under ticketNo and electronic ones under eTicketNo. Any
     * other type gives an empty key, so all such vouchers collapse onto the empty ticket number.
     */
    private String getTicketNoKey(String voucherType) {
        String key = "";
        if("ItineraryVoucher".equalsIgnoreCase(voucherType)){
            key = "ticketNo";
        }else if("EItineraryVoucher".equalsIgnoreCase(voucherType)){
            key = "eTicketNo";
        }
        return key;
    }
    /**
     * Ordinary vouchers take the status from orderStatus and electronic ones from orderType, both
     * through CtripSyncInvoiceUtil.getOrderStatus. Any other type yields an empty string.
     */
    private String getOrderType(JSONObject voucher, String voucherType) {
        String orderStatus = "";
        if("ItineraryVoucher".equalsIgnoreCase(voucherType)){
            orderStatus = CtripSyncInvoiceUtil.getOrderStatus(voucher, "orderStatus");
        }else if("EItineraryVoucher".equalsIgnoreCase(voucherType)){
            orderStatus = CtripSyncInvoiceUtil.getOrderStatus(voucher, "orderType");
        }
        return orderStatus;
    }

    /**
     * Ordinary vouchers hold the arrival city directly in arriveCity. Electronic ones resolve it
     * from the to field through CtripSyncInvoiceUtil.getCity.
     */
    private String getToCity(JSONObject voucher, String voucherType) {
        String toCity = "";
        if("ItineraryVoucher".equalsIgnoreCase(voucherType)){
            toCity = TripDataDealUtils.getValue(voucher , "arriveCity", "", String::new);
        }else if("EItineraryVoucher".equalsIgnoreCase(voucherType)){
            toCity = CtripSyncInvoiceUtil.getCity(voucher, "to");
        }
        return toCity;
    }
}
