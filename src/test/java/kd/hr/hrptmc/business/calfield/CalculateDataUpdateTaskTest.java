/*
 * Runs the calculated-field update task over the task example data plus two added rows. The task
 * fills each field's shown expression and adjusts its stored one: combo values are shown by
 * caption and stored by value, and base data is shown by number and stored by id. For each base
 * data reference it adds an id reference and an id query field. The test also checks that the task
 * deletes its own schedule SKDP_CALC and keeps SKDP_PIVOT.
 */
package kd.hr.hrptmc.business.calfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.example.HostRun;

public class CalculateDataUpdateTaskTest {

    private final HRBaseServiceHelper calFields = new HRBaseServiceHelper("hrptmc_calculatefield");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/tasks.json");
    }

    /**
     * Gives the shown expression and the stored expression of one calculated field as "shown =>
     * stored".
     */
    private String expr(long id) {
        DynamicObject dy = calFields.loadSingle(id);
        return dy.getString("viewexpr") + " => " + dy.getString("expr");
    }

    @Test
    public void fillsExpressionsAddsIdFieldsAndDeletesItsSchedule() {
        // the object's fields carry an isv; one base-data field is used twice in one expression
        DataStore.loadRows("hrptmc_anobjqueryfield", "[{\"id\":1201,\"anobj\":1001,\"entitynumber\":\"hrpi_employee\","
                + "\"fieldalias\":\"hrpi_employee.number\",\"fieldpath\":\"hrpi_employee.number\",\"isv\":\"zz\"}]");
        // The same department reference appears twice in one expression, so the result shows that
        // both occurrences are replaced, not just the first.
        DataStore.loadRows("hrptmc_calculatefield", "[{\"id\":1503,\"source\":\"anobj\",\"anobj\":1001,\"expr\":"
                + "\"IF($hrpi_employee.dept.number$ = \\\"D01\\\", 1, $hrpi_employee.dept.number$ = \\\"D01\\\")\",\"reffieldentry\":"
                + "[{\"reftype\":\"entityfield\",\"reffieldalias\":\"hrpi_employee.dept.number\"}]}]");
        HostRun.runTask(CalculateDataUpdateTask.class.getName(), Collections.<String, Object>emptyMap());

        // A field that is neither combo nor base data reads the same in both forms.
        assertEquals("$hrpi_employee.level$ * 2 => $hrpi_employee.level$ * 2", expr(1501L));
        // combo: shown by caption, run by value
        assertEquals("IF($hrpi_employee.gender$ = \"女\", 1, 0) => IF($hrpi_employee.gender$ = \"2\", 1, 0)", expr(1502L));
        // base data: shown by number, run by id, and the id field becomes a reference and a query field
        assertEquals("IF($hrpi_employee.dept.number$ = \"D01\", 1, $hrpi_employee.dept.number$ = \"D01\") => "
                + "IF($hrpi_employee.dept.id$ = 501, 1, $hrpi_employee.dept.id$ = 501)", expr(1503L));
        List<String> refs = new ArrayList<>();
        for (DynamicObject ref : calFields.loadSingle(1503L).getDynamicObjectCollection("reffieldentry")) {
            refs.add(ref.getString("reftype") + ":" + ref.getString("reffieldalias"));
        }
        // The new id reference is added after the number reference, which stays.
        assertEquals("[entityfield:hrpi_employee.dept.number, entityfield:hrpi_employee.dept.id]", refs.toString());
        DynamicObject idField = new HRBaseServiceHelper("hrptmc_anobjqueryfield").loadDynamicObject(
                new QFilter[] {new QFilter("fieldalias", "=", "hrpi_employee.dept.id")});
        // The added query field belongs to object 1001, the object of calculated field 1503.
        assertEquals(1001L, idField.getLong("anobj.id"));
        // Its isv matches "zz", the isv of the object's field loaded above.
        assertEquals("zz", idField.getString("isv"));
        // The id field is stored as a long base data field, with the same complex and control
        // type.
        assertEquals("long|basedata|basedata", idField.getString("valuetype") + "|" + idField.getString("complextype")
                + "|" + idField.getString("controltype"));
        // a report's field takes its object from the report; without references the text is copied
        assertEquals("1 => 1", expr(1505L));
        // a value that matches no department: left without a shown expression
        assertTrue(calFields.loadSingle(1506L).getString("viewexpr").trim().isEmpty());
        // Only the task's own schedule is removed; the pivot task's schedule remains.
        assertFalse(ScheduleService.getInstance().getObjectFactory().getScheduleDao().existed("SKDP_CALC"));
        assertTrue(ScheduleService.getInstance().getObjectFactory().getScheduleDao().existed("SKDP_PIVOT"));
    }
}
