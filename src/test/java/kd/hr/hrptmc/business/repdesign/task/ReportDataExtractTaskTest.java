/*
 * Tests the extraction of report 3000000001 into a generated entity and table on the "hros" route,
 * and the scheduling of that extraction. runExtract calls the task as the scheduler would and
 * returns its status. The param config records the schedule status ("2" after a completed run, "3"
 * after a failed one) with the generated entity and table names. Other tests change the stored
 * work report or param config first, since those rows decide which fields, indexes and schedule
 * plans result.
 */
package kd.hr.hrptmc.business.repdesign.task;

import static kd.hr.hrptmc.business.anobj.AnObjDataExtractTaskTest.hasDtsConfig;
import static kd.hr.hrptmc.business.anobj.AnObjDataExtractTaskTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreFieldService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreService;
import kd.hr.hrptmc.business.repdesign.datastore.SortFieldDataStoreBO;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.example.HostRun;

public class ReportDataExtractTaskTest {

    private static final long REPORT = 3000000001L;

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/extract.json");
    }

    private static Map<?, ?> runExtract() {
        Map<String, Object> params = new HashMap<>();
        // The report id is passed as a long, the same type the scheduled job's params hold.
        params.put("report", REPORT);
        return (Map<?, ?>) HostRun.runTask(ReportDataExtractTask.class.getName(), params);
    }

    @Test
    public void extractsReportFieldsWithIndexes() throws Exception {
        assertEquals("completed", runExtract().get("status"));

        // Reread after the run, since the task writes the status and the generated names into the
        // config.
        DynamicObject config = ReportManageService.getParamConfigWithSchedule(REPORT);
        assertEquals("2", config.getString("schedulestatus"));
        String entity = config.getString("newentitynum");
        Map<String, String> keys = new HashMap<>();
        // Maps each field alias to its generated column key, because column names in the new
        // entity are not fixed.
        for (DynamicObject mapping : ReportManageService.getReportMappings(REPORT)) {
            keys.put(mapping.getString("fieldalias"), mapping.getString("metadatafieldkey"));
        }
        DynamicObject[] rows = new HRBaseServiceHelper(entity).loadDynamicObjectArray(
                new QFilter[]{new QFilter(keys.get("id"), "=", 1002L)});
        assertEquals(1, rows.length);
        assertEquals("Bob", rows[0].getString(keys.get("hrtest_emp.name")));
        assertEquals("Tech", rows[0].getString(keys.get("hrtest_emp.dept.name")));
        assertEquals(41, rows[0].getInt(keys.get("hrtest_emp.age")));
        // compareTo ignores scale, so 7200 and 7200.00 compare equal, where equals would not.
        assertEquals(0, new BigDecimal(7200).compareTo(rows[0].getBigDecimal(keys.get("hrtest_emp.salary"))));

        // sorted row fields, and the must-input filter, each get an index
        Set<String> indexes = DB.query(DBRoute.of("hros"),
                "SELECT INDEX_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_NAME = ?",
                new Object[]{config.getString("newtable")}, rs -> {
                    Set<String> names = new TreeSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toUpperCase());
                    }
                    return names;
                });
        String prefix = "IDX_" + entity.toUpperCase();
        assertTrue(indexes.toString(), indexes.contains(prefix + "_S_R0") && indexes.contains(prefix + "_F_MI"));

        // a second run drops the first entity with its rows and extracts into a new one
        assertEquals("completed", runExtract().get("status"));
        // The config read before the second run still names the first table and entity, so these
        // checks look at the old ones.
        assertFalse(DB.exitsTable(DBRoute.of("hros"), config.getString("newtable")));
        assertEquals(0, DataStore.count(entity));
        config = ReportManageService.getParamConfigWithSchedule(REPORT);
        assertEquals("2", config.getString("schedulestatus"));
        // The reread config names the new entity, which holds the 5 extracted rows.
        assertEquals(5, DataStore.count(config.getString("newentitynum")));
    }

    @Test
    public void failedRunMarksTheScheduleFailed() throws Exception {
        HRBaseServiceHelper workReports = new HRBaseServiceHelper("hrptmc_workreport");
        DynamicObject workReport = workReports.loadSingle(3000000011L);
        JSONArray rows = JSON.parseArray(workReport.getString("row"));
        // The second row field is pointed at a field the source lacks and its controlType is
        // removed, so the extraction fails.
        rows.getJSONObject(1).getJSONObject("groupName").put("number", "hrtest_emp.nosuchfield");
        rows.getJSONObject(1).getJSONObject("groupName").remove("controlType");
        workReport.set("row", rows.toJSONString());
        workReports.saveOne(workReport);

        assertEquals("failed", runExtract().get("status"));
        assertEquals("3", ReportManageService.getParamConfigWithSchedule(REPORT).getString("schedulestatus"));
        // Waits for the extraction log to record status "2".
        waitFor("hrptmc_dataextractlog", "status", "2");
    }

    @Test
    public void customSortStoresAnIntegerIndexField() {
        HRBaseServiceHelper workReports = new HRBaseServiceHelper("hrptmc_workreport");
        DynamicObject workReport = workReports.loadSingle(3000000011L);
        JSONArray rows = JSON.parseArray(workReport.getString("row"));
        // Marking the second row field for custom sort changes the sort fields that the store
        // builds.
        rows.getJSONObject(1).getJSONObject("groupName").put("sort", "custom");
        workReport.set("row", rows.toJSONString());
        workReports.saveOne(workReport);

        DynamicObject report = new HRBaseServiceHelper("hrptmc_reportmanage").loadSingle(REPORT);
        // Built from the report and the join entities of analysis object 100.
        List<SortFieldDataStoreBO> sorts = new ReportDataStoreFieldService(report,
                AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(100L)).getField().getSortFieldInfoList();
        List<String> fields = new ArrayList<>();
        for (FieldInfo field : sorts.get(0).getSortFieldInfoList()) {
            fields.add(field.getNumber() + ":" + field.getType());
        }
        // The first sort group holds dept.name as type 1, then the custom-sorted name under its
        // own key as type 2.
        assertEquals(Arrays.asList("hrtest_emp.dept.name:1", "hrtest_emp.name\u03b9index:2"), fields);
    }

    @Test
    public void handleScheduleCreatesUpdatesAndDeletesPlans() {
        HRBaseServiceHelper configs = new HRBaseServiceHelper("hrptmc_paramconfig");
        DynamicObject config = configs.loadSingle(3000000031L);
        // With cycle "3", days ",1,15,L," and hour 8, there are two plans, with crons "0 0 8 L *
        // ?" and "0 0 8 1,15 * ?".
        config.set("cycle", "3");
        config.set("day", ",1,15,L,");
        config.set("scheduletime", "8");
        ReportParConfSchService service = new ReportParConfSchService();
        service.handleSchedule(new DynamicObject[]{config});
        // handleSchedule changes the config in memory; saving it is what lets the job id be read
        // back.
        configs.saveOne(config);
        assertEquals(Arrays.asList("0 0 8 L * ?", "0 0 8 1,15 * ?"), crons(config));
        String jobId = config.getString("job.id");
        assertEquals(REPORT, ScheduleService.getInstance().getObjectFactory().getJobDao().get(jobId).getParams().get("report"));
        // The current plan ids are kept so the next change can be checked to delete them.
        List<String> oldPlans = planIds(config);

        config = configs.loadSingle(3000000031L);
        // With cycle "2" and weeks ",2,4,", there is one weekly plan, "0 0 8 ? * 2,4". The job is
        // kept, but the old plans are removed.
        config.set("cycle", "2");
        config.set("week", ",2,4,");
        service.handleSchedule(new DynamicObject[]{config});
        configs.saveOne(config);
        assertEquals(Arrays.asList("0 0 8 ? * 2,4"), crons(config));
        assertEquals(jobId, config.getString("job.id"));
        for (String oldPlan : oldPlans) {
            assertFalse(ScheduleService.getInstance().getObjectFactory().getScheduleDao().existed(oldPlan));
        }

        // switched off while an extraction is under way: its sync config and table go
        new ReportDataStoreService(REPORT).execute();
        config = configs.loadSingle(3000000031L);
        String table = config.getString("newtable");
        List<String> plans = planIds(config);
        config.set("enableextract", false);
        service.handleSchedule(new DynamicObject[]{config});
        // Lets work handed to the thread pools finish before the cleanup is checked.
        ThreadPools.awaitOnce();
        assertFalse(hasDtsConfig("reportmapping#reportId=" + REPORT));
        assertFalse(DB.exitsTable(DBRoute.of("hros"), table));
        assertNull(config.get("job"));
        assertFalse(ScheduleService.getInstance().getObjectFactory().getJobDao().existed(jobId));
        assertFalse(ScheduleService.getInstance().getObjectFactory().getScheduleDao().existed(plans.get(0)));
    }

    /**
     * Reads plan ids from the "mulschedule" rows in stored order; crons follows the same order,
     * which the list assertions depend on.
     */
    private static List<String> planIds(DynamicObject config) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection("mulschedule")) {
            ids.add(row.getDynamicObject("fbasedataid").getString("id"));
        }
        return ids;
    }

    private static List<String> crons(DynamicObject config) {
        List<String> crons = new ArrayList<>();
        for (String id : planIds(config)) {
            PlanInfo plan = ScheduleService.getInstance().getObjectFactory().getScheduleDao().get(id);
            crons.add(plan.getCronExpression());
        }
        return crons;
    }
}
