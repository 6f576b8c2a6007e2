/*
 * Pushes the approved amount of a trip request bill to Ctrip as a budget. getInnerData loads the
 * bill named by the billId parameter, convert builds the signed request JSON, and batPushProcess
 * posts it, returning "200" on success and null otherwise. All three steps record bill number,
 * status, request and response in the shared tripSyncLogParam. Status "A" is set for a zero
 * amount, and "B" for a missing bill or an authentication failure.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractTripBudgetInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 预算落地（废弃）
 *
 */
@SdkDeprecated
public class CTripBudgetInvoke extends AbstractTripBudgetInvoke {
    private static final Log logger = LogFactory.getLog(CTripBudgetInvoke.class);
    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object getInnerData() {
        // The billId parameter must be present: a missing one throws NullPointerException on
        // toString, and a non-numeric one throws NumberFormatException.
        Long billId = Long.parseLong(getParams().get("billId").toString());
        tripSyncLogParam.setBillid(String.valueOf(billId));
        QFilter qFilter = new QFilter("id", "=", billId);
        DynamicObject info = QueryServiceHelper.queryOne("er_tripreqbill",
                "billno,approveamount,costcompany,company", new QFilter[] { qFilter });
        if (info == null) {
            // 报错 并写入日志
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(
                    String.format(ResManager.loadKDString("根据出差单ID：%s，未找到出差单数据。",
                            "AbstractTripReqBillInvoke_0", "fi-er-business"), billId));
        } else {
            // 只能先设置billno
            tripSyncLogParam.setBillno((String) info.get("billno"));
        }
        // Returns null when the bill is not found; convert passes that null through, so nothing is
        // posted.
        return info;
    }

    @Override
    protected Object convert(Object info) {
        if (info == null) {
            return null;
        }
        logger.info("商旅集成,携程预算落地接口数据同步,convert");
        DynamicObject reqBill = (DynamicObject)info;
        // 单据编号
        String billNo = reqBill.getString("billno");
        // 获取令牌
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        // Without Ctrip service info, convert returns null without setting a status, so
        // batPushProcess then returns null.
        if (corpMap == null) {
            return null;
        }
        String appSecurity = corpMap.get("appsecurity");

        // 转化信息
        JSONObject data = new JSONObject();
        JSONObject budgetInfo = new JSONObject();
        // 商品编号
        budgetInfo.put("Products", "543");
        // 预算金额
        BigDecimal amount = reqBill.getBigDecimal("approveamount");
        // A zero approved amount counts as success: status "A" plus a null payload make
        // batPushProcess return "200" without any HTTP call.
        if (BigDecimal.ZERO.compareTo(amount) == 0) {
            // 如果预算金额为0  则不进行同步操作
            tripSyncLogParam.setStatus("A");
            logger.info("商旅集成,携程预算落地接口数据同步,金额为0,不同步,视作调用成功,单据编号：{}", billNo);
            return null;
        }
        budgetInfo.put("BudgetAmount", String.valueOf(amount));
        List<JSONObject> budgetInfoList = Collections.singletonList(budgetInfo);
        data.put("BudgetInfoList", budgetInfoList);
        // 公司信息
        try {
            JSONObject auth = CorpSync.getAuthentification(reqBill.getLong("company"),reqBill.getLong("costcompany"));
            data.put("Auth", auth);
        } catch (KDBizException e) {
            /// 记录请求URL
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchAPI/Order/Ticket");
            tripSyncLogParam.setStatus("B");
            // An authentication failure for the company and cost-company pair sets status "B" and
            // is rethrown as a new KDBizException that includes the original exception text.
            throw new KDBizException(
                    new ErrorCode("doPost", String.format(
                            ResManager.loadKDString("执行请求过程中出现异常。%s", "CTripReqbillInvoke_0", "fi-er-business"), e)));
        }
        data.put("ApprovalNumber", billNo);
        // 签名
        data.put("Signature", createSign(billNo, appSecurity, budgetInfoList));
        // 操作
        data.put("ActionType", "cover");
        return data;
    }

    @Override
    protected String batPushProcess(Object object) {
        // 代表调用接口已经成功
        if( object == null){
            // A null payload means nothing was sent, and "200" is returned only if convert marked
            // the run with status "A".
            String code = null;
            if( "A".equals(tripSyncLogParam.getStatus())){
                code = "200";
            }
            return code;
        }
        String reqString = JSONObject.toJSONString(object);
        // 记录请求URL
        String url = "https://corpsz.ctrip.com/PreApproval/saveBudget";
        tripSyncLogParam.setRequestdata(object);
        tripSyncLogParam.setRequesturl(url);
        String result =  HttpServiceHelper.PostData(url, reqString);
        tripSyncLogParam.setResponsedata(result);
        // Success requires status.success to be true and status.errorCode to be 0. A null
        // response, a missing status block or any other code gives null.
        JSONObject resultObject = JSONObject.parseObject(result);
        if (resultObject != null) {
            JSONObject status = resultObject.getJSONObject("status");
            if (status != null) {
                Boolean success = status.getBoolean("success");
                Integer errorCode = status.getInteger("errorCode");
                if (Boolean.TRUE.equals(success) && errorCode != null && errorCode == 0) {
                    return "200";
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the approval number, each entry's Products and BudgetAmount, and the SHA-1 hex
     * of appSecurity, then returns the SHA-1 hex of that string. For example, bill "TR1" with one
     * entry of "543" and "1000.00" hashes "TR15431000.00" followed by the 40-character hex digest
     * of the secret.
     */
    private static String createSign(String approvalNumber, String appSecurity,
        List<JSONObject> budgetInfoList) {
        if (approvalNumber == null || appSecurity == null || budgetInfoList == null
            || budgetInfoList.size() == 0) {
            logger.error("携程预算落地，加密参数异常");
            // Any null argument or an empty list logs an error and yields an empty signature
            // instead of throwing.
            return "";
        }
        StringBuilder budgetStr = new StringBuilder();
        for (JSONObject budgetInfo : budgetInfoList) {
            budgetStr.append(budgetInfo.get("Products")).append(budgetInfo.get("BudgetAmount"));
        }
        // 明文字符串S
        String plainText = approvalNumber + budgetStr + DigestUtils.sha1Hex(appSecurity);
        // 对S进行SHA-1哈希，输出签名K
        return DigestUtils.sha1Hex(plainText);
    }
}
