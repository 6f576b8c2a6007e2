/*
 * Runs one invoice-cloud lookup over a range of serial-number indexes as a fork/join task and
 * returns the responses as a list of BatchQueryInvoiceRespBO. compute first restores the caller's
 * RequestContext. It then either queries the whole range as one batch through
 * CommonInvoiceExtService, or splits the range between two child tasks and joins their lists.
 * Every task in a split shares the same dataEntity, base query parameter, context and
 * AfterSelectInvoice plugin proxy; only the index bounds differ. Failures are not thrown out of
 * compute but stored on a response entry, so callers must inspect each entry.
 */
package kd.fi.er.business.invoicecloud.provider.ext;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.RecursiveTask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.ext.param.req.QueryInvoiceDetailExtParam;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceServiceProxyDynamicObject;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceExtService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

public class QueryInvoiceExtTask extends RecursiveTask<List<BatchQueryInvoiceRespBO>> {

    private static final long serialVersionUID = 6335644086573603575L;
    private static final Log log = LogFactory.getLog(QueryInvoiceExtTask.class);

    /**
     * Index bounds of the serial numbers this task covers; when start is not below end, compute
     * returns an empty list without any service call.
     */
    private int startSerialNoIndex;
    private int endSerialNoIndex;

    /**
     * These references are handed unchanged to every child task, so all tasks of one split read
     * the same objects.
     */
    private InvoiceServiceProxyDynamicObject dataEntity;
    private QueryInvoiceDetailExtParam baseQueryInvoiceDetailBO;
    private RequestContext requestContext;
    /**
     * 用于判断执行 | 拆分的 阀值
     * 此次处理不进行拆分，循环单次执行即可
     */
    private int threshold = Integer.MAX_VALUE;

    /**
     * Passed as is to queryInvoiceVos and to any child task.
     */
    private PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = null;

    /**
     * @param baseQueryInvoiceDetailBO 入参实体
     * @param requestContext           线程上下文
     */
    public QueryInvoiceExtTask(InvoiceServiceProxyDynamicObject dataEntity, QueryInvoiceDetailExtParam baseQueryInvoiceDetailBO, int startSerialNoIndex,
                               int endSerialNoIndex, RequestContext requestContext,
                               PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) {
        this.dataEntity = dataEntity;
        this.startSerialNoIndex = startSerialNoIndex;
        this.endSerialNoIndex = endSerialNoIndex;
        this.baseQueryInvoiceDetailBO = baseQueryInvoiceDetailBO;
        this.requestContext = requestContext;
        this.afterSelectInvoicePluginProxy = afterSelectInvoicePluginProxy;

    }

    @Override
    protected List<BatchQueryInvoiceRespBO> compute() {
        // Set before anything else because fork/join tasks may run on pool threads that lack the
        // caller's context; the service call and the trace id read in the catch block both depend
        // on it.
        RequestContext.set(this.requestContext);
        // Each task builds and returns its own list; a parent only merges the lists of its
        // children.
        final List<BatchQueryInvoiceRespBO> result = Collections.synchronizedList(Lists.newArrayList());

        if (startSerialNoIndex >= endSerialNoIndex) {
            return result;
        }
        /**
         * 判断开始索引与结束索引差值 是否大于 拆分阀值
         * 若不需要拆分，则直接查询 开始索引与结束索引所有发票
         * 需要拆分 则 从中间分割，递归处理中间值到末尾的 子集 与 开头到中间值的 子集
         */

        if (endSerialNoIndex - startSerialNoIndex < threshold) {
            /**
             * 截取一批需要查验的发票
             */
            final String serialNos = baseQueryInvoiceDetailBO.getSerialNo();
            // With threshold at Integer.MAX_VALUE, any range with start below end passes the width
            // test (start 0, end 5 gives width 5), so one query covers the range. A fresh
            // parameter is built per batch, copying plugin class name, fire key, bill id, company
            // name, tax number and cost company, so the shared base object is never modified.
            QueryInvoiceDetailExtParam queryInvoiceVO = new QueryInvoiceDetailExtParam();
            queryInvoiceVO.setCurrentPluginClassName(baseQueryInvoiceDetailBO.getCurrentPluginClassName());
            queryInvoiceVO.setFireKey(baseQueryInvoiceDetailBO.getFireKey());
            queryInvoiceVO.setSerialNo(StringUtils.join(serialNos.split(","), ",", startSerialNoIndex, endSerialNoIndex));
            queryInvoiceVO.setBillId(baseQueryInvoiceDetailBO.getBillId());
            queryInvoiceVO.setCompanyName(baseQueryInvoiceDetailBO.getCompanyName());
            queryInvoiceVO.setTaxNo(baseQueryInvoiceDetailBO.getTaxNo());
            queryInvoiceVO.setCostCompany(baseQueryInvoiceDetailBO.getCostCompany());
            // Logs the whole batch parameter through its toString.
            log.info("【发票云】校验发票时的数据：" + queryInvoiceVO);
            BatchQueryInvoiceRespBO batchQueryInvoiceRespBO = new BatchQueryInvoiceRespBO();
            try {
                CommonInvoiceExtService commonInvoiceService = InvoiceServiceFactory
                    .getSingletonService(CommonInvoiceExtService.class);
                // If no service is found, nothing is added and the list stays empty rather than
                // holding an error entry.
                if (commonInvoiceService != null) {
                    List<InvoiceVO> invoiceDetail =
                        commonInvoiceService.queryInvoiceVos(dataEntity, queryInvoiceVO, afterSelectInvoicePluginProxy);
                    batchQueryInvoiceRespBO.setInvoiceVOs(invoiceDetail);
                    result.add(batchQueryInvoiceRespBO);
                }
            } catch (Exception ex) {
                // The failure is logged and wrapped in an InvoiceCloudException carrying the trace
                // id, then returned as a response entry instead of rethrown, so one failed batch
                // does not abort the join of its siblings.
                log.error(ex);
                batchQueryInvoiceRespBO.setException(
                    new InvoiceCloudException(String.format(ResManager.loadKDString("【发票云】异常%s", "QueryInvoiceTask_0",
                        "fi-er-business", new Object[] {}), RequestContext.get().getTraceId()), ex));
                result.add(batchQueryInvoiceRespBO);
            }
        } else {
            final int mid = (endSerialNoIndex + startSerialNoIndex) / 2;
            final QueryInvoiceExtTask left = new QueryInvoiceExtTask(dataEntity, baseQueryInvoiceDetailBO,
                startSerialNoIndex, mid, requestContext, afterSelectInvoicePluginProxy);
            // Both children are forked before either is joined so they can run at the same time;
            // the left list is added first, keeping results in index order.
            left.fork();
            final QueryInvoiceExtTask right = new QueryInvoiceExtTask(dataEntity, baseQueryInvoiceDetailBO,
                mid + 1, endSerialNoIndex, requestContext, afterSelectInvoicePluginProxy);
            right.fork();
            result.addAll(left.join());
            result.addAll(right.join());
        }
        return result;
    }
}
