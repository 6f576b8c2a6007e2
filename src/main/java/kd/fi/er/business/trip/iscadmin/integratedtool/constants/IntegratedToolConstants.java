/*
 * Holds the operation codes that the strategies switch on, and tab identifiers whose values match
 * the names the TabEnum constants carry.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.constants;

/**
 * 一体化工具常量类
 */
public class IntegratedToolConstants {

    public static final String ORDER = "order";

    public static final String CHECKING = "checking";

    public static final String ORDERUPDATE = "orderupdate";

    public static final String DATETAB = "datetab";

    public static final String ORDERNUMTAB = "ordernumtab";

    public static final String REQNUMTAB = "reqnumtab";

    public static final String CHECKINGBILLNUMTAB = "checkingbillnumtab";

    public static final String MEALNUMTAB = "mealnumtab";

}
