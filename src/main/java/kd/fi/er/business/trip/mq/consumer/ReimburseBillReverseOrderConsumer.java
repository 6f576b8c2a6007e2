/*
 * Consumes a queue message that names reimbursement bills and passes them to a write-back utility,
 * which reverses the linked orders and settlement bills. Public and daily reimbursement bills go
 * to DailyReimWriteBackOrderUtil along with the entity name. All other bills go to
 * TripReimWriteBackOrderUtil without it.
 */
package kd.fi.er.business.trip.mq.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.er.business.trip.dailybiz.DailyReimWriteBackOrderUtil;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 商旅集成,差旅报销单反写订单和结算单MQ
 */
public class ReimburseBillReverseOrderConsumer implements MessageConsumer {
	
	private final static Log logger = LogFactory.getLog(ReimburseBillReverseOrderConsumer.class);

	@Override
    @SuppressWarnings("unchecked")
	public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
		if( msgBody == null ) {
			ack.discard(msgId);
			return;
		}
		
		// A redelivered message is dropped, not processed, so a resend never runs the reversal.
		if( resend ) {
			ack.discard(msgId);
			return;
		}
		
		Map<String,Object> msg = (Map<String,Object>)msgBody;
		List<Object> billIds = (List<Object>)msg.get("billIds");
		boolean isReimburse = (boolean)msg.get("isReimburse");
		boolean isAudit = (boolean)msg.get("isAudit");
		String operateKey = (String)msg.get("operateKey");
		String entityName = (String)msg.get("entityName");
		
		if( billIds == null ) {
			ack.discard(msgId);
			return;
		}
		
		try {
			
			if( ErEntityTypeUtils.isPublicReimburseBill(entityName) || ErEntityTypeUtils.isDailyReimburseBill(entityName)) {	
				//对公报销单,日常报销单
				DailyReimWriteBackOrderUtil.reverseOrderBill(billIds,isReimburse,isAudit,operateKey,entityName);
			} else {
				// The card-grid branch and the fallback make the same call, so every entity that
				// is neither public nor daily is handled alike.
				if( ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)) {
					TripReimWriteBackOrderUtil.reverseOrderBill(billIds,isReimburse,isAudit,operateKey);
				} else {
					//其他
					TripReimWriteBackOrderUtil.reverseOrderBill(billIds,isReimburse,isAudit,operateKey);
				}
			}
			
		} catch (Exception e) {
			// The failure is logged and the message discarded without rethrowing, so this consumer
			// does not retry it.
			logger.error("商旅集成,差旅报销单反写订单和结算单,执行出错:",e);
			ack.discard(msgId);
		}
			
	}

}
