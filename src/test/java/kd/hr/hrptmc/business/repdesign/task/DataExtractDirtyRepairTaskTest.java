/*
 * Runs the dirty-data repair task, through HostRun.runTask as the scheduler would, over entities
 * that data extraction created. An analysis-object extraction and a report extraction first create
 * one entity each. Switching off the analysis object's extraction leaves its entity unbound. The
 * first repair run only marks that entity with a count of 1; the second removes the mark, the
 * entity's listing, its table and its rows, while the report's still-bound entity stays.
 */
package kd.hr.hrptmc.business.repdesign.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.anobj.AnObjDataExtractTask;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.example.HostRun;

public class DataExtractDirtyRepairTaskTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/extract.json");
    }

    /**
     * Passes a single parameter and returns the task's result map, whose "status" the tests read.
     */
    private static Map<?, ?> run(Class<?> task, String param, Object value) {
        return (Map<?, ?>) HostRun.runTask(task.getName(), Collections.singletonMap(param, value));
    }

    /**
     * True when "bos_entityinfo" has a row whose id is the entity number.
     */
    private static boolean listed(String entity) {
        return new HRBaseServiceHelper("bos_entityinfo").isExists(new QFilter("id", "=", entity));
    }

    @Test
    public void dropsAnUnboundEntityOnTheSecondRun() {
        assertEquals("completed", run(AnObjDataExtractTask.class, "anObjId", "100").get("status"));
        assertEquals("completed", run(ReportDataExtractTask.class, "report", 3000000001L).get("status"));
        HRBaseServiceHelper configs = new HRBaseServiceHelper("hrptmc_anobjextract");
        DynamicObject config = configs.loadSingle(120L);
        String unbound = config.getString("metadatanum");
        String bound = ReportManageService.getParamConfigWithSchedule(3000000001L).getString("newentitynum");
        // the analysis object's extraction is switched off: no config points to its entity any more
        config.set("openextract", false);
        // Saving the switched-off config is what makes the entity unbound for the repair task.
        configs.saveOne(config);

        assertEquals("completed", run(DataExtractDirtyRepairTask.class, "x", "1").get("status"));
        DynamicObject[] marks = new HRBaseServiceHelper("hrptmc_dirtydatarepair").loadDynamicObjectArray(new QFilter[0]);
        assertEquals(1, marks.length);
        // Only the unbound entity is marked; the bound one gets no mark.
        assertEquals(unbound, marks[0].getString("entitynumber"));
        assertEquals(1, marks[0].getInt("count"));
        assertTrue(listed(unbound) && DB.exitsTable(DBRoute.of("hros"), "t_" + unbound));

        assertEquals("completed", run(DataExtractDirtyRepairTask.class, "x", "1").get("status"));
        assertEquals(0, DataStore.count("hrptmc_dirtydatarepair"));
        assertFalse(listed(unbound));
        assertFalse(DB.exitsTable(DBRoute.of("hros"), "t_" + unbound));
        // the rows the extraction left in it went with its table
        assertEquals(0, DataStore.count(unbound));
        assertTrue(listed(bound) && DB.exitsTable(DBRoute.of("hros"), "t_" + bound));
    }
}
