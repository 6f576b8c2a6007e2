// Stand-in for the platform: what happened to the vouchers of bills.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create, Submit, Delete, AdjustBillno
}
