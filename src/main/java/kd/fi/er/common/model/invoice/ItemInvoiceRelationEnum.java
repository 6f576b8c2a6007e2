/*
 * How the expense rows and the invoices of a bill are linked: one row to one invoice, one row to
 * several invoices, several rows to one invoice, or several to several.
 */
package kd.fi.er.common.model.invoice;

public enum ItemInvoiceRelationEnum {
    IsOneForOne,
    IsOneForN,
    IsNForOne,
    IsNForN
}
