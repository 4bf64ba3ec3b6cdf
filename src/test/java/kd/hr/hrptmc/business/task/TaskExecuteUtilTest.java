/*
 * Tests TaskExecuteUtil's sync of custom and common sort data, first for one report id and then
 * with null for every report, for both plain and virtual-entity reports. Each test starts from
 * tasks.json in a reset DataStore, adds rows or tables where it needs them, runs a sync and reads
 * the sort tables back through rows. Rows outside the synced report show whether a sync replaces
 * only that report's fields or the whole table.
 */
package kd.hr.hrptmc.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import com.alibaba.fastjson.JSON;

import kd.bos.orm.DataStore;
import kd.hr.hrptmc.example.HostRun;

/**
 * Sort tables t_ROUTE_selfsort (custom sort), t_ROUTE_comsort (common sort) of a route ("hros": the
 * employees' database); rows as "sort field id:long:string:index", sorted.
 */
public class TaskExecuteUtilTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/tasks.json");
    }

    /**
     * The route key is the second underscore-separated part of the table name, for example hros in
     * t_hros_selfsort. Trimming fstring is why rows without a string value print as an empty part,
     * as in 3002:502::1.
     */
    private static String rows(String table) {
        return DB.query(DBRoute.of(table.split("_")[1]), "select fentitysortfieldid, flong, fstring, findex from " + table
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
        // Syncing every report adds report 3003's field and drops the unrelated 3999 row, so the
        // whole table is rebuilt.
        TaskExecuteUtil.syncCustomSortData(null);
        assertEquals("[3001:0:2:1, 3001:0:1:2, 3002:502::1, 3002:501::2, 3002:503::3, 3003:3::1, 3003:1::2, 3003:2::3]",
                rows("t_hros_selfsort"));
    }

    @Test
    public void commonSortOfOneReportThenAll() {
        // another report's field of an entity that report 2001 sorts on
        DataStore.loadRows("hrptmc_commonsort", "[{\"id\":3204,\"entitynumber\":\"hrpi_employee\",\"entityfield\":\"number\"}]");
        DataStore.loadRows("hros_comsort", "[{\"entitysortfieldid\":3204,\"long\":0,\"string\":\"k\",\"index\":0}]");
        TaskExecuteUtil.syncCommonSortData(2001L);
        // department names (another database) by name per language, genders by caption per language
        String synced = "3201:0:503:0, 3201:0:502:1, 3201:0:501:2, 3202:0:2:0, 3202:0:1:1, 3203:0:1:0, 3203:0:2:1";
        assertEquals("[" + synced + ", 3204:0:k:0, 3999:0:x:0]", rows("t_hros_comsort"));
        // With null, both the 3204 row and the 3999 row disappear, leaving only the rows the sync
        // produced.
        TaskExecuteUtil.syncCommonSortData(null);
        assertEquals("[" + synced + "]", rows("t_hros_comsort"));
    }

    @Test
    public void virtualEntityReportSorts() {
        // the report also sorts on same-named fields of entities on two routes, each with a table
        DB.execute(DBRoute.of("hrmp"), "CREATE TABLE t_hrmp_comsort (fid BIGINT, fentitysortfieldid BIGINT, flong BIGINT,"
                + " fstring VARCHAR(100), findex INT)");
        DataStore.loadRows("hrptmc_bizsortentity", "[{\"dbroutekey\":\"hrmp\",\"sorttype\":\"1\",\"sorttable\":\"t_hrmp_comsort\"}]");
        DataStore.loadRows("hrptmc_commonsort", "[{\"id\":3204,\"entitynumber\":\"hrpi_employee\",\"entityfield\":\"name\","
                + "\"valuetype\":\"string\",\"locale\":\"zh_CN\"}]");
        // Links report 2003 to common sorts 3201 and 3204, so both are synced for it.
        DataStore.loadRows("hrptmc_rptcomref", "[{\"rptmanage\":2003,\"commonsort\":3201},{\"rptmanage\":2003,\"commonsort\":3204}]");
        TaskExecuteUtil.syncVirtualCustomSortData(2003L);
        TaskExecuteUtil.syncVirtualCommonSortData(2003L);
        assertEquals("[3001:0:1:0, 3004:0:1:1, 3004:0:2:2, 3999:0:x:0]", rows("t_hros_selfsort"));
        // each route's table gets only its own entities' rows
        String comSort = "[3202:0:2:0, 3202:0:1:1, 3204:0:605:0, 3204:0:602:1, 3204:0:603:2, 3204:0:601:3, 3204:0:606:4,"
                + " 3204:0:604:5, 3999:0:x:0]";
        assertEquals(comSort, rows("t_hros_comsort"));
        // The department rows of field 3201 land only in the hrmp table, not in t_hros_comsort.
        assertEquals("[3201:0:503:0, 3201:0:502:1, 3201:0:501:2]", rows("t_hrmp_comsort"));
        // all virtual-entity reports: the same one report, synced again to the same rows
        TaskExecuteUtil.syncVirtualCustomSortData(null);
        TaskExecuteUtil.syncVirtualCommonSortData(null);
        assertEquals("[3001:0:1:0, 3004:0:1:1, 3004:0:2:2, 3999:0:x:0]", rows("t_hros_selfsort"));
        assertEquals(comSort, rows("t_hros_comsort"));
        assertEquals("[3201:0:503:0, 3201:0:502:1, 3201:0:501:2]", rows("t_hrmp_comsort"));
    }

    @Test
    public void comboItemWithoutANameInALanguageSortsLast() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("example/data/tasks.json")), StandardCharsets.UTF_8);
        // Removes one zh_CN caption and the whitespace after it, then registers the schema again,
        // so one combo item has no name in that language.
        String noName = json.replaceAll("\"zh_CN\": \"女\",\\s*", "");
        DataStore.registerSchema(JSON.parseObject(noName).getJSONArray("schema").toJSONString());
        TaskExecuteUtil.syncVirtualCommonSortData(2003L);
        // Field 3202 was synced as 2 then 1; without its caption, item 2 moves after item 1 in
        // both the virtual and the plain sync.
        assertTrue(rows("t_hros_comsort").contains("3202:0:1:0, 3202:0:2:1"));
        TaskExecuteUtil.syncCommonSortData(2001L);
        assertTrue(rows("t_hros_comsort").contains("3202:0:1:0, 3202:0:2:1"));
    }
}
