/*
 * Runs one tax distribution pass for a form. A handler is picked from the form view and the
 * selected expense and invoice row ids. The handler can cancel the run through a before-event;
 * otherwise it computes per-row results, and these are written back. The call order is fixed:
 * beforeHandleTaxDistribution first, then handleTaxDistribution, then setTax and afterDistribution
 * only when there are results.
 */
package kd.fi.er.business.tax.service;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.fi.er.business.tax.handler.AbstractTaxDistributionHandler;
import kd.fi.er.business.tax.model.BeforeHandleEvent;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 税额分摊处理
 */
public class TaxDistributionHandleService {
    private final IFormView formView;
    /**
     * 选中的报销单行
     */
    private final Set<Long> selectExpenseRowIds;
    /**
     * 选中的发票行
     */
    private final Set<Long> selectInvoiceRowIds;

    /**
     * @param selectExpenseRowIds 选中的报销单行id
     * @param selectInvoiceRowIds 选中的发票行Id
     */
    public TaxDistributionHandleService(IFormView formView, Set<Long> selectExpenseRowIds, Set<Long> selectInvoiceRowIds) {
        this.formView = formView;
        this.selectExpenseRowIds = selectExpenseRowIds;
        this.selectInvoiceRowIds = selectInvoiceRowIds;
    }

    /**
     * 处理
     */
    public void handle() {
        // The handler is a local looked up on every call to handle(), so the service keeps no
        // handler state between runs.
        AbstractTaxDistributionHandler handler = AbstractTaxDistributionHandler.getHandler(formView, selectExpenseRowIds, selectInvoiceRowIds);

        // 前置事件，用于控制是否继续执行
        BeforeHandleEvent handleEvent = new BeforeHandleEvent();
        handler.beforeHandleTaxDistribution(handleEvent);

        // 如果取消执行
        if (handleEvent.isCancel()) {
            // 提示信息
            if (StringUtils.isNotEmpty(handleEvent.getMsg())) {
                // A cancelled event with an empty message returns silently, with no tip shown to
                // the user.
                formView.showTipNotification(handleEvent.getMsg());
            }
            return;
        }

        // 开始处理
        Map<Long, BigDecimal> distributionResultMap = handler.handleTaxDistribution();

        // 有分摊结果时回写税额并执行后续处理
        if (MapUtils.isNotEmpty(distributionResultMap)) {
            // A null or empty result map skips both setTax and afterDistribution, so nothing is
            // written back and no follow-up runs.
            handler.setTax(distributionResultMap);
            handler.afterDistribution();
        }
    }

}
