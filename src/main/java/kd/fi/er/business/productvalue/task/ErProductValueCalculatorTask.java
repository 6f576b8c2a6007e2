/*
 * Scheduled job that computes metric values per organization and period, uploads them to the
 * indicator service and then clears the processed periods. execute fetches the pending periods for
 * the fixed metric codes and gets a calculator per metric and period from
 * IndicatCalculatorFactory. Each result goes to buildDataAndUpload, which resolves organization
 * ids through the shared thread-local OrgCache and adds one group-wide row before pushIndicatData
 * sends it. The schedule for all codes is disabled only when every upload and every clear
 * succeeded.
 */
package kd.fi.er.business.productvalue.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.productvalue.calculator.IProductValueMetricsCalculator;
import kd.fi.er.business.productvalue.factory.IndicatCalculatorFactory;
import kd.fi.er.business.productvalue.pojo.OrgCache;

/**
 * 产品运营指标定时计算任务
 */
public class ErProductValueCalculatorTask extends AbstractTask implements StopTask {

    private static final Log logger = LogFactory.getLog(ErProductValueCalculatorTask.class);

    /**
     * Metric codes come in pairs ending in _y and _m. The same array drives both the period lookup
     * and the final disableSchedule call, so a code added here is both computed and disabled.
     */
    private static final String[] indicatNumbers = new String[]{
            /** 审批时效**/
            "approval_timeliness_evectionrequest_y",//出差申请审批时效
            "approval_timeliness_evectionrequest_m",
            "approval_timeliness_reimburse_y",//费用报销审批时效
            "approval_timeliness_reimburse_m",
            "approval_timeliness_dailyreimburse_y",//日常报销单审批时效
            "approval_timeliness_dailyreimburse_m",
            /**申请单编制率 **/
            "docs_add_evectionrequest_y",//申请单编制率-出差
            "docs_add_evectionrequest_m",
            "docs_add_reimburse_y",//申请单编制率-报销
            "docs_add_reimburse_m",
            "docs_add_dailyreimburse_y",//申请单编制率-日常报销
            "docs_add_dailyreimburse_m",
            /**费用预约提交笔数**/
            "bc_expense_payment_y",//费用预约提交笔数
            "bc_expense_payment_m",
            /**申请时效**/
            "docs_timeliness_evectionrequest_y",//申请时效
            "docs_timeliness_evectionrequest_m",
            "docs_timeliness_suptime_evectionrequest_y",//申请补齐时效
            "docs_timeliness_suptime_evectionrequest_m",
            "docs_timeliness_suptime_reimburse_y",//申请补齐时效
            "docs_timeliness_suptime_reimburse_m",
            "docs_timeliness_sq_evectionrequest_y",
            "docs_timeliness_sq_evectionrequest_m",
            /**差旅事前申请率**/
            "docs_cr_source_reimburse_y",//差旅事前申请率-费用报销
            "docs_cr_source_reimburse_m",
            "docs_cr_source_dailyreimburse_y",//差旅事前申请率-日常报销
            "docs_cr_source_dailyreimburse_m"
    };
    /**
     * 重试次数 3次
     */
    private static final int MAX_RETRIES = 3;
    /**
     * 全集团指标所属组织对象
     */
    private static final IndicatBizOrgArgs rootOrgArgs = new IndicatBizOrgArgs("ALL", "ALL", Boolean.TRUE);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (isStop()) {
            logger.info("ErProductValueCalculatorTaskExecute stop====");
            stop();
        }
        logger.info("ErProductValueCalculatorTaskExecute begin====");
        //指标编码与对应计算期间映射
        Map<String, String[]> indicatPeriodMap = new HashMap<>();
        //获取所有需要计算的指标编码与对应需要运行计算的期间范围
        for (int i = 0; i <= MAX_RETRIES; i++) {
            // The loop bound is inclusive, so the range is requested up to four times. The first
            // successful call breaks out; if every attempt throws, the map stays empty and the run
            // ends at the check below.
            try {
                indicatPeriodMap = IndicatBizServiceHelper.getIndicatPeriodRange(indicatNumbers);
                break;
            } catch (Exception e) {
                logger.error("指标范围查询第{}次失败，失败原因{}", i + 1, e.getMessage());
            }
        }

        // This check also covers a null return from the service. With nothing pending, no cache is
        // created and no schedule is disabled.
        if (indicatPeriodMap == null || indicatPeriodMap.isEmpty()) {
            logger.info("所有指标范围为空");
            return;
        }
        //初始化组织缓存数据
        OrgCache orgCache = OrgCache.get();
        // The finally block removes the OrgCache from the thread even when a calculation rethrows,
        // so a pooled thread does not carry cached organizations into its next run.
        try {
            //定义一个变量，表示 所有指标期间是否都上传成功
            boolean allSuccess = true;

            for (Map.Entry<String, String[]> entry : indicatPeriodMap.entrySet()) {
                //指标编码
                String metricNumber = entry.getKey();
                //指标期间
                String[] periodArr = entry.getValue();
                //期间set
                Set<String> periodSet = new HashSet<>(Arrays.asList(periodArr));
                // Collects only periods whose upload succeeded. A failed period is never cleared,
                // so it stays in the pending range for a later run.
                List<String> successPeriodList = new ArrayList<>();
                //遍历每个期间
                for (String period : periodSet) {
                    //指标数据
                    Map<Object, BigDecimal> resultMap;
                    try {
                        IProductValueMetricsCalculator indicatCalculator = IndicatCalculatorFactory
                                .getIndicatCalculator(metricNumber, period, orgCache);
                        resultMap = Optional.ofNullable(indicatCalculator.calculate()).orElseGet(HashMap::new);
                        if (resultMap.isEmpty()) {
                            logger.info("指标编码{}，期间{}没有数据", metricNumber, period);
                            // Ensures an empty result still produces an upload, because
                            // buildDataAndUpload skips empty maps. This entry becomes the
                            // group-wide row with value 0.
                            resultMap.put("ALL", BigDecimal.ZERO);
                        }
                        if (buildDataAndUpload(resultMap, metricNumber, period, orgCache)) {
                            successPeriodList.add(period);
                        } else {
                            //上传失败，设置标志为false
                            allSuccess = false;
                        }
                    } catch (Exception e) {
                        //计算异常，则抛出异常，后面的指标期间都不再计算
                        logger.error("指标计算异常,指标编码{},计算期间{},异常信息{}", metricNumber, period, e.getMessage());
                        // A calculation exception ends the whole run. Later metrics stay
                        // uncomputed and the schedule stays enabled, while periods already cleared
                        // for earlier metrics stay cleared.
                        throw e;
                    }
                }
                /*
                  如果有至少一个期间上传成功，就清除指标期间范围
                 */
                if (!successPeriodList.isEmpty()) {
                    // Only successful periods are cleared. A failed clear counts like a failed
                    // upload and keeps the schedule enabled.
                    if (!cleanIndicatPeriodRange(metricNumber, successPeriodList.toArray(new String[0]))) {
                        allSuccess = false;
                    }
                }
            }
            //如果所有指标期间都上传成功，才禁用所有指标的调度
            if (allSuccess) {
                IndicatBizServiceHelper.disableSchedule(indicatNumbers);
            }
        } finally {
            orgCache.close();
        }
        logger.info("ErProductValueCalculatorTaskExecute end====");
    }

    /**
     * 指标数据包装并上报
     *
     * @param indicatDataMap 指标数据
     * @param number         指标编码
     * @param period         指标期间
     */
    private boolean buildDataAndUpload(Map<Object, BigDecimal> indicatDataMap, String number, String period,
                                       OrgCache orgCache) {
        // Returns false without uploading when the map is empty. execute never passes an empty
        // map, since it inserts an ALL entry first.
        boolean pushSuccess = false;
        if (!indicatDataMap.isEmpty()) {
            // Keys are Object because the group-wide total uses the String key ALL. Only Long keys
            // count as organization ids, so null, ALL and keys of any other type are left out of
            // the per-organization rows.
            Set<Object> initOrgIdSet = indicatDataMap.keySet();
            //需要过滤一下orgId空值和非Long类型的，orgId为ALL表示全集团，单独赋值
            Set<Long> orgIdSet = initOrgIdSet.stream().filter(Objects::nonNull)
                    .filter(id -> id instanceof Long)
                    .map(id -> (Long) id)
                    .collect(Collectors.toSet());
            //获取所有组织信息
            Map<Long, IndicatBizOrgArgs> cachedOrgs = orgCache.getBizOrgArgsFromCache(new ArrayList<>(orgIdSet));
            //包装组装指标参数
            List<IndicatBizArgs> indicatBizArgsList = cachedOrgs.entrySet().stream()
                    .map(entry -> {
                        // Rows come from cachedOrgs, not from the input keys, so an id with no
                        // bos_org record gets no row. Example: {101L=5, ALL=12, null=3} with org
                        // 101 present yields org 101 with "5" and the group-wide row with "12".
                        Long id = entry.getKey();
                        BigDecimal value = indicatDataMap.get(id);
                        String valueStr = value != null ? value.toPlainString() : "0";
                        return new IndicatBizArgs(number, period, entry.getValue(), valueStr);
                    })
                    .collect(Collectors.toList());

            //添加全集团的指标数据，每一个指标数据都有一条全集团的指标数据
            BigDecimal rootValue = indicatDataMap.getOrDefault("ALL", BigDecimal.ZERO);
            // The group-wide row is always appended and defaults to 0 when the map has no ALL
            // entry.
            indicatBizArgsList.add(new IndicatBizArgs(number, period, rootOrgArgs, rootValue.toPlainString()));

            pushSuccess = pushIndicatData(indicatBizArgsList, number, period);
        }
        return pushSuccess;
    }

    /**
     * 上传指标数据到平台（含重试机制）
     *
     * @param indicatBizArgsList 指标参数
     * @param number             指标编码
     * @param period             计算期间
     * @return 是否上传成功
     */
    private boolean pushIndicatData(List<IndicatBizArgs> indicatBizArgsList, String number, String period) {
        // From buildDataAndUpload the list always holds at least the group-wide row, so this early
        // false only applies to other callers.
        if (indicatBizArgsList == null || indicatBizArgsList.isEmpty()) {
            return false;
        }
        // Makes up to four attempts. A false result and a thrown exception are both retried, and
        // only a true result ends the loop early.
        for (int i = 0; i <= MAX_RETRIES; i++) {
            try {
                if (IndicatBizServiceHelper.pushIndicatData(indicatBizArgsList)) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("指标编码{}，期间{}数据推送第{}次失败，失败原因{}", number, period, i + 1, e.getMessage());
            }
        }
        logger.error("推送指标数据重试{}次后仍然失败，指标编码{}，期间{}", MAX_RETRIES, number, period);
        return false;
    }


    /**
     * 清除指标期间范围
     *
     * @param number  指标编码
     * @param periods 指标计算期间
     * @return 是否清除成功
     */
    private boolean cleanIndicatPeriodRange(String number, String[] periods) {
        if (number == null || periods == null || periods.length == 0) {
            return false;
        }
        Map<String, String[]> indicatPeriodMap = new HashMap<>();
        indicatPeriodMap.put(number, periods);
        // This loop makes exactly MAX_RETRIES attempts, three in total, unlike the four made by
        // the push and the range lookup. False results and exceptions are retried alike.
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                if (IndicatBizServiceHelper.cleanIndicatPeriodRange(indicatPeriodMap)) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("清除指标期间范围数据第{}次失败，指标编码{}，期间{}，失败原因：{}", i + 1, number, periods, e.getMessage());
            }
        }
        logger.error("清除指标期间范围数据重试{}次后仍然失败，指标编码{}，期间{}", MAX_RETRIES, number, periods);
        return false;
    }

}
