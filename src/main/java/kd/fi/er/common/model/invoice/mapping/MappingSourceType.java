/*
 * Where a mapping result comes from: the bill head factors, or one invoice line.
 */
package kd.fi.er.common.model.invoice.mapping;

/**
 * Where a mapping result comes from: the bill head factors, or one invoice line.
 */
public enum MappingSourceType {
    BILL_HEAD,
    INVOICE_ITEM
}
