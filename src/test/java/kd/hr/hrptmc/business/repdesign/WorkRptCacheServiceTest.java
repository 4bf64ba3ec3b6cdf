/*
 * Covers four areas over shared example data: the database cache of work-report results, personal
 * display schemes, dated report versions, and jump rules to another report. Before each test the
 * data is reloaded, T_HRPTMC_WORKRPTDATA on the "hmp" route is emptied, and the user is set to
 * "11". Cache lookups depend on the current user, so switching the id changes what they return.
 * CONFIG is a minimal report configuration that is parsed fresh wherever a test needs one.
 */
package kd.hr.hrptmc.business.repdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.display.ReportDisplayHelper;
import kd.hr.hrptmc.business.repdesign.display.UserDisplaySchemeInfo;
import kd.hr.hrptmc.business.repdesign.hisversion.ReportHisVersionConfigBo;
import kd.hr.hrptmc.business.repdesign.hisversion.ReportHisVersionService;
import kd.hr.hrptmc.business.repdesign.info.ReportBillHeadInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.chart.RptBarChartResult;
import kd.hr.hrptmc.common.model.repdesign.jump.ReportJumpConfigBo;
import kd.hr.hrptmc.business.repdesign.jump.ReportJumpConfigService;
import kd.hr.hrptmc.example.HostRun;

/** J18: work-report cache, personal display schemes, version history and the jump to another report. */
public class WorkRptCacheServiceTest {

    /**
     * Analysis object 96001 with one shown work report and an empty report config. Each parse
     * yields a separate object, so the version test passes two distinct configurations.
     */
    private static final String CONFIG = "{\"assignObj\":{\"anObj\":{\"id\":\"96001\"}},"
            + "\"workRpt\":[{\"show\":true,\"reportConfig\":{}}]}";

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/repdesign.json");
        // The cache table is emptied with a direct statement so that cached rows from earlier
        // tests cannot satisfy the lookups.
        DB.execute(DBRoute.of("hmp"), "DELETE FROM T_HRPTMC_WORKRPTDATA");
        RequestContext.get().setUserId("11");
    }

    @After
    public void tearDown() {
        RequestContext.get().setUserId(null);
    }

    @Test
    public void cacheSaveGetAndClearAsTheHostCallsThem() throws Exception {
        ReportInfo saved = new ReportInfo();
        saved.setTotal(6L);
        RptBarChartResult chart = new RptBarChartResult();
        chart.setDataSet(Collections.singletonList(Arrays.<Object>asList("F", 3)));
        saved.setChartResult(chart);
        // Stored under key "96200" and page "p1" for user 11.
        WorkRptCacheService.saveMulWorkDbCache("96200", saved, "p1");
        // The arguments are the key, the chart type "2" and the page. The type decides how the
        // cached chart result is rebuilt.
        ReportInfo info = (ReportInfo) HostRun.callService(WorkRptCacheService.class.getName(), "getMulWork4DbCache",
                JSONArray.parseArray("[\"96200\", \"2\", \"p1\"]"), null);
        assertEquals(Long.valueOf(6L), info.getTotal());
        // a bar chart (type "2") comes back as a bar chart with its data
        assertEquals("[[F, 3]]", ((RptBarChartResult) info.getChartResult()).getDataSet().toString());
        // another page or user sees nothing
        assertNull(WorkRptCacheService.getMulWork4DbCache("96200", "1", "p2"));
        RequestContext.get().setUserId("12");
        assertNull(WorkRptCacheService.getMulWork4DbCache("96200", "1", "p1"));
        RequestContext.get().setUserId("11");
        // The key list holds a null entry next to "96200", and the clear still removes 96200's
        // entry for page "p1".
        WorkRptCacheService.clearMulWorkDbCache(Arrays.asList("96200", null), "p1");
        assertNull(WorkRptCacheService.getMulWork4DbCache("96200", "1", "p1"));
    }

    @Test
    public void personalDisplaySchemes() {
        Map<String, Object> data = new HashMap<>();
        data.put("name", "Compact");
        data.put("schemedesc", "index only");
        // Adds a scheme to "hrptmc_userdispscm" for report 96100 and "appMenu", and takes its id
        // from the returned object.
        long id = ReportDisplayHelper.addDisplayScheme("hrptmc_userdispscm", 96100L, "appMenu", data).getLong("id");
        UserDisplaySchemeInfo info = JSON.parseObject("{\"row\":[{\"rowField\":96402,\"seq\":0}],"
                + "\"col\":[{\"colField\":96501,\"colHide\":true}],\"index\":[{\"indexField\":96403}]}", UserDisplaySchemeInfo.class);
        // The entry has one row field (96402), one hidden column (96501) and one index field
        // (96403).
        ReportDisplayHelper.updateDisplaySchemeEntry("hrptmc_userdispscm", String.valueOf(id), info, true);
        // Clears the default flag on the other schemes, so example scheme 96951 stops being the
        // default, as checked below.
        ReportDisplayHelper.cancelOtherDefaultScheme("hrptmc_userdispscm", "appMenu", id);

        DynamicObject[] mine = ReportDisplayHelper.queryPersonalScheme(96100L, "appMenu");
        // Two schemes: the new one, listed first, and the example scheme.
        assertEquals(2, mine.length);
        assertEquals(id, mine[0].getLong("id"));
        assertEquals(id, ReportDisplayHelper.queryDefaultScheme(96100L, "appMenu").getLong("id"));
        assertFalse(ReportDisplayHelper.queryRptDisplayScheme(96951L).getBoolean("defaultscheme"));

        ReportManageConfigInfo config = ReportManageService.getUserDispScmRptCfgInfo(id);
        // The row field and the index field become rows in that order, and the hidden column
        // leaves no columns.
        assertEquals(Arrays.asList("96402", "96403"), config.getRows().stream()
                .map(row -> row.getGroupName().getRowFieldId()).collect(Collectors.toList()));
        assertTrue(config.getColumns().isEmpty());
        ReportDisplayHelper.deleteRptDisplaySchemeById(id);
        assertEquals(1, ReportDisplayHelper.queryPersonalScheme(96100L, "appMenu").length);
    }

    @Test
    public void datedVersions() throws Exception {
        // The service is obtained through its instance accessor, not constructed.
        ReportHisVersionService service = ReportHisVersionService.getInstance();
        DynamicObject report = new HRBaseServiceHelper("hrptmc_reportmanage").loadSingle(96100L);
        ReportBillHeadInfo head = new ReportBillHeadInfo();
        head.setAnObjId(96001L);
        head.setNumber("w6_rpt_old");
        // The head carries number "w6_rpt_old", recorded as the version before this save; the
        // report itself is numbered "w6_rpt".
        service.saveReportHisVersionConfigBo(report, JSON.parseObject(CONFIG, ReportManageConfigInfo.class),
                JSON.parseObject(CONFIG, ReportManageConfigInfo.class), head);
        // the version before this save runs from the report's creation until now
        Date old = new SimpleDateFormat("yyyy-MM-dd").parse("2021-06-01");
        // 2021-06-01 lies inside the earlier version's range, and 2019-01-01 lies before the
        // report was created, so that lookup returns null.
        assertEquals("w6_rpt_old", service.getReportHisVersionConfigBo(96100L, old).getReportNumber());
        ReportHisVersionConfigBo current = service.getReportHisVersionConfigBo(96100L, new Date());
        assertEquals("w6_rpt", current.getReportNumber());
        assertEquals(96001L, (long) current.getAnObjId());
        assertNull(service.getReportHisVersionConfigBo(96100L, new SimpleDateFormat("yyyy-MM-dd").parse("2019-01-01")));

        // The sleeps keep the delete's time apart from the save and from the following new Date(),
        // so the lookup falls after the version was closed.
        Thread.sleep(5);
        service.updateVersionWhenDeleteReport(96100L);
        Thread.sleep(5);
        assertNull(service.getReportHisVersionConfigBo(96100L, new Date()));
        // with no version left, the name and number come from the report
        assertEquals("w6_rpt", service.getReportNumberAndName(96100L, new Date()).get("number"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jumpRulesAndTarget() {
        // A rule grouped on name and salary that jumps to report 96110 without carrying filters.
        // It sets a fixed hire-date range as one value and maps the clicked row's gender to the
        // target's gender field.
        ReportJumpConfigBo rule = JSON.parseObject("{\"ruleGroup\":\"w6_emp.name,w6_emp.salary\",\"jumpReportId\":\"96110\","
                + "\"carryFilter\":false,\"jumpRuleEntry\":["
                + "{\"type\":\"value\",\"sourceField\":\"2020-05-01,2020-06-30\",\"targetField\":\"w6_emp.hiredateδ1\"},"
                + "{\"type\":\"field\",\"sourceField\":\"w6_emp.gender\",\"targetField\":\"w6_emp.genderδ1\"}]}", ReportJumpConfigBo.class);
        ReportJumpConfigService service = ReportJumpConfigService.getInstance();
        // Saved with ids 96100 and 96200, then read back by 96200.
        service.saveReportJumpConfig(96100L, 96200L, Collections.singletonList(rule));
        List<ReportJumpConfigBo> saved = service.queryReportJumpConfig(96200L);
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getJumpRuleEntry().size());

        ReportManageConfigInfo config = JSON.parseObject(CONFIG, ReportManageConfigInfo.class);
        // The query fields of analysis object 96001 are attached so clickLink can resolve the
        // field aliases in the rule.
        config.getAssignObj().setQueryFields(AnalyseObjectService.getInstance().queryAndAssembleQueryFields(96001L));
        ReportConfigInfo reportConfig = config.getReportConfig();
        reportConfig.setReportJumpConfigList(saved);
        Map<String, String> row = new HashMap<>();
        // Row cells are JSON strings with a "value" key: gender F and salary 9000.
        row.put("w6_emp.gender", "{\"value\":\"F\"}");
        row.put("w6_emp.salary", "{\"value\":\"9000\"}");
        // A click on salary, a field of the rule group, with one selected row.
        FormShowParameter target = service.clickLink("w6_emp.salary", Collections.singletonList(row), config,
                Collections.singletonList("ignored"));
        assertEquals(96110L, target.getCustomParam("reportId"));
        // carryFilter is false, so no report filters are passed to the target.
        assertNull(target.getCustomParam("reportWhereFilters"));
        // The serialized jump filters are rebuilt with QFilter.fromSerializedString and applied
        // together to "w6_emp".
        QFilter[] filters = ((List<String>) target.getCustomParam("jumpQFilters")).stream()
                .map(QFilter::fromSerializedString).toArray(QFilter[]::new);
        // hired May or June 2020 and female
        assertEquals("[E4]", Arrays.stream(new HRBaseServiceHelper("w6_emp").queryOriginalArray("number", filters))
                .map(dy -> dy.getString("number")).collect(Collectors.toCollection(TreeSet::new)).toString());

        // removing a field of the rule group keeps the rule for the others
        service.updateJumpConfigCache("w6_emp.salary", reportConfig);
        assertEquals("w6_emp.name", reportConfig.getReportJumpConfigList().get(0).getRuleGroup());
    }
}
