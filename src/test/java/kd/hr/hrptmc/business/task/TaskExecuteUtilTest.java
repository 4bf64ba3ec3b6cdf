package kd.hr.hrptmc.business.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.example.HostRun;

/**
 * Sort tables of route "hros" (the employees' database): t_hros_selfsort (custom sort), t_hros_comsort
 * (common sort); rows as "sort field id:long:string:index", sorted.
 */
public class TaskExecuteUtilTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/tasks.json");
    }

    private static String rows(String table) {
        return DB.query(DBRoute.of("hros"), "select fentitysortfieldid, flong, fstring, findex from " + table
                + " order by fentitysortfieldid, findex", rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getString(3).trim() + ":" + rs.getInt(4));
                    }
                    return rows.toString();
                });
    }

    @Test
    public void customSortOfOneReportThenAll() {
        TaskExecuteUtil.syncCustomSortData(2001L);
        // the report's fields are replaced, another field's row (3999) stays
        assertEquals("[3001:0:2:1, 3001:0:1:2, 3002:502::1, 3002:501::2, 3002:503::3, 3999:0:x:0]",
                rows("t_hros_selfsort"));
        TaskExecuteUtil.syncCustomSortData(null);
        assertEquals("[3001:0:2:1, 3001:0:1:2, 3002:502::1, 3002:501::2, 3002:503::3, 3003:3::1, 3003:1::2, 3003:2::3]",
                rows("t_hros_selfsort"));
    }

    @Test
    public void commonSortOfOneReportThenAll() {
        TaskExecuteUtil.syncCommonSortData(2001L);
        // department names (another database) by name per language, genders by caption per language
        String synced = "3201:0:503:0, 3201:0:502:1, 3201:0:501:2, 3202:0:2:0, 3202:0:1:1, 3203:0:1:0, 3203:0:2:1";
        assertEquals("[" + synced + ", 3999:0:x:0]", rows("t_hros_comsort"));
        TaskExecuteUtil.syncCommonSortData(null);
        assertEquals("[" + synced + "]", rows("t_hros_comsort"));
    }

    @Test
    public void virtualEntityReportSorts() {
        TaskExecuteUtil.syncVirtualCustomSortData(2003L);
        TaskExecuteUtil.syncVirtualCommonSortData(2003L);
        assertEquals("[3001:0:1:0, 3004:0:1:1, 3004:0:2:2, 3999:0:x:0]", rows("t_hros_selfsort"));
        assertEquals("[3202:0:2:0, 3202:0:1:1, 3999:0:x:0]", rows("t_hros_comsort"));
        // all virtual-entity reports: the same one report, synced again to the same rows
        TaskExecuteUtil.syncVirtualCustomSortData(null);
        TaskExecuteUtil.syncVirtualCommonSortData(null);
        assertEquals("[3001:0:1:0, 3004:0:1:1, 3004:0:2:2, 3999:0:x:0]", rows("t_hros_selfsort"));
        assertEquals("[3202:0:2:0, 3202:0:1:1, 3999:0:x:0]", rows("t_hros_comsort"));
    }
}
