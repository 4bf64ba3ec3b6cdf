/*
 * Covers the file-source flow: turning imported rows into a physical table and querying it through
 * a virtual entity. The first test replays the import page's steps in order (create table, build
 * and insert rows, save enum fields, create the virtual entity, then the analysis object, then the
 * table record) and queries the result. The second queries fixture entity 9301 with grouping,
 * custom sort order, paging and report filters, and the third checks when the table and its
 * records are removed. Every query result is flattened by rows, in which each row ends with a
 * counter that runs 0, 1, 2 across the returned rows.
 */
package kd.hr.hrptmc.business.filesource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;
import kd.hr.hrptmc.example.HostRun;

public class ReportFileSourceServiceTest {

    /**
     * A table the fixture creates along with its report 9501, analysis object 9201 and virtual
     * entity 9301.
     */
    private static final String DEMO = "t_hrptmc_fsdemo000001";

    private static final DBRoute HMP = DBRoute.of("hmp");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/filesource.json");
    }

    /**
     * Every test column is 50 long and nullable; only the name, title and type differ.
     */
    private static ReportDataStoreFieldBo field(String name, String display, ReportDataStoreType type) {
        ReportDataStoreFieldBo bo = new ReportDataStoreFieldBo();
        bo.setFieldName(name);
        bo.setFieldDisplayName(display);
        bo.setType(type);
        bo.setLength(50);
        bo.setAllowNull(true);
        return bo;
    }

    /**
     * One imported cell: the text as read from the file and the typed value, the pair
     * buildInsertData reads.
     */
    private static JSONObject cell(String text, Object origin) {
        JSONObject c = new JSONObject();
        c.put("stringData", text);
        c.put("originData", origin);
        return c;
    }

    /**
     * field3 is the only decimal and never a group field; every other field groups only when group
     * is true.
     */
    private static VirtualEntityQueryParamInfo param(long virtualId, boolean group, String... numbers) {
        VirtualEntityQueryParamInfo param = new VirtualEntityQueryParamInfo();
        param.setVirtualEntityInfo(new VirtualEntityInfo(virtualId, "v", "v"));
        for (String number : numbers) {
            VirtualFieldInfo f = new VirtualFieldInfo(null, number, number);
            f.setFieldValueType("field3".equals(number) ? DataTypeEnum.BIGDECIMAL : DataTypeEnum.STRING);
            f.setGroupField(group && !"field3".equals(number));
            param.getSelectedFieldInfoList().add(f);
        }
        return param;
    }

    /** The rows as "v1 v2 |", decimals without trailing zeros. */
    public static String rows(DataSet ds) {
        StringBuilder sb = new StringBuilder();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            for (String name : names) {
                Object v = row.get(name);
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
            sb.append('|');
        }
        return sb.toString();
    }

    /** The import page's steps, then a report on the new virtual entity. */
    @Test
    public void importFileThenQueryIt() throws Exception {
        ReportFileSourceService service = ReportFileSourceService.getInstance();
        ReportFileSourceImportInfo info = new ReportFileSourceImportInfo();
        info.setFields(new ArrayList<>(Arrays.asList(field("field1", "Dept", ReportDataStoreType.NVARCHAR),
                field("field2", "Grade", ReportDataStoreType.NVARCHAR),
                field("field3", "Salary", ReportDataStoreType.DECIMAL))));
        info.setDataStoreTableBo(service.createTable(info));
        String table = info.getTableName();
        // Row 3 has an empty grade and row 4 no salary, to exercise the defaults for empty and
        // missing input.
        String[][] data = {{"Sales", "A", "100"}, {"IT", "B", "250"}, {"Sales", "", "50"}, {"IT", "A", null}};
        List<Object[]> values = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            JSONObject row = new JSONObject();
            row.put("field1", cell(data[i][0], data[i][0]));
            row.put("field2", cell(data[i][1], data[i][1]));
            row.put("field3", cell(data[i][2], data[i][2] == null ? null : new BigDecimal(data[i][2])));
            // Rows are numbered from 1; in the returned array field N sits at index N.
            values.add(service.buildInsertData(row, i + 1, info));
        }
        // an empty text is stored as one space, a missing decimal as 0
        assertEquals(" ", values.get(2)[2]);
        assertEquals(0.0, values.get(3)[3]);
        service.insertData(table, values, info);
        // a decimal field never becomes an enum
        info.setEnumFields(service.saveEnums(new HashSet<>(Arrays.asList("field1", "field3")), info));
        assertEquals(Collections.singleton("field1"), info.getEnumFields());
        // Two stored enum values, the distinct departments Sales and IT.
        assertEquals(2, service.queryEnums(table).size());

        // The virtual entity is created before the analysis object, and the table record is saved
        // last, after both exist.
        CreateVirtualEntityService virtualService = new CreateVirtualEntityService(info);
        info.setCreateVirtualEntityService(virtualService);
        virtualService.createVirtualEntity("salary.xlsx");
        CreateAnObjService anObjService = new CreateAnObjService(info, "salary.xlsx");
        info.setCreateAnObjService(anObjService);
        anObjService.createAnObj();
        FileSourceTableMsgService.getInstance().saveTableMsg(info);

        // The virtual entity is found by its number, "file_source_" followed by the table name.
        DynamicObject virtualDy = new HRBaseServiceHelper("hrptmc_virtualentity")
                .loadDynamicObject(new QFilter("number", "=", "file_source_" + table));
        // field1 became an enum, so its virtual field is shown as a combo.
        assertEquals("combo", virtualDy.getDynamicObjectCollection("virtualfields").get(0).getString("controltype"));
        long anObjId = anObjService.getAnObjDy().getLong("id");
        // The saved record lets the table be found again from the analysis object's id.
        assertEquals(table, FileSourceTableMsgService.getInstance().queryTableName(anObjId));

        VirtualEntityQueryParamInfo detail = param(virtualDy.getLong("id"), false, "field1", "field3");
        detail.getSortFieldsMap().put("field3", "desc");
        // Sorted by salary descending: 250, 100, 50, and the 0 stored for the missing value comes
        // last.
        assertEquals("IT 250 0 |Sales 100 1 |Sales 50 2 |IT 0 3 |", rows(new FileSourceVirtualService().getDetailReportData(detail)));
    }

    /** Groups are paged and sorted by the custom order; their detail rows come back whole tuples only. */
    @Test
    public void summaryPagesGroupsAndKeepsWholeTuples() {
        // Groups by field1 on fixture entity 9301, with the salary as the value column.
        VirtualEntityQueryParamInfo summary = param(9301L, true, "field1", "field3");
        summary.getSortFieldsMap().put("field1", "custom");
        summary.setLimit(2);
        summary.setStart(1);
        // custom order Sales, IT, HR: the second page of size 2 holds IT and HR
        assertEquals("IT 250 0 |IT 0 1 |HR 80 2 |",
                rows(new FileSourceVirtualService().getSummaryReportData(summary).getDataSet()));
        // The total counts groups, three departments, not rows and not the page.
        assertEquals(Long.valueOf(3L), new FileSourceVirtualService().getTotalCount(summary));
        // field1 as the column dimension: its distinct values, in the custom order
        summary.setColumnDimensionList(summary.getSelectedFieldInfoList().subList(0, 1));
        StringBuilder columns = new StringBuilder();
        for (List<DimensionValueInfo> tuple : new FileSourceVirtualService().getSummaryReportColumnDimensionData(summary)) {
            columns.append(tuple.get(0).getName()).append(' ');
        }
        assertEquals("Sales IT HR ", columns.toString());

        // Groups now span field1 and field2, and rows must also pass field3 > 60.
        VirtualEntityQueryParamInfo filtered = param(9301L, true, "field1", "field2", "field3");
        filtered.getReportFilterList().add(new QFilter("field3", ">", 60));
        filtered.getSortFieldsMap().put("field1", "asc");
        // the row (Sales,A,30) is in a chosen group but not in the report filter
        assertEquals("HR B 80 0 |IT B 250 1 |Sales A 100 2 |",
                rows(new FileSourceVirtualService().getSummaryReportData(filtered).getDataSet()));

        // Groups sorted by department then grade; start 1 and limit 3 pick the groups after
        // (HR,B).
        VirtualEntityQueryParamInfo tuples = param(9301L, true, "field1", "field2", "field3");
        tuples.getSortFieldsMap().put("field1", "asc");
        tuples.getSortFieldsMap().put("field2", "asc");
        tuples.setStart(1);
        tuples.setLimit(3);
        // groups (IT,A) (IT,B) (Sales,' '): the rows (Sales,A) pass each IN filter but are no group
        assertEquals("IT A 0 0 |IT B 250 1 |Sales   50 2 |",
                rows(new FileSourceVirtualService().getSummaryReportData(tuples).getDataSet()));

        // A detail query on field3 alone, sorted ascending, starting at 1 and taking 2 rows.
        VirtualEntityQueryParamInfo page = param(9301L, false, "field3");
        page.getSortFieldsMap().put("field3", "asc");
        page.setLimit(2);
        page.setStart(1);
        assertEquals("30 0 |50 1 |", rows(new FileSourceVirtualService().getDetailReportData(page)));
        // The total counts all six rows, regardless of start and limit.
        assertEquals(Long.valueOf(6L), new FileSourceVirtualService().getTotalCount(page));
    }

    /** The table and its records go only when the report no longer points to the table's object. */
    @Test
    public void cleanUpOnlyWhenTheReportLeavesTheTable() {
        ReportFileSourceService service = ReportFileSourceService.getInstance();
        // Neither a cancelled nor a confirmed choice for a new report, nor the report-level call,
        // removes the table while report 9501 still uses it.
        service.clearFileSourceDataForNewReport(DEMO, false, "cancel");
        service.clearFileSourceDataForNewReport(DEMO, true, "ok");
        service.clearFileSourceDataForReport("RPT_STAFF", DEMO);
        assertEquals(DEMO, service.getTableName(9501L));
        assertTrue(DB.exitsTable(HMP, DEMO));

        // Points report 9501 at a new, empty analysis object, so it no longer refers to object
        // 9201 built on the table.
        DynamicObject report = new HRBaseServiceHelper("hrptmc_reportmanage").loadSingle(9501L);
        report.set("anobjid", new HRBaseServiceHelper("hrptmc_analyseobject").generateEmptyDynamicObject());
        // Saving the report now drops the table, its table record, analysis object 9201 and
        // virtual entity 9301.
        service.clearFileSourceDataForReportSave(DEMO, report);
        assertFalse(DB.exitsTable(HMP, DEMO));
        assertNull(service.getTableName(9501L));
        assertNull(new HRBaseServiceHelper("hrptmc_analyseobject").loadSingle(9201L));
        assertFalse(new HRBaseServiceHelper("hrptmc_virtualentity").isExists(new QFilter("id", "=", 9301L)));
    }
}
