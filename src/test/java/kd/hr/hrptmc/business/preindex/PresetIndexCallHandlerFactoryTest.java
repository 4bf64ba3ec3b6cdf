/*
 * Tests PresetIndexCallHandlerFactory and its handlers on the calfield.json data. A request is a
 * PresetIndexServiceParam with a single row field "dept_r", one department per value row, optional
 * QFilters, and a DimMapBo that maps dimensions to preset index parameters. The factory returns a
 * handler for a class: the service kind calls the business service configured for the preset
 * index, and the analysis-object kind computes its calculated field by report calculation. Another
 * test checks how a handler rewrites a report date range into one date parameter, following each
 * rule, and a last test reads preset indexes and their required inputs through
 * PresetIndexServiceHelper.
 */
package kd.hr.hrptmc.business.preindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.preindex.model.PresetIndexServiceParam;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;
import kd.hr.hrptmc.common.model.preindex.DimMapEntryBo;
import kd.hr.hrptmc.example.HostRun;

public class PresetIndexCallHandlerFactoryTest {

    private static final String DEPT = "kdtest_hrmpt_employinfo.dept";

    private static final String HIRE_DATE = "kdtest_hrmpt_employinfo.hiredate";

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/calfield.json");
    }

    private static Date day(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /** The report's department dimension "dept_r" mapped to the given parameter, plus the report date. */
    private static DimMapBo dimMap(String deptParam, String dateRule) {
        DimMapBo dimMap = new DimMapBo();
        // Each entry is dimension number, parameter rule and preset index parameter; the
        // department takes "-" as its rule, and the report date takes the rule passed in.
        String[][] entries = {{"dept_r", "-", deptParam}, {"rptdate", dateRule, HIRE_DATE}};
        for (String[] e : entries) {
            DimMapEntryBo entry = new DimMapEntryBo();
            entry.setDim(new LocaleString(e[0]));
            entry.setDimNumber(e[0]);
            entry.setParamRule(e[1]);
            entry.setPreIndexParam(e[2]);
            dimMap.getDimMapEntryBos().add(entry);
        }
        return dimMap;
    }

    private static PresetIndexServiceParam param(String number, DimMapBo dimMap, List<QFilter> filters, String... depts) {
        LatitudeField dept = new LatitudeField();
        dept.setFieldAlias("dept_r");
        dept.setFieldType("string");
        dept.setPropFullPath("dept_r");
        PresetIndexServiceParam param = new PresetIndexServiceParam();
        param.setPresetIndexNumber(number);
        param.setRowList(new ArrayList<ReportField>(Collections.singletonList(dept)));
        param.setColumnList(new ArrayList<>());
        param.setDimMap(dimMap);
        param.setParamList(filters);
        // Each department becomes a one-element value row, so the handler returns one result per
        // department, in the same order.
        param.setValueList(Arrays.stream(depts).map(d -> new Object[]{d}).collect(Collectors.toList()));
        return param;
    }

    private static List<Object> call(Class<?> kind, PresetIndexServiceParam param) {
        // The factory is looked up by handler class and then called with the request.
        return PresetIndexCallHandlerFactory.getRptMetadataHandler(kind).call(param);
    }

    private static List<String> plain(List<Object> values) {
        // Removes trailing zeros so that sums compare as plain text, such as "39600"; null results
        // stay null.
        return values.stream().map(v -> v == null ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    public void businessServiceKindCallsTheServiceOfThePresetIndex() {
        // average ages: RD (30+41+25)/3 = 32, HR (35+28)/2 = 31.5 rounds to 32, FIN 50, none 0
        List<Object> ages = call(PresetIndexCallServiceHandler.class,
                param("PI_AGE", dimMap("dept", "20"), null, "RD", "HR", "FIN", "OPS"));
        // The service returns whole numbers, and 0 for a department with no rows, where the
        // analysis-object kind below returns null.
        assertEquals(Arrays.<Object>asList(32, 32, 50, 0), ages);

        // Preset index PI_BAD is set to get its value by way "10" from a service whose class name
        // does not exist, so the call must fail with a message that names that class.
        DataStore.loadRows("hrptmc_busiservice", "[{\"id\": 5002, \"classfullname\": \"kd.hr.NoSuchService\", \"methodname\": \"calculate\"}]");
        DataStore.loadRows("hrptmc_preindex", "[{\"id\": 4009, \"number\": \"PI_BAD\", \"getway\": \"10\", \"service\": 5002}]");
        try {
            call(PresetIndexCallServiceHandler.class, param("PI_BAD", dimMap("dept", "20"), null, "RD"));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("kd.hr.NoSuchService"));
        }
        try {
            // Asking for the interface itself is refused, and the message names it.
            PresetIndexCallHandlerFactory.getRptMetadataHandler(IPresetIndexCallHandler.class);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("IPresetIndexCallHandler"));
        }
    }

    @Test
    public void analysisObjectKindComputesItsCalculatedFieldByReportCalculation() throws Exception {
        // year salary (salary * 12) summed per department
        List<Object> sums = call(PresetIndexCallAnObjHandler.class,
                param("PI_SAL", dimMap(DEPT, "20"), null, "RD", "HR", "FIN", "OPS"));
        // OPS has no employees, so its sum is null and not zero.
        assertEquals(Arrays.asList("39600", "25200", "24000", null), plain(sums));

        // hired on the day before the report's start date (rule 40): Bob, RD, 1500 * 12; no one in HR
        List<QFilter> filters = Arrays.asList(
                new QFilter("kdtest_hrmpt_employinfo.age", ">", 0).and("rptdate", ">=", day("2021-03-02"))
                        .and("rptdate", "<=", day("2023-07-09")),
                new QFilter(DEPT, "=", "RD").or(DEPT, "=", "HR"));
        // With rule 40 the report range collapses to its start day minus one; the department
        // filter keeps only RD and HR.
        sums = call(PresetIndexCallAnObjHandler.class, param("PI_SAL", dimMap(DEPT, "40"), filters, "RD", "HR"));
        assertEquals(Arrays.asList("18000", null), plain(sums));
    }

    @Test
    public void dateParameterFollowsTheRuleOfItsDimension() throws Exception {
        Map<String, String> expected = new HashMap<>();
        expected.put("20", "2021-03-02");
        expected.put("30", "2023-07-09");
        expected.put("40", "2021-03-01");
        expected.put("50", "2023-07-10");
        IPresetIndexCallHandler handler = PresetIndexCallHandlerFactory.getRptMetadataHandler(PresetIndexCallServiceHandler.class);
        for (Map.Entry<String, String> rule : expected.entrySet()) {
            // The range is built again on each pass because rebuildParamByDimMap rewrites the
            // filter in place.
            QFilter range = new QFilter(DEPT, "=", "RD").and("rptdate", ">=", day("2021-03-02"))
                    .and("rptdate", "<=", day("2023-07-09"));
            QFilter other = new QFilter(DEPT, "=", "RD").or(DEPT, "=", "HR");
            // Over the range 2021-03-02 to 2023-07-09, rule 20 takes the start day, 30 the end
            // day, 40 the day before the start and 50 the day after the end, as the expected map
            // states.
            handler.rebuildParamByDimMap(Arrays.asList(range, other), dimMap(DEPT, rule.getKey()));
            // the range becomes one condition on the preset index's parameter
            List<QFilter.QFilterNest> nests = range.getNests(true);
            assertEquals(1, nests.size());
            QFilter date = nests.get(0).getFilter();
            // The condition moves from rptdate to the hire date, the parameter that the dimension
            // map assigns to rptdate.
            assertEquals(HIRE_DATE, date.getProperty());
            assertEquals("=", date.getCP());
            assertEquals(rule.getKey(), day(rule.getValue()), date.getValue());
        }
    }

    @Test
    public void helperReadsPresetIndexesOfReportsAndTheirRequiredInputs() {
        PresetIndexServiceHelper helper = new PresetIndexServiceHelper();
        // Report 2001 has two preset indexes, returned in this order by field alias.
        List<IndexFieldInfo> indexes = helper.getPreIndexByReportId(2001L);
        assertEquals(Arrays.asList("PI_AGE", "PI_SAL"),
                indexes.stream().map(IndexFieldInfo::getFieldAlias).collect(Collectors.toList()));
        // way "10" (service) requires its parameters, any other way its required columns
        Map<Long, List<String>> required = helper.getPresetIndexMustInputParams(Arrays.asList(4001L, 4002L));
        assertEquals(Collections.singletonList("rptdate"), required.get(4001L));
        // Preset index 4002 is not of way "10", so the department column is what it requires.
        assertEquals(Collections.singletonList(DEPT), required.get(4002L));
    }
}
