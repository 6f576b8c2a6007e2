/*
 * Scheduled task that scans active mailbox configurations for invoice mail candidates and then
 * moves each mailbox's pending records into the billing pool. execute reads optional userId,
 * dateFrom and dateTo parameters and scans every config through MailInvoiceService. Only after all
 * scans does it run tryConvertToPool over the same configs, including those whose scan failed.
 * Conversion works per mailbox in batches of up to 50 records with processstatus 1, using the
 * user's cost company from getCostCompanyId, and stops for a mailbox when a batch converts
 * nothing. The stop signal is checked between mailboxes and between batches.
 */
package kd.fi.er.business.mailinvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.mailinvoice.dto.MailScanRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolRequestDTO;
import kd.fi.er.common.mailinvoice.dto.MailToPoolResultDTO;

/**
 * 邮箱搜票-按户定时任务
 * <p>
 * 定时扫描日期范围内的邮件候选，扫描结束后将待处理记录转入账池。
 * <p>
 * 定时按户扫描逻辑：
 * <ol>
 *   <li>查询所有有效邮箱配置</li>
 *   <li>按传入日期范围扫描邮件候选入库</li>
 *   <li>扫描结束后逐邮箱将待处理记录连续转入账池</li>
 * </ol>
 */
public class MailInvoiceScanTask extends AbstractTask implements StopTask {

    private static final Log logger = LogFactory.getLog(MailInvoiceScanTask.class);

    /** 每批转池笔数 */
    private static final int POOL_BATCH_SIZE = 50;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("MailInvoiceScanTask started, params={}", paramMap);

        // 从定时任务参数获取配置，支持前端传入时间段范围和用户ID
        String paramUserId = getParam(paramMap, "userId");
        // Blank values become null through getParam, so an empty parameter means no filter.
        String paramDateFrom = getParam(paramMap, "dateFrom");
        String paramDateTo = getParam(paramMap, "dateTo");

        int successCount = 0;
        int failCount = 0;

        // 1. 查询所有有效邮箱配置（支持按用户过滤）
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter[] filters;
        // A userId that is not a number throws NumberFormatException here, before any mailbox is
        // scanned.
        if (paramUserId != null) {
            // 前端指定了用户ID，只扫描该用户的邮箱
            filters = new QFilter[]{statusFilter, new QFilter("userid.id", "=", Long.parseLong(paramUserId))};
        } else {
            filters = new QFilter[]{statusFilter};
        }

        DynamicObject[] emailConfigs = BusinessDataServiceHelper.load(
                "er_email_config",
                "id,userid,userid.id,emailaddress,providertype,status",
                filters);

        if (emailConfigs == null || emailConfigs.length == 0) {
            logger.info("No active email configs found, skip");
            return;
        }

        MailInvoiceService mailInvoiceService = new MailInvoiceService();

        // 2. 逐邮箱扫描候选入库
        for (DynamicObject config : emailConfigs) {
            // Checked only between mailboxes; a scan that is already running finishes first.
            if (isStop()) {
                logger.info("MailInvoiceScanTask received stop signal, terminating");
                stop();
                return;
            }

            long configId = config.getLong("id");
            String email = config.getString("emailaddress");

            try {
                MailScanRequestDTO request = new MailScanRequestDTO();
                request.setEmailConfigId(String.valueOf(configId));
                // A config without a user throws here and is counted as a failed scan, and the
                // loop goes on.
                request.setUserId(config.getDynamicObject("userid").getLong("id"));
                // 使用前端传入的时间段范围
                if (paramDateFrom != null) {
                    request.setDateFrom(paramDateFrom);
                }
                if (paramDateTo != null) {
                    request.setDateTo(paramDateTo);
                }

                // Only the number of candidates is used here.
                int found = mailInvoiceService.scanMailbox(request).size();

                successCount++;
                logger.info("Scanned email={}, found {} candidates", email, found);

            } catch (Exception e) {
                failCount++;
                logger.error("Scan failed for email={}: {}", email, e.getMessage(), e);
            }
        }

        // Conversion that follows receives all loaded configs, not just those scanned without
        // error.
        logger.info("MailInvoiceScanTask scan phase finished: success={}, fail={}, total={}",
                successCount, failCount, emailConfigs.length);

        // 3. 扫描完成后，连续循环转入账池直到全部处理完
        tryConvertToPool(emailConfigs, requestContext);
    }

    /**
     * 扫描完成后自动转入账池（连续循环直至本批全部待处理记录处理完毕）
     *
     * @param emailConfigs   刚完成扫描的邮箱配置列表
     * @param requestContext 调用链上下文
     */
    private void tryConvertToPool(DynamicObject[] emailConfigs, RequestContext requestContext) {
        try {
            // The label lets the inner batch loop jump straight to the next mailbox.
            configLoop:
            for (DynamicObject config : emailConfigs) {
                if (isStop()) {
                    logger.info("tryConvertToPool: received stop signal, skip");
                    return;
                }

                // A config without a user is skipped, so the remaining mailboxes are still
                // converted.
                DynamicObject user = config.getDynamicObject("userid");
                if (user == null) {
                    logger.info("tryConvertToPool: config id={} has no user, skip", config.getLong("id"));
                    continue;
                }
                long userId = user.getLong("id");
                String email = config.getString("emailaddress");

                try {
                    Long costCompanyId = getCostCompanyId(userId);
                    // Without a cost company, this mailbox's pending records keep status 1 for a
                    // later run.
                    if (costCompanyId == null || costCompanyId == 0L) {
                        logger.info("tryConvertToPool: 用户{}无费用承担组织, 跳过转换", userId);
                        continue;
                    }

                    // 连续循环转池：每次加载一批待处理记录，转完后再加载下一批，直到本批全部"处理失败"
                    QFilter[] pendingFilters = new QFilter[]{
                            new QFilter("userid.id", "=", userId),
                            new QFilter("emailaccount", "=", email),
                            new QFilter("processstatus", "=", "1")
                    };

                    MailInvoiceToBillingPoolService poolService = new MailInvoiceToBillingPoolService();
                    long poolSuccess;
                    // Each pass reloads from the database instead of paging, so the loop ends only
                    // if converted records leave status 1. Example: if 48 of 50 succeed and the 2
                    // failures stay pending, later passes load them with newer records until a
                    // pass converts none.
                    do {
                        if (isStop()) {
                            // Moving on to the next mailbox leads to the stop check at the top of
                            // the loop, which ends the method.
                            continue configLoop;
                        }

                        // 每次只加载最多50笔，转完后再拉下一批
                        DynamicObject[] batch = BusinessDataServiceHelper.load(
                                "er_mail_invoice_scan", "id", pendingFilters, null, POOL_BATCH_SIZE);
                        if (batch == null || batch.length == 0) {
                            continue configLoop;
                        }

                        List<Long> batchIds = new ArrayList<>(batch.length);
                        for (DynamicObject record : batch) {
                            batchIds.add(record.getLong("id"));
                        }

                        MailToPoolRequestDTO request = new MailToPoolRequestDTO();
                        request.setMailRecordIds(batchIds);
                        request.setCostCompanyId(costCompanyId);
                        request.setUserId(userId);

                        List<MailToPoolResultDTO> results = poolService.convertToPool(request);
                        poolSuccess = results.stream().filter(MailToPoolResultDTO::isSuccess).count();
                        logger.info("tryConvertToPool: email={}, userId={}, batchSize={}, poolSuccess={}",
                                email, userId, results.size(), poolSuccess);

                    } while (poolSuccess != 0); // 成功数=0表示本批全部失败（重复/校验不过），停止循环避免死循环

                    // Reached only after a pass that converted nothing, because an empty batch
                    // jumps to the next mailbox instead.
                    if (poolSuccess == 0) {
                        logger.info("tryConvertToPool: 本批全部失败, 跳过该邮箱后续批次");
                    }

                } catch (Exception e) {
                    logger.error("tryConvertToPool failed for email={}, userId={}", email, userId, e);
                }
            }
        } catch (Exception e) {
            logger.error("tryConvertToPool unexpected error", e);
        }
    }

    /**
     * 获取用户费用承担组织（通过报销单新建数据取值）
     *
     * @param userId 用户ID
     * @return 费用承担组织ID，失败返回 null
     */
    private Long getCostCompanyId(long userId) {
        try {
            // Builds the default data of a new expense bill for the user and reads its costcompany
            // value.
            Map<String, Object> mock = CoreBaseBillServiceHelper.createNewData(userId);
            // A value that is not a Long throws ClassCastException, which is caught below, so the
            // caller gets null.
            return (Long) mock.get("costcompany");
        } catch (Exception e) {
            logger.warn("获取用户{}费用承担组织失败", userId, e);
            return null;
        }
    }

    /**
     * 安全地从paramMap中获取字符串参数
     */
    private static String getParam(Map<String, Object> paramMap, String key) {
        if (paramMap == null) {
            return null;
        }
        Object val = paramMap.get(key);
        if (val == null) {
            return null;
        }
        // Non-string values go through toString, so a numeric parameter value also works.
        String s = val instanceof String ? ((String) val).trim() : val.toString().trim();
        return s.isEmpty() ? null : s;
    }
}
