/*
 * Verifies that a report flagged for an index query is summarised from the documents in the
 * w9_calc index, not from the employee rows in the data store. Setup copies each loaded employee
 * into the index under the field names that the report's aliases map to. It then adds one document
 * that only the index holds. The test groups by department with a salary sum and checks the
 * grouped rows, the group count and the total row.
 */
package kd.hr.hrptmc.business.center.query;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsMemoryIndex;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.example.HostRun;

public class ReportCentreCalculateTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/repcalc.json");
        // Deleting the index first keeps documents from an earlier test out of the sums.
        EsMemoryIndex.delete("w9_calc");
        // Field names join entity and property with υ, matching the dotted aliases
        // w2_employee.salary and w2_dept.name used by the report fields; each document's id is the
        // employee id as a string.
        for (DynamicObject emp : BusinessDataServiceHelper.load("w2_employee", "id,name,salary,dept", null)) {
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", emp.getLong("id"));
            doc.put("w2_employeeυname", emp.getString("name"));
            doc.put("w2_employeeυsalary", emp.getBigDecimal("salary"));
            doc.put("w2_deptυname", emp.getDynamicObject("dept").getString("name"));
            EsMemoryIndex.put("w9_calc", emp.getString("id"), doc);
        }
        // published rows only the index holds
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("id", 9999L);
        doc.put("w2_employeeυname", "Zed");
        // This salary is an int while the loaded rows carry BigDecimal values; the expected sums
        // include it all the same.
        doc.put("w2_employeeυsalary", 1500);
        doc.put("w2_deptυname", "Ops");
        EsMemoryIndex.put("w9_calc", "9999", doc);
    }

    /** A report opened from the report centre is calculated from the rows published to its index. */
    @Test
    public void summaryFromTheIndex() {
        // First row field: the grouping dimension, sorted ascending by department name, which
        // gives the alphabetical order of the expected rows.
        LatitudeField dept = new LatitudeField();
        dept.setFieldAlias("w2_dept.name");
        dept.setUniqueKey("dept");
        dept.setPropFullPath("w2_dept.name");
        dept.setFieldType("string");
        dept.setSortord("asc");
        // Second row field: a measure summed per group; its unique key sal_sum is the column read
        // from each result row.
        EntityPrimitiveIndexField sum = new EntityPrimitiveIndexField();
        sum.setFieldAlias("w2_employee.salary");
        sum.setUniqueKey("sal_sum");
        sum.setPropFullPath("w2_employee.salary");
        sum.setFieldType("bigdecimal");
        sum.setCalcFunction("sum");
        sum.setFieldSeq(1);
        ReportCalculateInfo info = new ReportCalculateInfo();
        // Report type 0, esQuery true and the index name send the calculation to the index;
        // esLimit 20 equals the page size passed to calculate.
        info.setAnObjRelId(9001L);
        info.setReportType("0");
        info.setRowFieldList(new ArrayList<>(Arrays.<ReportField>asList(dept, sum)));
        info.setEsQuery(true);
        info.setEsIndex("w9_calc");
        info.setEsLimit(20);
        DataSet ds = new RepCalculateService(info).calculate(0, 20);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.getString("dept") + "|" + row.get("sal_sum"));
        }
        // Ops and its 1500 come only from the extra document, which shows the index, not the
        // store, supplies the rows.
        assertEquals("[HR|14000, Ops|1500, RnD|55000, Sales|27000]", rows.toString());
        // count returns the number of groups, four, not the number of documents.
        assertEquals(4L, new RepCalculateService(info).count(0, 20));
        Row total = new RepCalculateService(info).totalCalculate(0, 20).iterator().next();
        // The total row sums every group: 14000 + 1500 + 55000 + 27000 = 97500.
        assertEquals(97500, total.getBigDecimal("sal_sum").intValue());
    }
}
