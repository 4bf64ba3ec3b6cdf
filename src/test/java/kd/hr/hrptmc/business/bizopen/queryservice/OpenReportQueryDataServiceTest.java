/*
 * Queries report data for analysis object 9801 through the open query service, in summary and
 * detail form, and renders the result as one string to compare. Summary requests group by the
 * sorted field, add helper sum and count columns next to the aggregated ones, and accept paging
 * and a filter. A calculated field or a group field is computed only when it is requested. A
 * request without fields or with an unknown object ends in KDBizException.
 */
package kd.hr.hrptmc.business.bizopen.queryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.bizopen.dto.OpenReportFieldBo;
import kd.hr.hrptmc.business.bizopen.dto.OpenReportQueryInfoBo;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.example.HostRun;

public class OpenReportQueryDataServiceTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/filesource.json");
    }

    /**
     * Builds a request for object 9801. In these tests report type "0" is a summary and "1" is a
     * detail, and each field is given by id with an optional sort and aggregation.
     */
    private static OpenReportQueryInfoBo query(String type, OpenReportFieldBo... fields) {
        OpenReportQueryInfoBo bo = new OpenReportQueryInfoBo();
        bo.setAnObjId(9801L);
        bo.setReportType(type);
        List<OpenReportFieldBo> list = new ArrayList<>();
        for (OpenReportFieldBo f : fields) {
            list.add(f);
        }
        bo.setOpenReportFieldBoList(list);
        return bo;
    }

    /**
     * Writes the header names joined by commas, then each row's values separated by spaces, ending
     * each row with a bar. BigDecimal values are stripped so that a stored 11000.00 prints as
     * 11000.
     */
    private static String rows(ReportResult result) {
        String[] names = result.getRowMeta().getFieldNames();
        StringBuilder sb = new StringBuilder(String.join(",", names)).append('|');
        for (CalResult calResult : result.getCalResultList()) {
            Row row = calResult.getRowData();
            for (int i = 0; i < names.length; i++) {
                Object v = row.get(i);
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
            sb.append('|');
        }
        return sb.toString();
    }

    @Test
    public void summaryAndDetailOfAnAnalysisObject() {
        ReportResult summary = new OpenReportQueryDataService().queryData4Summary(query("0",
                new OpenReportFieldBo(9822L, "desc", null), new OpenReportFieldBo(9823L, null, "sum")));
        // Rows are sorted by department, descending: Sales, IT, HR. Each salary column has a sum
        // and a count column beside it; Sales has 2 people whose salaries total 11000.
        assertEquals("w8_staff.dept,w8_staff.salary\u03b1avgsum,w8_staff.salary\u03b1avgcount,w8_staff.salary|"
                + "Sales 11000 2 11000 |IT 16500 2 16500 |HR 4000 1 4000 |", rows(summary));
        // begin and end are the start row and the row count
        OpenReportQueryInfoBo page = query("0", new OpenReportFieldBo(9822L, "desc", null),
                new OpenReportFieldBo(9823L, null, "sum"));
        // Begin 1 and end 1 skip the first group and return one group, so only IT remains.
        page.setBegin(1);
        page.setEnd(1);
        // Splitting once on the bar drops the header and keeps the rows.
        assertEquals("IT 16500 2 16500 |", rows(new OpenReportQueryDataService().queryData4Summary(page)).split("\\|", 2)[1]);

        // the caller's filter on the object's fields
        OpenReportQueryInfoBo older = query("0", new OpenReportFieldBo(9822L, "desc", null),
                new OpenReportFieldBo(9823L, null, "sum"));
        // Age above 30 keeps ages 41, 35 and 50, one per department, so each group holds one
        // person: Sales 6000, IT 9000, HR 4000.
        older.setWhereQFilter(Collections.singletonList(new QFilter("w8_staff.age", ">", 30)));
        assertEquals("Sales 6000 1 6000 |IT 9000 1 9000 |HR 4000 1 4000 |",
                rows(new OpenReportQueryDataService().queryData4Summary(older)).split("\\|", 2)[1]);

        // Detail returns one row per employee with only the two requested columns and no helper
        // columns.
        ReportResult detail = new OpenReportQueryDataService().queryData4Detail(query("1",
                new OpenReportFieldBo(9821L, null, null), new OpenReportFieldBo(9823L, "desc", null)));
        assertEquals("w8_staff.name,w8_staff.salary|Ann 5000 |Bob 6000 |Cid 9000 |Dee 7500 |Eve 4000 |", rows(detail));
    }

    /** Of the object's calculated and group fields only the asked ones are computed. */
    @Test
    public void calculatedAndGroupFieldsOnlyWhenAsked() {
        ReportResult calculated = new OpenReportQueryDataService().queryData4Summary(query("0",
                new OpenReportFieldBo(9822L, "asc", null), new OpenReportFieldBo(9841L, null, null)));
        // Ascending order gives HR, IT, Sales. The CF_YEARSAL values are 12 times the salary sums:
        // 4000 gives 48000 and 16500 gives 198000.
        assertEquals("w8_staff.dept,w8_staff.salary\u03b1avgsum,w8_staff.salary\u03b1avgcount,CF_YEARSAL\u03b1avgsum,"
                + "CF_YEARSAL\u03b1avgcount,CF_YEARSAL|HR 4000 1 48000 1 48000 |IT 16500 2 198000 2 198000 |"
                + "Sales 11000 2 132000 2 132000 |", rows(calculated));
        // ages 30 and 28 are young (0 <= age < 35), 41, 35 and 50 senior
        ReportResult grouped = new OpenReportQueryDataService().queryData4Summary(query("0",
                new OpenReportFieldBo(9831L, null, null), new OpenReportFieldBo(9823L, null, "sum")));
        // Index 0 is the header. The last two numbers on each line are an age sum and a count: 41
        // + 35 + 50 = 126 over 3 people for Senior, 30 + 28 = 58 over 2 for Young.
        String[] lines = rows(grouped).split("\\|");
        assertEquals("Senior 19000 3 19000 126 3 ", lines[1]);
        assertEquals("Young 12500 2 12500 58 2 ", lines[2]);
    }

    @Test
    public void badRequestsGiveTheGenericError() {
        // A missing field list and an unknown object id (1) must both raise KDBizException.
        OpenReportQueryInfoBo noFields = query("1");
        noFields.setOpenReportFieldBoList(null);
        OpenReportQueryInfoBo noObject = query("1", new OpenReportFieldBo(9821L, null, null));
        noObject.setAnObjId(1L);
        for (OpenReportQueryInfoBo bo : new OpenReportQueryInfoBo[] {noFields, noObject}) {
            try {
                new OpenReportQueryDataService().queryData4Detail(bo);
                fail();
            } catch (KDBizException expected) {
                // the cause is only logged
            }
        }
    }
}
