/*
 * Scheduled task that pulls enterprise consumption records from Alipay in windows of at most 24
 * hours and hands each record to AliPayBillingSyncService.syncByPayNo. execute first calls
 * resolveStartDate, which loads the er_biz_info row and caches the row and its offsetDays text on
 * the instance. It then walks windows from that start to the current time through fetchWindow and
 * stops at the first window whose query fails. Finally, saveLastFetchEndTime writes the end of the
 * last completed window back through the cached row. The cached fields therefore link
 * resolveStartDate to saveLastFetchEndTime, and within one run they must be set before the save.
 */
package kd.fi.er.business.task;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.domain.AlipayCommerceEcConsumeDetailBatchqueryModel;
import com.alipay.api.domain.EcConsumeInfo;
import com.alipay.api.request.AlipayCommerceEcConsumeDetailBatchqueryRequest;
import com.alipay.api.response.AlipayCommerceEcConsumeDetailBatchqueryResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.billingpool.service.AliPayBillingSyncService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.utils.alipay.AlipayClientGetter;
import kd.fi.er.business.utils.alipay.AlipayConfigUtils;
import kd.fi.er.common.model.alipay.AlipayConfigBean;
import kd.fi.er.common.model.invoice.pool.PoolResultModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 支付宝消费订单定时拉取任务
 * 按时间窗口调用 AlipayCommerceEcConsumeDetailBatchquery，分页遍历获取消费单列表并调用 syncByPayNo 消费
 * 窗口逐个处理，遇到失败即停止；最后将最后一个成功窗口的结束时间写入 reservedfield3 作为进度
 * param_biz_formid: er_biz_info param_code: reservedfield3（格式：lastEndTime|offsetDays）
 */
public class AlipayConsumeFetchTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(AlipayConsumeFetchTask.class);

    /**
     * This value is both the page size sent to the API and the test for another page: a page with
     * fewer rows than this ends the window.
     */
    private static final int PAGE_SIZE = 20;

    /** 默认偏移天数（配置缺失时使用） */
    private static final int DEFAULT_OFFSET_DAYS = 1;

    /** 单次查询最大时间范围（24 小时） */
    private static final long MAX_WINDOW_MS = TimeUnit.HOURS.toMillis(24);

    /** 时间格式（24 小时制，精确到秒） */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The progress column on er_biz_info holds either "lastEndTime" or "lastEndTime|offsetDays",
     * with the time in DATE_FORMAT.
     */
    private static final String FETCH_PROGRESS_FIELD = "reservedfield3";
    private static final String PROGRESS_SEP = "|";

    /**
     * Set by resolveStartDate and reused for the save. When no er_biz_info row matches it stays
     * null, and progress is never written.
     */
    private DynamicObject cachedBizInfo;
    /**
     * The offsetDays text read from the progress value. It is written back unchanged, so the saved
     * progress keeps the configured offset.
     */
    private String cachedOffsetDays;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("AlipayConsumeFetchTask execute start");

        AlipayConfigBean config = AlipayConfigUtils.getAlipayConfig();
        // Without an appId nothing is fetched and the stored progress is left untouched.
        if (config == null || StringUtils.isBlank(config.getAppId())) {
            logger.warn("AlipayConsumeFetchTask: alipay config is empty, skip");
            return;
        }

        // 1. 计算总时间范围：startDate（上次进度）~ endDate（当前时间）
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // The current instant is captured once, so the overall end, the loop bound and the last
        // window's end all use the same time.
        long nowMs = System.currentTimeMillis();
        String overallEndDate = sdf.format(new Date(nowMs));
        String startDate = resolveStartDate();
        logger.info("AlipayConsumeFetchTask time window: {} ~ {}", startDate, overallEndDate);

        AliPayBillingSyncService syncService = AliPayBillingSyncService.getInstance();
        // 计数：[0]=成功, [1]=跳过, [2]=失败
        int[] counts = new int[3];

        try {
            AlipayClient alipayClient = AlipayClientGetter.getInstance();

            // 2. 按 24 小时拆分时间窗口，逐窗口处理
            long windowStartMs;
            try {
                // startDate is either stored progress that already passed a strict parse, or a
                // formatted fallback, so this parse normally succeeds. On failure the run ends
                // with no query and no change to progress.
                windowStartMs = sdf.parse(startDate).getTime();
            } catch (Exception e) {
                logger.error("AlipayConsumeFetchTask parse startDate failed: {}", startDate, e);
                return;
            }

            // This stays null until a window completes; if it is still null afterwards, nothing is
            // saved.
            String lastSuccessEndDate = null; // 最后一个成功完成的窗口结束时间

            // Example: with a start 53 hours before now, the windows are 0–24h, 24–48h and a final
            // 5-hour window ending at now. If the start is at or after now, the loop does not run.
            while (windowStartMs < nowMs) {
                // The min clamps the final window so it never extends past now.
                long windowEndMs = Math.min(windowStartMs + MAX_WINDOW_MS, nowMs);
                String windowStart = sdf.format(new Date(windowStartMs));
                String windowEnd = sdf.format(new Date(windowEndMs));

                logger.info("AlipayConsumeFetchTask fetching window: {} ~ {}", windowStart, windowEnd);

                // 3. 处理当前窗口的全部分页
                boolean windowSuccess = fetchWindow(alipayClient, config, windowStart, windowEnd,
                        syncService, counts);

                // Records that fail in syncByPayNo do not fail the window; only a failed or
                // rejected query does. Progress from earlier windows is still saved.
                if (!windowSuccess) {
                    logger.warn("AlipayConsumeFetchTask window failed, stop and save progress up to: {}",
                            lastSuccessEndDate != null ? lastSuccessEndDate : startDate);
                    break;
                }

                // 该窗口所有分页已处理完毕，记录进度
                lastSuccessEndDate = windowEnd;
                // The next window starts at the previous end, so the boundary second is sent both
                // as one query's end and as the next query's start.
                windowStartMs = windowEndMs;
            }

            // 4. 保存最终进度
            if (lastSuccessEndDate != null) {
                // Only the end of the last fully completed window is saved. A later run therefore
                // restarts at the window that failed and fetches its already-synced pages again.
                saveLastFetchEndTime(lastSuccessEndDate);
            }

            // The counts accumulate across all windows of the run.
            logger.info("AlipayConsumeFetchTask done, processed={}, skipped={}, failed={}",
                    new Object[]{counts[0], counts[1], counts[2]});

        } catch (Exception e) {
            logger.error("AlipayConsumeFetchTask Exception", e);
        } finally {
            // Runs on every path, including a failed window, an early return after a bad
            // startDate, or an exception.
            syncService.clear();
        }
    }

    /**
     * 处理单个时间窗口的全部分页
     * 该方法内按分页逐页请求、逐条消费，全部完成后才返回 true
     *
     * @param alipayClient 支付宝客户端
     * @param config       支付宝配置
     * @param windowStart  窗口开始时间
     * @param windowEnd    窗口结束时间
     * @param syncService  消费同步服务
     * @param counts       计数数组，[0]=成功、[1]=跳过、[2]=失败，由本方法累加
     * @return true=窗口全部处理完毕; false=遇到失败需停止（不推进进度）
     */
    private boolean fetchWindow(AlipayClient alipayClient, AlipayConfigBean config,
                                String windowStart, String windowEnd,
                                AliPayBillingSyncService syncService,
                                int[] counts) {

        // 构建当前窗口的通用请求参数
        AlipayCommerceEcConsumeDetailBatchqueryRequest request = new AlipayCommerceEcConsumeDetailBatchqueryRequest();
        // The same request and model objects serve every page; only the page number changes
        // between requests.
        AlipayCommerceEcConsumeDetailBatchqueryModel model = new AlipayCommerceEcConsumeDetailBatchqueryModel();
        model.setAccountId(config.getEnterpriseId());
        model.setEnterpriseId(config.getEnterpriseId());
        model.setStartDate(windowStart);
        model.setEndDate(windowEnd);
        model.setPageSize(String.valueOf(PAGE_SIZE));

        // Pages are numbered from 1.
        int pageNum = 1;
        boolean hasMore = true;

        // 3. 当前窗口内分页循环，处理完所有分页再返回
        while (hasMore) {
            // 3.1 发起分页请求
            model.setPageNum(String.valueOf(pageNum));
            request.setBizModel(model);

            AlipayCommerceEcConsumeDetailBatchqueryResponse response;
            try {
                // Only AlipayApiException is caught here. Any other runtime exception escapes to
                // the outer catch in execute, which ends the run without saving any progress.
                response = alipayClient.execute(request);
            } catch (AlipayApiException e) {
                logger.error("AlipayConsumeFetchTask fetchWindow execute failed, window={} ~ {}, page={}",
                        new Object[]{windowStart, windowEnd, pageNum, e});
                return false;
            }

            // 3.2 请求失败：返回 false 让调用方停止并保持当前进度
            if (!response.isSuccess()) {
                logger.error("AlipayConsumeFetchTask batch query failed, window={} ~ {}, page={}, code={}, msg={}",
                        new Object[]{windowStart, windowEnd, pageNum, response.getCode(), response.getSubMsg()});
                return false;
            }

            // 3.3 逐条调用 syncByPayNo 进行消费
            List<EcConsumeInfo> consumeList = response.getConsumeInfoList();
            // A null list counts as an empty page, which ends the loop.
            int currentPageSize = consumeList == null ? 0 : consumeList.size();

            if (consumeList != null) {
                for (EcConsumeInfo consumeInfo : consumeList) {
                    String payNo = consumeInfo.getPayNo();
                    String employeeId = consumeInfo.getEmployeeId();

                    // A record missing payNo or employeeId is counted as skipped and never reaches
                    // the sync service.
                    if (StringUtils.isBlank(payNo) || StringUtils.isBlank(employeeId)) {
                        logger.warn("AlipayConsumeFetchTask skip: payNo or employeeId blank");
                        counts[1]++;
                        continue;
                    }

                    try {
                        PoolResultModel rst = syncService.syncByPayNo(payNo, employeeId,
                                consumeInfo.getConsumeType(), consumeInfo.getRelatedPayNo(),
                                consumeInfo.getExpenseType());
                        // Boolean.TRUE.equals treats a null success flag as failure. A null rst
                        // throws, and the catch below counts it as failed.
                        if (Boolean.TRUE.equals(rst.getSuccess())) {
                            counts[0]++;
                        } else {
                            logger.warn("AlipayConsumeFetchTask syncByPayNo failed, payNo={}, msg={}",
                                    payNo, rst.getErrorMsg());
                            counts[2]++;
                        }
                    } catch (Exception e) {
                        logger.error("AlipayConsumeFetchTask syncByPayNo exception, payNo={}", payNo, e);
                        counts[2]++;
                    }
                }
            }

            // 3.4 判断是否还有下一页：本页满 PAGE_SIZE 条则继续，否则为最后一页
            hasMore = currentPageSize >= PAGE_SIZE;
            // Example: 45 records come back as pages of 20, 20 and 5, and the page of 5 ends the
            // loop. With exactly 40 records, a third request is made and returns an empty page.
            pageNum++;
        }

        // Reaching this point means every page was queried successfully, whatever happened to
        // individual records.
        return true;
    }

    /**
     * 解析开始时间：优先读 reservedfield3 存储的上次进度，为空则回退到当前时间减偏移天数
     * reservedfield3 格式：lastEndTime 或 lastEndTime|offsetDays
     *
     * @return 格式化的开始时间字符串
     */
    private String resolveStartDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // Strict parsing rejects out-of-range fields such as month 13, so only a well-formed
        // stored time is used as the start.
        sdf.setLenient(false);

        // 从 er_biz_info 读取进度字段（格式：lastEndTime|offsetDays）
        QFilter filter = new QFilter("number", "=", Supplier.ALIQIYEMA.getValue());
        // Loads only the progress field of the er_biz_info row whose number is the
        // Supplier.ALIQIYEMA value. The row is kept for the later save.
        cachedBizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info",
                FETCH_PROGRESS_FIELD, new QFilter[]{filter});
        String progress = cachedBizInfo != null ? cachedBizInfo.getString(FETCH_PROGRESS_FIELD) : null;
        if (progress == null) {
            progress = "";
        }
        String[] parts = parseProgress(progress);
        String lastEndTime = parts[0];
        // Stored on the instance so that saveLastFetchEndTime can write the offset back.
        cachedOffsetDays = parts[1];

        // 优先使用上次拉取结束时间作为本次开始时间
        // lastEndTime 为空（如 "|offsetDays"）时走回退逻辑
        if (StringUtils.isNotBlank(lastEndTime)) {
            try {
                // The parse only validates the text; the parsed value is discarded and the stored
                // text itself is returned as the start.
                sdf.parse(lastEndTime.trim());
                logger.info("AlipayConsumeFetchTask resolveStartDate from DB: {}", lastEndTime);
                return lastEndTime;
            } catch (Exception e) {
                logger.warn("AlipayConsumeFetchTask resolveStartDate invalid format: {}, fallback to offset", lastEndTime);
            }
        }

        // fallback：当前时间 - offsetDays 到 now
        int offsetDays = DEFAULT_OFFSET_DAYS;
        // Example: "|3" has no end time and offset 3, so the start is now minus 72 hours. Values
        // such as "0", "-2" or "abc" fall back to 1 day.
        if (StringUtils.isNotBlank(cachedOffsetDays)) {
            try {
                int parsed = Integer.parseInt(cachedOffsetDays.trim());
                if (parsed > 0) {
                    offsetDays = parsed;
                } else {
                    logger.warn("AlipayConsumeFetchTask offsetDays non-positive: {}, use default", cachedOffsetDays);
                }
            } catch (NumberFormatException e) {
                logger.warn("AlipayConsumeFetchTask offsetDays invalid number: {}, use default", cachedOffsetDays);
            }
        }
        // The long literals make the product long, so large day counts do not overflow int. For
        // example, 3 days gives 259,200,000 ms.
        long offsetMs = offsetDays * 24L * 60L * 60L * 1000L;
        String fallback = sdf.format(new Date(System.currentTimeMillis() - offsetMs));
        logger.info("AlipayConsumeFetchTask resolveStartDate fallback: {} (offsetDays={})", fallback, offsetDays);
        return fallback;
    }

    /**
     * 解析进度字符串，返回 [lastEndTime, offsetDays]
     *
     * @param progress 原始进度字符串
     * @return 数组，[0]=lastEndTime（可能为空），[1]=offsetDays（可能为空）
     */
    private String[] parseProgress(String progress) {
        String[] result = new String[]{"", ""};
        // Blank input yields two empty strings, which sends resolveStartDate to the 1-day
        // fallback.
        if (StringUtils.isBlank(progress)) {
            return result;
        }
        int idx = progress.indexOf(PROGRESS_SEP);
        // Example: "T" gives ["T", ""], "T|" gives ["T", ""], and "|5" gives ["", "5"].
        if (idx < 0) {
            result[0] = progress.trim();
        } else {
            result[0] = progress.substring(0, idx).trim();
            // Guards a trailing separator, which would otherwise produce an empty offset.
            if (idx + 1 < progress.length()) {
                result[1] = progress.substring(idx + 1).trim();
            }
        }
        return result;
    }

    /**
     * 拉取成功后将结束时间写入 reservedfield3，保留 offsetDays 配置
     * 格式：endDate|offsetDays（若 offsetDays 为空则只写 endDate）
     */
    private void saveLastFetchEndTime(String endDate) {
        try {
            // Null when resolveStartDate found no matching row.
            if (cachedBizInfo == null) {
                logger.warn("AlipayConsumeFetchTask saveLastFetchEndTime: bizInfo not found, skip");
                return;
            }
            // Example: end E with offset "3" is stored as "E|3". With no offset, just "E" is
            // stored, and parseProgress reads it back the same way.
            String progress = StringUtils.isBlank(cachedOffsetDays)
                    ? endDate
                    : endDate + PROGRESS_SEP + cachedOffsetDays;
            cachedBizInfo.set(FETCH_PROGRESS_FIELD, progress);
            SaveServiceHelper.update(cachedBizInfo);
            logger.info("AlipayConsumeFetchTask saveLastFetchEndTime: {}", progress);
        } catch (Exception e) {
            // A failed save is logged and swallowed. The next run then starts from the old
            // progress and fetches those windows again.
            logger.error("AlipayConsumeFetchTask saveLastFetchEndTime failed", e);
        }
    }

}
