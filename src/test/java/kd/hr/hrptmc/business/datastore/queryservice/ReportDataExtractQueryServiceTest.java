/*
 * Checks that a report page's detail query reads rows copied by the data extraction, while the
 * query service reads the live source. The test extracts first, then changes one employee's
 * salary, then compares both paths: the page still shows the old value and the service shows the
 * new one. pageQuery builds the report configuration a page would send for analysis object 100,
 * and lines turns either result into sorted "name|dept|salary" strings so the two can be compared
 * the same way.
 */
package kd.hr.hrptmc.business.datastore.queryservice;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.anobj.AnObjDataExtractTaskTest;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportQueryParamInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.business.repdesign.info.WorkRptInfo;
import kd.hr.hrptmc.example.HostRun;
import kd.hr.hrptmc.formplugin.web.repdesign.util.ReportQueryUtil;
import kd.hr.hrptmc.formplugin.web.repdesign.util.RptAnObjUtil;

public class ReportDataExtractQueryServiceTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/extract.json");
    }

    /**
     * Builds a field of hrtest_emp whose number, alias and path are all the same dotted string;
     * base-data fields also get hrtest_dept as the entity they reference.
     */
    private static FieldInfo field(String number, String valueType, String complexType, String type) {
        FieldInfo field = new FieldInfo();
        field.setNumber(number);
        field.setNumberAlias(number);
        field.setFieldPath(number);
        field.setEntityNumber("hrtest_emp");
        field.setValueType(valueType);
        field.setComplexType(complexType);
        field.setType(type);
        if ("basedata".equals(complexType)) {
            field.setBaseDataNum("hrtest_dept");
        }
        return field;
    }

    /**
     * Returns a new list on each call, so the page query and the service query never share one
     * list.
     */
    private static List<FieldInfo> fields() {
        return new ArrayList<>(Arrays.asList(field("hrtest_emp.name", "string", "normal", "1"),
                field("hrtest_emp.dept.name", "string", "basedata", "1"),
                field("hrtest_emp.salary", "bigdecimal", "normal", "2")));
    }

    /** A detail query of the analysis object the way a report page asks for it (not a data-store fill). */
    private static List<String> pageQuery(QFilter filter) {
        // Assembles one shown work report (config "1") whose rows are the three fields, assigned
        // to analysis object 100, and asks for the first 10 rows with field transfer on.
        ReportManageConfigInfo config = new ReportManageConfigInfo();
        config.setAssignObj(RptAnObjUtil.getAnObjDetail(100L));
        WorkRptInfo workRpt = new WorkRptInfo();
        workRpt.setShow(true);
        workRpt.setReportConfig(new ReportConfigInfo("1"));
        List<RowFieldInfo> rows = new ArrayList<>();
        for (FieldInfo field : fields()) {
            rows.add(new RowFieldInfo(field));
        }
        workRpt.setRows(rows);
        config.setWorkRpt(Collections.singletonList(workRpt));
        ReportQueryParamInfo param = new ReportQueryParamInfo(config);
        param.setStart(0);
        param.setLimit(10);
        param.setTransferField(true);
        // A null filter becomes an empty list and a given filter is wrapped in a mutable list, so
        // the query always gets a list it can add to.
        param.setWhereQFilter(filter == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(filter)));
        return lines(ReportQueryUtil.queryData4Detail(param));
    }

    /**
     * stripTrailingZeros then toPlainString turns 8800.00 into "8800" (not "8.8E+3") and 5000.50
     * into "5000.5"; sorting makes the check independent of the order rows come back in.
     */
    private static List<String> lines(ReportResult result) {
        List<String> lines = new ArrayList<>();
        for (CalResult calResult : result.getCalResultList()) {
            Row row = calResult.getRowData();
            lines.add(row.getString("hrtest_emp.name") + "|" + row.getString("hrtest_emp.dept.name") + "|"
                    + row.getBigDecimal("hrtest_emp.salary").stripTrailingZeros().toPlainString());
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void pagesReadTheExtractedRowsAndTheFillReadsTheSource() throws Exception {
        // The extraction must run before the source change so the extracted rows hold Ann's old
        // salary.
        AnObjDataExtractTaskTest.extractAll();
        // the source changes after the extraction
        HRBaseServiceHelper employees = new HRBaseServiceHelper("hrtest_emp");
        // Employee 1001 is Ann; her salary becomes 9999 in the source only.
        DynamicObject ann = employees.loadSingle(1001L);
        ann.set("salary", 9999);
        employees.saveOne(ann);

        QFilter sales = new QFilter("hrtest_emp.dept.name", "=", "Sales");
        // Ann still shows 5000.5, the extracted value, which proves the page does not read the
        // changed source.
        assertEquals(Arrays.asList("Ann|Sales|5000.5", "Cid|Sales|3900.25", "Eve|Sales|8800"), pageQuery(sales));
        // Without a filter all five extracted employees come back, within the page limit of 10.
        assertEquals(5, pageQuery(null).size());

        // Restricts the service query to employees 1001 and 1002 by their source id.
        List<QFilter> ids = new ArrayList<>(Collections.singletonList(new QFilter("id", "in", Arrays.asList(1001L, 1002L))));
        ReportResult source = new ReportDataExtractQueryService().queryDetailData(100L, fields(), 0, 10, ids);
        // Ann now shows 9999, so this path reads the source table as it is now.
        assertEquals(Arrays.asList("Ann|Sales|9999", "Bob|Tech|7200"), lines(source));
    }
}
