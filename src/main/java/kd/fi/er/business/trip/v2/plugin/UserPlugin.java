/*
 * User values for the field-mapping plugins (bos_user: number, name, entryentity rows with dpt,
 * position, superior and ispartjob): the user by number or id, the current user, the department
 * and company of the main job, the company of the part-time job, the superior and the position
 * name sent as a personnel rank.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class UserPlugin {

    private static final UserPlugin INSTANCE = new UserPlugin();

    public static UserPlugin getInstance() {
        return INSTANCE;
    }

    /** The job row: the first part-time one when partJob, else the first main one (or the first row). */
    private static DynamicObject job(DynamicObject user, boolean partJob) {
        DynamicObjectCollection rows = user == null || !user.containsProperty("entryentity") ? null
                : user.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (row.getBoolean("ispartjob") == partJob) {
                return row;
            }
        }
        return partJob ? null : rows.get(0);
    }

    /** The department of the user's main job, null when there is none. */
    public static Long getDept(DynamicObject user) {
        DynamicObject job = job(user, false);
        return job == null ? null : ErCommonUtils.getPk(job.get("dpt"));
    }

    /** The number of the superior of the user's main job, null when there is none. */
    public static Object getSuperior(DynamicObject user) {
        DynamicObject job = job(user, false);
        Object superior = job == null || !job.containsProperty("superior") ? null : job.get("superior");
        if (superior instanceof DynamicObject) {
            return ((DynamicObject) superior).getString("number");
        }
        if (superior == null) {
            return null;
        }
        DynamicObject found = BusinessDataServiceHelper.loadSingleFromCache(superior, "bos_user");
        return found == null ? null : found.getString("number");
    }

    public static DynamicObject getUserById(String userId, Map<String, Object> params) {
        if (userId == null || !userId.trim().matches("\\d+")) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userId.trim()), "bos_user");
    }

    /** The user with the number, else with the id. */
    public Object getUser(String number, Map<String, Object> params) {
        if (number == null || number.trim().isEmpty()) {
            return null;
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                new QFilter[] {new QFilter("number", "=", number.trim())});
        return user != null ? user : getUserById(number, params);
    }

    /** The user named by the supplier value (jsonvalue: number or id); the log gets a message when none. */
    public Object getUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object value = map.get("jsonvalue");
        Object user = getUser(value == null ? null : value.toString(), map);
        if (user == null) {
            tripSyncLogParam.setMessage(String.format("user %s not found", value));
        }
        return user;
    }

    public Object getCurrentUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
    }

    private DynamicObject billUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object bill = map.get("bill");
        return bill instanceof DynamicObject ? (DynamicObject) bill : (DynamicObject) getCurrentUser(map, tripSyncLogParam);
    }

    /** The company (as text) of the department of the user's part-time job, else of the main job. */
    public String getPartJobCompanyId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject user = billUser(map, tripSyncLogParam);
        DynamicObject job = job(user, true);
        Long dept = job == null ? getDept(user) : ErCommonUtils.getPk(job.get("dpt"));
        Long company = dept == null ? null : OrgPlugin.getCompanyByDeptId(dept, tripSyncLogParam.getTraceid());
        return company == null ? null : company.toString();
    }

    /**
     * The position (text) of the user's main job, as the setting named by "syncsetting"
     * wants it: nothing when it is empty or 0, "company number-name" when it is 1, else the name.
     */
    public Object getPositionLevelName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object key = map.get("syncsetting");
        String setting = key == null ? null : TripSyncConfigUtil.getTripsyncSettingByKey(key.toString());
        if (setting == null || setting.isEmpty() || "0".equals(setting)) {
            return null;
        }
        DynamicObject user = billUser(map, tripSyncLogParam);
        DynamicObject job = job(user, false);
        String name = job == null || !job.containsProperty("position") ? null : job.getString("position");
        if (name == null || name.isEmpty()) {
            return null;
        }
        if ("1".equals(setting)) {
            Long dept = getDept(user);
            Long company = dept == null ? null : OrgPlugin.getCompanyByDeptId(dept, tripSyncLogParam.getTraceid());
            DynamicObject org = company == null ? null : BusinessDataServiceHelper.loadSingleFromCache(company, "bos_org");
            return org == null ? name : org.getString("number") + "-" + name;
        }
        return name;
    }
}
