/*
 * Which side the invoice-expense links are grouped by: the expense rows or the invoice rows.
 */
package kd.fi.er.common.invoice.model;

/**
 * Which side the invoice-expense links are grouped by: the expense rows or the invoice rows.
 */
public enum RelationMainView {
    VIEW_EXPENSE,
    VIEW_INVOICE
}
