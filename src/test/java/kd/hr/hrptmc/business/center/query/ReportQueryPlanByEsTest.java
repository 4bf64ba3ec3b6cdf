/*
 * Drives ReportQueryPlanByEs over index 9001 in two query modes. Mode 1 returns detail rows page
 * by page. Mode 2 pages over the distinct values of the group field and returns the detail rows of
 * the selected values. The context helper builds every query with esLimit 2, three fields,
 * dept.name as the group field, and an optional filter and sorts. One plan object is reused across
 * calls, so later pages follow on from earlier ones.
 */
package kd.hr.hrptmc.business.center.query;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hrptmc.example.HostRun;

public class ReportQueryPlanByEsTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/center.json");
    }

    /**
     * The alias is passed as both constructor arguments; only the data type is set beyond that.
     */
    private static HRComplexObjFieldInfo field(String alias, DataTypeEnum type) {
        HRComplexObjFieldInfo info = new HRComplexObjFieldInfo(alias, alias);
        info.setDataType(type);
        return info;
    }

    /**
     * esLimit 2 is below the row counts the tests request; transferField is switched on for every
     * query.
     */
    private static HRComplexObjContext context(String mode, QFilter filter, SortFieldInfo... sorts) {
        HRComplexObjContext ctx = new HRComplexObjContext();
        ctx.setEsQuery(true);
        ctx.setEsIndex("9001");
        ctx.setEsLimit(2);
        ctx.setTransferField(true);
        ctx.setQueryMode(mode);
        ctx.setComplexObjFieldInfoList(new ArrayList<>(Arrays.asList(field("dept.name", DataTypeEnum.STRING),
                field("name", DataTypeEnum.STRING), field("salary", DataTypeEnum.BIGDECIMAL))));
        ctx.setGroupFieldList(new ArrayList<>(Arrays.asList(field("dept.name", DataTypeEnum.STRING))));
        List<QFilter> filters = new ArrayList<>();
        // A null filter leaves the list empty rather than holding a null entry.
        if (filter != null) {
            filters.add(filter);
        }
        ctx.setQfilterList(filters);
        ctx.setSortFieldInfoList(new ArrayList<>(Arrays.asList(sorts)));
        return ctx;
    }

    private static String names(List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> row : rows) {
            sb.append(row.get("name")).append('/').append(row.get("dept.name")).append(' ');
        }
        return sb.toString().trim();
    }

    /** Detail rows through the search-after pages (page size esLimit, one row look-ahead) and counts. */
    @Test
    public void detailRowsPageAfterPageAndCount() {
        // Mode 1 with salary at least 4000 keeps five rows, as the unbounded count below confirms,
        // ordered by salary descending.
        HRComplexObjContext ctx = context("1", new QFilter("salary", ">=", 4000),
                new SortFieldInfo("salary", "desc"));
        ReportQueryPlanByEs plan = new ReportQueryPlanByEs(ctx);

        // The arguments are a start and a limit: from row 0, the three highest salaries.
        DataSet first = plan.queryDataSet(0, 3);
        StringBuilder sb = new StringBuilder();
        for (Row row : first) {
            sb.append(row.getString("name")).append(':').append(row.getBigDecimal("salary").intValue())
                    .append(':').append(row.getString("dept.name")).append(' ');
        }
        assertEquals("Cid:7000:R&D Dan:6500:R&D Fay:5500:R&D", sb.toString().trim());
        // the next page starts after the cursor of row 2 (Dan), again with one row of look-ahead
        assertEquals("Fay/R&D Ann/Sales Bob/Sales", names(plan.queryMap(2, 3)));
        // a page never reached in order is empty
        assertEquals(0, plan.queryMap(7, 3).size());
        // A limit of -1 counts every matching row; a limit of 3 caps the count at 3.
        assertEquals(5L, plan.queryDataCount(0, -1));
        assertEquals(3L, plan.queryDataCount(0, 3));
        // all rows, with a nested or-filter turned into one search condition
        QFilter orFilter = new QFilter("dept.name", "=", "HR");
        // or nests the second condition under the first: Eve matches the department, and Gus, who
        // has no department, matches the name pattern.
        orFilter.or(new QFilter("name", "like", "%u%"));
        // queryMap with no arguments returns every matching row, here sorted by name ascending.
        assertEquals("Eve/HR Gus/null", names(new ReportQueryPlanByEs(context("1", orFilter,
                new SortFieldInfo("name", "asc"))).queryMap()));
    }

    /** Dimension mode: distinct dimension tuples paged over the search server, then their detail rows. */
    @Test
    public void dimensionTuplesPagesAndCount() {
        // Mode 2 with no filter; detail rows come back sorted by name across all selected tuples.
        HRComplexObjContext ctx = context("2", null, new SortFieldInfo("name", "asc"));
        ReportQueryPlanByEs plan = new ReportQueryPlanByEs(ctx);
        // four departments, the missing one counted as its own tuple
        assertEquals(4L, plan.queryDataCount(0, 2));
        // tuples in key order, missing first: (none), HR | R&D, Sales
        assertEquals("Eve/HR Gus/null", names(plan.queryMap(0, 2)));
        // Tuples 2 and 3, R&D and Sales, bring five rows even though the limit is 2, because start
        // and limit count tuples, not rows.
        assertEquals("Ann/Sales Bob/Sales Cid/R&D Dan/R&D Fay/R&D", names(plan.queryMap(2, 2)));
        // a page of the missing department alone
        assertEquals("Gus/null", names(new ReportQueryPlanByEs(context("2", null, new SortFieldInfo("name", "asc"))).queryMap(0, 1)));

        // a page of esLimit tuples with one tuple of look-ahead
        ReportQueryPlanByEs ahead = new ReportQueryPlanByEs(context("2", null, new SortFieldInfo("name", "asc")));
        // Limit 3 from start 0 covers the missing department, HR and R&D, giving five rows; Sales
        // is left out.
        assertEquals("Cid/R&D Dan/R&D Eve/HR Fay/R&D Gus/null", names(ahead.queryMap(0, 3)));
        // Start 2 with limit 3 has only two tuples left, R&D and Sales, so the result equals the
        // earlier page from start 2.
        assertEquals("Ann/Sales Bob/Sales Cid/R&D Dan/R&D Fay/R&D", names(ahead.queryMap(2, 3)));

        // Grade B filter and no sorts; the field list is replaced by the group fields, so only the
        // dimension is queried.
        HRComplexObjContext dimCtx = context("2", new QFilter("grade", "=", "B"));
        dimCtx.setComplexObjFieldInfoList(dimCtx.getGroupFieldList());
        // One map per tuple, keyed by field alias; the grade B documents fall into three
        // departments, listed in key order.
        List<Map<String, DimensionData>> dims = new ReportQueryPlanByEs(dimCtx).queryDimensionData();
        StringBuilder sb = new StringBuilder();
        for (Map<String, DimensionData> dim : dims) {
            sb.append(dim.get("dept.name").getValue()).append(' ');
        }
        assertEquals("HR R&D Sales", sb.toString().trim());
    }
}
