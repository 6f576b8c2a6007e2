/*
 * Writes snapshots of expense bills to the er_datalog log entity and provides helpers that turn
 * bill headers and entry grids into JSON. The insert methods first check the configured
 * datalog.level. For supported bill types they then build a log row with user, operation, bill
 * number, entity, form and trace id, ask the matching ErDataLogHandle for the bill's JSON, and
 * insert the rows through LogORM inside a ThreadService task. The stack-trace helpers format
 * exceptions as text for other log writers.
 */
package kd.fi.er.business.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.ErDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.ContractBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.LoanBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.PrePayBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.ReimburseBillDataLogHandle;
import kd.fi.er.opplugin.daily.web.datalogplugin.dataloghandle.dataloghandleimpl.TripReimburseBillDataLogHandle;

import org.apache.commons.lang3.StringUtils;

public class LogUtils {
	private static Log logger = LogFactory.getLog(LogUtils.class);
	/**
	 * Stage labels passed as opdesc. FORM_IN_BEFORE and OP_IN_AFTER are logged at any level except
	 * off; the other stages are logged only at debug.
	 */
	public static final String FORM_IN_BEFORE = "form plugin in beforeDoOperation";
	public static final String FORM_IN_AFTER = "form plugin in afterDoOperation";
	public static final String OP_IN_BEFORE = "op plugin in beforeExecuteOperationTransaction";
	public static final String OP_IN_BEGIN = "op plugin in beginOperationTransaction";
	public static final String OP_IN_END = "op plugin in endOperationTransaction";
	public static final String OP_IN_AFTER = "op plugin in afterExecuteOperationTransaction";

	/**
	 * Logs one bill. The level check works as follows: off skips everything, debug logs every
	 * stage, and any other value, null included, logs only FORM_IN_BEFORE and OP_IN_AFTER. For
	 * example, level info with opdesc OP_IN_BEGIN returns without logging.
	 */
	public static void insertDataLog(DynamicObject dataEntity, String entityId, String opkey, String opdesc,
			String formId) {
		String dataLogLevel = getDataLogLevel();
		if (StringUtils.equalsIgnoreCase(dataLogLevel, "off")) {
			return;
		}
		if (!(StringUtils.equalsIgnoreCase(dataLogLevel, "debug")
				|| StringUtils.equalsAny(opdesc, FORM_IN_BEFORE, OP_IN_AFTER))) {
			return;
		}
		// The catch covers work done on this thread, including submitting the task. It logs and
		// swallows the exception, so the calling operation continues.
		try {
			if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)
					|| ErEntityTypeUtils.isPublicReimburseBill(entityId)
					|| ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)
					|| ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)
					|| ErEntityTypeUtils.isContractBill(entityId)) {

				// User name and trace id are read here on the calling thread and captured by the
				// task, rather than being read inside the task body.
				String userName = RequestContext.get().getUserName();
				String maintraceId = TraceIdUtil.getCurrentTraceIdString();
				ThreadService.execute(() -> {
					MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_datalog");
					DynamicObject dataLog = new DynamicObject(entityType);
					dataLog.set("username", userName);
					dataLog.set("opname", opkey);
					dataLog.set("opdesc", opdesc);
					dataLog.set("billno", dataEntity.get("billno"));
					dataLog.set("billentity", entityId);
					dataLog.set("formid", formId);
					dataLog.set("traceid", maintraceId);

					ErDataLogHandle dataLogHandle = getDataLogHandle(entityId);
					if(null == dataLogHandle) return;
					JSONObject billJsonObj = dataLogHandle.getbillJsonObj(dataEntity);
					if (null != billJsonObj) {
						// largedata keeps at most the first 60 characters of the JSON, so a
						// 500-character string is cut to 60, while largedata_tag stores the full
						// text.
						dataLog.set("largedata", StringUtils.substring(billJsonObj.toString(), 0, 60));
						dataLog.set("largedata_tag", billJsonObj.toString());
					}
					ArrayList<DynamicObject> list = new ArrayList<>();
					list.add(dataLog);
					LogORM logORM = LogORM.create();
					logORM.insert(list);
				}, TaskType.ER_LOG_TASK, RequestContext.get());
			}
		} catch (Exception e) {
			logger.error("插入datalog失败", e);
		}
	}

	/**
	 * Batch form of insertDataLog with the same level check. The bill type is read from each
	 * object's own entity type, so one array may mix bill kinds, and unsupported ones are skipped.
	 * All rows are written by one insert, and nothing is inserted when no row qualifies.
	 */
	public static void insertDataLogBatch(DynamicObject[] dataEntitys, String opkey, String opdesc, String formId) {
		String dataLogLevel = getDataLogLevel();
		if (StringUtils.equalsIgnoreCase(dataLogLevel, "off")) {
			return;
		}
		if (!(StringUtils.equalsIgnoreCase(dataLogLevel, "debug")
				|| StringUtils.equalsAny(opdesc, FORM_IN_BEFORE, OP_IN_AFTER))) {
			return;
		}

		String userName = RequestContext.get().getUserName();
		String mainTraceid = TraceIdUtil.getCurrentTraceIdString();
		ThreadService.execute(() -> {
			List<DynamicObject> list = new ArrayList<>(dataEntitys.length);
			for (DynamicObject dataEntity : dataEntitys) {
				String entityId = dataEntity.getDataEntityType().getName();
				if (ErEntityTypeUtils.isTripReimburseBill(entityId)
						|| ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)
						|| ErEntityTypeUtils.isDailyReimburseBill(entityId)
						|| ErEntityTypeUtils.isPublicReimburseBill(entityId)
						|| ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)
						|| ErEntityTypeUtils.isContractBill(entityId)) {
					MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_datalog");
					DynamicObject dataLog = new DynamicObject(entityType);
					dataLog.set("username", userName);
					dataLog.set("opname", opkey);
					dataLog.set("opdesc", opdesc);
					dataLog.set("billno", dataEntity.get("billno"));
					dataLog.set("billentity", entityId);
					dataLog.set("formid", formId);
					dataLog.set("traceid", mainTraceid);
					ErDataLogHandle dataLogHandle = getDataLogHandle(entityId);
					if(null == dataLogHandle) return;
					JSONObject billJsonObj = dataLogHandle.getbillJsonObj(dataEntity);
					if (null != billJsonObj) {
						dataLog.set("largedata", StringUtils.substring(billJsonObj.toString(), 0, 60));
						dataLog.set("largedata_tag", billJsonObj.toString());
					}
					list.add(dataLog);
				}
			}
			if (list.size() > 0) {
				LogORM logORM = LogORM.create();
				logORM.insert(list);
			}
		}, TaskType.ER_LOG_TASK, RequestContext.get());
	}

	/**
	 * Picks the JSON builder by bill kind. Daily and public reimbursement share one handle, and
	 * trip and card-grid trip reimbursement share another; loan, prepay and contract bills each
	 * have their own. A new instance is created per call, and any other entity id gives null.
	 */
	public static ErDataLogHandle getDataLogHandle(String entityId) {
		if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
			return new ReimburseBillDataLogHandle();
		}
		if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
			return new TripReimburseBillDataLogHandle();
		}
		if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
			return new LoanBillDataLogHandle();
		}
		if (ErEntityTypeUtils.isPrePayBill(entityId)) {
			return new PrePayBillDataLogHandle();
		}
		if (ErEntityTypeUtils.isContractBill(entityId)) {
			return new ContractBillDataLogHandle();
		}
		return null;
	}

	/**
	 * Each field's raw value is put first, so value types that setJsonByField does not convert
	 * still appear. setJsonByField then replaces BigDecimal, reference and null values with their
	 * formatted form.
	 */
	public static JSONObject getHeadJsonObj(DynamicObject dataEntity, HashSet<String> headFields) {
		JSONObject headJsonObj = new JSONObject();
		for (String headField : headFields) {
			headJsonObj.put(headField, dataEntity.get(headField));
			setJsonByField(headJsonObj, dataEntity, headField);
		}
		return headJsonObj;
	}

	/**
	 * Builds one JSON object per row of the named entry collection, in row order, with the given
	 * fields formatted by setJsonByField. An empty collection gives an empty array.
	 */
	public static JSONArray getEntryJsonObj(DynamicObject dataEntity, String entryName, HashSet<String> entryFields) {
		JSONArray entryJsonArray = new JSONArray();
		DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(entryName);
		for (DynamicObject rowObject : entryColl) {
			JSONObject rowJsonObj = new JSONObject();
			for (String entryfield : entryFields) {
				setJsonByField(rowJsonObj, rowObject, entryfield);
			}
			entryJsonArray.add(rowJsonObj);
		}

		return entryJsonArray;
	}

	/**
	 * Two-level version: each parent row's fields are formatted first. Its sub-entry rows are then
	 * built by the single-level overload and attached under the key subEntryName, for example
	 * {amount:..., subentry:[...]}.
	 */
	public static JSONArray getEntryJsonObj(DynamicObject dataEntity, String parentEntryName,
			HashSet<String> parentEntryFields, String subEntryName, HashSet<String> subEntryFields) {
		JSONArray parentEntryJsonArray = new JSONArray();
		DynamicObjectCollection parentEntryColl = dataEntity.getDynamicObjectCollection(parentEntryName);
		for (DynamicObject parentEntry : parentEntryColl) {
			JSONObject parentJsonObj = new JSONObject();
			for (String parentEntryField : parentEntryFields) {
				setJsonByField(parentJsonObj, parentEntry, parentEntryField);
			}
			JSONArray subEntryJsonArray = LogUtils.getEntryJsonObj(parentEntry, subEntryName, subEntryFields);
			parentJsonObj.put(subEntryName, subEntryJsonArray);
			parentEntryJsonArray.add(parentJsonObj);
		}
		return parentEntryJsonArray;
	}

	/**
	 * Skips fields the object's type does not define, so one field set can be applied to rows of
	 * differing types. Numbers are written as plain strings without trailing zeros: 12.500 gives
	 * 12.5, and 100.00 gives 100 rather than 1E+2. Referenced objects are written as
	 * id:<id>,name:<name>.
	 */
	private static void setJsonByField(JSONObject jsonObj, DynamicObject dynamicObject, String field) {
		DataEntityPropertyCollection collection = dynamicObject.getDynamicObjectType().getProperties();
		if (!collection.containsKey(field)) {
			return;
		}
		Object value = dynamicObject.get(field);
		if (value instanceof BigDecimal) {
			jsonObj.put(field, ((BigDecimal) value).stripTrailingZeros().toPlainString());
		} else if (value instanceof DynamicObject) {
			jsonObj.put(field, "id:" + ((DynamicObject) value).get("id") + ",name:"
					+ ((DynamicObject) value).getString("name"));
		} else if (value == null) {
			jsonObj.put(field, null);
		} else {
			jsonObj.put(field, value);
		}

	}

	/**
	 * Writes one line per frame, each ending in CRLF; an empty array gives an empty string.
	 */
	public static String LogStackTraceStr(StackTraceElement[] stackTraces) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement stackTrace : stackTraces) {
			sb.append(stackTrace).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Puts the exception message first, then CRLF, then the frames. A null message is appended as
	 * the text null.
	 */
	public static String LogStackTraceStr(Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage());
		String logStackTraceStr = LogStackTraceStr(e.getStackTrace());
		sb.append("\r\n").append(logStackTraceStr);
		return sb.toString();
	}

	/**
	 * The insert methods compare this value with off and debug. Any other value limits logging to
	 * the two main stages.
	 */
	public static String getDataLogLevel() {
		return ErStdConfig.get("datalog.level");
	}
}
