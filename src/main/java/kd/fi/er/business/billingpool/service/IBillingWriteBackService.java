/*
 * Writes a bill's amounts back to its billing pool records.
 */
package kd.fi.er.business.billingpool.service;

/**
 * 票据池回写服务
 */
public interface IBillingWriteBackService {

    void doWriteBack();
}
