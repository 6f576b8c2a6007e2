/*
 * Scheduled task that tries to bring up the Alipay message push client for the configured app, and
 * switches its own schedule off by writing the schedule table directly. It does this once the
 * client is connected, or once too many attempts have failed. Each run reads the configuration,
 * checks the client's connection state, then configures the client and connects it. Every outcome
 * other than a connected client goes through checkAndDisable. The attempt counter is static, so
 * all runs in the same JVM share it and it persists between runs until resetRetry=true sets it
 * back to zero.
 */
package kd.fi.er.business.task;

import com.alipay.api.msg.AlipayMsgClient;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.task.alipay.AlipayMsgHandle;
import kd.fi.er.business.utils.alipay.AlipayConfigUtils;
import kd.fi.er.common.model.alipay.AlipayConfigBean;

import org.apache.commons.lang.StringUtils;

/**
 * 支付宝MessageClient重连任务
 * <p>
 * 功能说明：
 * - 尝试连接支付宝消息推送通道
 * - 连接成功后禁用自身定时任务
 * - 最多尝试10次，超过后自动禁用定时任务
 * <p>
 * 参数说明：
 * - resetRetry: true时重置计数器
 */
public class AlipayConnectRetryTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AlipayConnectRetryTask.class);

    /**
     * 最大重试次数
     */
    private static final int MAX_RETRY_COUNT = 10;

    /**
     * 定时任务编号（用于禁用任务）
     */
    private static final String TASK_NUMBER = "EM_AlipayConnectRetryTask";

    /**
     * 线程安全的重试计数器
     */
    private static final AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * 定时任务执行入口
     *
     * @param requestContext 请求上下文
     * @param params 参数，支持 resetRetry=true 重置计数器
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("AlipayConnectRetryTask: 开始执行, params={}", params);

        // 检查是否需要重置计数器
        if ("true".equals(getParam(params, "resetRetry"))) {
            logger.info("AlipayConnectRetryTask: 收到重置指令，计数器归零");
            // The reset happens before this run's own attempt, so a run that receives the flag
            // counts as attempt 1. getParam uses toString, so a Boolean.TRUE value resets just
            // like the string "true".
            retryCount.set(0);
        }

        try {
            // 1. 获取支付宝配置，验证是否就绪
            AlipayConfigBean config = AlipayConfigUtils.getAlipayConfig();
            // Returning here does not increment the counter. A run that stops here disables the
            // schedule only if earlier attempts already reached the limit; otherwise the task
            // keeps firing until an appId is configured.
            if (config == null || StringUtils.isBlank(config.getAppId())) {
                logger.info("AlipayConnectRetryTask: appId为空，配置未就绪");
                checkAndDisable();
                return;
            }

            // 2. 检查MessageClient是否已连接
            AlipayMsgClient msgClient = AlipayMsgClient.getInstance(config.getAppId());
            // Already connected: the schedule is disabled without counting an attempt.
            if (msgClient.isConnected()) {
                logger.info("AlipayConnectRetryTask: AlipayMsgClient已连接，禁用定时任务");
                disableCurrentSchedule();
                return;
            }

            // 3. 尝试连接
            int currentRetry = retryCount.incrementAndGet();
            // The counter is incremented before connecting, so the attempt counts even if connect
            // throws. For example, a tenth failing attempt yields 10, and checkAndDisable sees 10
            // >= 10 and disables the schedule.
            logger.info("AlipayConnectRetryTask: 第{}次尝试连接", currentRetry);

            // 设置连接器和安全配置
            msgClient.setConnector("openchannel.alipay.com");
            msgClient.setSecurityConfig("RSA2", config.getPrivateKey(), config.getAlipayPublicKey());
            // The handler is built from the current thread's RequestContext.get(), not from the
            // requestContext parameter.
            msgClient.setMessageHandler(AlipayMsgHandle.getInstance(config.getAppId(), RequestContext.get()));

            // 设置业务线程池大小
            msgClient.setBizThreadPoolCoreSize(16);
            msgClient.setBizThreadPoolMaxSize(32);

            // 发起连接
            msgClient.connect();

            // 4. 检查连接结果
            if (msgClient.isConnected()) {
                logger.info("AlipayConnectRetryTask: 第{}次连接成功，禁用定时任务", currentRetry);
                disableCurrentSchedule();
            } else {
                logger.info("AlipayConnectRetryTask: 第{}次连接失败", currentRetry);
                // A failed connect and a thrown exception both go through the same limit check.
                checkAndDisable();
            }

        } catch (Exception e) {
            logger.error("AlipayConnectRetryTask: 执行异常", e);
            checkAndDisable();
        }
    }

    /**
     * 检查是否达到最大重试次数，达到则禁用定时任务
     */
    private void checkAndDisable() {
        // The check uses >= so the schedule is still disabled if the counter has gone past the
        // limit. That happens when a disable update failed and later runs kept incrementing the
        // counter.
        if (retryCount.get() >= MAX_RETRY_COUNT) {
            logger.warn("AlipayConnectRetryTask: 已达最大重试次数{}，禁用定时任务", MAX_RETRY_COUNT);
            disableCurrentSchedule();
        }
    }

    /**
     * 禁用当前定时任务
     * 直接更新数据库状态，从数据库禁用
     */
    private void disableCurrentSchedule() {
        try {
            // Only the stored schedule row, matched by TASK_NUMBER on the sys route, is set to
            // fstatus '0'. The counter is not reset.
            DB.execute(DBRoute.of("sys"), "update t_sch_schedule set fstatus='0' WHERE FNUMBER = '" + TASK_NUMBER + "';");
            logger.info("AlipayConnectRetryTask: 定时任务已禁用");
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed disable never leaves execute; in that
            // case the schedule keeps firing.
            logger.error("AlipayConnectRetryTask: 禁用定时任务失败", e);
        }
    }

    /**
     * 获取参数值
     */
    private String getParam(Map<String, Object> params, String key) {
        // A null map or key yields null, which the "true" comparison treats as no reset.
        if (params == null || key == null) {
            return null;
        }
        Object value = params.get(key);
        return value != null ? value.toString() : null;
    }
}
