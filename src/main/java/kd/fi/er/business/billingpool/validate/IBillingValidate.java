package kd.fi.er.business.billingpool.validate;

/**
 * 票据池回写校验
 */
public interface IBillingValidate {

    void doValidate();
}
