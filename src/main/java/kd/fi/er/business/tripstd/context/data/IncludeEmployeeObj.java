/*
 * Holder of the employees that trip standards include, in a pre-calculation context.
 * The context only creates and passes it; it carries no data of its own yet.
 */
package kd.fi.er.business.tripstd.context.data;

public class IncludeEmployeeObj {
}
