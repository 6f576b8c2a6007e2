/*
 * Pushes travel requisitions to each enabled travel service provider when a queue message arrives.
 * The message names one bill. For a trip or card-grid reimbursement bill, the consumer follows
 * bill-tracking links back to its source requisitions; for any other bill it uses the bill id
 * directly. It then collects the enabled provider numbers. For each requisition and provider it
 * checks the sync conditions, then calls the no-approval push or the approved-and-closed push in
 * CommonServiceHelper, chosen by approveType. Each provider push is caught on its own, so one
 * failing provider does not stop the others.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class SyncReqBillToTripConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(SyncReqBillToTripConsumer.class);

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        if (msgBody == null) {
            ack.discard(msgId);
            return;
        }
        logger.info("商旅集成,出差申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
        Map<String, Object> msgMap = (Map<String, Object>) msgBody;
        String billtype = (String) msgMap.get("billType");
        Long paramBillId = (Long) msgMap.get("billId");
        String operationType = (String) msgMap.get("operationType");
        String approveType = (String) msgMap.get("approveType");
        String syncStatus = (String) msgMap.get("syncStatus");
        // operationType and billType go into the action-local cache before any push, so they are
        // available from it while the pushes below run.
        ActionLocalCache localCache = ActionLocalCache.get();
        localCache.put("SyncReq.operationType", operationType);
        localCache.put("SyncReq.billType", billtype);
        Set<Long> reqBillIds = new HashSet<>();
        reqBillIds.add(paramBillId);
        String reqformid = "er_tripreqbill";
        // The default target is the requisition form. For reimbursement bills the source bills
        // come from bill tracking, and with none the message ends here. Example: a card-grid bill
        // whose tracking map is {er_tripreqbill_inter=[7,8]} yields reqformid er_tripreqbill_inter
        // and ids {7, 8}.
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(billtype)
                || ErEntityTypeUtils.isTripReimburseBill(billtype)) {
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills(billtype,
                    new Long[] { paramBillId });
            if (sourceBillMap == null || sourceBillMap.isEmpty()) {
                return;
            }
            if (ErEntityTypeUtils.isCardGridTripReimburseBill(billtype))
                reqformid = "er_tripreqbill_inter";
            reqBillIds = sourceBillMap.get(reqformid);
        }
        // This is null when the tracking map has no entry for the chosen requisition form.
        if (reqBillIds == null) {
            return;
        }
        // When the message itself names an international requisition, that form is queried using
        // the id from the message.
        if (billtype.equals("er_tripreqbill_inter"))
            reqformid = billtype;
        DynamicObject[] reqBills = QueryServiceHelper
                .query(reqformid, String.join(",", "billno", "isloan",
                        "id", "applier", "company", "org"),
                        new QFilter[] { new QFilter("id", "in", reqBillIds) })
                .toArray(new DynamicObject[0]);
        if (reqBills.length == 0) {
            logger.info("商旅集成,出差申请单同步,出差申请单不存在:" + JSON.toJSONString(msgBody));
            return;
        }
        // The provider records come from the cached er_biz_info list, filtered on enable = 1. Each
        // record is still checked for null, for the sync-status rule and for enable before its
        // number is added.
        Set<String> serverSet = new HashSet<>();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_biz_info",
                new QFilter[] { enableFilter });
        if (null == dynamicObjectMap || dynamicObjectMap.isEmpty()) {
            logger.info("商旅集成,出差申请单同步,没有启用的服务商：" + JSON.toJSONString(msgBody));
            return;
        }
        Iterator<Map.Entry<Object, DynamicObject>> iterator = dynamicObjectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            DynamicObject value = next.getValue();
            if (null == value) {
                continue;
            }
            String number = value.getString("number");
            // 中兴服务商仅在同步状态为1时同步
            if (Supplier.ZHONGXING.name().equals(number) && !"1".equals(syncStatus)) {
                continue;
            }
            // 是否启用
            if (!value.getBoolean("enable")) {
                continue;
            }

            serverSet.add(number);
        }
        if (serverSet.isEmpty()) {
            logger.info("商旅集成,出差申请单同步,没有启用的服务商");
            return;
        }
        // One map is reused for every requisition. Both keys are overwritten before each
        // checkIsNeedBill call, so it always holds the current bill's org and company.
        Map<String, Long> orgIdAndCompanyIdMap = Maps.newHashMapWithExpectedSize(2);
        for (DynamicObject reqBill : reqBills) {
            String billNo = reqBill.getString("billno");
            // When travel_loan_support_booking is unset, the value is 0 and loan requisitions are
            // skipped. Only a setting of 1 lets them through.
            int loanBook = TripSyncConfigUtil.getIntValue("travel_loan_support_booking", 0);
            if (reqBill.getBoolean("isloan") && !(loanBook == 1)) {
                logger.info("商旅集成,出差申请单同步,同步的单据为出差借款单,出差单编码:" + billNo);
                continue;
            }
            String billId = reqBill.getString("id");
            //申请人
            Long userId = reqBill.getLong("applier");
            Boolean isSync = true;//是否同步,
            // For reimbursement bills, the company on the message's own bill decides, not the
            // requisition's company. If its reqbilltoreimbursecount parameter is above 0, no
            // provider receives this requisition. The outcome depends only on paramBillId, so it
            // is the same for every requisition in the loop.
            if (ErEntityTypeUtils.isTripReimburseBill(billtype)
                    || ErEntityTypeUtils.isCardGridTripReimburseBill(billtype)) {
                DynamicObject[] reimburese = QueryServiceHelper.query(billtype, "company",
                        new QFilter[] { new QFilter("id", "in", paramBillId) }).toArray(new DynamicObject[0]);
                if (reimburese.length > 0 && reimburese[0] != null) {
                    Long companyID = ErCommonUtils.getPk(reimburese[0].get("company"));
                    int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(companyID,
                            "reqbilltoreimbursecount");
                    if (reqbilltoreimbursecount > 0) {
                        isSync = false;//不同步
                    }
                }
            }
            // 所属组织
            Long orgId = reqBill.getLong("org");
            // 所属公司
            Long companyId = reqBill.getLong("company");

            for (String server : serverSet) {
                if (ErEntityTypeUtils.isTripReimburseBill(billtype)
                        || ErEntityTypeUtils.isCardGridTripReimburseBill(billtype)) {
                    if (!isSync.booleanValue())
                        continue;
                }
                // 是否满足申请单发送条件
                orgIdAndCompanyIdMap.put("orgId", orgId);
                orgIdAndCompanyIdMap.put("companyId", companyId);
                // Org, company and bill type decide per provider whether this bill should be sent.
                // A negative answer skips only that provider.
                if (!TripCommonUtil.checkIsNeedBill(server, orgIdAndCompanyIdMap, billtype)) {
                    logger.info("当前申请单{},服务商{},申请单同步类型不符合要求", billNo, server);
                    continue;
                }
                try {
                    // Any approveType other than checkIsVip or alreadyApproved sends nothing,
                    // though the loop still runs.
                    if ("checkIsVip".equals(approveType)) {
                        // 同步免审批申请单
                        CommonServiceHelper.noApprovalPush(userId, billNo, billId, server, syncStatus);
                    } else if ("alreadyApproved".equals(approveType)) {
                        // 同步已审批及关闭的申请单
                        CommonServiceHelper.approvalAndCloseBillPush(userId, billNo, billId, server, syncStatus);
                    }

                } catch (Exception e) {
                    logger.error("商旅集成,出差申请单同步,MQ执行失败,当前服务商:" + server, e);
                }
            }
        }
        logger.info("商旅集成,出差申请单同步,MQ执行结束");
    }

}
