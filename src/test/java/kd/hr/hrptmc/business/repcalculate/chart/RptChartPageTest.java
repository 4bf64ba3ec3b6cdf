package kd.hr.hrptmc.business.repcalculate.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.business.exception.ReportQueryBizException;
import kd.hr.hrptmc.business.repcalculate.chart.adapter.AbstractRptChartQueryAdapter;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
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
import kd.hr.hrptmc.formplugin.web.repdesign.util.RptAnObjUtil;
import kd.hr.hrptmc.formplugin.web.repdesign.util.ReportQueryUtil;

/**
 * Chart pages of the staff summary (example/data/chart.json): Sales 5000+5000+6000 (F Ann, M Ben
 * Cal), IT 9000+8000+9500+9500 (F Eva), HR 2500+3500 (F Ida), Finance 5500+6500 (F Kat), Legal
 * 10000 (F Lee); 80000 in all.
 */
public class RptChartPageTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/chart.json");
    }

    @After
    public void tearDown() {
        System.clearProperty("hrptmc.chart.querythreshold");
    }

    private static FieldInfo field(String path, String key, String type, String algorithm, String name, String sort) {
        FieldInfo field = new FieldInfo();
        field.setNumber(path);
        field.setNumberAlias(key);
        field.setType(type);
        field.setValueType("1".equals(type) ? "string" : "bigdecimal");
        field.setAlgorithm(algorithm);
        field.setDisplayName(new LocaleString(name));
        field.setSort(sort);
        return field;
    }

    /** The designed report: departments by rows with their salary and head count, optional columns. */
    private static ReportQueryParamInfo design(String chartType, String salarySort, FieldInfo... columns) {
        WorkRptInfo workRpt = new WorkRptInfo();
        workRpt.setShow(true);
        workRpt.getRows().add(new RowFieldInfo(field("w10_dept.name", "dept", "1", null, "Department", "asc")));
        workRpt.getRows().add(new RowFieldInfo(field("w10_emp.salary", "sal", "2", "sum", "Salary", salarySort)));
        workRpt.getRows().add(new RowFieldInfo(field("w10_emp.salary", "staff", "2", "count", "Staff", null)));
        for (FieldInfo column : columns) {
            workRpt.getColumns().add(column);
        }
        ReportManageConfigInfo config = new ReportManageConfigInfo();
        config.setAssignObj(RptAnObjUtil.getAnObjDetail(10001L));
        config.addWorkRpt(workRpt);
        ReportQueryParamInfo queryParam = new ReportQueryParamInfo(config);
        queryParam.setChartType(chartType);
        return queryParam;
    }

    /**
     * The chart page: the adapter reshapes the query, the report is queried, its rows laid out as a
     * table (an index shown as a share when asked) and the adapter turns the table into chart data.
     */
    private static ReportInfo chart(ReportQueryParamInfo queryParam, boolean salaryAsShare) {
        AbstractRptChartQueryAdapter adapter = RptChartQueryAdapterFactory.getChartQueryAdapter(queryParam.getChartType());
        adapter.assembleReportField(queryParam);
        ReportResult result = ReportQueryUtil.queryData4Summary(queryParam);
        // the table: dimensions and indexes by their keys; pivot columns (valueβindex) under a
        // header of their value
        ReportInfo reportInfo = new ReportInfo();
        List<ReportHeadRowInfo> head = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (RowFieldInfo rowField : queryParam.getReportManageConfigInfo().getRows()) {
            FieldInfo field = rowField.getGroupName();
            if (queryParam.getReportManageConfigInfo().getColumns().isEmpty() || "1".equals(field.getType())) {
                keys.add(field.getNumberAlias());
                head.add(new ReportHeadRowInfo(field.getNumberAlias(), field.getNumberAlias(),
                        field.getDisplayName().getLocaleValue(), "left"));
            }
        }
        for (String name : result.getRowMeta().getFieldNames()) {
            if (name.contains("\u03b2") && !name.contains("\u03b1")) {
                String value = name.substring(0, name.indexOf('\u03b2'));
                if (head.isEmpty() || !value.equals(head.get(head.size() - 1).getCodeAlias())) {
                    head.add(new ReportHeadRowInfo(value, value, value, "left"));
                }
                head.get(head.size() - 1).addChildren(new ReportHeadRowInfo(name, name, name, "right"));
                keys.add(name);
            }
        }
        reportInfo.setHead(new ReportHeadInfo(head, null));
        for (CalResult calResult : result.getCalResultList()) {
            Row row = calResult.getRowData();
            ReportBodyRowInfo bodyRow = new ReportBodyRowInfo();
            for (String key : keys) {
                Object value = row.get(key);
                String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                        : String.valueOf(value);
                if (salaryAsShare && "sal".equals(key)) {
                    // its share of the 80000 in all
                    text = ((BigDecimal) value).divide(new BigDecimal(800)).stripTrailingZeros().toPlainString() + "%";
                }
                bodyRow.addCell(new ReportBodyCellInfo(key, text));
            }
            reportInfo.getBody().add(bodyRow);
        }
        adapter.adaptChartData(queryParam, reportInfo);
        return reportInfo;
    }

    @Test
    public void barLineAndPieOfDepartments() {
        // the gender columns become categories of their own; both indexes become bar series
        String bars = "[[type, Finance-F, Finance-M, HR-F, HR-M, IT-F, IT-M, Legal-F, Sales-F, Sales-M],"
                + " [Salary, 6500, 5500, 3500, 2500, 8000, 28000, 10000, 5000, 11000],"
                + " [Staff, 1, 1, 1, 1, 1, 3, 1, 1, 2]]";
        FieldInfo gender = field("w10_emp.gender", "gender", "1", null, "Gender", "asc");
        ReportInfo bar = chart(design("2", null, gender), false);
        assertEquals(bars, String.valueOf(((RptBarChartResult) bar.getChartResult()).getDataSet()));
        assertEquals("[Salary, Staff]", String.valueOf(bar.getChartResult().getLegend()));
        // the table itself is handed back empty
        assertNull(bar.getHead());
        assertEquals(0, bar.getBody().size());
        assertEquals(bars, String.valueOf(((RptBarChartResult) chart(design("3", null, gender), false)
                .getChartResult()).getDataSet()));

        // a legend by gender stays a column: one series per gender of the first index
        ReportQueryParamInfo byGender = design("2", null);
        byGender.getReportManageConfigInfo().getReportConfig().setLegend(new ArrayList<>(Arrays.asList(gender)));
        assertEquals("[[type, Finance, HR, IT, Legal, Sales], [F, 6500, 3500, 8000, 10000, 5000],"
                + " [M, 5500, 2500, 28000, null, 11000]]",
                String.valueOf(((RptBarChartResult) chart(byGender, false).getChartResult()).getDataSet()));

        // a pie of the salary shares, largest first: 12.5% comes before 7.5% by value
        RptPieChartResult pie = (RptPieChartResult) chart(design("4", "desc"), true).getChartResult();
        StringBuilder slices = new StringBuilder();
        for (RptPieChartResult.Data data : pie.getData()) {
            slices.append(data.getName()).append('=').append(data.getValue()).append(' ');
        }
        assertEquals("IT=45% Sales=20% Finance=15% Legal=12.5% HR=7.5% ", slices.toString());
        assertEquals("[IT, Sales, Finance, Legal, HR]", String.valueOf(pie.getLegend()));
        RptPieChartResult.IndexData it = pie.getIndexData().get(0);
        assertEquals("IT", it.getName());
        assertEquals("Staff=4", it.getData().get(1).getName() + "=" + it.getData().get(1).getValue());
        // a plain table has no chart
        assertNull(RptChartQueryAdapterFactory.getChartQueryAdapter("1"));
    }

    /** The page stops a chart over more than the threshold of rows, or of rows times cells. */
    @Test
    public void refusesChartsOverTheThreshold() {
        System.setProperty("hrptmc.chart.querythreshold", "15");
        // five departments of three cells: 15, just within; a plain bar of both indexes
        ReportQueryParamInfo within = design("2", null);
        assertEquals("[[type, Finance, HR, IT, Legal, Sales], [Salary, 12000, 6000, 36000, 10000, 16000],"
                + " [Staff, 2, 2, 4, 1, 3]]",
                String.valueOf(((RptBarChartResult) chart(within, false).getChartResult()).getDataSet()));
        assertEquals(16, within.getLimit());

        System.setProperty("hrptmc.chart.querythreshold", "14");
        try {
            chart(design("4", null), false);
            fail("15 cells over a threshold of 14");
        } catch (ReportQueryBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("14"));
        }
    }
}
