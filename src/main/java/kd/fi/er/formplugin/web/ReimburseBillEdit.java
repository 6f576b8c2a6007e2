/*
 * Base of the reimbursement bills' form plugins (daily and trip reimbursement): the cost-organisation,
 * billing-pool and reimbursement form logic that both bills mix in, run from the form's events.
 */
package kd.fi.er.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.bizinterface.common.billingpool.IBillingPoolService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.IReimburseService;

public abstract class ReimburseBillEdit extends AbstractFormPlugin
        implements ICostOrgService, IBillingPoolService, IReimburseService {
}
