/*
 * Reimbursement levels of users in companies: a user's audited, enabled setting
 * (er_reimbursesetting, id = the user) with its relation row for the company
 * (er_reimbursesetting_rel: user, company, reimburselevel -> er_reimburselevel).
 */
package kd.fi.er.business.trip.dao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

public class UserDao {

    private UserDao() {
    }

    /** Level name by user id, for maps of "id" (the user) and "companyId"; users without a level are left out. */
    public static Map<Long, String> getReimburseLevelNew(List<Map<String, Object>> userCompanies) {
        return getReimburseLevel(userCompanies, "reimburselevel.name");
    }

    /** Level number by user id, as getReimburseLevelNew. */
    public static Map<Long, String> getReimburseLevelNumberNew(List<Map<String, Object>> userCompanies) {
        return getReimburseLevel(userCompanies, "reimburselevel.number");
    }

    private static Map<Long, String> getReimburseLevel(List<Map<String, Object>> userCompanies, String levelField) {
        Map<Long, String> result = new HashMap<>();
        if (userCompanies == null) {
            return result;
        }
        Map<Long, Long> companyByUser = new HashMap<>();
        for (Map<String, Object> item : userCompanies) {
            Long userId = item == null ? null : ErCommonUtils.getPk(item.get("id"));
            if (userId != null) {
                companyByUser.put(userId, ErCommonUtils.getPk(item.get("companyId")));
            }
        }
        if (companyByUser.isEmpty()) {
            return result;
        }
        Set<Long> validUsers = new HashSet<>();
        for (DynamicObject setting : QueryServiceHelper.query("er_reimbursesetting", "id", new QFilter[] {
                new QFilter("id", "in", companyByUser.keySet()), new QFilter("auditstatus", "=", "C"),
                new QFilter("enable", "=", "1")})) {
            validUsers.add(setting.getLong("id"));
        }
        if (validUsers.isEmpty()) {
            return result;
        }
        for (DynamicObject rel : QueryServiceHelper.query("er_reimbursesetting_rel", "user,company," + levelField + " level",
                new QFilter[] {new QFilter("user", "in", validUsers)})) {
            Long userId = rel.getLong("user");
            Long companyId = companyByUser.get(userId);
            String level = rel.getString("level");
            if (companyId != null && companyId.equals(rel.getLong("company")) && level != null && !result.containsKey(userId)) {
                result.put(userId, level);
            }
        }
        return result;
    }
}
