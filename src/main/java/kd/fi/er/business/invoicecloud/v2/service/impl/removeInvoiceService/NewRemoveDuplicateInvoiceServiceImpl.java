/*
 * Removes from the context's invoice list every invoice whose serial number is already in the
 * inherited serialNos, and records the outcome as an InvoiceProcessResult registered under this
 * class's name. It calls the inherited removeEmptySerialNosVo first, then filters duplicates, then
 * writes two info messages listing the duplicates and which of them are electronic invoices. For
 * duplicate electronic invoices only, their validation messages are copied onto the matching rows
 * of the bill's invoice entry, found by serial number. The context's invoice list is changed in
 * place, so later services see the reduced list.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

public class NewRemoveDuplicateInvoiceServiceImpl extends RemoveInvoiceService {
    private static final Log logger = LogFactory.getLog(NewRemoveDuplicateInvoiceServiceImpl.class);

    private static final String INVOICE_ENTRY = "invoiceentry";

    public NewRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }




    public void process(){
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        // The result is registered before any filtering, so the context holds an entry for this
        // service even when nothing is removed.
        invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        ipr.setServiceName(getClass().getName());

        removeEmptySerialNosVo();


        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();

        Set<InvoiceVO> duplicates = new HashSet<>(1);
        //过滤重复的
        Iterator<InvoiceVO> iterator = invoiceVOs.iterator();

        // Uses the iterator's remove so the shared list can shrink while it is being walked;
        // calling remove on the list inside this loop would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            InvoiceVO vo = iterator.next();
            if(serialNos.contains(vo.getSerialNo())) {
                duplicates.add(vo);
                iterator.remove();
            }
        }


        if (duplicates.size() > 0) {
            // 重复的发票信息
            String dupSerialInfo = String.format(ResManager.loadKDString("单据上已有发票序列号：%1$s，重复的发票：%2$s",
                    "RemoveDuplicateInvoiceServiceImpl_0", "fi-er-business", new Object[0]),
                    serialNos, duplicates.stream().map(invoice->invoice.getInvoiceNo()).collect(Collectors.toList()));

            ipr.getProcessResult().add(new InvoiceProcessMessage(dupSerialInfo, "info"));

            // 去重时，需要判断电子发票当前验证信息
            Set<String> eTypes = InvoiceTypeUtils.loadEInvoiceTypes();
            // Keeps only the duplicates whose invoice type is in the electronic type set; paper
            // duplicates are reported but their validation messages are not copied.
            Set<InvoiceVO> eInvoiceVos = duplicates.stream().filter(e->eTypes.contains(e.getInvoiceType())).collect(Collectors.toSet());

            String dupInvoiceInfo = String.format(ResManager.loadKDString("电子发票类型：%1$s，重复的电子发票：%2$s",
                    "RemoveDuplicateInvoiceServiceImpl_1", "fi-er-business", new Object[0]), eTypes,
                    eInvoiceVos.stream().map(invoice->invoice.getInvoiceNo()).collect(Collectors.toList()));
            logger.info(dupSerialInfo+dupInvoiceInfo);
            ipr.getProcessResult().add(new InvoiceProcessMessage(dupInvoiceInfo, "info"));

            if (eInvoiceVos.size() > 0) {
                // 塞入验证信息
                Map<String, String> validateMap = eInvoiceVos.stream().collect(Collectors
                        .toMap(InvoiceVO::getSerialNo, i -> null == i.getValidateMessage() ? "" : i.getValidateMessage(),(a1,a2)->a2));
                IDataModel dataModel = this.invoiceContext.getExtView().getModel();
                updateValidateMessage(validateMap, dataModel);
            }
        }
    }

    /**
     * Quietly does nothing when there is no data model or the bill has no invoiceentry property.
     * Otherwise it matches rows by serialno and sets validatemessage at that row index, passing
     * the text through InvoiceUtils.getLimitedValidateMessage first.
     */
    private void updateValidateMessage(Map<String, String> validateMap, IDataModel dataModel) {
        if (null == dataModel) {
            return;
        }
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        if (null == dataEntity.getDynamicObjectType().getProperty(INVOICE_ENTRY)) {
            return;
        }
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY);
        Set<String> eInvoiceSerialNos = validateMap.keySet();
        String serialNo;
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = collection.get(i);
            serialNo = entry.getString("serialno");
            if (eInvoiceSerialNos.contains(serialNo)) {
                dataModel.setValue("validatemessage", InvoiceUtils.getLimitedValidateMessage(validateMap.get(serialNo)), i);
            }
        }
    }
}
