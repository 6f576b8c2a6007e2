/*
 * Where a reimbursement bill keeps its expense details: trip bills nest them under the trip
 * entry, daily and public bills keep them in the expense entry.
 */
package kd.fi.er.common.model.invoice.bill;

public enum BillExpenseInfoFildKeyType {
    DailyReimburse,
    PublicReimburse,
    TripReimburse
}
