/*
 * Default methods that a reimbursement form can mix in to fill in its own fields and labels. They
 * fill in a description when none is entered and format a bill amount for the current user in the
 * bill's currency. They also preset or return the loan check type for the selected company, and
 * show the applier's outstanding loan balance. Each method reads the form model through the view,
 * and returns early without changes when the company, currency or applier it needs is missing.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;

import org.apache.commons.lang.StringUtils;

public interface IReimburseService {
    /**
     * Interface fields are implicitly public static final, so every implementer shares this one
     * logger, which is named after the interface rather than the implementing class.
     */
    Log log = LogFactory.getLog(IReimburseService.class);
    /**
     * 摘要为空时自动填写摘要
     * @param view
     */
    default void setDiscription(IFormView view) {
        //当前报销单填写摘要
        IDataModel model = view.getModel();
        // The delegate is called only when the description is null or empty, so a description the
        // user typed is never overwritten.
        if (StringUtils.isEmpty((String)model.getValue("description"))) {
            ErTripReimAutoWriteDescription.setDiscription(view);
        }
    }

    /**
     * 根据单据币别动态根据用户语言显示货币格式
     * @param model
     * @param propertyName
     * @param tripIndex
     * @return
     */
    default String getAmountFormatStrByCurrency(IDataModel model, String propertyName, int tripIndex) {
        DynamicObject bill = model.getDataEntity();
        // The currency comes from the bill's "currency" field, whatever the variable name says;
        // with no currency set the method returns an empty string instead of a formatted amount.
        DynamicObject companyCurrencyDO = bill.getDynamicObject("currency");
        if (companyCurrencyDO != null) {
            CurrencyBO currencyBO = new CurrencyBO((Long)companyCurrencyDO.getPkValue());
            // The user id string from the request context is parsed to a long and would throw if
            // it is not numeric. The amount is read from row tripIndex of propertyName and cast to
            // BigDecimal.
            return AmountFormatsUtil.formatMoneyByUser(Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), currencyBO, (BigDecimal)model.getValue(propertyName, tripIndex));
        } else {
            return "";
        }
    }

    /**
     * 根据所属公司预置借款核销方式
     * @param view
     */
    default void setLoanCheckType(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject)model.getValue("company");
        if(company ==null)
        {
            log.info(this.getClass().getName()+"->got company is null!");
            return;
        }
        Long companyid = (Long)company.getPkValue();
        Object loanCheckType = ErCommonUtils.getLoanCheckType(companyid);
        // When the company has no loan check type configured, "1" is used as the default.
        String loanType = loanCheckType==null ? "1" : loanCheckType.toString();
        //设置所属公司后，设置模型没有被更改过
        boolean ischanged = model.getDataChanged();
        model.setValue("loanchecktype", loanType);
        model.setDataChanged(ischanged);
    }

    /**
     * Uses the same lookup and "1" default as setLoanCheckType but only returns the value without
     * writing it. It returns "" when no company is selected.
     */
    default String getLoanCheckType(IDataModel model){
        DynamicObject company = (DynamicObject)model.getValue("company");
        if(company ==null)
        {
            log.warn(this.getClass().getName()+"->got company is null!");
            return "";
        }
        Long companyid = (Long)company.getPkValue();
        Object loanCheckType = ErCommonUtils.getLoanCheckType(companyid);
        String loanType = loanCheckType==null ? "1" : loanCheckType.toString();
        return loanType;
    }

    /**
     * 加载申请人账上未还款金额
     * @param view
     */
    default void setUnpaidAmount(IFormView view, String controlKey) {
        IDataModel model = view.getModel();
        DynamicObject user = (DynamicObject)model.getValue("applier");
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        // Without an applier or a currency no balance can be looked up, so the label is hidden.
        if(user == null ||currency ==null)
        {
            view.setVisible(false, controlKey);
            return;
        }
        //账上未还款
        Label labAmount = view.getControl(controlKey);
        // If the control is not a label on this form, nothing is loaded and visibility is left
        // unchanged.
        if (labAmount == null) {
            return;
        }
        BigDecimal amount = LoanBalanceServiceHelper.getPersonalLoanBalance(user.getLong("id"), currency.getLong("id"));
        AmountFormatsUtil.setAmountLabel(labAmount, currency, amount);

        // Comparing doubleValue with 0 treats 0.00 as zero, which BigDecimal.equals would not. The
        // fixed container "flex_norepay" is hidden, not controlKey.
        if (amount.doubleValue()==0d) {
            view.setVisible(false, "flex_norepay");
        } else {
            view.setVisible(true, controlKey);
            view.setVisible(true, "flex_norepay");
        }
    }
}
