/*
 * Checks made before amounts are written back to billing pool records.
 */
package kd.fi.er.business.billingpool.validate;

/**
 * 票据池回写校验
 */
public interface IBillingValidate {

    void doValidate();
}
