/*
 * Runs ErProductValueCalculatorTask through HostRunner on bills held in memory and reads the
 * indicator values it sends from the journal. Each test loads one gbs_indicatperiod record: its
 * number picks the indicator and its period, 2026-03, sets the window. The values are the entries
 * of the what list in journal entries whose channel is indicator.
 */
package kd.fi.er.business.productvalue.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.host.HostRunner;
import kd.bos.host.Journal;
import kd.bos.host.MemoryStore;

class ErProductValueCalculatorTaskTest {

    @Test
    void countsNewDailyReimbursementsOfThePeriodPerCompany() throws Exception {
        // Company 100 has bills 1 and 2 in March; company 200 has only the voided bill 3 and bill
        // 4 at the first instant of April.
        String data = """
                {"records": {"bos_org": [{"id": 100, "number": "C100", "name": "Co 100"}],
                 "gbs_indicatperiod": [{"id": 1, "number": "docs_add_dailyreimburse_m", "period": "2026-03"}],
                 "er_dailyreimbursebill": [
                   {"id": 1, "costcompany": {"id": 100}, "billstatus": "E", "createtime": "2026-03-02 10:00:00"},
                   {"id": 2, "costcompany": {"id": 100}, "billstatus": "A", "createtime": "2026-03-31 23:00:00"},
                   {"id": 3, "costcompany": {"id": 200}, "billstatus": "H", "createtime": "2026-03-05 10:00:00"},
                   {"id": 4, "costcompany": {"id": 200}, "billstatus": "E", "createtime": "2026-04-01 00:00:00"}]}}
                """;
        HostRunner.run(ErProductValueCalculatorTask.class.getName(), JSON.parseObject(data), JSON.parseObject("{\"params\": {}}"));

        // March only, voided (H) bills left out, April 1st belongs to the next period
        List<Object> sent = Journal.snapshot().get("sent");
        // Journal entries are untyped maps; those on the indicator channel carry a list of
        // IndicatBizArgs under what.
        @SuppressWarnings("unchecked")
        List<IndicatBizArgs> values = sent.stream().map(e -> (Map<String, Object>) e)
                .filter(e -> "indicator".equals(e.get("channel"))).flatMap(e -> ((List<Object>) e.get("what")).stream())
                .map(IndicatBizArgs.class::cast).collect(Collectors.toList());
        // toMap throws on a repeated key, so the two values must come with two distinct orgs.
        Map<String, String> byOrg = values.stream().collect(Collectors.toMap(v -> v.getOrg().toString(), IndicatBizArgs::getValue));
        // byOrg is passed as the failure message so that a mismatch shows what was sent.
        assertEquals(2, values.size(), byOrg.toString());
        assertTrue(values.stream().allMatch(v -> "2026-03".equals(v.getPeriod())));
        // The check on the leading 2 matches the two March bills of company 100, whether written
        // as 2 or with decimals.
        assertTrue(byOrg.values().stream().allMatch(v -> v.startsWith("2")), byOrg.toString());
        // The period record is no longer in the store after the run.
        assertTrue(MemoryStore.records("gbs_indicatperiod").isEmpty());
    }

    @Test
    void countsATripReimbursementWithSourcesOfSeveralKindsOnce() throws Exception {
        // bill 1 has an application, bill 2 a loan, bill 3 both
        String data = """
                {"tables": {"t_er_reimbclearloanentry": [{"fid": 2, "fentryid": 21, "floanbillid": 602},
                   {"fid": 3, "fentryid": 32, "floanbillid": 603}]},
                 "records": {"gbs_indicatperiod": [{"id": 1, "number": "docs_cr_source_reimburse_m", "period": "2026-03"}],
                 "bos_org": [{"id": 100, "number": "C100", "name": "Co 100"}], "er_tripreimbursebill": [
                   {"id": 1, "costcompany": {"id": 100}, "billstatus": "E", "createtime": "2026-03-02 10:00:00",
                    "writeoffapply": [{"id": 11, "sourceapplybillid": 501}]},
                   {"id": 2, "costcompany": {"id": 100}, "billstatus": "E", "createtime": "2026-03-03 10:00:00"},
                   {"id": 3, "costcompany": {"id": 100}, "billstatus": "E", "createtime": "2026-03-04 10:00:00",
                    "writeoffapply": [{"id": 31, "sourceapplybillid": 503}]}]}}
                """;
        HostRunner.run(ErProductValueCalculatorTask.class.getName(), JSON.parseObject(data), JSON.parseObject("{\"params\": {}}"));

        @SuppressWarnings("unchecked")
        List<String> values = Journal.snapshot().get("sent").stream().map(e -> (Map<String, Object>) e)
                .filter(e -> "indicator".equals(e.get("channel"))).flatMap(e -> ((List<Object>) e.get("what")).stream())
                .map(v -> ((IndicatBizArgs) v).getValue()).collect(Collectors.toList());
        // All three bills have a source, and bill 3's two kinds count once, giving 3 rather than
        // 4; the count is sent twice, as 3 and as 3.00.
        assertEquals(List.of("3", "3.00"), values);
    }
}
