/*
 * Base of the steps that drop picked invoices the bill cannot take. serialNos holds the serial
 * numbers of the invoice rows already on the bill (the rows of the view that receives the import),
 * read when the step is made.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public abstract class RemoveInvoiceService extends AbstractInvoiceService {

    protected Set<String> serialNos = new HashSet<>();

    public RemoveInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
        IDataModel model = invoiceContext.getExtView() == null ? null : invoiceContext.getExtView().getModel();
        if (model == null) {
            return;
        }
        DynamicObject bill = model.getDataEntity(true);
        if (bill.getDynamicObjectType().getProperty("invoiceentry") == null) {
            return;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("invoiceentry")) {
            String serialNo = row.getString("serialno");
            if (StringUtils.isNotBlank(serialNo)) {
                serialNos.add(serialNo);
            }
        }
    }

    /**
     * Drops the picked invoices that carry no serial number: they can't be told apart or linked.
     */
    protected void removeEmptySerialNosVo() {
        Iterator<InvoiceVO> it = invoiceContext.getInvoiceVOs().iterator();
        while (it.hasNext()) {
            if (StringUtils.isBlank(it.next().getSerialNo())) {
                it.remove();
            }
        }
    }
}
