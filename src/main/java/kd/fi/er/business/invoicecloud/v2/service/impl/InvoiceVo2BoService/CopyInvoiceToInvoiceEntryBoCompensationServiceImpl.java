/*
 * Rebuilds invoice entry BOs from the context's invoice VOs, reusing the IDs of invoice entries
 * already on the ext view, and then overwrites several travel fields in each BO with values from
 * the matching on-screen entry. process maps the view's invoice entries by serial number and takes
 * each VO's head ID from that map. It then generates fresh item IDs under the ext view's entity
 * and hands both ID arrays to the inherited generateInvoice, which fills the context's BO lists.
 * compensationInvoice runs on those lists afterwards and records the copied fields for each serial
 * number in a process result that is registered under this class name.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class CopyInvoiceToInvoiceEntryBoCompensationServiceImpl extends CopyInvoiceVOToInvoiceEntryBOServiceImpl {


    public CopyInvoiceToInvoiceEntryBoCompensationServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * 处理逻辑：
     * 1、获取界面上的invoiceentry，按serialno构建map：key=serialno，value=发票分录
     * 2、发票头ID沿用界面已有发票分录的ID，发票项ID重新生成
     * 3、复用VO转BO的generateInvoice生成invoiceEntryBO
     * 4、用界面发票分录的carrierDate、startCity、destCity、passengerName、customerIDNumber补偿BO
     */
    @Override
    public void process() {
        IFormView extView = invoiceContext.getExtView();
        IDataModel model = extView.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        // 按发票号映射界面上的发票分录，发票号重复时保留第一条
        Map<String, DynamicObject> serial_obj = invoiceEntry.stream().collect(
                Collectors.toMap(invoice -> invoice.getString("serialno"), invoice -> invoice, (a, b) -> a)
        );
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();

        InvoiceProcessResult ipr = new InvoiceProcessResult();
        ipr.setServiceName(this.getClass().getName());
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        List<Long> invoiceHeadIdList = new ArrayList<>(invoiceVOs.size());
        // Each VO's serial number must match an invoice entry on the view, because the lookup
        // result is dereferenced directly; the IDs follow the order of invoiceVOs, and
        // generateInvoice pairs them by position.
        invoiceVOs.forEach(bo -> invoiceHeadIdList.add((Long) serial_obj.get(bo.getSerialNo()).getPkValue()));
        long[] invoiceHeadIds = invoiceHeadIdList.stream().mapToLong(Long::longValue).toArray();
        // 获取所有发票项
        List<InvoiceItemVO> allInvoiceItems = invoiceVOs.stream()
                .flatMap(vo -> vo.getItems().stream())
                .collect(Collectors.toList());
        // Item IDs are allocated in one batch sized to the total item count across all VOs;
        // generateInvoice slices this array for each invoice in VO order.
        long[] invoiceItemIds = createEntryIds(extView.getEntityId(), allInvoiceItems.size());
        // matchedExisting reports the number of distinct serial numbers on the view, not how many
        // VOs found a match; five view entries and two VOs log invoiceCount=2, matchedExisting=5.
        ipr.getProcessResult().add(new InvoiceProcessMessage(
                String.format("compensation mode: invoiceCount=%d, matchedExisting=%d", invoiceVOs.size(), serial_obj.size()),
                "info"));
        generateInvoice(invoiceHeadIds, invoiceItemIds);
        // Compensation must come after generateInvoice, because it walks the BO list that
        // generateInvoice fills.
        compensationInvoice(serial_obj, ipr);
    }

    /**
     * 用界面已有发票分录(DynamicObject)中存在的字段值覆盖BO中对应的字段，并记录补偿了哪些字段
     */
    private void compensationInvoice(Map<String, DynamicObject> serial_obj, InvoiceProcessResult ipr) {
        // Every BO in the context list is visited; those whose serial number has no entry on the
        // view are left unchanged.
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        for (InvoiceEntryBO invoiceEntryBO : invoiceEntryBOs) {
            String serialNo = invoiceEntryBO.getSerialNo();
            if (!serial_obj.containsKey(serialNo)) {
                continue;
            }
            DynamicObject invoiceObj = serial_obj.get(serialNo);
            StringBuilder compensated = new StringBuilder();
            // 承运日期
            if (ErCommonUtils.hasProperties(invoiceObj, "carrierdate")) {
                // Each field is copied only when ErCommonUtils.hasProperties accepts the entry
                // object and field name; the value itself is not checked here, so a blank value
                // still replaces the one in the BO.
                invoiceEntryBO.setCarrierDate(invoiceObj.getDate("carrierdate"));
                compensated.append("carrierDate,");
            }
            // 始发城市
            if (ErCommonUtils.hasProperties(invoiceObj, "istartcity")) {
                invoiceEntryBO.setStartCity(invoiceObj.getString("istartcity"));
                compensated.append("startCity,");
            }
            // 目的城市
            if (ErCommonUtils.hasProperties(invoiceObj, "idestcity")) {
                invoiceEntryBO.setDestCity(invoiceObj.getString("idestcity"));
                compensated.append("destCity,");
            }
            // 乘机人姓名
            if (ErCommonUtils.hasProperties(invoiceObj, "passengername")) {
                invoiceEntryBO.setPassengerName(invoiceObj.getString("passengername"));
                compensated.append("passengerName,");
            }
            // 乘车人证件号
            if (ErCommonUtils.hasProperties(invoiceObj, "customeridnumber")) {
                invoiceEntryBO.setCustomerIDNumber(invoiceObj.getString("customeridnumber"));
                compensated.append("customerIDNumber,");
            }
            if (compensated.length() > 0) {
                // Drops the trailing comma, so copying both cities logs "startCity,destCity"; when
                // nothing was copied, no message is added.
                compensated.deleteCharAt(compensated.length() - 1);
                ipr.getProcessResult().add(new InvoiceProcessMessage(
                        String.format("invoice[%s] compensated fields: %s", serialNo, compensated),
                        "info"));
            }
        }
    }
}
