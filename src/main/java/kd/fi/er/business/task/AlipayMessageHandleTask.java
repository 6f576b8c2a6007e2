/*
 * Scheduled task that retries stored Alipay notification messages. It selects rows of
 * t_er_alipay_bizcontent that are still at status '0', belong to the consume-change or
 * voucher-change APIs, and have a failure count below the limit. Rows are taken oldest first, at
 * most 200 per run. Each row's JSON body is turned into an AlipayNotifyMessage according to its
 * API type and passed to AliPayBillingSyncService.handleAlipayNotify. The row is then either
 * marked done or has its failure count raised. Every failure raises ffailcount, so a message that
 * keeps failing drops out of the query after its tenth failed attempt.
 */
package kd.fi.er.business.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.billingpool.service.AliPayBillingSyncService;
import kd.fi.er.business.utils.ErConstants;
import kd.fi.er.common.model.alipay.AlipayEnum;
import kd.fi.er.common.model.alipay.AlipayNotifyMessage;
import kd.fi.er.common.model.alipay.ConsumeChangeModel;
import kd.fi.er.common.model.alipay.VoucherChangeModel;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

/**
 * 支付宝消息定时处理任务
 * 从 t_er_alipay_bizcontent 读取未处理成功的消息重新处理
 */
public class AlipayMessageHandleTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(AlipayMessageHandleTask.class);

    /** 单次批处理消息上限 */
    private static final int MAX_BATCH_SIZE = 200;

    /** 失败重试次数上限：ffailcount 达到此值后不再重试 */
    private static final int MAX_FAIL_COUNT = 10;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("AlipayMessageHandleTask execute start");

        // 读取待处理消息（从创建时间升序，先进先出）
        String sql = "select fid,fmsgid,fmsgapi,fbizcontent,fstatus,fcreatetime,fmodifytime,ffailcount"
                + " from t_er_alipay_bizcontent"
                + " where fstatus = '0'"
                + " and fmsgapi in ('" + AlipayEnum.CONSUMERCHANGE.getApiUrl()
                + "','" + AlipayEnum.VOUCHERCHANGE.getApiUrl() + "')"
                // 失败次数已达上限的消息不再处理
                + " and ffailcount < " + MAX_FAIL_COUNT
                + " order by fcreatetime";

        AliPayBillingSyncService syncService = AliPayBillingSyncService.getInstance();
        int processedCount = 0;

        // try-with-resources closes the DataSet even on the early return or break. The query
        // returns every matching row; the batch limit is applied only while iterating.
        try (DataSet ds = DB.queryDataSet("AlipayMessageHandleTask", ErConstants.FI_DB_ROUTE, sql)) {
            if (ds == null || ds.isEmpty()) {
                logger.info("t_er_alipay_bizcontent no pending messages");
                return;
            }

            for (Row row : ds) {
                // The limit is checked before incrementing, so exactly MAX_BATCH_SIZE rows are
                // handled. The remaining rows wait for later runs, still oldest first.
                if (processedCount >= MAX_BATCH_SIZE) {
                    logger.info("batch limit reached, processed: {}", processedCount);
                    break;
                }
                processedCount++;
                // processSingleMessage catches its own exceptions, so one bad row does not stop
                // the batch. An exception thrown by updateStatus inside that catch still reaches
                // the outer catch and ends the loop.
                processSingleMessage(row, syncService);
            }
        } catch (Exception e) {
            logger.error("AlipayMessageHandleTask execute error", e);
        } finally {
            // Runs on every path, including the early return when no rows are pending.
            syncService.clear();
            logger.info("AlipayMessageHandleTask done, processed: {}", processedCount);
        }
    }

    /**
     * 处理单条消息：解析 biz_content → handleAlipayNotify → 更新状态
     */
    private void processSingleMessage(Row row, AliPayBillingSyncService syncService) {
        Long pk = row.getLong("fid");
        try {
            String msgApi = row.getString("fmsgapi");
            String bizContent = row.getString("fbizcontent");

            // 解析消息并构建 AlipayNotifyMessage
            AlipayNotifyMessage message = parseMessage(msgApi, bizContent);
            if (message == null) {
                logger.warn("failed to parse message, pk={}, api={}", pk, msgApi);
                // An unknown API type counts as a failure and is retried until the limit is
                // reached.
                updateStatus(pk, false, row.getInteger("ffailcount"), "parse failed");
                return;
            }

            // 调用统一处理入口
            PoolResultModel rst = syncService.handleAlipayNotify(message);
            // A null result is treated as a failure with the message "unknown error".
            if (rst != null && Boolean.TRUE.equals(rst.getSuccess())) {
                updateStatus(pk, true, null, null);
            } else {
                String errorMsg = rst != null ? rst.getErrorMsg() : "unknown error";
                updateStatus(pk, false, row.getInteger("ffailcount"), errorMsg);
            }
        } catch (Exception e) {
            logger.error("processSingleMessage failed, pk={}", pk, e);
            updateStatus(pk, false, row.getInteger("ffailcount"), e.getMessage());
        }
    }

    /**
     * 根据api类型解析 biz_content → AlipayNotifyMessage
     */
    private AlipayNotifyMessage parseMessage(String msgApi, String bizContent) {
        if (AlipayEnum.CONSUMERCHANGE.getApiUrl().equals(msgApi)) {
            // A malformed body makes parseObject throw, and processSingleMessage's catch records
            // that as a failure.
            ConsumeChangeModel model = JSONObject.parseObject(bizContent, ConsumeChangeModel.class);
            return AlipayNotifyMessage.fromConsume(model);
        } else if (AlipayEnum.VOUCHERCHANGE.getApiUrl().equals(msgApi)) {
            VoucherChangeModel model = JSONObject.parseObject(bizContent, VoucherChangeModel.class);
            return AlipayNotifyMessage.fromVoucher(model);
        }
        // Reached only when the API type matches neither; the query already restricts rows to
        // these two types.
        return null;
    }

    /**
     * 更新消息处理状态
     */
    private void updateStatus(Long pk, boolean success, Integer currentFailCount, String errorMsg) {
        if (success) {
            // Success sets status '1', which removes the row from later queries, and clears the
            // remark. ffailcount is left as it was.
            DB.execute(ErConstants.FI_DB_ROUTE,
                    "update t_er_alipay_bizcontent set fstatus = '1', fremark = '' where fid = ?",
                    new Object[]{pk});
        } else {
            // A null count is treated as 0. A stored 9 becomes 10, which excludes the row from the
            // next run. The status stays '0'.
            int newFailCount = (currentFailCount == null ? 0 : currentFailCount) + 1;
            String truncatedMsg = errorMsg;
            // Longer messages are cut to their first 100 characters. A null message stays null and
            // is written as null.
            if (truncatedMsg != null && truncatedMsg.length() > 100) {
                truncatedMsg = truncatedMsg.substring(0, 100);
            }
            DB.execute(ErConstants.FI_DB_ROUTE,
                    "update t_er_alipay_bizcontent set ffailcount = ?, fremark = ? where fid = ?",
                    new Object[]{newFailCount, truncatedMsg, pk});
        }
    }
}
