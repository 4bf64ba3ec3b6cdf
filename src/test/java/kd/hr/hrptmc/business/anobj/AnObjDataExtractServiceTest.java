/*
 * Tests AnObjDataExtractService against the records in extract.json, which setUp reloads into a
 * freshly reset store so that each test starts from the same data. One test follows a schedule job
 * and its plans through creation, update and deletion. The other checks which table indexes
 * getReportsTableIndexes proposes for object 100's reports.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.common.model.dataextract.AnObjExtractConfigBo;
import kd.hr.hrptmc.example.HostRun;

public class AnObjDataExtractServiceTest {

    private final AnObjDataExtractService service = AnObjDataExtractService.getInstance();

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/extract.json");
    }

    @Test
    public void createsUpdatesAndDeletesTheSchedule() {
        // Plans are read back from this dao by id, both to check their cron and repeat mode and to
        // check whether they still exist.
        ScheduleDao plans = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        AnObjExtractConfigBo config = service.getAnObjExtractConfig(100L);
        JobInfo job = service.createScheduleJob(100L, "Employees", "emp_ao");
        assertEquals("100", job.getParams().get("anObjId"));
        // The config is linked to the new job before the plans are saved on it.
        config.setScheduleJobId(job.getId());

        // the last day of the month runs under a plan of its own
        service.saveSchedulePlan(config, job, "month", "0 0 2 1,15,L * ?", "Employees", "emp_ao");
        // The plan ids that saveSchedulePlan put on the config are persisted by this save, and the
        // loadSingle check below reads them back.
        service.saveAnObjExtractConfig(config);
        String planId = config.getSchedulePlanId();
        String lastId = config.getSchedulePlanLastId();
        // Worked split: "0 0 2 1,15,L * ?" becomes "0 0 2 1,15 * ?" for the main plan and "0 0 2 L
        // * ?" for the last-day plan.
        assertEquals("0 0 2 1,15 * ?", plans.get(planId).getCronExpression());
        assertEquals("0 0 2 L * ?", plans.get(lastId).getCronExpression());
        // The "month" cycle gives the ByMonths repeat mode; "day" below gives ByDays.
        assertEquals(RepeatModeEnum.ByMonths, plans.get(planId).getRepeatMode());
        DynamicObject stored = new HRBaseServiceHelper("hrptmc_anobjextract").loadSingle(config.getId());
        assertEquals(lastId, stored.getString("scheplanlast.id"));

        // updating without a last day keeps the plan and drops the last-day plan
        service.saveSchedulePlan(config, job, "day", "0 0 3 * * ?", "Employees", "emp_ao");
        // The main plan is updated in place, so its id stays the same.
        assertEquals(planId, config.getSchedulePlanId());
        assertEquals("0 0 3 * * ?", plans.get(planId).getCronExpression());
        assertEquals(RepeatModeEnum.ByDays, plans.get(planId).getRepeatMode());
        assertNull(config.getSchedulePlanLastId());
        assertFalse(plans.existed(lastId));

        // No last-day plan id is passed, because the update above has already removed that plan.
        service.deleteSchedulePlanAndJob(planId, null, job.getId());
        assertFalse(plans.existed(planId));
        assertFalse(ScheduleService.getInstance().getObjectFactory().getJobDao().existed(job.getId()));
    }

    @Test
    public void indexesFollowMustFiltersAndSortedRows() {
        // Each map links a field alias to a column and a physical column, e.g. hrtest_emp.age to
        // field2 and ffield2.
        List<RptMetaFieldMap> maps = Arrays.asList(
                new RptMetaFieldMap("hrtest_emp.name", null, "field1", "ffield1"),
                new RptMetaFieldMap("hrtest_emp.age", null, "field2", "ffield2"),
                new RptMetaFieldMap("hrtest_emp.dept.name", null, "field4", "ffield4"));
        // Index names follow IDX_FILTER_<table>_0 and IDX_ROW_<table>_0, here with t_x as the
        // table.
        Map<String, List<String>> indexes = service.getReportsTableIndexes(100L, "t_x", maps);
        assertEquals(2, indexes.size());
        // must-input filter on age; sorted row fields in row order; the unsorted column gives none
        assertEquals(Collections.singletonList("ffield2"), indexes.get("IDX_FILTER_t_x_0"));
        assertEquals(Arrays.asList("ffield4", "ffield1"), indexes.get("IDX_ROW_t_x_0"));

        // a filter that is not a must gives no index unless it is an admin org name or number
        HRBaseServiceHelper filters = new HRBaseServiceHelper("hrptmc_filter");
        // Clears the must flag on the filter record in the example data and saves it, so the next
        // call sees an optional filter.
        DynamicObject filter = filters.loadSingle(3000000041L);
        filter.set("ismust", false);
        filters.saveOne(filter);
        indexes = service.getReportsTableIndexes(100L, "t_x", maps);
        assertEquals(Collections.singleton("IDX_ROW_t_x_0"), indexes.keySet());
        // Without field maps no column can be named, and the result is an empty map.
        assertTrue(service.getReportsTableIndexes(100L, "t_x", Collections.emptyList()).isEmpty());
    }
}
