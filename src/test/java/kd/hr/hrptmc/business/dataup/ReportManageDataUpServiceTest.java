/*
 * Runs the report-management data upgrade on the hmp route, loaded from expimp-sql.json, and
 * checks the tables it writes. The first run adds a work report for each report without one and
 * points row fields, display schemes and jump settings at it; a second run finds nothing to do,
 * and a run with no reports at all logs a different message. rows reads each table back as
 * pipe-joined strings so whole tables can be compared at once.
 */
package kd.hr.hrptmc.business.dataup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hrptmc.example.HostRun;

public class ReportManageDataUpServiceTest {

    private static final DBRoute HMP = DBRoute.of("hmp");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/expimp-sql.json");
    }

    /**
     * Joins each row's columns with "|", reading them 1-based as JDBC requires; a SQL null comes
     * out as the text "null" because StringBuilder appends a null string that way.
     */
    private static List<String> rows(String sql) {
        return DB.query(HMP, sql, rs -> {
            List<String> list = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                list.add(sb.toString());
            }
            return list;
        });
    }

    /** Reports 1001 and 1002 lack a work report, 1003 has one: only the first two are upgraded. */
    @Test
    public void upgradesReportsWithoutWorkReport() {
        // The same arguments are passed on every run in this test; only the table contents differ
        // between runs.
        UpgradeResult result = new ReportManageDataUpService().beforeExecuteSqlWithResult("1", "1", "hmp", "a.sql");
        assertTrue(result.isSuccess());
        // Success and a "warning" level can come together: the upgrade went through and reports a
        // warning status.
        assertEquals("warning", result.getEl());
        // 1001 and 1002 get work reports with their own ids as key and report id; 1003 keeps its
        // existing row with empty row and column values.
        assertEquals("[1001|1|[]|[]|1001, 1002|1|[1]|[2]|1002, 1003|1|||1003]",
                rows("select fid,fkey,frow,fcolumn,frptmanageid from t_hrptmc_workreport order by fid").toString());
        // After the upgrade 1001 and 1002 have drilling values of 1 and 0, while 1003, which was
        // not upgraded, stays null.
        assertEquals("[1001|1, 1002|0, 1003|null]",
                rows("select fid,fdrillingdrl from t_hrptmc_reportmanage order by fid").toString());
        // Row fields 4001 to 4003 now point at the new work reports 1001 and 1002; 4004 stays
        // unlinked.
        assertEquals("[4001|1001, 4002|1001, 4003|1002, 4004|null]",
                rows("select fid,fworkrptid from t_hrptmc_rowfield order by fid").toString());
        assertEquals("[4501|1001, 4502|null]", rows("select fid,fworkrptid from t_hrptmc_userdispscm order by fid").toString());
        assertEquals("[4601|1001]", rows("select fid,fworkrptid from t_hrptmc_rptjump").toString());

        // A second run on the upgraded data must change nothing and still report success.
        UpgradeResult again = new ReportManageDataUpService().beforeExecuteSqlWithResult("1", "1", "hmp", "a.sql");
        assertEquals("No data needs to be upgraded!", again.getLog());
        assertTrue(again.isSuccess());
        assertEquals(3, rows("select fid from t_hrptmc_workreport").size());
        // a fresh install: no reports at all
        DB.execute(HMP, "delete from t_hrptmc_reportmanage");
        UpgradeResult none = new ReportManageDataUpService().beforeExecuteSqlWithResult("1", "1", "hmp", "a.sql");
        assertEquals("No reportManage date!", none.getLog());
        assertTrue(none.isSuccess());
    }
}
