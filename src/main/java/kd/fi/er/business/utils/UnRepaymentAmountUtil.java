/*
 * Fills two balance fields on a bill form: the applicant's outstanding personal loan balance, and
 * the summed available balance of er_prepaybill records for a bill payer and cost company. Public
 * overloads take either an open form view, reading the model's data entity, or an entity id plus
 * primary key, loading the bill. Both paths lead into private calculators that work on a
 * DynamicObject. Each calculator returns zero instead of failing when the bill type lacks the
 * needed fields or those fields are empty.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class UnRepaymentAmountUtil {
    /**
     * 设置页面的未还款额度和备用金可用余额
     */
    public static void setUnrepaymentAmountAndBillPayerAmount(IFormView billView, FormOperate operate) {
        String operateKey = operate.getOperateKey();
        IDataModel model = billView.getModel();
        // Only save and submit, compared case-insensitively, on bills whose billstatus equals the
        // name of ErBillStatusEnum A or D, refresh the amounts. Any other operation or status
        // leaves both fields untouched.
        if ((StringUtils.equalsIgnoreCase(operateKey, "save")
                || StringUtils.equalsIgnoreCase(operateKey, "submit"))
                && (
                ErBillStatusEnum.A.name().equals(model.getValue("billstatus"))
                        || ErBillStatusEnum.D.name().equals(model.getValue("billstatus"))
        )) {
            // Each field is written only if the model defines it, so bill types without one of
            // them skip that value instead of failing on setValue.
            if(model.getProperty("unrepaymentamount") != null){
                model.setValue("unrepaymentamount", getUnrepaymentAmount(billView));
            }
            if (model.getProperty("billpayeramount") != null) {
                model.setValue("billpayeramount", getBillPayerAmount(billView));
            }
        }
    }

    /**
     * 获取未还款余额
     */
    public static BigDecimal getUnrepaymentAmount(String entityId, Object pkid) {
        // Reads the bill by key instead of from a form, so the amount comes from whatever
        // loadSingle returns for that id and entity.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkid, entityId);
        return getUnrepaymentAmount(bill);
    }

    public static BigDecimal getUnrepaymentAmount(IFormView billView) {
        DynamicObject bill = billView.getModel().getDataEntity(true);
        return getUnrepaymentAmount(bill);
    }

    private static BigDecimal getUnrepaymentAmount(DynamicObject bill) {
        //无申请人或币别字段则未还款额度为0
        DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
        // Checking the type's declared properties first keeps get() from being called on a
        // property the bill type doesn't have.
        if (!properties.containsKey("applier") || !properties.containsKey("currency")) {
            return BigDecimal.ZERO;
        }

        Object user = bill.get("applier");
        // The dynamic object's type name serves as the entity id, and decides whether the
        // trip-request rule below applies.
        String entityId = bill.getDynamicObjectType().getName();
        Object currency = bill.get("currency");
        if (user == null || entityId == null || currency == null) {
            return BigDecimal.ZERO;
        }

        // For trip request bills the loan balance matters only when isloan is ticked, so an
        // unticked bill reports zero; the field is cast as a Boolean.
        if(ErEntityTypeUtils.isTripReqBill(entityId)){
            //判断是否勾选借款
            boolean isloan = (boolean) bill.get("isloan");
            if(!isloan){
                return BigDecimal.ZERO;
            }
        }

        // The balance comes from LoanBalanceServiceHelper, keyed by the primary keys of the
        // applier and the currency.
        BigDecimal amount = LoanBalanceServiceHelper.getPersonalLoanBalance(ErCommonUtils.getPk(user)
                , ErCommonUtils.getPk(currency));
        return amount;
    }

    /**
     * 获取备用金可用余额
     */
    private static BigDecimal getBillPayerAmount(DynamicObject bill) {
        //无备用金领用人或费用承担公司字段则可用余额为0
        DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
        if (!properties.containsKey("billpayerid") || !properties.containsKey("costcompany")) {
            return BigDecimal.ZERO;
        }

        // Cast to DynamicObject because its masterid is read below to build the filter.
        DynamicObject billPayerId = (DynamicObject) bill.get("billpayerid");
        Object costcompany = bill.get("costcompany");
        if(billPayerId == null || costcompany == null){
            return BigDecimal.ZERO;
        }
        //汇总备用金可用余额
        BigDecimal balanceamount;
        Long masterid = (Long) billPayerId.get("masterid");
        QFilter qFilter;
        // A non-zero masterid makes the filter match every prepay bill whose payer shares that
        // master id, so their balances are summed together. A null or zero masterid falls back to
        // matching the payer's own primary key.
        if(masterid != null && masterid != 0){
            qFilter = new QFilter("billpayerid.masterid", "=", masterid);
        }else {
            qFilter = new QFilter("billpayerid", "=", ErCommonUtils.getPk(billPayerId));
        }
        qFilter.and("costcompany", "=", ErCommonUtils.getPk(costcompany));
        DynamicObjectCollection collection = QueryServiceHelper.query("er_prepaybill", "balanceamount",
                new QFilter[]{qFilter});
        // Adds balanceamount over all matches, starting from zero. For example, rows of 300 and
        // 200 give 500, and no matching rows give 0.
        balanceamount = collection.stream().map(m ->
                m.getBigDecimal("balanceamount")
        ).reduce(BigDecimal.ZERO, BigDecimal::add);
        return balanceamount;
    }

    public static BigDecimal getBillPayerAmount(String entityId, Object pkid) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkid, entityId);
        return getBillPayerAmount(bill);
    }

    public static BigDecimal getBillPayerAmount(IFormView billView) {
        DynamicObject bill = billView.getModel().getDataEntity(true);
        return getBillPayerAmount(bill);
    }
}
