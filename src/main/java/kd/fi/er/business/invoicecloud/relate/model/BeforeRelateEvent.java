/*
 * What the checks before an invoice relate pass report: whether to cancel it, the message and its
 * level ("error" or a tip), as the event before tax distribution does.
 */
package kd.fi.er.business.invoicecloud.relate.model;

import kd.fi.er.business.tax.model.BeforeHandleEvent;

public class BeforeRelateEvent extends BeforeHandleEvent {
}
