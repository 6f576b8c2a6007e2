/*
 * Runs each corporate sub-account task once through HostRunner over the same seeded records, then
 * reads the user extension table and the save journal to check the result. The Ctrip task takes
 * CT-A from setting 10 and writes fsubaccountname, while the TripBiz task takes TB-A from setting
 * 20 and writes ftripbizsubaccountname. Both tests expect the same selection: only user 1001 is
 * written, and then the setting is saved with its entry row stamped.
 */
package kd.fi.er.business.trip.task.tripbiz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;
import kd.fi.er.business.trip.task.ctrip.CTripCorpAccountSettingTask;

/**
 * The scheduled tasks that give the users of the setting's orgs a Ctrip or TripBiz
 * sub-account. Users 1001 and 1002 are in dept 200 under org 100, 1003 elsewhere; 1002's account was
 * set by hand and 1004 has one already.
 */
class CorpAccountSettingTasksTest {

    /**
     * Both servers are enabled, and each setting has one entry tied to org 100. Org 200 is a child
     * of 100 and org 900 stands alone. All four users are enabled with the same user type, so
     * dept, manualmodify and an existing account name are what separate them.
     */
    private static final String RECORDS = "{"
            + "\"er_biz_info\": [{\"id\": 1, \"number\": \"XIECHENG\", \"enable\": \"1\"},"
            + " {\"id\": 2, \"number\": \"TripBiz\", \"enable\": \"1\"}],"
            + "\"er_corpaccountsetting\": ["
            + " {\"id\": 10, \"server\": \"XIECHENG\", \"entryentity\": [{\"id\": 11, \"subaccountname\": \"CT-A\","
            + "  \"accountrelorg\": {\"id\": 100}}]},"
            + " {\"id\": 20, \"server\": \"TripBiz\", \"entryentity\": [{\"id\": 21, \"tripbizsubaccountname\": \"TB-A\","
            + "  \"accountrelorg\": {\"id\": 100}}]}],"
            + "\"bos_org\": [{\"id\": 100}, {\"id\": 200, \"parent\": {\"id\": 100}}, {\"id\": 900}],"
            + "\"bos_user\": ["
            + " {\"id\": 1001, \"enable\": true, \"usertypes\": [{\"fbasedataid\": {\"id\": 1}}],"
            + "  \"entryentity\": [{\"id\": 1, \"dpt\": {\"id\": 200}, \"ispartjob\": false}]},"
            + " {\"id\": 1002, \"enable\": true, \"usertypes\": [{\"fbasedataid\": {\"id\": 1}}],"
            + "  \"entryentity\": [{\"id\": 2, \"dpt\": {\"id\": 200}, \"ispartjob\": false}]},"
            + " {\"id\": 1003, \"enable\": true, \"usertypes\": [{\"fbasedataid\": {\"id\": 1}}],"
            + "  \"entryentity\": [{\"id\": 3, \"dpt\": {\"id\": 900}, \"ispartjob\": false}]},"
            + " {\"id\": 1004, \"enable\": true, \"usertypes\": [{\"fbasedataid\": {\"id\": 1}}],"
            + "  \"entryentity\": [{\"id\": 4, \"dpt\": {\"id\": 100}, \"ispartjob\": false}]}],"
            + "\"er_corpusersubaccount\": ["
            + " {\"id\": 1001, \"subaccountname\": \" \", \"tripbizsubaccountname\": \" \", \"manualmodify\": \"0\"},"
            + " {\"id\": 1002, \"subaccountname\": \" \", \"tripbizsubaccountname\": \" \", \"manualmodify\": \"1\"},"
            + " {\"id\": 1003, \"subaccountname\": \" \", \"tripbizsubaccountname\": \" \", \"manualmodify\": \"0\"},"
            + " {\"id\": 1004, \"subaccountname\": \"OLD\", \"tripbizsubaccountname\": \"OLD\", \"manualmodify\": \"0\"}]}";

    private static void run(Class<?> task) throws Exception {
        // The records are parsed again on each call. The context user is 1 and the task gets an
        // empty parameter object.
        JSONObject data = JSON.parseObject("{\"context\": {\"user\": {\"id\": 1}}, \"records\": " + RECORDS + "}");
        HostRunner.run(task.getName(), data, new JSONObject());
    }

    /** fid, sub-account column, whether the modify time was set; by user. */
    private static List<String> accounts(String column) {
        // Rows are sorted by fid, so the tests compare all four users in id order as one list.
        return DB.query(DBRoute.base, "select e.fid, e." + column + ", u.fmodifytime from t_sec_user_e e"
                + " join t_sec_user u on u.fid = e.fid order by e.fid", rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        // Each row reads fid:name:flag, for example 1001:CT-A:true when the
                        // account and fmodifytime were both written. An unwritten column prints as
                        // the text null.
                        rows.add(rs.getLong(1) + ":" + rs.getString(2) + ":" + (rs.getTimestamp(3) != null));
                    }
                    return rows;
                });
    }

    /** User 1001 was saved by the account and time SQL, then the setting with its row stamped as generated. */
    private static void assertStamped(long settingId) {
        Map<String, Object> user = Map.of("entity", "bos_user", "id", 1001L);
        // The list comparison is order-sensitive: two saves of user 1001, then one of the setting,
        // and nothing else.
        assertEquals(List.of(user, user, Map.of("entity", "er_corpaccountsetting", "id", settingId)), Journal.snapshot().get("saved"));
        assertNotNull(MemoryStore.find("er_corpaccountsetting", settingId).getDynamicObjectCollection("entryentity").get(0)
                .getDate("generatetime"));
    }

    @Test
    void ctripTaskGivesTheOrgsUnsetUsersTheCtripAccount() throws Exception {
        run(CTripCorpAccountSettingTask.class);
        // 1002 is skipped for manualmodify 1, 1003 because dept 900 lies outside org 100, and 1004
        // because it already holds an account name.
        assertEquals(List.of("1001:CT-A:true", "1002:null:false", "1003:null:false", "1004:null:false"),
                accounts("fsubaccountname"));
        assertStamped(10);
    }

    @Test
    void tripBizTaskWritesTheTripBizAccount() throws Exception {
        run(TripBizCorpAccountSettingTask.class);
        assertEquals(List.of("1001:TB-A:true", "1002:null:false", "1003:null:false", "1004:null:false"),
                accounts("ftripbizsubaccountname"));
        assertStamped(20);
    }
}
