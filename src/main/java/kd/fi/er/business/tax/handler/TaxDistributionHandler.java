package kd.fi.er.business.tax.handler;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.er.business.tax.model.BeforeHandleEvent;

/**
 * 报销单税额分摊处理
 *
 */
public interface TaxDistributionHandler {

    /**
     * 前置检查，有一些并不需要检查
     *
     */
    void beforeHandleTaxDistribution(BeforeHandleEvent event);

    /**
     * 报销单税额分摊处理
     *
     */
    Map<Long, BigDecimal> handleTaxDistribution();

    /**
     * 赋予税额
     *
     */
    void setTax(Map<Long, BigDecimal> taxMap);

    /**
     * 设置后置处理
     *
     */
    void afterDistribution();
}
