/*
 * Converts the context's invoice VOs into invoice entry BOs by pre-allocating head and item IDs
 * and passing each VO to a normalizer chosen by its invoice type. process allocates one ID for
 * each VO and one for each item across all VOs, then calls generateInvoice. generateInvoice
 * appends the BOs and their item BOs to the context lists. process then records each BO as JSON in
 * a process result, which it stores in the context under the class name. Subclasses reuse
 * generateInvoice and createEntryIds with their own IDs.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.normalize.AbstractInvoiceNormalizer;
import kd.fi.er.business.invoicecloud.normalize.InvoiceNormalizerFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CopyInvoiceVOToInvoiceEntryBOServiceImpl extends InvoiceVoToInvoiceBoServiceI {

    private static final Log log = LogFactory.getLog(CopyInvoiceVOToInvoiceEntryBOServiceImpl.class);
    private final String INVOICE_HEAD_KEY;
    private final String INVOICE_ITEM_KEY;

    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext) {
        this(invoiceContext, invoiceContext.getView() != null ? invoiceContext.getView().getEntityId() : "");
    }

    @SdkDeprecated
    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
        // Head and item IDs are generated under the same entity name, the view's entity ID; when
        // there is no view the name is empty, and every ID comes back as 0.
        this.INVOICE_HEAD_KEY = entityName;
        this.INVOICE_ITEM_KEY = entityName;
    }

    @Override
    public void process() {
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();


        // 获取所有发票项
        List<InvoiceItemVO> allInvoiceItems = invoiceVOs.stream()
                .flatMap(vo -> vo.getItems().stream())
                .collect(Collectors.toList());

        // 一次性生成所有ID
        long[] invoiceHeadIds = createEntryIds(INVOICE_HEAD_KEY, invoiceVOs.size());
        long[] invoiceItemIds = createEntryIds(INVOICE_ITEM_KEY, allInvoiceItems.size());

        InvoiceProcessResult ipr = new InvoiceProcessResult();
        ipr.setServiceName(this.getClass().getName());
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.getProcessResult().add(new InvoiceProcessMessage(
                String.format("VO->BO start: invoiceCount=%d, totalItemCount=%d", invoiceVOs.size(), allInvoiceItems.size()),
                "info"));

        generateInvoice(invoiceHeadIds, invoiceItemIds);

        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        for (InvoiceEntryBO bo : invoiceEntryBOs) {
            String boJson;
            // A serialization failure does not stop the loop; a hand-built JSON summary holding
            // the serial number, type, amount and error message is recorded instead.
            try {
                boJson = JSON.toJSONString(bo);
            } catch (Exception e) {
                boJson = String.format("{\"serialNo\":\"%s\",\"invoiceType\":\"%s\",\"totalAmount\":%s,\"error\":\"%s\"}",
                        bo.getSerialNo(), bo.getInvoiceType(), bo.getTotalAmount(), e.getMessage());
            }
            ipr.getProcessResult().add(new InvoiceProcessMessage(boJson, "result"));
        }
    }

    /**
     * invoiceHeadIds needs at least one ID for each VO, and a non-empty invoiceItemIds needs at
     * least the total item count; a shorter array makes the indexing or arraycopy throw.
     */
    protected void generateInvoice(long[] invoiceHeadIds, long[] invoiceItemIds) {
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        List<InvoiceItemEntryBO> allInvoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        // 记录当前已使用的发票项ID的索引
        int itemIndex = 0;

        for (int i = 0; i < invoiceVOs.size(); i++) {
            InvoiceVO invoiceVO = invoiceVOs.get(i);

            // 获取当前发票项的数量
            int itemCount = invoiceVO.getItems().size();
            long[] currentItemIds = new long[itemCount];
            // With a null or empty ID array, the item IDs for each invoice stay 0, because Java
            // initialises new long arrays to zero.
            if (invoiceItemIds != null && invoiceItemIds.length > 0) {
                System.arraycopy(invoiceItemIds, itemIndex, currentItemIds, 0, itemCount);
            }
            // itemIndex advances even when nothing was copied, so the slices stay aligned; VOs
            // with 2 and 3 items take offsets 0 and 2.
            itemIndex += itemCount;

            // 按发票类型获取对应的规范化处理器
            AbstractInvoiceNormalizer normalizer = InvoiceNormalizerFactory.getNormalizer(invoiceVO.getInvoiceType());
            // Head ID i is paired with VO i, so the head array must follow the VO order.
            InvoiceEntryBO invoiceEntryBO = normalizer.normalize(invoiceVO, invoiceHeadIds[i], currentItemIds, invoiceContext);
            // 将生成的invoiceEntryBO填充到上下文,在之后可以获取到。
            invoiceEntryBOs.add(invoiceEntryBO);
            // Item BOs are collected only when the normalizer produced a list; a null list is
            // skipped.
            if (invoiceEntryBO.getInvoiceItemEntryBOs() != null) {
                allInvoiceItemEntryBOs.addAll(invoiceEntryBO.getInvoiceItemEntryBOs());
            }

        }

    }
    protected long[] createEntryIds(String entryName, int length) {
        // With a non-empty entity name, the IDs come from the ORM's long ID generator for that
        // entity; otherwise an array of zeros of the requested length is returned and the ORM is
        // not touched.
        if (StringUtils.isNotEmpty(entryName))
            return ORM.create().genLongIds(entryName, length);
        long[] longs = new long[length];
        Arrays.fill(longs,0L);
        return longs;
    }
}
