/*
 * Converts one invoice row attached to a trip bill into a pool head model. generateHeadModel mixes
 * bill-level ids, read from the inherited dataEntity, with invoice-level fields from the row
 * passed in. It relies on the inherited invoiceMap, poolTypeId and billTypeId already being set by
 * the parent class. The invoice status is derived from the red flag and the ticket-change code.
 */
package kd.fi.er.business.billingpool.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.pool.PoolHeadModel;

/**
 * @className: TripTransformServiceImpl
 */
public class TripTransformServiceImpl extends AbstractBillPoolTransformService{

    public TripTransformServiceImpl(DynamicObject dataEntity) {
        super(dataEntity);
    }

    @Override
    protected PoolHeadModel generateHeadModel(DynamicObject invoiceDynamicObj) {
        // Each reference read from the bill is reduced to its primary key by ErCommonUtils.getPk.
        // The applier is also dereferenced directly further down, so the bill must carry an
        // applier.
        String billNo = dataEntity.getString("billno");
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        Long applierId = ErCommonUtils.getPk(applier);
        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        Long costDeptId = ErCommonUtils.getPk(costDept);
        DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        DynamicObject org = dataEntity.getDynamicObject("org");
        Long orgId = ErCommonUtils.getPk(org);
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        Long currencyId = ErCommonUtils.getPk(currency);
        String billTypeName = dataEntity.getDataEntityType().getName();
        // The owner list holds just the applier's primary key.
        List<Long> projectwer = new ArrayList<>(1);
        projectwer.add((Long) applier.getPkValue());
        // 1、组装头
        PoolHeadModel headModel = new PoolHeadModel();
        headModel.setApplierId(applierId);
        // The applier also serves as the gatherer, and the cost company also serves as the
        // validation org.
        headModel.setGatherId(applierId);
        headModel.setCompanyId(companyId);
        headModel.setCostDeptId(costDeptId);
        headModel.setCostCompanyId(costCompanyId);
        headModel.setValidateOrgId(costCompanyId);
        headModel.setOrgId(orgId);

        //发票类型(应该从Map取得)
        Object invoiceTypeNumber = invoiceDynamicObj.get("invoicetype");
        if(invoiceMap.containsKey(invoiceTypeNumber)){
            headModel.setInvoiceTypeId(invoiceMap.get(invoiceTypeNumber).getId());
        }else if (invoiceTypeNumber instanceof DynamicObject) {
            headModel.setInvoiceTypeId(ErCommonUtils.getPk(invoiceTypeNumber));
        }
        headModel.setBillPoolTypeId(poolTypeId);
        headModel.setBillTypeId(billTypeId);
        headModel.setProjectower(projectwer);
        // Country, invoice currency and the other invoice-level values are copied straight from
        // the row, with references reduced to their keys.
        DynamicObject country = invoiceDynamicObj.getDynamicObject("country");
        headModel.setCountryId(ErCommonUtils.getPk(country));
        headModel.setCountryStr(invoiceDynamicObj.getString("countrystr"));
        headModel.setSpecialTypeMark(invoiceDynamicObj.getString("specialtypemark"));
        headModel.setInvoiceDate(invoiceDynamicObj.getDate("invoiceDate"));
        headModel.setExpiryPayDate(invoiceDynamicObj.getDate("expirypaydate"));
        headModel.setInvoiceNo(invoiceDynamicObj.getString("invoiceno"));
        headModel.setInvoiceCode(invoiceDynamicObj.getString("invoicecode"));
        DynamicObject invoiceCurrency = invoiceDynamicObj.getDynamicObject("invoicecurrency");
        headModel.setInvoiceCurrencyId(ErCommonUtils.getPk(invoiceCurrency));
        headModel.setCurrencyId(currencyId);
        String isRed = invoiceDynamicObj.getString("isred");
        headModel.setIsRed(isRed);
        // 是否核销报销单
        headModel.setOffset_invoice(invoiceDynamicObj.getBoolean("offset_invoice"));
        // 是否核减报销单
        headModel.setOffsetExpense(invoiceDynamicObj.getBoolean("offset_invoice"));
        // 是否多次报销
        headModel.setMutilReimburse(invoiceDynamicObj.getBoolean("ismutilreimburse"));
        // 报销金额
        headModel.setOriUsedAmount(invoiceDynamicObj.getBigDecimal("poolreimburseamount"));
        // 余额，初始为发票总金额
        headModel.setOriBalanceAmount(invoiceDynamicObj.getBigDecimal("totalamount"));
        headModel.setRelBillType(billTypeName);
        headModel.setRelBill(billNo);
        headModel.setSerialNo(invoiceDynamicObj.getString("serialno"));
        headModel.setInvoiceFrom(invoiceDynamicObj.getString("invoicefrom"));
        // When the row has no creation time, the current time is used; otherwise the row's value
        // is read a second time and kept.
        headModel.setBillCreateTime(invoiceDynamicObj.getDate("billcreatetime") == null ? new Date() :
                invoiceDynamicObj.getDate("billcreatetime"));
        // The red flag "1" takes precedence over any ticket change: for example, isred "1" with
        // ticketchanges "2" still yields redInvoice. Otherwise ticketchanges "2", "3" and "4" map
        // to rescheduled, ticketSale and ticketRefund, and any other value, null included, gives
        // normal.
        if ("1".equals(isRed)){
            headModel.setInvoiceStatus("redInvoice");
        } else {
            String ticketChanges = invoiceDynamicObj.getString("ticketchanges");
            if ("2".equals(ticketChanges)) {
                headModel.setInvoiceStatus("rescheduled");
            } else if ("3".equals(ticketChanges)){
                headModel.setInvoiceStatus("ticketSale");
            } else if ("4".equals(ticketChanges)){
                headModel.setInvoiceStatus("ticketRefund");
            } else {
                headModel.setInvoiceStatus("normal");
            }
        }
        return headModel;
    }
}
