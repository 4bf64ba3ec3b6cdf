/*
 * Tests the salary calculation result report service on the data loaded from publish.json. It
 * covers detail rows with a sort order and paging, summary pages cut by dimension key and read in
 * batches, the total count and total row under a report filter, column dimension values, and the
 * service's own field list. Every test builds its query with param and renders each returned data
 * set as text with rows.
 */
package kd.hr.hrptmc.business.swc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hrptmc.business.filesource.ReportFileSourceServiceTest;
import kd.hr.hrptmc.example.HostRun;

public class SalaryCalResultRptServiceImplTest {

    @Before
    public void setUp() throws Exception {
        // Reset comes before load so that rows left by an earlier test cannot add to the persons
        // loaded from publish.json.
        DataStore.reset();
        HostRun.load("example/data/publish.json");
    }

    /**
     * Each number becomes a field whose key and name are both that number. groups is matched with
     * String.contains, so any number that is a substring of it becomes a group field; with
     * "dept.name" as groups, a "name" field would be grouped as well.
     */
    private static VirtualEntityQueryParamInfo param(String groups, String... numbers) {
        VirtualEntityQueryParamInfo param = new VirtualEntityQueryParamInfo();
        for (String number : numbers) {
            VirtualFieldInfo f = new VirtualFieldInfo(null, number, number);
            // Numbers starting with SL_ are typed as decimals and all others as strings, so
            // SL_BONUS is a decimal and FT_LEVEL is a string.
            f.setFieldValueType(number.startsWith("SL_") ? DataTypeEnum.BIGDECIMAL : DataTypeEnum.STRING);
            f.setGroupField(groups.contains(number));
            param.getSelectedFieldInfoList().add(f);
        }
        // The second argument is the batch number that the test at 85 raises to 1, so queries
        // built here read batch 0.
        param.setSummaryQueryParamInfo(new SummaryQueryParamInfo(true, 0, false));
        return param;
    }

    private static String rows(DataSet ds) {
        return ReportFileSourceServiceTest.rows(ds);
    }

    /** Person fields and item values side by side; a missing amount is 0, an unknown item empty. */
    @Test
    public void detailOfPersonsAndItems() {
        // With no group fields each person is one row. A missing SL_BONUS shows as 0 (Dee, Bob),
        // while FT_LEVEL without a value and the unknown SL_NONE show as null.
        VirtualEntityQueryParamInfo detail = param("", "name", "dept.name", "SL_BASE", "SL_BONUS", "FT_LEVEL", "SL_NONE");
        detail.getSortFieldsMap().put("name", "desc");
        assertEquals("Dee IT 2000 0 null null |Cid IT 4000 800 L2 null |Bob Sales 3500 0 null null |Ann Sales 3000 500 L1 null |",
                rows(new SalaryCalResultRptServiceImpl().getDetailReportData(detail)));
        // the order picks the page of persons and keeps it
        detail.setStart(1);
        // Start 1 and limit 2 skip Dee and take Cid and Bob, the second and third persons of the
        // same descending name order.
        detail.setLimit(2);
        assertEquals("Cid IT 4000 800 L2 null |Bob Sales 3500 0 null null |",
                rows(new SalaryCalResultRptServiceImpl().getDetailReportData(detail)));
    }

    /** A page of the summary is a page of dimension keys, with every person of those keys. */
    @Test
    public void summaryPagesByDimensionKeysAndTotals() {
        SalaryCalResultRptServiceImpl service = new SalaryCalResultRptServiceImpl();
        VirtualEntityQueryParamInfo summary = param("dept.name", "dept.name", "SL_BASE");
        // Limit 1 means one department per page, and that page holds both persons of that
        // department, so first has two rows.
        summary.setLimit(1);
        String first = rows(service.getSummaryReportData(summary).getDataSet());
        summary.setStart(1);
        String second = rows(service.getSummaryReportData(summary).getDataSet());
        // The two pages are merged into a sorted set because the test does not fix which
        // department comes first.
        Set<String> all = new TreeSet<>(Arrays.asList((first + second).split("\\|")));
        assertEquals("[IT 2000 , IT 4000 , Sales 3000 , Sales 3500 ]", all.toString());
        assertEquals(2, first.split("\\|").length);
        // Start 2 is past the two keys (IT, Sales), so the page is empty and the result reports
        // that all data has been read.
        summary.setStart(2);
        SummaryQueryResultInfo beyond = service.getSummaryReportData(summary);
        assertEquals("", rows(beyond.getDataSet()));
        assertTrue(beyond.isAllData());
        // the host reads a page batch by batch: its persons all came in batch 0, so batch 1 has none
        VirtualEntityQueryParamInfo nextBatch = param("dept.name", "dept.name", "SL_BASE");
        nextBatch.setSummaryQueryParamInfo(new SummaryQueryParamInfo(true, 1, false));
        assertEquals("", rows(service.getSummaryReportData(nextBatch).getDataSet()));

        VirtualEntityQueryParamInfo november = param("", "name", "SL_BASE");
        // The period filter leaves three persons, Ann, Bob and Cid, and both the count and the
        // total row reflect that filter.
        november.getReportFilterList().add(new QFilter("period", "=", "2026-11"));
        assertEquals(Long.valueOf(3L), service.getTotalCount(november));
        TotalRowValueInfo total = service.getTotalRow(november);
        assertEquals("Ann 3000 |Bob 3500 |Cid 4000 |", rows(total.getDataSet()));
    }

    /** Column dimension values once each; the field list holds query fields and enabled items. */
    @Test
    public void columnDimensionsAndVirtualFields() {
        SalaryCalResultRptServiceImpl service = new SalaryCalResultRptServiceImpl();
        VirtualEntityQueryParamInfo param = param("", "dept.name");
        // The selected dept.name field doubles as the column dimension whose distinct values are
        // fetched.
        param.getColumnDimensionList().add(param.getSelectedFieldInfoList().get(0));
        Set<String> dims = new TreeSet<>();
        // Only the first value of each returned list is read, and a sorted set makes the check
        // independent of order.
        for (List<DimensionValueInfo> values : service.getSummaryReportColumnDimensionData(param)) {
            dims.add(values.get(0).getId() + "=" + values.get(0).getName());
        }
        assertEquals("[IT=IT, Sales=Sales]", dims.toString());

        StringBuilder fields = new StringBuilder();
        // The list comes from the service rather than the query: period is included though no test
        // selects it, and SL_NONE is absent.
        for (DynamicObject f : service.getAllVirtualFieldCollection()) {
            fields.append(f.getString("fieldnumber")).append(':').append(f.getString("fieldvaluetype")).append(' ');
        }
        assertEquals("name:string dept.name:string period:string SL_BASE:bigdecimal SL_BONUS:bigdecimal FT_LEVEL:string ",
                fields.toString());
    }
}
