package kd.hr.hrptmc.business.center.query;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.common.model.center.EsF7QueryParam;
import kd.hr.hrptmc.common.model.center.EsF7QueryResult;
import kd.hr.hrptmc.example.HostRun;

public class EsF7QueryServiceTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/center.json");
    }

    private static String show(List<EsF7QueryResult> results) {
        StringBuilder sb = new StringBuilder();
        for (EsF7QueryResult result : results) {
            sb.append(result.getId()).append(':').append(result.getNumber()).append(':')
                    .append(result.getName().getLocaleValue()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Base-data values by keyword: number or current-language name, the plain name only without one. */
    @Test
    public void valuesByKeywordRangeAndPermission() {
        EsF7QueryService service = new EsF7QueryService();
        assertEquals("13:H01:HR", show(service.queryF7Result(
                new EsF7QueryParam("9002", "HR", "w9_dept", "dept.name", null, "0", null, null, null))));
        // "Sales" is only the plain name of a value that has a name in the current language
        assertEquals("", show(service.queryF7Result(
                new EsF7QueryParam("9002", "Sales", "w9_dept", "dept.name", null, "0", null, null, null))));
        // range of ids, a permission filter, and type "1" selecting by field alias
        List<EsF7QueryResult> ranged = service.queryF7Result(Arrays.asList(
                new EsF7QueryParam("9002", null, "w9_dept", "dept.name", new QFilter("number", "!=", "D01"), "0",
                        null, "11,,12,13", null),
                new EsF7QueryParam("9002", null, null, "pos.name", null, "1", null, null, null)));
        assertEquals("11:S01:销售部 13:H01:HR 21:P01:Engineer", show(ranged));
    }

    /** Values by group: distinct id, name and number of the grouped field in the report's index. */
    @Test
    public void valuesByGroup() {
        EsF7QueryService service = new EsF7QueryService();
        assertEquals("11:S01:Sales", show(service.queryF7ResultByGroup(
                new EsF7QueryParam("9001", "s", "w9_dept", "dept.name", null, "0", null, null, null))));
        assertEquals("11:S01:Sales 13:H01:HR", show(service.queryF7ResultByGroup(
                new EsF7QueryParam("9001", null, "w9_dept", "dept.number", null, "0", null, "11,13", null))));
        // a permission filter is moved onto the group's id field
        assertEquals("12:D01:R&D 13:H01:HR", show(service.queryF7ResultByGroup(
                new EsF7QueryParam("9001", null, "w9_dept", "dept.name",
                        new QFilter("dept.id", "in", Arrays.asList("12", "13")), "0", null, null, null))));
    }
}
