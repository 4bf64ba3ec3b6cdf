package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.example.HostRun;

/**
 * Tests AnObjDataMonitorService.checkAnObj on objects 900001 and 900002 of anobj.json. checkAnObj
 * returns false when it finds something missing, appends a description to the given StringBuilder,
 * and, when its second argument is true, removes or trims what is missing. Each test builds a
 * broken object, runs a check, and reads the repaired records back through AnalyseObjectService. A
 * final check returns true, except in the all-pivots case, which instead reads the missing set.
 */
public class AnObjDataMonitorServiceTest {

    private final AnalyseObjectService anObj = AnalyseObjectService.getInstance();

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/anobj.json");
    }

    /** Object 900002 joins ex_project, an entity that is not in the system. */
    @Test
    public void missingEntityIsReportedAndRepairRemovesItsRelationAndFields() {
        // a relation with a missing condition field, groups on the missing entity's field and on a calculated field
        DataStore.loadRows("hrptmc_anobjentityrel", "[{\"id\":900212,\"anobj\":900002,\"entityid\":900111,"
                + "\"joinentityid\":900111,\"joinconditions\":[{\"leftprop\":\"ex_employee.nosuch.id\"},"
                + "{\"leftprop\":\"ex_employee.age\",\"comparetype\":\">\",\"rightproptype\":\"value\",\"rightpropval\":\"0\"}]}]");
        // A calculated field on object 900002, for the group field grp_cal to refer to.
        DataStore.loadRows("hrptmc_calculatefield", "[{\"id\":900601,\"anobj\":900002,\"number\":\"CF_N\",\"source\":\"anobj\"}]");
        // grp_proj is built on query field 900312, and grp_cal on the calculated field 900601.
        DataStore.loadRows("hrptmc_anobjgroupfield", "[{\"id\":900411,\"anobj\":900002,\"number\":\"grp_proj\","
                + "\"anobjfield\":900312},{\"id\":900412,\"anobj\":900002,\"number\":\"grp_cal\",\"anobjcalfield\":900601}]");
        AnObjDataMonitorService check = new AnObjDataMonitorService();
        StringBuilder msg = new StringBuilder();
        // With false, the check only reports, so the object still has its 2 query fields below.
        assertFalse(check.checkAnObj(900002L, false, msg));
        assertTrue(msg.toString(), msg.toString().contains("ex_project"));
        // The group on the calculated field is not reported; only the group on the missing
        // entity's field is.
        assertTrue(msg.toString(), msg.toString().contains("grp_proj") && !msg.toString().contains("grp_cal"));
        assertTrue(check.getNotExistFieldAliasSet().contains("ex_project.name"));
        assertEquals(2, anObj.loadQueryFields(900002L).length);

        // The repairing pass still returns false, because problems were found before they were
        // removed.
        assertFalse(new AnObjDataMonitorService().checkAnObj(900002L, true, new StringBuilder()));
        // After repair, one join entity, one relation and one query field remain.
        assertEquals(1, anObj.loadJoinEntities(900002L).length);
        assertEquals(1, anObj.loadEntityRelations(900002L).length);
        assertEquals(1, anObj.loadQueryFields(900002L).length);
        assertEquals(2, DataStore.count("hrptmc_anobjgroupfield"));
        StringBuilder after = new StringBuilder();
        // Once repaired, the object passes a report-only check.
        assertTrue(after.toString(), new AnObjDataMonitorService().checkAnObj(900002L, false, after));
        // The complex object context built from the repaired object has 2 field infos.
        assertEquals(2, anObj.getComplexObjContext(900002L).getComplexObjFieldInfoList().size());
        // the other object is untouched
        assertEquals(7, anObj.loadQueryFields(900001L).length);
    }

    @Test
    public void missingPivotAndGroupValuesAreRepaired() {
        // a gender group, stored the way saveGroupFields writes it, holding a value gender does not have
        DataStore.loadRows("hrptmc_anobjgroupfield", "[{\"id\":900402,\"anobj\":900001,\"number\":\"grp_gender\","
                + "\"name\":\"Gender group\",\"type\":\"field\",\"anobjfield\":900303,\"index\":1,\"group\":["
                + "{\"itemname\":\"Men\",\"itemnumber\":\"men\",\"itemcondition\":\"1,9\"},"
                + "{\"itemname\":\"Unknown\",\"itemnumber\":\"unknown\",\"itemcondition\":\"9\"}]}]");
        // pivot columns for gender values 1 and 3; gender has no value 3
        DynamicObject anObjDy = anObj.loadAnObjDy(900001L);
        // Pivot values are written as one comma-separated string.
        anObjDy.set("pivotdimval", "1,3");
        anObj.saveAnObjPivotConfig(anObjDy);

        AnObjDataMonitorService check = new AnObjDataMonitorService();
        StringBuilder msg = new StringBuilder();
        // Here the first check already repairs, and its message names both the missing value 3 and
        // the group grp_gender.
        assertFalse(check.checkAnObj(900001L, true, msg));
        assertTrue(msg.toString(), msg.toString().contains("3"));
        assertTrue(msg.toString(), msg.toString().contains("grp_gender"));

        // Only the pivot row for value 1 remains.
        assertEquals("[1]", Arrays.stream(anObj.queryAnObjPivotDys(900001L))
                .map(dy -> dy.getString("pivotdimval")).collect(Collectors.toList()).toString());
        AnObjGroupField gender = AnObjGroupFieldService.getInstance().getGroupField(900402L);
        assertEquals(1, gender.getGroup().size());
        // Worked trim: the Men condition "1,9" loses 9 and reads back as a JSON array with one
        // entry. The Unknown item, whose only value was 9, is dropped, leaving 1 item.
        assertEquals(1, JSON.parseArray(gender.getGroup().get(0).getItemCondition()).size());
        assertTrue(new AnObjDataMonitorService().checkAnObj(900001L, false, new StringBuilder()));
    }

    @Test
    public void pivotWhoseValuesAreAllMissingIsRepaired() {
        // gender has no value 3, so every pivot row goes
        DynamicObject anObjDy = anObj.loadAnObjDy(900001L);
        anObjDy.set("pivotdimval", "3");
        anObj.saveAnObjPivotConfig(anObjDy);
        // The column numbers are collected before the check, because repair deletes the rows that
        // hold them.
        List<String> columns = Arrays.stream(anObj.queryAnObjPivotDys(900001L))
                .map(dy -> dy.getString("pivotindexnum")).collect(Collectors.toList());

        AnObjDataMonitorService check = new AnObjDataMonitorService();
        assertFalse(check.checkAnObj(900001L, true, new StringBuilder()));
        assertEquals(0, anObj.queryAnObjPivotDys(900001L).length);
        // the dropped columns count as missing, for the group fields built on them
        assertTrue(check.getNotExistFieldAliasSet().containsAll(columns));
    }
}
