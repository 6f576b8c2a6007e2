/*
 * Each constant carries the tab name that its strategy returns from getTabName, and the factory
 * uses that name as its lookup key.
 */
package kd.fi.er.business.trip.iscadmin.integratedtool.enums;

public enum TabEnum {
    /**
     * 日期tab
     */
    DATE_TAB("datetab"),
    /**
     * 订单编号tab
     */
    ORDERNUM_TAB("ordernumtab"),
    /**
     * 申请单tab
     */
    REQNUM_TAB("reqnumtab"),
    /**
     * 批次号单tab
     */
    CHECKINGBILLNUM_TAB("checkingbillnumtab"),
    /**
     * 用餐记录编号tab
     */
    MEALNUM_TAB("mealnumtab");

    private String tabName;

    TabEnum(String value) {
        this.tabName = value;
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * The factory reads these names once, when it registers the strategies, so changing a name
     * later does not re-key strategies that are already registered.
     */
    public void setTabName(String tabName) {
        this.tabName = tabName;
    }
}
