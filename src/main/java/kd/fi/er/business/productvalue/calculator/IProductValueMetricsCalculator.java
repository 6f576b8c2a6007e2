/*
 * Contract for metric calculators whose single call returns values keyed by organisation.
 */
package kd.fi.er.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.Map;

public interface IProductValueMetricsCalculator {

    /**
     * 统一计算入口，子类实现具体的计算逻辑
     * 计算入口统一为，各个子类实现的父类的抽象方法
     * @return 结果集合
     */
    Map<Object,BigDecimal> calculate();
}
