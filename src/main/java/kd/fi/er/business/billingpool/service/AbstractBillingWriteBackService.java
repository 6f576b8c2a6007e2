/*
 * Empty base for billing write-back services; subclasses supply all behaviour.
 */
package kd.fi.er.business.billingpool.service;

public abstract class AbstractBillingWriteBackService implements IBillingWriteBackService {
}
