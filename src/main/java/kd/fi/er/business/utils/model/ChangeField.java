/*
 * The amount field of an expense row whose change starts a recalculation.
 */
package kd.fi.er.business.utils.model;

public enum ChangeField {
    DEDUCTIBLE_TAX,
    ORIENTRYAPP_AMOUNT,
    TAX_AMOUNT,
    All
}
