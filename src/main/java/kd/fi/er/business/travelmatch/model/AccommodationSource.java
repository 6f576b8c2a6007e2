/*
 * Distinguishes two sources, ORDER and INVOICE, with no behaviour beyond the constants.
 */
package kd.fi.er.business.travelmatch.model;

public enum AccommodationSource {
    ORDER,
    INVOICE
}
