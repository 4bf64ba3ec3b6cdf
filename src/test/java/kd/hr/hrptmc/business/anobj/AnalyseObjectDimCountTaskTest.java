package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.example.HostRun;

public class AnalyseObjectDimCountTaskTest {

    private static final String TASK = AnalyseObjectDimCountTask.class.getName();

    private final HRBaseServiceHelper queryFields = new HRBaseServiceHelper("hrptmc_anobjqueryfield");
    private final HRBaseServiceHelper dimCounts = new HRBaseServiceHelper("hrptmc_dimcount");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/tasks.json");
    }

    private DynamicObject dimCountOf(long queryFieldId) {
        return queryFields.loadSingle(queryFieldId).getDynamicObject("dimcount");
    }

    private DynamicObject row(String table, String column) {
        return dimCounts.loadDynamicObject(new QFilter[] {new QFilter("tablename", "=", table),
                new QFilter("fieldname", "=", column)});
    }

    @Test
    public void allObjectsCountEachFieldIntoItsOwnRow() {
        HostRun.runTask(TASK, Collections.<String, Object>emptyMap());

        // employee numbers: 6 distinct, in a row of its own although t_hrpi_employee has a big-data row
        DynamicObject number = dimCountOf(1201L);
        assertEquals("fnumber", number.getString("fieldname"));
        assertEquals(6, number.getInt("dimcount"));
        // the flagged gender row is recounted (2 values) and unflagged
        DynamicObject gender = dimCountOf(1202L);
        assertEquals(1301L, gender.getLong("id"));
        assertEquals(2, gender.getInt("dimcount"));
        assertFalse(gender.getBoolean("isbigdatatable"));
        // department names: 3 per language (6 texts over both languages)
        assertEquals(1302L, dimCountOf(1203L).getLong("id"));
        assertEquals(3, dimCountOf(1203L).getInt("dimcount"));
        // numeric fields are skipped
        assertNull(dimCountOf(1204L));
        // two fields on t_hrpi_dept.fnumber share one row
        assertEquals(dimCountOf(1205L).getLong("id"), dimCountOf(1206L).getLong("id"));
        assertEquals(3, dimCountOf(1206L).getInt("dimcount"));
        // the base data column on the employee table (2 departments used) and the row counts
        assertEquals(2, row("t_hrpi_employee", "fdept").getInt("dimcount"));
        assertEquals(6, row("t_hrpi_employee", "fid").getInt("dimcount"));
        assertEquals(3, row("t_hrpi_dept", "fid").getInt("dimcount"));
        assertEquals(7, DataStore.count("hrptmc_dimcount"));
    }

    @Test
    public void oneObjectCountsOnlyItsFieldsWithoutCount() {
        HostRun.runTask(TASK, Collections.<String, Object>singletonMap("anObjId", "1002"));

        assertEquals(3, dimCountOf(1206L).getInt("dimcount"));
        // already linked: kept with its old count
        assertEquals(7, dimCountOf(1207L).getInt("dimcount"));
        // the other object's fields and rows are untouched
        assertNull(dimCountOf(1201L));
        assertEquals(99, row("t_hrpi_employee", "fgender").getInt("dimcount"));
        assertTrue(row("t_hrpi_employee", "fgender").getBoolean("isbigdatatable"));
        assertEquals(3, row("t_hrpi_dept", "fid").getInt("dimcount"));
        assertNull(row("t_hrpi_employee", "fid"));
        assertEquals(4, DataStore.count("hrptmc_dimcount"));
    }
}
