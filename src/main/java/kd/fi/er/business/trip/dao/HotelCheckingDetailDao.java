/*
 * Fills hotel checking-detail records for the trip integration. calcCheckingTaxAndRate derives a
 * tax amount and a deduction rate from matching invoice settings, but only for XIECHENG or DIDI
 * suppliers whose er_biz_info record has billingandtax set to "1". handleIndividrualData links the
 * record to its application bill, resolves the booker and traveler to user keys, and copies status
 * and sort. Both methods work on the DynamicObject passed in and on the existData mappings
 * inherited from AbstractCheckingDetailDao, and they write fields in place without saving.
 */
package kd.fi.er.business.trip.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

public class HotelCheckingDetailDao extends AbstractCheckingDetailDao {

    @Override
    protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
	      if (Objects.isNull(checkingBillModel) || Objects.isNull(checkingDynamic)) {
	            return;
	        }
        //只有携程和滴滴类型的供应商的旅交单有关联发票的情况下，才计算价税合计和抵扣率
        if (!Supplier.XIECHENG.name().equals(checkingBillModel.getServer()) && !Supplier.DIDI.name().equals(checkingBillModel.getServer())) {
            return;
        }
        // Every invoice setting must have operationtype "1"; a single empty or different value
        // skips the whole calculation. An empty list passes this check, because anyMatch over no
        // elements is false.
        boolean hasInvalidOperationType = invoiceSetByOperation.stream().anyMatch(obj -> StringUtils.isEmpty(obj.get("operationtype")) || !obj.get("operationtype").equals("1"));
        if (hasInvalidOperationType) {
            return;
        }

        // The supplier's business info record is found through the cache by a number equal to the
        // supplier name.
        DynamicObject bizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[]{new QFilter("number", "=", checkingBillModel.getServer())});
        String billingAndTax = bizInfo.getString("billingandtax");//开票匹配-价税合计
        // An empty value or "0" leaves the tax fields as they are; only "1" leads to a
        // calculation, and any other value falls through with no change.
        if (StringUtils.isEmpty(billingAndTax) || "0".equals(billingAndTax)) {
            return;
        }
        if ("1".equals(billingAndTax)) {
            int priceBillingType = checkingDynamic.getInt("pricebillingtype");
	
            switch (priceBillingType) {
                // Price billing types 1 and 9999 reset both tax fields to zero.
                case 1:
                case 9999:
                    /*默认又系统处理*/
                     checkingDynamic.set("orderamounttax",  BigDecimal.ZERO);
                     checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
                    break;
                case 2:
            
                    // Keeps only settings whose invoicetype is "1" or "6" and whose service item
                    // resolves to TICKET; when none are left, both tax fields are zeroed as above.
                    List<Map<String, String>> specialInvoiceList = invoiceSetByOperation.stream()
                            .filter(invoiceSet -> StringUtils.equalsAny(invoiceSet.get("invoicetype"), new CharSequence[]{"1", "6"}) &&
                                    Serviceitem.TICKET.equals(Serviceitem.getItem(invoiceSet.get("serviceitem"))))

                            .collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(specialInvoiceList)) {
                        /*默认又系统处理*/
                    	     checkingDynamic.set("orderamounttax",  BigDecimal.ZERO);
                             checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
                        break;
                    }
                    // Only the first matching setting is used, and a missing deductrate counts as
                    // "0".
                    Map<String, String> invoiceSet = specialInvoiceList.get(0);
                    BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));

                    /*只有抵扣率大于0的时候，才在旅交单上写入价税合计和抵扣率*/
                    if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
                        BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount");
                        //不同供应商取的字段会不同
                        totalAmount = totalAmount == null ? BigDecimal.ZERO : totalAmount;
                        BigDecimal serviceFee = checkingDynamic.getBigDecimal("servicefee");
                        serviceFee = serviceFee == null ? BigDecimal.ZERO : serviceFee;
                        //担保金
                        BigDecimal assuranceamount = BigDecimal.ZERO;
                        // Not every checking entity has an assuranceamount property, so it is read
                        // only when the type declares it; otherwise zero is subtracted.
                        if (checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")) {
                            assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
                        }
               
                        BigDecimal amount = totalAmount.subtract(serviceFee).subtract(assuranceamount);
                        // The tax is split out of a tax-inclusive amount as amount × rate ÷ (1 +
                        // rate), rounded half-up to 2 places. For totalamount 1060, servicefee 0,
                        // no assurance and deductrate 0.06, this gives 1060 × 0.06 ÷ 1.06 = 60.00,
                        // and orderdeductrate becomes 6, a percentage.
                        checkingDynamic.set("orderamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
                        checkingDynamic.set("orderdeductrate",deductrate.multiply(new BigDecimal(100)));
                    }
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
        HotelCheckingBillDetailModel model = (HotelCheckingBillDetailModel) checkingModel;
        final String oabillnum = model.getOaBillNum();
        // Both mappings are keyed by the OA bill number. When both hold a match, the daily
        // application bill wins because its form id is written second.
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);

        if (null != reqBillDynamicObject) {
            checkingDynamic.set("oabillformid", reqBillDynamicObject.getDataEntityType().getName());
        }
        if (null != dailyApplyBillDynamicObject) {
            checkingDynamic.set("oabillformid", "er_dailyapplybill");
        }

        // The booker is stored as a user primary key; when no user matches, the field is left
        // unchanged.
        DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
        if (sourceUser != null) {
            checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
        }
        // The traveler is looked up first among travelers and then among users. Only a traveler
        // that is found also sets the cost-bearing organization through handleAccountOrg.
        DynamicObject travelUser =  existData.getTravelerMapping().get(model.getSourcetravelerid());
        if(travelUser == null) {
            travelUser =  existData.getUserMapping().get(model.getSourcetravelerid());
        }
        if(travelUser != null) {
            checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
            handleAccountOrg(travelUser, checkingDynamic);// 费用承担部门
        }

        // Status and sort are written from the model on every call, so neither may be null here.
        checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
        checkingDynamic.set("ordersort", model.getOrderSort().getKey());
    }

}
