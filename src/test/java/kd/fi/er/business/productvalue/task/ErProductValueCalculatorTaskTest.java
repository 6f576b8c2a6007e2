package kd.fi.er.business.productvalue.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

class ErProductValueCalculatorTaskTest {

    @BeforeEach
    void bills() {
        DB.execute(DBRoute.of("er"), "delete from t_er_dailyreimbursebill");
        Object[][] rows = {{1L, 100L, "E", "2026-03-02 10:00:00"}, {2L, 100L, "A", "2026-03-31 23:00:00"},
                {3L, 200L, "H", "2026-03-05 10:00:00"}, {4L, 200L, "E", "2026-04-01 00:00:00"}};
        for (Object[] r : rows) {
            DB.execute(DBRoute.of("er"), "insert into t_er_dailyreimbursebill (fid, fcostcompanyid, fbillstatus, fcreatetime)"
                    + " values (?, ?, ?, ?)", new Object[]{r[0], r[1], r[2], Timestamp.valueOf((String) r[3])});
        }
    }

    @Test
    void countsNewDailyReimbursementsOfThePeriodPerCompany() throws Exception {
        String data = "{\"records\": {\"bos_org\": [{\"id\": 100, \"number\": \"C100\", \"name\": \"Co 100\"}],"
                + " \"gbs_indicatperiod\": [{\"id\": 1, \"number\": \"docs_add_dailyreimburse_m\", \"period\": \"2026-03\"}]}}";
        HostRunner.run(ErProductValueCalculatorTask.class.getName(), JSON.parseObject(data), JSON.parseObject("{\"params\": {}}"));

        // March only, voided (H) bills left out, April 1st belongs to the next period
        List<Object> sent = Journal.snapshot().get("sent");
        @SuppressWarnings("unchecked")
        List<IndicatBizArgs> values = sent.stream().map(e -> (Map<String, Object>) e)
                .filter(e -> "indicator".equals(e.get("channel"))).flatMap(e -> ((List<Object>) e.get("what")).stream())
                .map(IndicatBizArgs.class::cast).collect(Collectors.toList());
        Map<String, String> byOrg = values.stream().collect(Collectors.toMap(v -> v.getOrg().toString(), IndicatBizArgs::getValue));
        assertEquals(2, values.size(), byOrg.toString());
        assertTrue(values.stream().allMatch(v -> "2026-03".equals(v.getPeriod())));
        assertTrue(byOrg.values().stream().allMatch(v -> v.startsWith("2")), byOrg.toString());
        assertTrue(MemoryStore.records("gbs_indicatperiod").isEmpty());
    }
}
