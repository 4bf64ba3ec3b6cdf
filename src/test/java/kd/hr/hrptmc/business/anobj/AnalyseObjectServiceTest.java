/*
 * Covers the analysis object service on object 900001: join entities, the complex-object query
 * context built from them, and pivot configuration. The context is run through a KSql query plan
 * to check the employee-to-department left join on real rows. The pivot test saves the
 * configuration and reads the generated indexes back, including their names.
 * getAnalysePivotIndexes removes the pivot fields from the field list it is given. Finally it
 * checks how aliases are made when pivot values clash.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByKSql;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.PivotIndexFieldBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.anobj.TempAnObjFieldBo;
import kd.hr.hrptmc.example.HostRun;

public class AnalyseObjectServiceTest {

    private static final long AN_OBJ = 900001L;

    private final AnalyseObjectService service = AnalyseObjectService.getInstance();

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/anobj.json");
    }

    @Test
    public void complexObjContextJoinsEmployeesToDepartments() {
        // The main entity comes first; the department join has parent long number "0" and level 1,
        // which places it directly under the main entity.
        List<JoinEntityBo> joins = service.queryAndAssembleJoinEntities(AN_OBJ);
        assertEquals("ex_employee", joins.get(0).getEntityNumber());
        assertEquals("Department", joins.get(1).getDisplayName());
        assertEquals("0", joins.get(1).getParentLongNumber());
        assertEquals(1, joins.get(1).getLevel());

        // The context built from the same configuration has the employee as its main entity, the 7
        // query fields, and one join relation to the department.
        HRComplexObjContext context = service.getComplexObjContext(AN_OBJ);
        assertEquals("ex_employee", context.getEntityNumber());
        assertEquals(7, context.getComplexObjFieldInfoList().size());
        assertEquals("ex_department", context.getJoinRelationList().get(0).getRelEntityNumber());

        // Each result row is a map keyed by field alias, so rows can be indexed by employee
        // number.
        List<Map<String, Object>> rows = new ReportQueryPlanByKSql(context).queryMap();
        Map<String, Map<String, Object>> byNumber = rows.stream().collect(Collectors.toMap(
                row -> (String) row.get("ex_employee.number"), row -> row));
        // Six rows, one per employee, including the one without a department.
        assertEquals(6, rows.size());
        assertEquals("D03", byNumber.get("E05").get("ex_department.number"));
        assertEquals("Sales", byNumber.get("E04").get("ex_employee.dept.name"));
        // left join: the employee without a department stays, with no department values
        assertNull(byNumber.get("E06").get("ex_department.number"));
    }

    @Test
    public void pivotConfigIsGeneratedSavedAndNamed() {
        DynamicObject anObjDy = service.loadAnObjDy(AN_OBJ);
        // Saving with the stored settings writes two pivot rows; afterwards the passed object row
        // holds no pivotdim, while the two rows can still be read back by object id.
        List<DynamicObject> saved = service.saveAnObjPivotConfig(anObjDy);
        assertEquals(2, saved.size());
        assertNull(anObjDy.getString("pivotdim"));
        DynamicObject[] stored = service.queryAnObjPivotDys(AN_OBJ);
        assertEquals(2, stored.length);

        List<QueryFieldBo> fields = service.queryAndAssembleQueryFields(AN_OBJ);
        // The passed field list is changed by this call. Each index is named from the dimension
        // value's caption and the index field: value 1 with salary gives alias
        // idx_1_ex_employee.salary and the name Male-Salary.
        List<PivotIndexFieldBo> indexes = service.getAnalysePivotIndexes(AN_OBJ, fields, new ArrayList<>(), true);
        Map<String, String> nameByAlias = indexes.stream().collect(Collectors.toMap(
                PivotIndexFieldBo::getFieldAlias, index -> index.getFieldName().getLocaleValue()));
        assertEquals("Male-Salary", nameByAlias.get("idx_1_ex_employee.salary"));
        assertEquals("Female-Salary", nameByAlias.get("idx_2_ex_employee.salary"));
        assertEquals("decimal", indexes.get(0).getControlType());
        // the numeric fields (age, salary) and the pivot dimension (gender) leave the field list
        assertEquals(4, fields.size());
        // the template library lists the remaining fields, the pivot columns and the group field
        AnObjTemplateLibService library = AnObjTemplateLibService.getInstance();
        // Object AO_EMP is listed first, and its template fields run: the remaining query fields,
        // then the pivot columns, then the group field grp_age.
        assertEquals("AO_EMP", library.getAllTemplateAnObjCol().get(0).getString("number"));
        assertEquals("[ex_employee.number, ex_employee.name, ex_employee.dept.name, ex_department.number, "
                + "idx_1_ex_employee.salary, idx_2_ex_employee.salary, grp_age]", library.getAllTemplateAnObjFieldCol(AN_OBJ)
                .stream().map(TempAnObjFieldBo::getNumber).collect(Collectors.toList()).toString());

        // saving again with the same dimension keeps the generated aliases; a value that turns into
        // an alias already taken gets a numbered one
        anObjDy.set("pivotdim", "ex_employee.gender");
        // Value 2 gives an alias that already exists and keeps it. 1-A becomes
        // idx_1_A_ex_employee.salary, and 1_A would produce the same alias, so it gets a trailing
        // 1.
        anObjDy.set("pivotdimval", "2,1-A,1_A");
        anObjDy.set("pivotindex", "ex_employee.salary");
        List<String> aliases = service.saveAnObjPivotConfig(anObjDy).stream()
                .map(dy -> dy.getString("pivotindexnum")).collect(Collectors.toList());
        assertEquals("[idx_2_ex_employee.salary, idx_1_A_ex_employee.salary, idx_1_A_ex_employee.salary1]",
                aliases.toString());
    }
}
