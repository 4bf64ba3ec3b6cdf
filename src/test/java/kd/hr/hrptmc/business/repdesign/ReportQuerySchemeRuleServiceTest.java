/*
 * Checks that each match method of ReportQuerySchemeRuleService turns one QuerySchemeValueBo into
 * a QFilter that selects the expected staff of the example data. The bo helper puts one text into
 * both the value and the base-data id. The staff helper runs a filter on "w6_emp" and returns the
 * staff numbers sorted, so assertions compare whole result sets regardless of row order. Date
 * cases that depend on the current day load their own rows dated today, so they hold on any run
 * date.
 */
package kd.hr.hrptmc.business.repdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeFieldBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeValueBo;
import kd.hr.hrptmc.example.HostRun;

/** J16: query scheme values turned into filters, applied to the staff rows of the example data. */
public class ReportQuerySchemeRuleServiceTest {

    @Before
    public void setUp() throws Exception {
        // The reset removes rows E7 and E8, which dateFilters adds, before the example data is
        // loaded again.
        DataStore.reset();
        HostRun.load("example/data/repdesign.json");
    }

    /**
     * Puts the same text into value and baseDataId, so whichever of the two a match method reads,
     * it sees the same input. The field carries only its alias unless a test sets more, as the
     * mulcombo case does.
     */
    private static QuerySchemeValueBo bo(String alias, String compare, String value) {
        QuerySchemeFieldBo field = new QuerySchemeFieldBo();
        field.setFieldAlias(alias);
        QuerySchemeValueBo bo = new QuerySchemeValueBo();
        bo.setQuerySchemeFieldBo(field);
        bo.setCompare(compare);
        bo.setValue(value);
        bo.setBaseDataId(value);
        return bo;
    }

    /** The staff numbers the filter selects, sorted and joined. */
    private static String staff(QFilter filter) {
        // Runs the single filter on "w6_emp", collects numbers into a TreeSet, and returns text
        // such as "[E1, E2]", or "[]" when nothing matches.
        return Arrays.stream(new HRBaseServiceHelper("w6_emp").queryOriginalArray("number", new QFilter[]{filter}))
                .map(dy -> dy.getString("number")).collect(Collectors.toCollection(TreeSet::new)).toString();
    }

    @Test
    public void baseDataFilterAsTheHostCallsIt() throws Exception {
        // The ids "602,,603" contain an empty item. Dept 602 gives E3 and E4, dept 603 gives E5
        // and E6, and the empty item adds none, so the result is E3 to E6.
        Object filter = HostRun.callService(ReportQuerySchemeRuleService.class.getName(), "matchBaseData",
                JSONArray.parseArray("[{\"compare\":\"in\",\"baseDataId\":\"602,,603\","
                        + "\"querySchemeFieldBo\":{\"fieldAlias\":\"dept.nameδ1\"}}]"), null);
        assertEquals("[E3, E4, E5, E6]", staff((QFilter) filter));
    }

    @Test
    public void baseDataAndEnumFilters() {
        assertEquals("[E3, E4]", staff(ReportQuerySchemeRuleService.matchBaseData(bo("dept.name", "==", "602"))));
        // "!=" selects the complement of the 602 result: E1, E2, E5 and E6.
        assertEquals("[E1, E2, E5, E6]", staff(ReportQuerySchemeRuleService.matchBaseData(bo("dept.name", "!=", "602"))));
        // a number id then a text id (the number flag stuck and the text id threw)
        assertEquals("[E1, E2]", staff(ReportQuerySchemeRuleService.matchBaseData(bo("dept.name", "in", "601,X9"))));
        // Excluding "X9,603" removes dept 603's E5 and E6, while X9 removes none.
        assertEquals("[E1, E2, E3, E4]", staff(ReportQuerySchemeRuleService.matchBaseData(bo("dept.number", "not_in", "X9,603"))));
        // An empty value gives a null filter, not a filter that matches everything or nothing.
        assertNull(ReportQuerySchemeRuleService.matchBaseData(bo("dept.name", "in", "")));

        // The leading empty item in ",F" is skipped, and F selects E1, E4 and E5; "!=" at the next
        // line gives the other three.
        assertEquals("[E1, E4, E5]", staff(ReportQuerySchemeRuleService.matchEnum(bo("gender", "in", ",F"))));
        assertEquals("[E2, E3, E6]", staff(ReportQuerySchemeRuleService.matchEnum(bo("gender", "!=", "F"))));
        QuerySchemeValueBo skills = bo("skills", "contains", "java,sql");
        // With the "mulcombo" control type, "contains" is checked against the selected values of
        // the multi-select field, and only E3 matches "java,sql".
        skills.getQuerySchemeFieldBo().setControlType("mulcombo");
        assertEquals("[E3]", staff(ReportQuerySchemeRuleService.matchEnum(skills)));
    }

    @Test
    public void dateFilters() throws Exception {
        // "==" on a date covers the whole day 2020-05-31, which selects E3.
        assertEquals("[E3]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "==", "2020-05-31"))));
        // not equal leaves out the whole day, including its first instant
        assertEquals("[E1, E2, E4, E5]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "!=", "2020-05-31"))));
        // A scope value is "start,end". From 2020-05-10 to 2020-06-01 it selects E2, E3 and E4.
        assertEquals("[E2, E3, E4]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "scope", "2020-05-10,2020-06-01"))));
        // ">" and "<" both exclude the day itself, so E3, hired on 2020-05-31, appears in neither
        // result.
        assertEquals("[E4, E5]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", ">", "2020-05-31"))));
        assertEquals("[E1, E2]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "<", "2020-05-31"))));
        QuerySchemeValueBo month = bo("hiredate", "==", "2020-05");
        // The second date type "month" makes "2020-05" stand for the whole month, which selects E2
        // and E3.
        month.setSecondDateType("month");
        assertEquals("[E2, E3]", staff(ReportQuerySchemeRuleService.matchDate(month)));

        // Today is formatted at run time, so these rows always fall on the day of the run.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // E7 is hired at the start of today and E8 at its last millisecond, so a "today" range
        // must include both ends of the day.
        DataStore.loadRows("w6_emp", "[{\"id\": 6007, \"number\": \"E7\", \"hiredate\": \"" + today + "\"}, {\"id\": 6008,"
                + " \"number\": \"E8\", \"hiredate\": \"" + today + " 23:59:59.999\"}]");
        assertEquals("[E7, E8]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "today", null))));
        // before and after today leave out both ends of today
        assertEquals("[E1, E2, E3, E4, E5]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "less_today", null))));
        // No row is hired after today. E8, at the day's last millisecond, must not count as after
        // today.
        assertEquals("[]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "greater_today", null))));
        assertEquals("[E7, E8]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "this_month", null))));
        assertEquals("[E7, E8]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "this_year", null))));
        // None of the rows falls in the previous month.
        assertEquals("[]", staff(ReportQuerySchemeRuleService.matchDate(bo("hiredate", "last_month", null))));
    }

    @Test
    public void textNumberAndBooleanFilters() {
        // "contains" selects E4, E5 and E6 for "e", and "not_contains" selects exactly the other
        // three.
        assertEquals("[E4, E5, E6]", staff(ReportQuerySchemeRuleService.matchText(bo("name", "contains", "e"))));
        assertEquals("[E2, E6]", staff(ReportQuerySchemeRuleService.matchText(bo("name", "starts_with", "B"))));
        assertEquals("[E1, E2, E3]", staff(ReportQuerySchemeRuleService.matchText(bo("name", "not_contains", "e"))));
        // "between" includes both ends: E2, at exactly 6000, is selected.
        assertEquals("[E1, E2, E6]", staff(ReportQuerySchemeRuleService.matchNumber(bo("salary", "between", "5000,6000"))));
        // ">" leaves out the 6000 boundary, so E2 is not selected.
        assertEquals("[E3, E4]", staff(ReportQuerySchemeRuleService.matchNumber(bo("salary", ">", "6000"))));
        assertEquals("[E2]", staff(ReportQuerySchemeRuleService.matchNumber(bo("salary", "==", "6000"))));
        // The text "false" is read as a boolean and selects the inactive E2 and E6.
        assertEquals("[E2, E6]", staff(ReportQuerySchemeRuleService.matchBoolean(bo("active", "==", "false"))));
    }
}
