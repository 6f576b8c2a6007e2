/*
 * Abstract base for services that import invoices into a form. It binds to the view's data model
 * and owns an InvoiceProcessResult, registered in the shared context under the concrete class
 * name. It offers helpers that write fields only when they exist on the form. Subclasses call
 * createInvoiceHeadEntry and createInvoiceItemEntry as they build rows, and both go through
 * logEntry. logEntry always appends a message to the result, and when the config's outLog is on it
 * also writes an application log line and an invoice log record.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 【导入发票】 创建、发票公用
 */
public abstract class CreateInvoiceServiceI extends AbstractInvoiceService {

    private static final Log log = LogFactory.getLog(CreateInvoiceServiceI.class);

    /**
     * 数据模型
     */
    protected IDataModel dataModel;

    /**
     * 导入是否带入不抵扣税额
     */
    protected boolean isImportNonDeductionTaxAmount;

    /**
     * 处理结果
     */
    protected InvoiceProcessResult ipr;

    @SdkDeprecated
    public CreateInvoiceServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // A view is required because the model is taken from it, so a missing view fails here at
        // construction rather than later as a null model.
        if (invoiceContext.getView() == null)
            throw new KDBizException("the context's view is null, please check code.");
        this.dataModel = invoiceContext.getView().getModel();
        // True only when the organisation offsets tax and the config also asks to import the
        // non-deductible tax amount; if either flag is false, this is false.
        this.isImportNonDeductionTaxAmount= invoiceContext.getInvoiceConfig().isOrgOffset() && invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount();
        this.ipr = new InvoiceProcessResult();
        this.ipr.setServiceName(this.getClass().getName());
        // The entry is keyed by the runtime class name, so a second instance of the same subclass
        // in one context replaces the earlier result entry.
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), this.ipr);
    }

    /**
     * 初始化关联关系
     */
    protected void initRelation() {
        String invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(dataModel);
        // Clears the cached invoice-type relations for this form's mapping type so that later
        // lookups rebuild them.
        InvoiceUtils2.clearInvoiceTypeCacheRelation(invoiceMappingType);
    }

    /**
     * 发票表头的log
     */
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        logEntry(invoiceEntryBO, rowIndex, ResManager.loadKDString("【导入发票】创建发票信息","EM-D-333686","fi-er-business"));
    }

    /**
     * 发票行行entry
     */
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        logEntry(invoiceItemEntryBO, rowIndex, ResManager.loadKDString("【导入发票】创建发票明细","EM-D-535176","fi-er-business"));
    }

    public void setValueIfExist(String name, Object value, int rowIndex) {
        // Fields missing from the form's metadata are skipped silently, so the same code can run
        // on forms with differing layouts.
        if (dataModel.getProperty(name) != null) {
            dataModel.setValue(name, value, rowIndex);
        }
    }

    public Object getValueIfExist(String name, int rowIndex) {
        if (dataModel.getProperty(name) != null) {
            // A null return means either the field is absent or its value is null, and callers
            // cannot tell these apart.
            return dataModel.getValue(name, rowIndex);
        } else {
            return null;
        }
    }

    /**
     * Names of the properties of the invoiceitementry entry type, filled once on first use and
     * reused for the lifetime of the instance.
     */
    private Set<String> itemEntryPropertyNames;

    /**
     * 设置table属性，如果存在当前实体中
     */
    protected void setItemEntryValue(DynamicObject itemEntryDO, String name, Object value) {
        if (itemEntryPropertyNames == null) {
            DynamicObjectCollection itemEntryCollection = dataModel.getEntryEntity("invoiceitementry");
            Set<String> propNames = new HashSet<>(64);
            for (IDataEntityProperty prop : itemEntryCollection.getDynamicObjectType().getProperties()) {
                propNames.add(prop.getName());
            }
            itemEntryPropertyNames = propNames;
        }
        // A name that is not on the entry type is ignored, just as setValueIfExist ignores missing
        // fields.
        if (itemEntryPropertyNames.contains(name)) {
            itemEntryDO.set(name, value);
        }
    }

    protected void logEntry(Object invoice, int rowIndex, String desc) {
        // Serialises the bean to a JSON object and adds the row index, so each message shows which
        // row it came from.
        JSONObject jsonObj = (JSONObject) JSON.toJSON(invoice);
        jsonObj.put("rowIndex", rowIndex);
        this.ipr.getProcessResult().add(new InvoiceProcessMessage(desc + ": " + jsonObj.toJSONString(), "result"));
        // The result message above is always recorded; only the log output and the invoice log
        // record depend on outLog.
        if (!this.invoiceContext.getInvoiceConfig().isOutLog()) {
            return;
        }
        log.info(desc + "：" + jsonObj.toJSONString());
        // Header beans are logged with their invoice number and serial number, and item beans with
        // their item invoice number and item serial number; any other type gets only the log line.
        if (invoice instanceof InvoiceEntryBO) {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", ((InvoiceEntryBO) invoice).getInvoiceNo(), ((InvoiceEntryBO) invoice).getSerialNo(), desc, jsonObj.toJSONString());
        } else if (invoice instanceof InvoiceItemEntryBO) {
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO, "", ((InvoiceItemEntryBO) invoice).getInvoiceNo_item(), ((InvoiceItemEntryBO) invoice).getInvoiceItemSerialNo(), desc, jsonObj.toJSONString());
        }
    }
}
