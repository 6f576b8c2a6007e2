/*
 * A person's credit level.
 */
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 个人信用等级
 */
public class CreditLevelServiceHelper {

    /**
     * Credit archive entity; both look-ups below read it with the same user-and-enabled filter.
     */
    private static final String CREDIT_ARCHIVE = "er_creditarchive";

    /**
     * 用户在单据申请人公司下的信用等级名称（没有该公司的档案时取用户任一档案），没有档案返回空串
     */
    public static String getCreditLevelByUserAndView(Long userId, IFormView view) {
        // Null or 0 means no user, so no query runs and the caller gets an empty string, never
        // null.
        if (userId == null || userId == 0L) {
            return "";
        }
        QFilter filter = new QFilter("user.id", "=", userId);
        filter.and(new QFilter("enable", "=", "1"));
        // The company is read only when a view with a model is given; without one the company
        // look-up is skipped and only the fallback below runs.
        Object company = view == null || view.getModel() == null ? null : view.getModel().getValue("company");
        if (company instanceof DynamicObject) {
            // The org condition goes in as a separate array element, so the shared filter is left
            // unchanged for the fallback query.
            DynamicObject archive = QueryServiceHelper.queryOne(CREDIT_ARCHIVE, "creditlevel.name as levelname",
                    new QFilter[]{filter, new QFilter("org.id", "=", ((DynamicObject) company).getPkValue())});
            if (archive != null) {
                return archive.getString("levelname");
            }
        }
        // The fallback ignores the company; no sort is given, so with several archives the one
        // returned is not chosen here.
        DynamicObject archive = QueryServiceHelper.queryOne(CREDIT_ARCHIVE, "creditlevel.name as levelname",
                new QFilter[]{filter});
        return archive == null ? "" : archive.getString("levelname");
    }

    /**
     * Private constructor: the class only offers static methods.
     */
    private CreditLevelServiceHelper() {
    }
}
