/*
 * Holder of the reimbursement levels of users in companies, in a pre-calculation context.
 * The context only creates and passes it; it carries no data of its own yet.
 */
package kd.fi.er.business.tripstd.context.data;

public class UserComReimLevelObj {
}
