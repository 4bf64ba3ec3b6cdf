/*
 * Runs the pivot-configuration task over the task example data and checks the pivot rows it
 * writes. For each object without pivot rows, one row is written per dimension value and index,
 * with a generated alias. An object that already has pivot rows keeps them. The task also removes
 * the schedule SKDP_PIVOT, and the check leaves SKDP_CALC in place.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.example.HostRun;

public class AnObjPivotConfigTaskTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/tasks.json");
    }

    /**
     * Reads an object's pivot rows sorted by alias and formats each as dimension, value, index and
     * alias joined by bars; sorting by alias makes the list order fixed for the comparison.
     */
    private static List<String> pivotRows(long anObjId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject dy : new HRBaseServiceHelper("hrptmc_anobjpivot").loadDynamicObjectArray(
                new QFilter[] {new QFilter("anobj", "=", anObjId)}, "pivotindexnum")) {
            rows.add(dy.getString("pivotdim") + "|" + dy.getString("pivotdimval") + "|" + dy.getString("pivotindex")
                    + "|" + dy.getString("pivotindexnum"));
        }
        return rows;
    }

    @Test
    public void movesPivotSettingsAndDeletesItsSchedule() {
        // The task runs with no parameters, so it goes over all objects in the data.
        HostRun.runTask(AnObjPivotConfigTask.class.getName(), Collections.<String, Object>emptyMap());

        // values "1,2" times indexes "cnt,lvl"; an alias starting with a digit gets "idx_"
        List<String> expected = new ArrayList<>();
        // With values 1 and 2 and indexes cnt and lvl, the task writes 2 × 2 = 4 rows; value 1
        // with index cnt gives alias 1_cnt, which starts with a digit and so becomes idx_1_cnt.
        expected.add("hrpi_employee.gender|1|cnt|idx_1_cnt");
        expected.add("hrpi_employee.gender|1|lvl|idx_1_lvl");
        expected.add("hrpi_employee.gender|2|cnt|idx_2_cnt");
        expected.add("hrpi_employee.gender|2|lvl|idx_2_lvl");
        assertEquals(expected, pivotRows(1001L));
        // an object that already has pivot rows is left as it is
        assertEquals(Collections.singletonList("hrpi_dept.number||cnt|"), pivotRows(1002L));
        ScheduleDao schedules = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        // Only the task's own schedule is removed; the schedule of the calculated-field task is
        // still there.
        assertFalse(schedules.existed("SKDP_PIVOT"));
        assertTrue(schedules.existed("SKDP_CALC"));
    }
}
