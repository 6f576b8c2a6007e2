/*
 * A fork-join task that turns a range of invoice serial numbers into invoice details and gathers
 * the results as BatchQueryInvoiceRespBO entries. Each task covers serialNos from
 * startSerialNoIndex inclusive to endSerialNoIndex exclusive. It copies the company fields of the
 * shared base QueryInvoiceDetailBO into a new request holding the range joined by commas. It then
 * calls CommonInvoiceServiceImpl.queryInvoiceVos with the AfterSelectInvoice plugin proxy. Ranges
 * at or above the threshold are halved into child tasks whose lists are merged, and a failed query
 * is returned as an entry holding an InvoiceCloudException rather than thrown.
 */
package kd.fi.er.business.invoicecloud.kingdee;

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
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class QueryInvoiceTask extends RecursiveTask<List<BatchQueryInvoiceRespBO>> {

    private static final long serialVersionUID = 6335644086573603575L;

    private static final Log log = LogFactory.getLog(QueryInvoiceTask.class);
    /**
     * 阈值
     */
    private int threshold = Integer.MAX_VALUE;

    /**
     * 起始位置
     */
    private int startSerialNoIndex;
    /**
     * 结束位置
     */
    private int endSerialNoIndex;

    /**
     * 流水号数组
     */
    private String serialNos[];

    /**
     * 基本数据
     */
    private QueryInvoiceDetailBO baseQueryInvoiceDetailBO;

    private RequestContext requestContext;

    private PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = null;

    @Deprecated
    private QueryInvoiceTask(QueryInvoiceDetailBO queryInvoiceDetailBO, String serialNos[], int startSerialNoIndex, int endSerialNoIndex, RequestContext requestContext) {
        this(queryInvoiceDetailBO, serialNos, startSerialNoIndex, endSerialNoIndex, requestContext, null);
    }

    /**
     * The serial array and the base BO are kept by reference and shared with child tasks, so they
     * must not be changed while the task runs.
     */
    public QueryInvoiceTask(QueryInvoiceDetailBO queryInvoiceDetailBO, String serialNos[], int startSerialNoIndex, int endSerialNoIndex
            , RequestContext requestContext, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) {

        this.startSerialNoIndex = startSerialNoIndex;
        this.endSerialNoIndex = endSerialNoIndex;
        this.serialNos = serialNos;
        this.baseQueryInvoiceDetailBO = queryInvoiceDetailBO;
        this.requestContext = requestContext;
        this.afterSelectInvoicePluginProxy = afterSelectInvoicePluginProxy;
    }

    @Override
    protected List<BatchQueryInvoiceRespBO> compute() {
        // Fork-join runs compute on pool threads, so the caller's request context is installed
        // first; the trace id in the error message below is read from it.
        RequestContext.set(this.requestContext);

        /**线程安全*/
        List<BatchQueryInvoiceRespBO> result = Collections.synchronizedList(Lists.newArrayList());
        // An empty or reversed range returns an empty list without any service call.
        if (startSerialNoIndex >= endSerialNoIndex){
            return result;
        }
        // With the default threshold of Integer.MAX_VALUE, any range shorter than that is queried
        // in a single call; the split branch is reached only when the span equals
        // Integer.MAX_VALUE.
        if (endSerialNoIndex - startSerialNoIndex < threshold) {
            // 拷贝一份数据
            QueryInvoiceDetailBO queryInvoiceVO = new QueryInvoiceDetailBO();
            // StringUtils.join treats the end index as exclusive: serialNos {"a","b","c"} with
            // range 0 to 2 gives "a,b".
            queryInvoiceVO.setSerialNo(StringUtils.join(serialNos, ",", startSerialNoIndex, endSerialNoIndex));
            queryInvoiceVO.setBxdKey(baseQueryInvoiceDetailBO.getBxdKey());
            queryInvoiceVO.setCompanyName(baseQueryInvoiceDetailBO.getCompanyName());
            queryInvoiceVO.setTaxNo(baseQueryInvoiceDetailBO.getTaxNo());
            queryInvoiceVO.setCostCompany(baseQueryInvoiceDetailBO.getCostCompany());
            // 查询数据
            log.info("【发票云】校验发票时的数据：" + queryInvoiceVO);
            BatchQueryInvoiceRespBO batchQueryInvoiceRespBO = new BatchQueryInvoiceRespBO();
            try {
                CommonInvoiceServiceImpl commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceServiceImpl.class);
                // If the factory yields no service, nothing is added and the returned list is
                // empty.
                if (commonInvoiceService != null) {
                    List<InvoiceVO> invoiceDetail = commonInvoiceService.queryInvoiceVos(queryInvoiceVO, afterSelectInvoicePluginProxy);
                    batchQueryInvoiceRespBO.setInvoiceVOs(invoiceDetail);
                    result.add(batchQueryInvoiceRespBO);
                }
            } catch (Exception e) {
                log.error(e);
                // The exception is attached to the response instead of being thrown, so callers
                // must check each entry; the localized message is formatted with the current trace
                // id.
                batchQueryInvoiceRespBO.setException(new InvoiceCloudException(String.format(ResManager.loadKDString("【发票云】异常%s", "QueryInvoiceTask_0", "fi-er-business", new Object[0]),RequestContext.get().getTraceId()),e));
                result.add(batchQueryInvoiceRespBO);
            }
        } else {
            int mid = (endSerialNoIndex + startSerialNoIndex) / 2;
            // Child tasks are built with the five-argument constructor, which passes a null
            // AfterSelectInvoice plugin proxy.
            QueryInvoiceTask left = new QueryInvoiceTask(baseQueryInvoiceDetailBO, serialNos, startSerialNoIndex, mid, requestContext);
            left.fork();
            QueryInvoiceTask right = new QueryInvoiceTask(baseQueryInvoiceDetailBO, serialNos, mid + 1, endSerialNoIndex, requestContext);
            right.fork();
            // The left task is joined before the right one, so the merged list keeps the left
            // half's entries first.
            result.addAll(left.join());
            result.addAll(right.join());
        }

        return result;
    }
}
