/*
 * Receives Alipay push messages, records each message id once in t_er_alipay_bizcontent, and for
 * enterprise change notifications with action ENTERPRISE_ACTIVATED stores the enterprise id on the
 * ALIQIYEMA er_biz_info record after invoking the sync-config mapping. One handler per appid is
 * cached together with the request context it was created with. Each message is processed through
 * the thread pool under a copy of that context whose trace id is the msgId.
 */
package kd.fi.er.business.task.alipay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.msg.MsgHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErConstants;

import org.apache.commons.lang3.StringUtils;

public class AlipayMsgHandle implements MsgHandler {
	private static final Log logger = LogFactory.getLog(AlipayMsgHandle.class);
	private static final String ALIPAY_COMMERCE_EC_ENTERPRISE_CHANGE_NOTIFY = "alipay.commerce.ec.enterprise.change.notify";
	/**
	 * 企业认证激活
	 */
	private static final String ENTERPRISE_ACTIVATED = "ENTERPRISE_ACTIVATED";
	/**
	 * Keyed by appid. The RequestContext from the first call for an appid is kept, and rc passed
	 * on later calls for that appid is ignored.
	 */
	private static Map<String, AlipayMsgHandle> alipayMsgHandleMap = new ConcurrentHashMap<>();
	private final RequestContext requestContext;


	private AlipayMsgHandle(RequestContext rc) {
		this.requestContext = rc;
	}

	/**
	 * Repeated calls with the same appid return the same instance.
	 */
	public static synchronized AlipayMsgHandle getInstance(String appid, final RequestContext rc) {
		return alipayMsgHandleMap.computeIfAbsent(appid, k -> new AlipayMsgHandle(rc));
	}

	@Override
	public void onMessage(String msgApi, String msgId, String bizContent) {
		logger.info("AlipayMsgHandle onMessage {},{},{}",msgApi,msgId,bizContent);
		if (StringUtils.isBlank(msgId)) {
			throw new KDBizException("AlipayMsgHandle msgId empty");
		}
		// A copy is used so that setting the per-message trace id does not change the context
		// shared by every message for this appid.
		final RequestContext rc = RequestContext.copy(requestContext);
		rc.setTraceId(msgId);
		RequestContext.set(rc);
		RequestContextThreadBinder.bind(rc);
		// The task runs with the request context bound just above.
		ThreadPools.executeOnceIncludeRequestContext("qiyema_msg_save",()->{
			// The distributed lock on msgId and the existence check together keep duplicate
			// deliveries of one message from inserting a second row.
			try (DLock dLock = DLock.create(msgId)) {
				// If the lock is not obtained within 30 seconds, the insert is skipped and
				// processing continues to the notify branch.
				if (dLock.tryLock(30*1000)) {
					String querySql = "select fmsgid from t_er_alipay_bizcontent where fmsgid = ?";
					try (DataSet ds = DB.queryDataSet("AlipayMsgHandle", ErConstants.FI_DB_ROUTE, querySql,
							new Object[]{msgId})) {
						if (null == ds || ds.isEmpty()) {
							long pk = DB.genLongId("t_er_alipay_bizcontent");
							// Status "0" and matching create and modify times mark a newly
							// recorded message.
							Object[] params = new Object[]{pk, msgId, bizContent, msgApi,"0",new Date(),new Date()};
							String insertSql = "INSERT INTO t_er_alipay_bizcontent(fid,fmsgid,fbizcontent,fmsgapi,fstatus,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?)";
							DB.execute(DBRoute.of("er"), insertSql, params);
						}
					}
				}
			} catch (Exception ex) {
				logger.error("AlipayMsgHandle onMessage error", ex);
				throw new KDBizException("AlipayMsgHandle onMessage error");
			}
			// Runs after the record step on every delivery, including repeats of a msgId that is
			// already stored.
			if (msgApi.equals(ALIPAY_COMMERCE_EC_ENTERPRISE_CHANGE_NOTIFY)){
				//企业变更通知
				JSONObject jsonObject = JSON.parseObject(bizContent);
				// Any other action, or a missing action field, ends the task with an exception.
				if (!ENTERPRISE_ACTIVATED.equals(jsonObject.getString("action"))) {
					throw new KDBizException("AlipayMsgHandle enterprise change notify error");
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("er_biz_info",
						"id,orationid",new QFilter[] {new QFilter("number","=",
								Supplier.ALIQIYEMA.getValue())});
				if (null == dynamicObject) {
					throw new KDBizException("AlipayMsgHandle ALIQIYEMA error");
				}
				dynamicObject.set("orationid", jsonObject.getString("enterprise_id"));
				// The sync call and the update share one transaction. A failure in either one
				// marks it for rollback, and the outer catch logs the error and rethrows.
				try(TXHandle txHandle= TX.required()) {
					try {
						Map<String, Object> params=new HashMap<>();
						TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), null, null, TripMappingNumber.ALIQYM_SYNCCONFIG.getCode(), params);
						SaveServiceHelper.update(dynamicObject);
					} catch (Exception e) {
						txHandle.markRollback();
						throw new KDBizException("AlipayMsgHandle enterprise change notify save error");
					}
				} catch (Exception ex) {
					logger.error("AlipayMsgHandle enterprise change notify save error", ex);
					throw new KDBizException("AlipayMsgHandle enterprise change notify save error");
				}
			}
		});


	}
}
