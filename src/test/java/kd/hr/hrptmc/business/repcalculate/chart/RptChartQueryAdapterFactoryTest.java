package kd.hr.hrptmc.business.repcalculate.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.AbstractRptChartQueryAdapter;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyCellInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportBodyRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportHeadRowInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;
import kd.hr.hrptmc.business.repdesign.info.chart.RptBarChartResult;
import kd.hr.hrptmc.business.repdesign.info.chart.RptPieChartResult;
import kd.hr.hrptmc.example.HostRun;

/**
 * Chart data of the department salary summary (example/data/repcalc.json): the page sets the
 * query up through the adapter, calculates, lays the rows out as a table and lets the adapter
 * turn the table into chart data.
 */
public class RptChartQueryAdapterFactoryTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/repcalc.json");
    }

    private static FieldInfo field(String numberAlias, String type, String name, String sort) {
        FieldInfo field = new FieldInfo();
        field.setNumber(numberAlias);
        field.setNumberAlias(numberAlias);
        field.setType(type);
        field.setDisplayName(new LocaleString(name));
        field.setSort(sort);
        return field;
    }

    /** Runs one chart type and returns the report info carrying its chart result. */
    private static ReportInfo chart(String chartType, String indexSort) {
        WorkRptInfo workRpt = new WorkRptInfo();
        workRpt.setShow(true);
        workRpt.getRows().add(new RowFieldInfo(field("dept", "1", "Department", "asc")));
        workRpt.getColumns().add(field("sal_sum", "2", "Salary", indexSort));
        ReportManageConfigInfo config = new ReportManageConfigInfo();
        config.addWorkRpt(workRpt);
        ReportQueryParamInfo queryParam = new ReportQueryParamInfo(config);
        queryParam.setChartType(chartType);
        AbstractRptChartQueryAdapter adapter = RptChartQueryAdapterFactory.getChartQueryAdapter(chartType);
        adapter.assembleReportField(queryParam);

        LatitudeField dept = new LatitudeField();
        dept.setFieldAlias("w2_dept.name");
        dept.setUniqueKey("dept");
        dept.setPropFullPath("w2_dept.name");
        dept.setFieldType("string");
        dept.setSortord("asc");
        EntityPrimitiveIndexField salary = new EntityPrimitiveIndexField();
        salary.setFieldAlias("w2_employee.salary");
        salary.setUniqueKey("sal_sum");
        salary.setPropFullPath("w2_employee.salary");
        salary.setFieldType("bigdecimal");
        salary.setFieldSeq(1);
        ReportCalculateInfo info = new ReportCalculateInfo();
        info.setAnObjRelId(9001L);
        info.setChartType(chartType);
        info.setRowFieldList(new ArrayList<ReportField>(Arrays.asList(dept, salary)));
        DataSet dataSet = new RepCalculateService(info).calculate(queryParam.getStart(), queryParam.getLimit());

        // the page's table: one head per column, one text cell per column and row
        ReportInfo reportInfo = new ReportInfo();
        List<ReportHeadRowInfo> head = new ArrayList<>();
        head.add(new ReportHeadRowInfo("dept", "dept", "Department", "left"));
        head.add(new ReportHeadRowInfo("sal_sum", "sal_sum", "Salary", "right"));
        reportInfo.setHead(new ReportHeadInfo(head, null));
        for (Row row : dataSet) {
            ReportBodyRowInfo bodyRow = new ReportBodyRowInfo();
            bodyRow.addCell(new ReportBodyCellInfo("dept", row.getString("dept")));
            bodyRow.addCell(new ReportBodyCellInfo("sal_sum", row.getBigDecimal("sal_sum").toPlainString()));
            reportInfo.getBody().add(bodyRow);
        }
        adapter.adaptChartData(queryParam, reportInfo);
        return reportInfo;
    }

    @Test
    public void barLineAndPieChartsOfDepartmentSalaries() {
        String expected = "[[type, HR, RnD, Sales], [Salary, 14000, 55000, 27000]]";
        ReportInfo bar = chart("2", null);
        assertEquals(expected, String.valueOf(((RptBarChartResult) bar.getChartResult()).getDataSet()));
        assertEquals("[Salary]", String.valueOf(bar.getChartResult().getLegend()));
        // the table itself is handed back empty
        assertNull(bar.getHead());
        assertEquals(0, bar.getBody().size());
        assertEquals(expected, String.valueOf(((RptBarChartResult) chart("3", null).getChartResult()).getDataSet()));

        // a pie takes the first index and orders the slices by it
        RptPieChartResult pie = (RptPieChartResult) chart("4", "desc").getChartResult();
        StringBuilder slices = new StringBuilder();
        for (RptPieChartResult.Data data : pie.getData()) {
            slices.append(data.getName()).append('=').append(data.getValue()).append(' ');
        }
        assertEquals("RnD=55000 Sales=27000 HR=14000 ", slices.toString());
        assertEquals("[RnD, Sales, HR]", String.valueOf(pie.getLegend()));

        assertNull(RptChartQueryAdapterFactory.getChartQueryAdapter("1"));
    }
}
