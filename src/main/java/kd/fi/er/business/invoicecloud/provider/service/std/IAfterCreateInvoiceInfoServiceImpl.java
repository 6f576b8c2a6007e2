/*
 * Callbacks run after invoice rows and invoice item rows are created on a bill's data model, and
 * they write extra values into the same row. Each write happens only when the model has the target
 * property, so models without "istrans" or "deviceinfo" are left unchanged.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceInfoService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

public class IAfterCreateInvoiceInfoServiceImpl implements IAfterCreateInvoiceInfoService {
    /**
     * Sets istrans to "1" on the row when the invoice type equals one of four InvoiceTypeEnum
     * values. A null invoice type matches none, because equals is called on the enum value.
     */
    @Override
    public void afterCreateInvoiceEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        String invoiceType = invoiceEntryBO.getInvoiceType();

        // 指定发票类型时标记 istrans
        if (InvoiceTypeEnum.key_9.getValue().equals(invoiceType)
                || InvoiceTypeEnum.key_10.getValue().equals(invoiceType)
                || InvoiceTypeEnum.key_28.getValue().equals(invoiceType)
                || InvoiceTypeEnum.key_29.getValue().equals(invoiceType)
        ) {
            if (dataModel.getProperty("istrans") != null) {
                dataModel.setValue("istrans", "1", rowIndex);
            }
        }

    }

    @Override
    public void afterCreateInvoiceItemEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        // getGoodsName must not be null, and the match is case-sensitive, so "Computer" does not
        // match. Name and spec model are joined with semicolons: name "computer A" and spec "X1"
        // give "computer A;X1;", and a null spec becomes "null".
        if (invoiceItemEntryBO.getGoodsName().contains("computer")) {
            String deviceInfo = invoiceItemEntryBO.getGoodsName() + ";" + invoiceItemEntryBO.getSpecModel() + ";";
            if (dataModel.getProperty("deviceinfo") != null) {
                dataModel.setValue("deviceinfo", deviceInfo, rowIndex);
            }
        }
    }
}
