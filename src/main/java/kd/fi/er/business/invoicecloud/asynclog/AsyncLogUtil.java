/*
 * Records and retries asynchronous invoice-cloud calls made by expense bill operations, stored as
 * er_invoiceasynclog entities. writeAsyncLog keeps one log per bill, replacing any earlier one in
 * a single transaction, and stores both a shortened and a full copy of the request. updateAsyncLog
 * collects failed logs of non-sync operations or workflow runs and resends each through
 * AsyncAction with its full request text. A row is marked succeeded when the response errcode is
 * "0000"; otherwise only its time, trace id and response are refreshed. Each retry pass first
 * purges old succeeded logs, but only on the first day of a month.
 */
package kd.fi.er.business.invoicecloud.asynclog;

import com.alibaba.fastjson.JSON;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.action.AsyncAction;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: 费控影像异步日志工具类
 *
 *
 */
public class AsyncLogUtil {

    /**
     * The class name is the algo key for the DataSet queries below.
     */
    private final static String ALGO = AsyncLogUtil.class.getName();
    private static final String asyncLogMetadataNumber = "er_invoiceasynclog";

    /**
     * stdReqParamStr, respStr and invoiceCloudOperEnum must not be null, since they are
     * dereferenced directly. reqStatus true is stored as "1" and false as "0".
     */
    public static void writeAsyncLog(final BillOperationInfo billOperationInfo, final Date reqTime,
            final InvoiceCloudOperEnum invoiceCloudOperEnum, final String stdReqParamStr, String respStr, final boolean reqStatus) {
        // Without bill info there is no bill id to key the log on, so nothing is written.
        if (billOperationInfo == null) {
            return;
        }
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(asyncLogMetadataNumber);
        final DynamicObject logObj = dataEntityType.createInstance();
        logObj.set("reqtime", reqTime);
        logObj.set("reqstatus", reqStatus ? "1" : "0");
        // Stores the trace id of the current request, so the log can be matched to the request
        // that wrote it.
        logObj.set("xhtraceid", RequestContext.get().getTraceId());
        logObj.set("bizobj", billOperationInfo.getBillMetadataNumber());
        logObj.set("billno", billOperationInfo.getBillNumber());
        logObj.set("billid", billOperationInfo.getBillId());
        logObj.set("billoper", billOperationInfo.getOperationId());
        logObj.set("invoiceCloudOper", invoiceCloudOperEnum.getValue());
        logObj.set("isworkflow", billOperationInfo.isWorkflow());
        // The short copy keeps 47 characters plus "...", so a 60-character request becomes 50
        // characters. param_tag keeps the full text, which updateAsyncLog later reads for the
        // retry.
        String stdReqParamStrShort = stdReqParamStr;
        if (stdReqParamStrShort.length() > 47) {
            stdReqParamStrShort = stdReqParamStrShort.substring(0, 47) + "...";
        }
        logObj.set("param", stdReqParamStrShort);
        logObj.set("param_tag", stdReqParamStr);

        // Responses over 255 characters are cut to 252 plus "...", so 300 characters become
        // exactly 255.
        if (respStr.length() > 255) {
            respStr = respStr.substring(0, 252) + "...";
        }
        logObj.set("response", respStr);
        logObj.set("org", billOperationInfo.getOrgId());
        logObj.set("icp", billOperationInfo.getIcpId());
        // 同一单据只保留一条日志：先删后存
        try (final TXHandle txHandle = TX.required()) {
            // Delete and save run in one transaction. Marking rollback before rethrowing also
            // undoes the delete, so a failed save leaves the bill's earlier log in place.
            try {
                DeleteServiceHelper.delete(asyncLogMetadataNumber, new QFilter("billid", "=", Long.valueOf(billOperationInfo.getBillId())).toArray());
                SaveServiceHelper.save(new DynamicObject[] { logObj });
            } catch (final Exception saveEx) {
                txHandle.markRollback();
                throw saveEx;
            }
        }
    }

    /**
     * desc: 清除旧的异步日志
     */
    private static void clearOldLog() {
        LocalDate localDate = LocalDate.now();
        final int dayOfMonth = localDate.getDayOfMonth();
        // The purge runs only on day 1 of the month; on any other day this returns at once.
        if (dayOfMonth != 1) {
            return;
        }

        // The cutoff is the start of the same day one month earlier, in the system time zone. For
        // example, a run on 1 March deletes logs requested before 1 February 00:00.
        localDate = localDate.minusMonths(1);
        final ZoneId zone = ZoneId.systemDefault();
        final Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
        final Date date = Date.from(instant);

        // Only succeeded logs (reqstatus "1") are purged. Failed ones stay however old, so they
        // remain retryable.
        final QFilter[] filters = { new QFilter("reqtime", "<", date), new QFilter("reqstatus", "=", "1") };
        DeleteServiceHelper.delete(asyncLogMetadataNumber, filters);
    }

    /**
     * <p>定时更新异步日志</p>
     */
    public static void updateAsyncLog() {
        final String asyncLogMetadataNumber = "er_invoiceasynclog";

        final Set<Long> logIds = new HashSet<>();

        // A log is pending when reqstatus is "0" and it came from a non-sync bill operation or a
        // workflow run.
        final QFilter[] qFilters = { new QFilter("reqstatus", "=", "0"),
                new QFilter("billoper.sync", "=", false).or("isworkflow", "=", true) };
        try (final DataSet ds = QueryServiceHelper.queryDataSet(ALGO, asyncLogMetadataNumber, "id", qFilters, null)) {
            for (final Row row : ds) {
                logIds.add(row.getLong("id"));
            }
        }
        // The counts returned by the overload are not used here.
        updateAsyncLog(logIds);
    }

    /**
     * <p>更新异步日志</p>
     * @param logIds
     */
    public static int[] updateAsyncLog(final Set<Long> logIds) {
        //清除旧的异步日志
        clearOldLog();

        final String asyncLogMetadataNumber = "er_invoiceasynclog";
        final String selectFields = "id,org,invoicecloudoper,param_tag";
        // The pending filter is applied again together with the given ids, so ids that have since
        // succeeded or no longer match are skipped.
        final QFilter[] filters = { new QFilter("reqstatus", "=", "0"),
                new QFilter("billoper.sync", "=", false).or("isworkflow", "=", true), new QFilter("id", "in", logIds) };

        final List<Object[]> allLogLst = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, asyncLogMetadataNumber, selectFields, filters, null)) {
            for (final Row row : ds) {
                // Each row becomes [id, org, invoicecloudoper, param_tag], and this array is what
                // AsyncAction receives.
                final Object[] logObj = new Object[] { row.get("id"), row.get("org"), row.get("invoicecloudoper"), row.get("param_tag") };
                allLogLst.add(logObj);
            }
        }

        // Returns null, not a pair of zero counts, when nothing matches, so callers must check for
        // null.
        if (allLogLst.isEmpty()) {
            return null;
        }

        // Every retry in this pass records the same trace id, that of the current request.
        final String traceId = RequestContext.get().getTraceId();

        final List<Object[]> successes = new ArrayList<>();
        final List<Object[]> fails = new ArrayList<>();

        for (final Object[] logObj : allLogLst) {
            final Date reqTime = new Date();
            final Object logId = logObj[0];
            try {
                // AsyncAction receives the trace id, the row array and the fails list. execute
                // returns the response text that is parsed below.
                final AsyncAction asyncAction = new AsyncAction(traceId, logObj, fails);
                final String respStr = asyncAction.execute();

                final UpdateInvoiceStatusStdResqParam stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);

                final String errCode = stdResp.getErrcode();
                // Success needs errcode exactly "0000"; a missing errcode or any other code counts
                // as a failure.
                final boolean success = StringUtils.equals(errCode, "0000");
                String responseShort = respStr;
                if (responseShort.length() > 255) {
                    responseShort = responseShort.substring(0, 252) + "...";
                }
                if (success) {
                    successes.add(new Object[] { reqTime, traceId, responseShort, logId });
                } else {
                    fails.add(new Object[] { reqTime, traceId, responseShort, logId });
                }
            } catch (final Exception ex) {
                // Any exception, including a failed parse of the response, is recorded as a
                // failure, with its text cut to 255 characters.
                String respStr = ThrowableHelper.toString(ex);
                if (respStr.length() > 255) {
                    respStr = respStr.substring(0, 252) + "...";
                }
                fails.add(new Object[] { reqTime, traceId, respStr, logId });
            }
        }

        if (!successes.isEmpty()) {
            // Successes set freqstatus to '1', which takes the row out of the pending filter. The
            // parameter order matches the arrays [reqTime, traceId, response, id].
            final String sql = "update t_er_invoiceasynclog set freqstatus='1',freqtime=?,fxhtraceid=?,fresponse=? where fid=?";
            final DBRoute route = DBRoute.of("er");
            DB.executeBatch(route, sql, successes);
        }
        if (!fails.isEmpty()) {
            // Failures keep freqstatus unchanged, so the next pass retries them; only time, trace
            // id and response are refreshed.
            final String sql = "update t_er_invoiceasynclog set freqtime=?,fxhtraceid=?,fresponse=? where fid=?";
            DB.executeBatch(DBRoute.of("er"), sql, fails);
        }
        // Returns {number of successes, number of failures}.
        return new int[] { successes.size(), fails.size() };
    }
}
