/*
 * Common constants of the expense business.
 */
package kd.fi.er.business.utils;

import kd.bos.db.DBRoute;

/**
 * 费用业务公共常量
 */
public class ErConstants {

    /**
     * 费用核算库路由
     */
    public static final DBRoute FI_DB_ROUTE = DBRoute.of("er");

    private ErConstants() {
    }
}
