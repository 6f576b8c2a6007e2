/*
 * Runs before invoices are created on a public reimbursement bill and tries to match the invoices'
 * seller name to a supplier. It acts only on blue bills, meaning those not flagged as red offset,
 * whose payee type is supplier. process checks the form entity and the red-offset flag, then hands
 * the context's invoice entries to BeforeMatchSupplier, which reads the bill model through the
 * context's view. A match either fills an empty payee or, on non-mobile views where the current
 * payee name differs, is stored in the page cache under insertcompnameid.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeCreateInvoice;

import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云对公报销单：红冲及供应商类型影响发票接收方
 *
 */
public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeCreateInvoiceService {

    /**
     * @param invoiceContext
     *              发票云context
     */
    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        IFormView view = invoiceContext.getView();
        // Only the public reimbursement bill form is handled; any other entity leaves the model
        // untouched.
        if (StringUtils.equals("er_publicreimbursebill", view.getEntityId())) {
            IDataModel model = view.getModel();
            // Bills whose model lacks the red-offset field are skipped entirely.
            if (ErCommonUtils.hasProperties(model, "isredoffset")) {
                boolean isRedOffset = (boolean)model.getValue("isredoffset");
                // 蓝单的单据行
                if (!isRedOffset) {
                    BeforeMatchSupplier(invoiceContext.getInvoiceEntryBOs());
                }
            }
        }
    }

    /**
     * 根据发票的开票方名称匹配供应商，设置收款方或将匹配到的供应商存入页面缓存
     */
    private void BeforeMatchSupplier(List<InvoiceEntryBO> invoiceEntryBOs) {
        IFormView view = invoiceContext.getView();
        IDataModel model = view.getModel();
        Long company = ErCommonUtils.getPk(view.getModel().getValue("company"));
        // This company-level parameter decides whether the detail-type filter below applies;
        // company is the primary key of the bill's company field.
        Boolean isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
        if (model.getProperty("detailtype") == null) {
            return;
        }
        // 按供应商过滤时，只处理明细类型为其他的单据
        if(isFilterSup && (!"biztype_other".equals(model.getValue("detailtype")))) {
            return;
        }
        // 此处只处理 收款方为供应商的单据
        if (!StringUtils.equals("bd_supplier", model.getValue("billpayertype").toString())) {
            return;
        }
        // 要先拿到开票人，通过开票人去查供应商
        HashSet<String> insertCompnames = new HashSet<>();
        // Null seller names are dropped, and duplicates collapse in the set, so several entries
        // from the same seller count as one name.
        for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBOs) {
            if (invoiceEntryBO.getMakeOutCompanyName() != null) {
                insertCompnames.add(invoiceEntryBO.getMakeOutCompanyName());
            }
        }
        //只会取唯一的一个，有两个及以上是不满足的，这里必须为1
        if (insertCompnames.size() != 1) {
            return;
        }
        // 开票人
        String insertCompName = insertCompnames.iterator().next();
        // 根据开票人名称获取供应商
        DynamicObject supplier = PublicBillUtil.getSupplier(model, insertCompName);
        if (supplier == null) {
            return;
        }
        // An empty payee is filled directly with the matched supplier id, even on mobile views,
        // because this check comes before the mobile check.
        DynamicObject billpayerid = (DynamicObject)model.getValue("billpayerid");
        if (billpayerid == null) {
            model.setValue("billpayerid", supplier.get("id"));
            return;
        }
        // 移动端不做这些操作
        if (view instanceof IMobileView) {
            return;
        }

        String billpayerName = billpayerid.getLocaleString("name").toString();

        // When the current payee's name already equals the seller name, nothing is cached.
        if(StringUtils.equals(billpayerName, insertCompName)){
            return;
        }
        // 这里不直接覆盖单据上的收款方，而是把开票人对应的供应商存入页面缓存
        view.getPageCache().put("insertcompnameid", supplier.get("id").toString());
    }

}
