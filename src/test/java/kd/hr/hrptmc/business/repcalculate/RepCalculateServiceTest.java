/*
 * Exercises RepCalculateService over twelve employees from example/data/repcalc.json; the
 * preset-index test loads example/data/calfield.json instead. Each test builds a
 * ReportCalculateInfo from row dimensions and salary indexes, and may add column fields,
 * summaries, transposition, custom sorting or an org summary. It then compares the output of
 * calculate, totalCalculate or count, rendered as pipe-joined strings by the rows helper. Many
 * tests loop over the "algo" and "algox" values of the ComplexObjRouteUtil.ROUTE_PROPERTY system
 * property to show both engines give the same rows. tearDown clears that property so one test's
 * route cannot carry into the next. The seq counter numbers the fields in the order the helpers
 * build them.
 */
package kd.hr.hrptmc.business.repcalculate;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hrptmc.business.repcalculate.model.ColumnSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.BizServicePresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.enums.AlgorithmEnum;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.CustomSortInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;
import kd.hr.hrptmc.common.model.preindex.DimMapEntryBo;
import kd.hr.hrptmc.example.HostRun;

/**
 * Report calculation over twelve employees of three departments (example/data/repcalc.json):
 * Sales 5000+6000+7000+9000, RnD 9000+10000+11000+12000+13000, HR 4000+4500+5500.
 */
public class RepCalculateServiceTest {

    /**
     * Next field sequence handed out by the field helpers; setUp resets it to 0, so a test's field
     * order follows its construction order.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/repcalc.json");
        seq = 0;
    }

    @After
    public void tearDown() {
        // Some tests set the route and leave it set, so it must be cleared here to keep later
        // tests on the default route.
        System.clearProperty(ComplexObjRouteUtil.ROUTE_PROPERTY);
    }

    /**
     * Alias and path are the same string and the type is always "string"; a null sort is passed
     * through, as the detail report's department does.
     */
    private LatitudeField dim(String path, String key, String sort) {
        LatitudeField field = new LatitudeField();
        field.setFieldAlias(path);
        field.setUniqueKey(key);
        field.setPropFullPath(path);
        field.setFieldType("string");
        field.setSortord(sort);
        field.setFieldSeq(seq++);
        return field;
    }

    /**
     * Every salary index reads w2_employee.salary, so several indexes with different keys and
     * functions can aggregate the same column side by side.
     */
    private EntityPrimitiveIndexField salary(String key, String function) {
        EntityPrimitiveIndexField field = new EntityPrimitiveIndexField();
        field.setFieldAlias("w2_employee.salary");
        field.setUniqueKey(key);
        field.setPropFullPath("w2_employee.salary");
        field.setFieldType("bigdecimal");
        field.setCalcFunction(function);
        field.setFieldSeq(seq++);
        return field;
    }

    /**
     * All reports use anObjRelId 9001 unless a test overrides it, as the preset-index test does
     * with 1001. Type "0" is a summary report and "1" a detail report, as the tests below use
     * them.
     */
    private ReportCalculateInfo info(String reportType, ReportField... rows) {
        ReportCalculateInfo info = new ReportCalculateInfo();
        info.setAnObjRelId(9001L);
        info.setReportType(reportType);
        info.setRowFieldList(new ArrayList<>(Arrays.asList(rows)));
        return info;
    }

    /** Department summary: sum, avg and count of salary, departments ascending. */
    private ReportCalculateInfo summary() {
        return info("0", dim("w2_dept.name", "dept", "asc"), salary("sal_sum", "sum"), salary("sal_avg", "avg"),
                salary("sal_cnt", "count"));
    }

    /** Dept by gender and grade, subtotal per gender, total column; sum and avg of salary. */
    private ReportCalculateInfo pivot() {
        ReportCalculateInfo info = info("0", dim("w2_dept.name", "dept", "asc"), salary("sal_sum", "sum"),
                salary("sal_avg", "avg"));
        info.setColumnFieldList(new ArrayList<>(Arrays.<ReportField>asList(dim("w2_employee.gender", "gender", "asc"),
                dim("w2_employee.grade", "grade", "asc"))));
        ColumnSummaryInfo summary = new ColumnSummaryInfo();
        summary.setShowLocation("right");
        summary.setShowTotalCol(true);
        summary.setTotalColName(new LocaleString("Total"));
        summary.setShowSubTotalCol(true);
        summary.setSubTotalColName(new LocaleString("Sub"));
        summary.setSubTotalLatitudes(new ArrayList<>(Collections.singletonList("gender")));
        info.setColumnSummaryInfo(summary);
        return info;
    }

    /** Rows as "v1|v2|..." of the given columns, numbers to two decimals without trailing zeros. */
    private static List<String> rows(DataSet dataSet, String... columns) {
        List<String> result = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder line = new StringBuilder();
            for (String column : columns) {
                Object value = row.get(column);
                // Going through toString into BigDecimal avoids binary rounding. For example,
                // 14000/3 is rounded HALF_UP to 4666.67, and 11000.00 is stripped to 11000;
                // toPlainString keeps that from printing as 1.1E+4.
                if (value instanceof Number) {
                    value = new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
                            .toPlainString();
                }
                // The separator goes in only once the line is non-empty, and a null value prints
                // as "null".
                line.append(line.length() == 0 ? "" : "|").append(value);
            }
            result.add(line.toString());
        }
        return result;
    }

    @Test
    public void summarisesByDepartmentWithTotalsAndCount() {
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            // HR: 4000+4500+5500 = 14000 over 3 rows gives 4666.67; Sales: 27000 over 4 gives
            // 6750.
            assertEquals(route, Arrays.asList("HR|14000|4666.67|3", "RnD|55000|11000|5", "Sales|27000|6750|4"),
                    rows(new RepCalculateService(summary()).calculate(0, 20), "dept", "sal_sum", "sal_avg", "sal_cnt"));
            // the total average is 96000 / 12 from the avgsum and avgcount columns, not the mean of
            // the three department averages (7472.22)
            assertEquals(route, Collections.singletonList("96000|8000|12|3"),
                    rows(new RepCalculateService(summary()).totalCalculate(0, 20), "sal_sum", "sal_avg", "sal_cnt",
                            "REPORT_COUNT_FIELD"));
        }
        System.clearProperty(ComplexObjRouteUtil.ROUTE_PROPERTY);
        // With the route cleared, count gives the three department rows, not the twelve employees.
        assertEquals(3, new RepCalculateService(summary()).count(0, 20));
    }

    /**
     * Salary per head computed after the summary, and per thousand from that one: the second refers
     * to the first by its alias, which differs from its unique key. Totals sum the first and average
     * the second over the three departments.
     */
    @Test
    public void computesIndexesAfterTheSummaryWithTotals() {
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            ReportCalculateInfo info = summary();
            // The formula refers to indexes as $key$, and the dependent set names the same keys.
            // RnD gives 55000/5 = 11000, and per_k then gives 11000/1000 = 11.
            info.getRowFieldList().add(nonAgg("w2_ph", "per_head", "$sal_sum$/$sal_cnt$", "sal_sum", "sal_cnt"));
            info.getRowFieldList().add(nonAgg("w2_pk", "per_k", "$w2_ph$/1000", "w2_ph"));
            RowSummaryInfo summaryInfo = new RowSummaryInfo();
            summaryInfo.setIndexFunctionMap(new HashMap<String, String>());
            // The row summary's function map is keyed by unique key, not by alias.
            summaryInfo.getIndexFunctionMap().put("per_head", "sum");
            summaryInfo.getIndexFunctionMap().put("per_k", "avg");
            info.setRowSummaryInfo(summaryInfo);
            assertEquals(route, Arrays.asList("HR|4666.67|4.67", "RnD|11000|11", "Sales|6750|6.75"),
                    rows(new RepCalculateService(info).calculate(0, 20), "dept", "per_head", "per_k"));
            // 4666.67 + 11000 + 6750; (4.67 + 11 + 6.75) / 3
            assertEquals(route, Collections.singletonList("22416.67|7.47"),
                    rows(new RepCalculateService(info).totalCalculate(0, 20), "per_head", "per_k"));
        }
    }

    /**
     * A preset index (average age per department from the business service of
     * example/data/calfield.json: FIN 50, HR 32, RD 32): without a row summary its total stays
     * empty, with "avg" it is the mean of the rows.
     */
    @Test
    public void totalsPresetIndexesByTheRowSummary() throws Exception {
        // Replaces setUp's data with the preset-index data set.
        DataStore.reset();
        HostRun.load("example/data/calfield.json");
        // Maps the report's department dimension to the preset index's "dept" parameter; the rule
        // is "-".
        DimMapEntryBo entry = new DimMapEntryBo();
        entry.setDim(new LocaleString("kdtest_hrmpt_employinfo.dept"));
        entry.setDimNumber("kdtest_hrmpt_employinfo.dept");
        entry.setParamRule("-");
        entry.setPreIndexParam("dept");
        BizServicePresetIndexField age = new BizServicePresetIndexField();
        age.setFieldAlias("PI_AGE");
        age.setUniqueKey("PI_AGE\u03b41");
        age.setFieldType("integer");
        age.setPresetIndexInfo("PI_AGE");
        age.setDimMap(new DimMapBo());
        age.getDimMap().getDimMapEntryBos().add(entry);
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            ReportCalculateInfo info = info("0", dim("kdtest_hrmpt_employinfo.dept", "dept", "asc"), age);
            info.setAnObjRelId(1001L);
            assertEquals(route, Arrays.asList("FIN|50", "HR|32", "RD|32"),
                    rows(new RepCalculateService(info).calculate(0, 20), "dept", "PI_AGE\u03b41"));
            // With no row summary, the preset index's total prints as "null".
            assertEquals(route, Collections.singletonList("null"),
                    rows(new RepCalculateService(info).totalCalculate(0, 20), "PI_AGE\u03b41"));
            info.setRowSummaryInfo(new RowSummaryInfo());
            info.getRowSummaryInfo().setIndexFunctionMap(Collections.singletonMap("PI_AGE\u03b41", "avg"));
            // The "avg" summary averages the three rows: (50+32+32)/3 = 38.
            assertEquals(route, Collections.singletonList("38"),
                    rows(new RepCalculateService(info).totalCalculate(0, 20), "PI_AGE\u03b41"));
        }
    }

    /**
     * A non-aggregate index has no property path; it is computed from its formula over the fields
     * named in the dependent set.
     */
    private NonAggregateIndexField nonAgg(String alias, String key, String formula, String... dependents) {
        NonAggregateIndexField field = new NonAggregateIndexField();
        field.setFieldAlias(alias);
        field.setUniqueKey(key);
        field.setFieldType("bigdecimal");
        field.setCalcFormulaInfo(formula);
        field.setDependentFieldSet(new HashSet<>(Arrays.asList(dependents)));
        field.setFieldSeq(seq++);
        return field;
    }

    @Test
    public void pagesDetailRows() {
        // The name sorts ascending and the department is left unsorted. calculate(4, 4) skips four
        // rows and returns the next four, Eve to Hal, while count gives all 12 rows regardless of
        // the page.
        ReportCalculateInfo detail = info("1", dim("w2_employee.name", "name", "asc"), dim("w2_dept.name", "dept", null),
                salary("salary", "sum"));
        assertEquals(Arrays.asList("Eve|RnD|9000", "Fay|RnD|10000", "Gus|RnD|11000", "Hal|RnD|12000"),
                rows(new RepCalculateService(detail).calculate(4, 4), "name", "dept", "salary"));
        assertEquals(12, new RepCalculateService(detail).count(4, 4));
    }

    @Test
    public void pivotsColumnsWithSubtotalsAndTotals() {
        // A leaf column name joins the gender value, ε, the grade value, β and the index key. ηSub
        // marks a gender subtotal and θTotal the total column.
        String[] columns = {"dept", "FεAβsal_sum", "FεBβsal_sum", "FηSubβsal_sum", "FηSubβsal_avg", "MηSubβsal_avg",
            "θTotalβsal_sum", "θTotalβsal_avg"};
        // HR has no woman of grade B, so that cell is null. HR's male subtotal average is
        // (4000+5500)/2 = 4750.
        List<String> expected = Arrays.asList("HR|4500|null|4500|4500|4750|14000|4666.67",
                "RnD|9000|23000|32000|10666.67|11500|55000|11000", "Sales|5000|9000|14000|7000|6500|27000|6750");
        assertEquals(expected, rows(new RepCalculateService(pivot()).calculate(0, 20), columns));
        // a count's subtotal and total sum the counts of their columns
        ReportCalculateInfo counted = pivot();
        counted.getRowFieldList().add(salary("sal_cnt", "count"));
        // HR has one woman out of three employees, so its female subtotal count is 1 and its total
        // count is 3.
        assertEquals(Arrays.asList("HR|1|3", "RnD|3|5", "Sales|2|4"),
                rows(new RepCalculateService(counted).calculate(0, 20), "dept", "FηSubβsal_cnt", "θTotalβsal_cnt"));
        // totals row: F/A 5000+9000+4500, F/B 9000+10000+13000, F subtotal 50500 over 6, M 45500 over 6
        assertEquals(Collections.singletonList("null|18500|32000|50500|8416.67|7583.33|96000|8000"),
                rows(new RepCalculateService(pivot()).totalCalculate(0, 20), columns));

        // the same through the algox engine, whose totals take each index's own function
        System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, "algox");
        // The route stays set to algox after this test; tearDown clears it.
        assertEquals(expected, rows(new RepCalculateService(pivot()).calculate(0, 20), columns));
        assertEquals(Collections.singletonList("null|18500|32000|50500|8416.67|7583.33|96000|8000"),
                rows(new RepCalculateService(pivot()).totalCalculate(0, 20), columns));
    }

    /** A subtotal sums the columns under its own value only: "RnD" leaves out "RnD Lab". */
    @Test
    public void subtotalsCoverOnlyTheirOwnColumns() {
        ReportCalculateInfo info = pivot();
        // Grade becomes the row dimension, and org then gender become the columns, so the subtotal
        // is taken per org value.
        info.getRowFieldList().set(0, dim("w2_employee.grade", "grade", "asc"));
        info.getColumnFieldList().set(0, dim("w2_employee.adminorg.name", "org", "asc"));
        info.getColumnFieldList().set(1, dim("w2_employee.gender", "gender", "asc"));
        info.getColumnSummaryInfo().setSubTotalLatitudes(new ArrayList<>(Collections.singletonList("org")));
        String[] columns = {"grade", "RnDηSubβsal_sum", "RnD LabηSubβsal_sum", "SalesηSubβsal_sum"};
        // grade B: Fay 10000 in RnD, Hal 12000 and Ivy 13000 in RnD Lab, Bob 6000 and Dee 9000
        List<String> expected = Arrays.asList("A|20000|null|12000", "B|10000|25000|15000");
        assertEquals(expected.get(1), rows(new RepCalculateService(info).calculate(0, 20), columns).get(1));
        System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, "algox");
        assertEquals(expected, rows(new RepCalculateService(info).calculate(0, 20), columns));
    }

    /**
     * The subtotal and total columns take the functions of the summary's map: the salary sum
     * averaged there, the average (left out of the map) keeps its own.
     */
    @Test
    public void subtotalsTakeTheSummaryFunctions() {
        String[] columns = {"FηSubβsal_sum", "FηSubβsal_avg", "θTotalβsal_sum", "θTotalβsal_avg"};
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            ReportCalculateInfo info = pivot();
            // The map is keyed by unique key. sal_sum is averaged in the subtotal and total
            // columns, and sal_avg, absent from the map, keeps "avg".
            info.getColumnSummaryInfo().setSubTotalIndexCalcFunctionMap(new HashMap<>(Collections.singletonMap("sal_sum", "avg")));
            // HR: Kim 4500 the only woman, 14000 over three
            assertEquals(route, "4500|4500|4666.67|4666.67", rows(new RepCalculateService(info).calculate(0, 20), columns).get(0));
            // women 50500 over six, all 96000 over twelve
            assertEquals(route, Collections.singletonList("8416.67|8416.67|8000|8000"),
                    rows(new RepCalculateService(info).totalCalculate(0, 20), columns));
        }
    }

    /** The distinct count the pages offer: orgs per department (RnD has RnD and Lab). */
    @Test
    public void countsDistinctOrgsOnBothEngines() {
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            // Built through salary() for its key and sequence, then pointed at the org name as a
            // string field, so it counts distinct org names.
            EntityPrimitiveIndexField orgs = salary("org_dc", AlgorithmEnum.COUNT_DISTINCT.getValue());
            orgs.setFieldAlias("w2_employee.adminorg.name");
            orgs.setPropFullPath("w2_employee.adminorg.name");
            orgs.setFieldType("string");
            // RnD's five employees sit in two orgs, RnD and RnD Lab, so the count is 2; HR and
            // Sales each have one.
            assertEquals(route, Arrays.asList("HR|14000|1", "RnD|55000|2", "Sales|27000|1"),
                    rows(new RepCalculateService(info("0", dim("w2_dept.name", "dept", "asc"), salary("sal_sum", "sum"),
                            orgs)).calculate(0, 20), "dept", "sal_sum", "org_dc"));
        }
    }

    @Test
    public void transposesGenderIntoColumns() {
        ReportCalculateInfo info = info("0", dim("w2_dept.name", "dept", "asc"), dim("w2_employee.gender", "gender", "asc"),
                salary("sal_sum", "sum"), salary("sal_cnt", "count"));
        TransposeConfigInfo transpose = new TransposeConfigInfo();
        // The gender dimension (index 1) becomes columns, with sal_sum (index 2) under it. sal_cnt
        // is not transposed and stays one column per department, for example 3 for HR.
        transpose.setTransposeFieldList(Collections.singletonList(info.getRowFieldList().get(1)));
        transpose.setTransposeValueFieldList(Collections.singletonList(info.getRowFieldList().get(2)));
        info.setTransposeConfigInfoList(new ArrayList<>(Collections.singletonList(transpose)));
        String[] columns = {"dept", "sal_cnt", "genderγFβsal_sum", "genderγMβsal_sum"};
        // HR: women 4500, men 4000+5500 = 9500.
        List<String> expected = Arrays.asList("HR|3|4500|9500", "RnD|5|32000|23000", "Sales|4|14000|13000");
        assertEquals(expected, rows(new RepCalculateService(info).calculate(0, 20), columns));

        // fixed transposition names: the algox route keys the names by the field's unique key
        ((LatitudeField) info.getRowFieldList().get(1)).setTransPositionNames(new ArrayList<Object>(Arrays.asList("M", "F")));
        System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, "algox");
        assertEquals(expected, rows(new RepCalculateService(info).calculate(0, 20), columns));

        // a detail report by department, the salary (its function "avg") under the gender: a cell
        // keeps the first value in ascending order (HR men Jon 4000, Lou 5500), the totals sum the
        // cells, also after a calculation on the same report
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            ReportCalculateInfo detail = info("1", dim("w2_dept.name", "dept", "asc"),
                    dim("w2_employee.gender", "gender", "asc"), salary("salary", "avg"));
            TransposeConfigInfo byGender = new TransposeConfigInfo();
            byGender.setTransposeFieldList(Collections.singletonList(detail.getRowFieldList().get(1)));
            byGender.setTransposeValueFieldList(Collections.singletonList(detail.getRowFieldList().get(2)));
            detail.setTransposeConfigInfoList(new ArrayList<>(Collections.singletonList(byGender)));
            // Detail totals sum the cells: women 4500+9000+5000 = 18500, men 4000+11000+6000 =
            // 21000.
            assertEquals(route, Arrays.asList("HR|4500|4000", "RnD|9000|11000", "Sales|5000|6000"), rows(
                    new RepCalculateService(detail).calculate(0, 20), "dept", "genderγFβsalary", "genderγMβsalary"));
            assertEquals(route, Collections.singletonList("18500|21000"), rows(
                    new RepCalculateService(detail).totalCalculate(0, 20), "genderγFβsalary", "genderγMβsalary"));
        }
    }

    @Test
    public void sortsByCustomOrderAndByIndex() {
        ReportCalculateInfo custom = summary();
        ReportField dept = custom.getRowFieldList().get(0);
        // The custom order lists department ids by basedata; the expected rows show it gives RnD,
        // HR, then Sales.
        CustomSortInfo customSort = new CustomSortInfo();
        customSort.setEntityNumber("w2_dept");
        customSort.setField("name");
        customSort.setFieldType("basedata");
        customSort.setValue(Arrays.asList("102", "103", "101"));
        dept.setSortord("custom");
        dept.setCustomSort(customSort);
        assertEquals(Arrays.asList("RnD|55000", "HR|14000", "Sales|27000"),
                rows(new RepCalculateService(custom).calculate(0, 20), "dept", "sal_sum"));

        ReportCalculateInfo byIndex = summary();
        // With the dimension unsorted and sal_sum descending, the rows come out as 55000, 27000,
        // 14000.
        byIndex.getRowFieldList().get(0).setSortord("none");
        byIndex.getRowFieldList().get(1).setSortord("desc");
        assertEquals(Arrays.asList("RnD|55000", "Sales|27000", "HR|14000"),
                rows(new RepCalculateService(byIndex).calculate(0, 20), "dept", "sal_sum"));

        // totals of a pivot sort in memory: an "enum" custom sort on a field that is no combo (the
        // department name) gives no positions, and does not stop the totals
        ReportCalculateInfo pivot = info("0", dim("w2_dept.name", "dept", "custom"), salary("sal_sum", "sum"));
        pivot.setColumnFieldList(new ArrayList<>(Collections.<ReportField>singletonList(dim("w2_employee.gender", "gender", "asc"))));
        CustomSortInfo enumSort = new CustomSortInfo();
        enumSort.setEntityNumber("w2_dept");
        enumSort.setField("name");
        enumSort.setFieldType("enum");
        enumSort.setValue(Arrays.asList("RnD", "HR", "Sales"));
        pivot.getRowFieldList().get(0).setCustomSort(enumSort);
        // Women 50500 and men 45500 add up to the 96000 of all twelve salaries.
        assertEquals(Collections.singletonList("50500|45500"),
                rows(new RepCalculateService(pivot).totalCalculate(0, 20), "Fβsal_sum", "Mβsal_sum"));
    }

    /** The search paging state comes back under the page numbers it was stored under. */
    @Test
    public void keepsSearchPagingStateByPageNumber() {
        PageCache pageCache = new PageCache("w2-es");
        // Both maps are keyed by page number 2, and the reads below must use the same key.
        RepQueryCacheService.setEsPageCache(pageCache, Collections.singletonMap(2, new Object[]{"Bob", 1002L}),
                Collections.singletonMap(2, Collections.<String, Object>singletonMap("dept", "RnD")));
        assertEquals("[Bob, 1002]", Arrays.toString(RepQueryCacheService.getObjSortValueMap(pageCache).get(2)));
        assertEquals("RnD", RepQueryCacheService.getAfterKeyMap(pageCache).get(2).get("dept"));
    }

    /** Org tree Company 501: Sales 502, RnD 503 (RnD Lab 504 below it), HR 505; Hal and Ivy in RnD Lab. */
    private ReportCalculateInfo orgSummary(boolean treeShow, boolean onlyGroupOrg, Long... orgIds) {
        // The ADMIN_ORG complex type and base-data number let the org field be summarized over the
        // org tree; the output also carries a w2_employee.adminorg.id column.
        LatitudeField org = dim("w2_employee.adminorg.name", "w2_employee.adminorg.name\u03b61", "asc");
        org.setFieldComplexType(FieldComplexType.ADMIN_ORG);
        org.setBaseDataNumber("haos_adminorghr");
        ReportCalculateInfo info = info("0", org);
        // With onlyGroupOrg set, a gender dimension is added whose rows the summary merges per
        // org.
        if (onlyGroupOrg) {
            info.getRowFieldList().add(dim("w2_employee.gender", "gender", "asc"));
        }
        info.getRowFieldList().add(salary("sal_sum", "sum"));
        info.getRowFieldList().add(salary("sal_avg", "avg"));
        AdminOrgSummaryInfo summaryInfo = new AdminOrgSummaryInfo();
        summaryInfo.setAdminOrgFieldAlias("w2_employee.adminorg.name");
        summaryInfo.setAdminOrgFieldFullPath("w2_employee.adminorg.name");
        summaryInfo.setIncludeSubOrg(true);
        summaryInfo.setTreeShow(treeShow);
        summaryInfo.setOnlyGroupOrg(onlyGroupOrg);
        // The originally selected org ids decide which orgs appear as rows.
        summaryInfo.setOriginalSelectAdminOrgIds(Arrays.asList(orgIds));
        info.setAdminOrgSummaryInfo(summaryInfo);
        return info;
    }

    @Test
    public void summarisesOrgsWithTheirSubOrgs() {
        String[] columns = {"w2_employee.adminorg.id", "w2_employee.adminorg.name\u03b61", "sal_sum", "sal_avg"};
        // RnD counts its Lab: 9000+10000+11000 and 12000+13000
        List<String> departments = Arrays.asList("505|HR|14000|4666.67", "503|RnD|55000|11000", "502|Sales|27000|6750");
        // Without the tree, the selected orgs sort by name. RnD takes in its Lab: 30000+25000 =
        // 55000 over 5 gives 11000.
        assertEquals(departments, rows(new RepCalculateService(orgSummary(false, false, 502L, 503L, 505L))
                .calculate(0, 20), columns));
        // The tree from Company 501 lists sub-orgs in tree order. Company has 96000/12 = 8000, and
        // RnD Lab also appears on its own with 25000/2 = 12500.
        assertEquals(Arrays.asList("501|Company|96000|8000", "502|Sales|27000|6750", "503|RnD|55000|11000",
                "504|RnD Lab|25000|12500", "505|HR|14000|4666.67"),
                rows(new RepCalculateService(orgSummary(true, false, 501L)).calculate(0, 20), columns));
        // grouped by org only: the gender rows of an org merge, the average from the merged avgsum
        // and avgcount
        assertEquals(departments, rows(new RepCalculateService(orgSummary(false, true, 502L, 503L, 505L))
                .calculate(0, 20), columns));
        // pages that cut the tree: an org still rolls up its sub-orgs off the page; the count is
        // the tree's rows
        for (String route : new String[]{"algo", "algox"}) {
            System.setProperty(ComplexObjRouteUtil.ROUTE_PROPERTY, route);
            assertEquals(route, Arrays.asList("501|Company|96000|8000", "502|Sales|27000|6750"),
                    rows(new RepCalculateService(orgSummary(true, false, 501L)).calculate(0, 2), columns));
            assertEquals(route, Arrays.asList("503|RnD|55000|11000", "504|RnD Lab|25000|12500"),
                    rows(new RepCalculateService(orgSummary(true, false, 501L)).calculate(2, 2), columns));
            // count gives the five rows of the tree, not the two rows of the page.
            assertEquals(route, 5, new RepCalculateService(orgSummary(true, false, 501L)).count(0, 2));
            // the same tree with the gender transposed into columns
            ReportCalculateInfo transposed = orgSummary(true, false, 501L);
            // Inserting gender at index 1 moves sal_sum to index 2, the field the transposition
            // takes as its value.
            transposed.getRowFieldList().add(1, dim("w2_employee.gender", "gender", "asc"));
            TransposeConfigInfo byGender = new TransposeConfigInfo();
            byGender.setTransposeFieldList(Collections.singletonList(transposed.getRowFieldList().get(1)));
            byGender.setTransposeValueFieldList(Collections.singletonList(transposed.getRowFieldList().get(2)));
            transposed.setTransposeConfigInfoList(new ArrayList<>(Collections.singletonList(byGender)));
            // On the second page RnD still includes its Lab: women 32000 and men 23000 make 55000,
            // and the Lab splits 13000 and 12000.
            assertEquals(route, Arrays.asList("RnD|32000|23000", "RnD Lab|13000|12000"), rows(new RepCalculateService(
                    transposed).calculate(2, 2), "w2_employee.adminorg.name\u03b61", "genderγFβsal_sum", "genderγMβsal_sum"));
        }
    }
}
