/*
 * Runs AnObjDataExtractTask through HostRun for object 100 of extract.json and then checks the
 * results: the extracted entity and its rows, the field map, the config run status, the extract
 * log and the data sync configs. Before each test, setUp resets the store, reloads the data and
 * empties the sync config table. The public static helpers start a run, read back the entity a run
 * wrote to, poll for a value, and look for a sync config by mapping rule.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.example.HostRun;

public class AnObjDataExtractTaskTest {

    /**
     * The mapping rule that hasDtsConfig compares exactly against each sync config on hrtest_emp.
     */
    private static final String RULE = "anobjmapping#anObjId=100";

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/extract.json");
        // Sync configs sit in a table on the sys route and are cleared here separately, so rows
        // from earlier tests cannot affect a result.
        DB.execute(DBRoute.of("sys"), "DELETE FROM T_DTS_DATASYNCCONFIG");
    }

    /**
     * A null id leaves anObjId out of the parameters altogether, which is the case the missing-id
     * test needs. The returned map carries the task's status.
     */
    public static Map<?, ?> runExtract(String anObjId) {
        Map<String, Object> params = new HashMap<>();
        if (anObjId != null) {
            params.put("anObjId", anObjId);
        }
        return (Map<?, ?>) HostRun.runTask(AnObjDataExtractTask.class.getName(), params);
    }

    /** The task, with the data sync that takes its saved config over once it has finished. */
    public static String extractAll() {
        // The config's metadatanum holds the number of the entity that the run wrote to.
        assertEquals("completed", runExtract("100").get("status"));
        return AnObjDataStoreTaskServiceHelper.getConfigDyn(100L).getString("metadatanum");
    }

    /**
     * Polls up to 200 times, 10 ms apart (about 2 seconds), and compares values through
     * String.valueOf, so 5 and "5" match. The test fails if no row ever matches.
     */
    public static void waitFor(String entity, String field, Object value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (DynamicObject dy : new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0])) {
                if (String.valueOf(value).equals(String.valueOf(dy.get(field)))) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail(entity + "." + field + " never became " + value);
    }

    public static boolean hasDtsConfig(String rule) {
        // Only sync configs on hrtest_emp are searched.
        return DtsConfigOperatorFactory.getDefault().queryDtsConfigs("hrtest_emp").stream()
                .anyMatch(c -> rule.equals(c.getMappingRule()));
    }

    @Test
    public void extractsObjectRowsIntoNewEntity() throws Exception {
        String entity = extractAll();
        // Extracted entities are numbered with the hrom_an_ prefix.
        assertTrue(entity.startsWith("hrom_an_"));

        DynamicObject[] rows = new HRBaseServiceHelper(entity).loadDynamicObjectArray(
                new QFilter[]{new QFilter("field6.id", "=", 1003L)});
        assertEquals(1, rows.length);
        assertEquals("E003", rows[0].getString("field0"));
        assertEquals("Cid", rows[0].getString("field1"));
        assertEquals(25, rows[0].getInt("field2"));
        assertEquals(0, new BigDecimal("3900.25").compareTo(rows[0].getBigDecimal("field3")));
        assertEquals("Sales", rows[0].getString("field4"));
        assertEquals(11L, rows[0].getLong("field5.id"));
        // All five source rows were extracted.
        assertEquals(5, new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[0]).length);

        // field map: 5 query fields + dept.id + main id, lengths read back as saved
        DynamicObject[] maps = new HRBaseServiceHelper("hrptmc_anobjfieldmap").loadDynamicObjectArray(
                new QFilter[]{new QFilter("anobj", "=", 100L)});
        assertEquals(7, maps.length);
        Map<String, Integer> lengths = new HashMap<>();
        for (RptMetaFieldMap map : AnObjDataExtractService.getInstance().queryFieldMapList(100L)) {
            lengths.put(map.getFieldAlias(), map.getFieldLength());
        }
        // The saved lengths come back per alias, e.g. 20 for number and 50 for name.
        assertEquals(Integer.valueOf(20), lengths.get("hrtest_emp.number"));
        assertEquals(Integer.valueOf(50), lengths.get("hrtest_emp.name"));

        // The physical table is named t_ plus the entity number, on the hros route.
        assertTrue(DB.exitsTable(DBRoute.of("hros"), "t_" + entity));
        DynamicObject config = AnObjDataStoreTaskServiceHelper.getConfigDyn(100L);
        // After a successful run, the config's runstatus is "2" and the log's status is "1".
        assertEquals("2", config.getString("runstatus"));
        DynamicObject log = new HRBaseServiceHelper("hrptmc_dataextractlog").loadDynamicObjectArray(new QFilter[0])[0];
        assertEquals("1", log.getString("status"));
        // end() saves the log loaded before the SQL additions: the count they made stays
        assertEquals(5, log.getInt("count"));
        assertEquals(entity, log.getString("entitynumber"));
        // The run's sync config has been removed once the run completes.
        assertFalse(hasDtsConfig(RULE));

        // a second run drops the first entity with its rows and extracts into a new one
        String second = extractAll();
        assertFalse(DB.exitsTable(DBRoute.of("hros"), "t_" + entity));
        // The first entity has no rows left, while the new one holds all 5.
        assertEquals(0, DataStore.count(entity));
        assertEquals(5, DataStore.count(second));
        // Two logs exist at this point, so this one is looked up by the new entity number.
        log = new HRBaseServiceHelper("hrptmc_dataextractlog").loadDynamicObject(new QFilter("entitynumber", "=", second));
        assertEquals("1", log.getString("status"));
        assertEquals(5, log.getInt("count"));
    }

    @Test
    public void missingIdLogsAndRunningStatusAsksTheSyncConfig() {
        // Without an id the task still reports completed, but it writes no entity number and no
        // log.
        assertEquals("completed", runExtract(null).get("status"));
        assertEquals("", AnObjDataStoreTaskServiceHelper.getConfigDyn(100L).getString("metadatanum"));
        assertEquals(0, DataStore.count("hrptmc_dataextractlog"));

        // status "1": a sync config that is not working means the run is not restarted
        AnObjDataStoreTaskServiceHelper.updateConfigRunStatus(100L, "1");
        // Columns in order: sync config status, entity, mapping rule.
        DB.execute(DBRoute.of("sys"), "INSERT INTO T_DTS_DATASYNCCONFIG VALUES (?, ?, ?)",
                new Object[]{"stopped", "hrtest_emp", RULE});
        assertFalse(new AnObjDataStoreTaskService(100L).beforeExecute());
        DB.execute(DBRoute.of("sys"), "INSERT INTO T_DTS_DATASYNCCONFIG VALUES (?, ?, ?)",
                new Object[]{"working", "hrtest_emp", RULE});
        // A working sync config for the rule makes beforeExecute return true.
        assertTrue(new AnObjDataStoreTaskService(100L).beforeExecute());
        // any other status is switched to "1" and the run goes on
        AnObjDataStoreTaskServiceHelper.updateConfigRunStatus(100L, "2");
        assertTrue(new AnObjDataStoreTaskService(100L).beforeExecute());
        // The status switch is persisted on the config.
        assertEquals("1", AnObjDataStoreTaskServiceHelper.getConfigDyn(100L).getString("runstatus"));
    }

    @Test
    public void deletingTheScheduleDropsSyncConfigTableAndFieldMap() throws Exception {
        assertEquals("completed", runExtract("100").get("status"));
        String entity = AnObjDataStoreTaskServiceHelper.getConfigDyn(100L).getString("metadatanum");
        // deleteAnoSchedule takes a list of object ids.
        AnObjDataStoreTaskServiceHelper.deleteAnoSchedule(Collections.singletonList((Object) 100L));
        // The field maps and the extract config are gone as soon as the call returns.
        assertEquals(0, DataStore.count("hrptmc_anobjfieldmap"));
        assertEquals(0, DataStore.count("hrptmc_anobjextract"));
        // The sync config and the table may be removed later, so this waits up to about 2 seconds
        // for both.
        for (int i = 0; i < 200 && (hasDtsConfig(RULE) || DB.exitsTable(DBRoute.of("hros"), "t_" + entity)); i++) {
            Thread.sleep(10);
        }
        assertFalse(hasDtsConfig(RULE));
        assertFalse(DB.exitsTable(DBRoute.of("hros"), "t_" + entity));
    }

    @Test
    public void failedBatchTerminatesTheObject() {
        // a field map left from an earlier run: the task runs, the first batch of its sync fails
        HRBaseServiceHelper fieldMaps = new HRBaseServiceHelper("hrptmc_anobjfieldmap");
        // The field map row is saved with only the object and an alias set.
        DynamicObject fieldMap = fieldMaps.generateEmptyDynamicObject();
        fieldMap.set("anobj", 100L);
        fieldMap.set("fieldalias", "hrtest_emp.name");
        fieldMaps.saveOne(fieldMap);
        String entity = extractAll();
        // the object is marked "3", the log failed and the sync config removed
        assertEquals("3", AnObjDataStoreTaskServiceHelper.getConfigDyn(100L).getString("runstatus"));
        assertEquals("2", new HRBaseServiceHelper("hrptmc_dataextractlog").loadDynamicObject(new QFilter[0]).getString("status"));
        assertFalse(hasDtsConfig(RULE));
        // The failed run leaves no rows in its entity.
        assertEquals(0, DataStore.count(entity));
        // later batches stop at once
        new AnObjDataStoreTaskService(100L).batchSynData(Collections.singletonList((Object) 1001L));
    }
}
