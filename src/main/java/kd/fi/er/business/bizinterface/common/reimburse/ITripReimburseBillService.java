/*
 * Common behaviour of trip reimbursement bills.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

/**
 * 差旅报销单的公共业务接口：报销单通用行为加差旅业务（行程类型）行为
 */
public interface ITripReimburseBillService extends IReimburseService, ITripBusinessService {
}
