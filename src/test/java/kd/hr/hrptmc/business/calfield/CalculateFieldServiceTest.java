/*
 * Exercises the calculated-field services on the calfield example data: fields of analysis object
 * 1001 and of report 2001, the check that blocks deleting a referenced field, stored maximum
 * lengths, and using loaded fields in a report calculation. Fields refer to other calculated
 * fields, preset indexes and entity fields. The tests check that a reference by number to a field
 * saved in the same call gets that field's new id, and that a reference to a field that exists
 * nowhere is dropped. Each test starts from reset data.
 */
package kd.hr.hrptmc.business.calfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.repcalculate.RepCalculateService;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.example.HostRun;

public class CalculateFieldServiceTest {

    private final CalculateFieldService service = CalculateFieldService.getInstance();

    private final HRBaseServiceHelper calFields = new HRBaseServiceHelper("hrptmc_calculatefield");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/calfield.json");
    }

    /**
     * Builds an unsaved, selected, simple bigdecimal field whose name is its number in lower case;
     * the deletion error below reports fields by that name, for example cf_monthsal.
     */
    private static CalculateFieldBo field(String number, String source, String expr, int index) {
        CalculateFieldBo bo = new CalculateFieldBo(new LocaleString(number.toLowerCase()), number);
        bo.setSource(source);
        bo.setExpr(expr);
        bo.setIndex(index);
        bo.setType("simple");
        bo.setValueType("bigdecimal");
        bo.setSelected(true);
        return bo;
    }

    /**
     * Numbers in list order, so the assertions check both which fields there are and their order.
     */
    private static List<String> numbers(List<CalculateFieldBo> fields) {
        return fields.stream().map(CalculateFieldBo::getFieldNumber).collect(Collectors.toList());
    }

    @Test
    public void savesReadsAndDeletesFieldsOfAnAnalysisObject() {
        // The two stored fields come back in index order.
        List<CalculateFieldBo> loaded = service.loadCalFieldsByAnObjIdForBo(1001L, true);
        assertEquals(Arrays.asList("CF_YEARSAL", "CF_DEPTKIND"), numbers(loaded));
        // a text field counts the values of the field it refers to: three departments
        assertEquals(3, loaded.get(1).getDimCount());

        CalculateFieldBo yearSal = loaded.get(0);
        yearSal.setSelected(false);
        // CF_MONTHSAL refers to CF_YEARSAL, which makes CF_YEARSAL undeletable while the edited
        // list holds it.
        CalculateFieldBo month = field("CF_MONTHSAL", "anobj", "$CF_YEARSAL$/12", 2);
        month.getRefCalculateFields().add(yearSal);
        CalculateFieldBo twice = field("CF_TWICE", "anobj", "$CF_MONTHSAL$*2", 3);
        // referenced by number only (a field saved in the same call), and a field saved nowhere
        twice.getRefCalculateFields().add(new CalculateFieldBo(null, "CF_MONTHSAL"));
        twice.getRefCalculateFields().add(new CalculateFieldBo(null, "CF_GONE"));
        List<CalculateFieldBo> edited = new ArrayList<>(Arrays.asList(yearSal, loaded.get(1), month, twice));

        StringBuilder error = new StringBuilder();
        // The check returns false and writes the name of the field that still refers to CF_YEARSAL
        // into the error buffer.
        assertFalse(service.deleteCalculateField("CF_YEARSAL", edited, error));
        assertTrue(error.toString().contains("cf_monthsal"));
        // Nothing refers to CF_DEPTKIND, so the check passes; the check does not take it out of
        // the list, and the save below still includes it.
        assertTrue(service.deleteCalculateField("CF_DEPTKIND", edited, new StringBuilder()));
        // All four fields go into one save, so CF_MONTHSAL has no id until this call stores it.
        service.saveCalculateFieldsForAnObj(true, 1001L, edited);

        List<CalculateFieldBo> saved = service.loadCalFieldsByAnObjIdForBo(1001L, false);
        // a report uses the analysis object, so the stored selection wins, and CF_DEPTKIND, selected, stays
        assertEquals(Arrays.asList("CF_YEARSAL", "CF_DEPTKIND", "CF_MONTHSAL", "CF_TWICE"), numbers(saved));
        assertTrue(saved.get(0).getSelected());
        // CF_MONTHSAL's reference resolves to id 3001, the stored id of CF_YEARSAL.
        assertEquals("3001", saved.get(2).getRefCalculateFields().get(0).getId());
        // Of CF_TWICE's two references only one is kept: CF_GONE matches no field and is dropped.
        assertEquals(1, saved.get(3).getRefCalculateFields().size());
        // The kept reference points at the id given to CF_MONTHSAL in the same save.
        assertEquals(saved.get(2).getId(), saved.get(3).getRefCalculateFields().get(0).getId());
        // the report's own field stays
        assertEquals(5, DataStore.count("hrptmc_calculatefield"));
    }

    @Test
    public void savesAndReadsFieldsOfAReport() {
        // the preset-index reference stored without its alias: number and aggregation from the index
        DynamicObject bonusDy = calFields.loadSingle(3003L);
        // The second reference of 3003 is stored with an empty alias and aggregation max, so
        // loading has to recover the preset index from the reference itself.
        bonusDy.getDynamicObjectCollection("reffieldentry").get(1).set("reffieldalias", "");
        bonusDy.getDynamicObjectCollection("reffieldentry").get(1).set("aggregation", "max");
        calFields.saveOne(bonusDy);
        // The two ids are object 1001 and report 2001; the first field of the report is RF_BONUS.
        CalculateFieldBo bonus = service.loadCalFieldsByReportIdForBo(1001L, 2001L, new ArrayList<>()).get(0);
        assertEquals("CF_YEARSAL", bonus.getRefCalculateFields().get(0).getFieldNumber());
        assertEquals("PI_AGE", bonus.getRefPreIndexes().get(0).getFieldNumber());
        // The calculated field keeps its stored avg, and the preset index takes the max set above.
        assertEquals("avg", bonus.getAggregationMap().get("CF_YEARSAL"));
        assertEquals("max", bonus.getAggregationMap().get("PI_AGE"));

        // RF_SHARE refers to RF_BONUS and to the salary entity field, which it aggregates by max.
        CalculateFieldBo share = field("RF_SHARE", "report", "$RF_BONUS$/$kdtest_hrmpt_employinfo.salary$", 2);
        share.getRefCalculateFields().add(bonus);
        share.getRefEntityFields().add("kdtest_hrmpt_employinfo.salary");
        share.getAggregationMap().put("kdtest_hrmpt_employinfo.salary", "max");
        // The raw row added after the save refers to a calculated field by type only, with no
        // alias.
        service.saveCalculateFieldForReport(true, 2001L, Arrays.asList(bonus, share));
        // a report field whose referenced field is missing still loads, without that reference
        DataStore.loadRows("hrptmc_calculatefield", "[{\"id\": 3009, \"number\": \"RF_LOST\", \"index\": 3,"
                + " \"source\": \"report\", \"report\": 2001, \"reffieldentry\": [{\"reftype\": \"calfield\"}]}]");

        List<CalculateFieldBo> saved = service.loadCalFieldsByReportIdForBo(1001L, 2001L, new ArrayList<>());
        // The three report fields come back in index order, including the one whose reference
        // resolves to nothing.
        assertEquals(Arrays.asList("RF_BONUS", "RF_SHARE", "RF_LOST"), numbers(saved));
        assertEquals("CF_YEARSAL", saved.get(0).getRefCalculateFields().get(0).getFieldNumber());
        assertEquals("PI_AGE", saved.get(0).getRefPreIndexes().get(0).getFieldNumber());
        assertEquals("max", saved.get(0).getAggregationMap().get("PI_AGE"));
        assertEquals("RF_BONUS", saved.get(1).getRefCalculateFields().get(0).getFieldNumber());
        assertEquals(Collections.singletonList("kdtest_hrmpt_employinfo.salary"), saved.get(1).getRefEntityFields());
        assertEquals("max", saved.get(1).getAggregationMap().get("kdtest_hrmpt_employinfo.salary"));
        // The report id is read back as a string.
        assertEquals("2001", saved.get(1).getReportId());
        assertTrue(saved.get(2).getRefCalculateFields().isEmpty());

        // fields left out of the list are deleted
        service.saveCalculateFieldForReport(true, 2001L, Collections.singletonList(saved.get(0)));
        assertEquals(Collections.singletonList("RF_BONUS"),
                numbers(service.loadCalFieldsByReportIdForBo(1001L, 2001L, new ArrayList<>())));
    }

    @Test
    public void readsMaxLengthsOfCalculatedFields() {
        CalculateFieldMaxLengthService maxLen = CalculateFieldMaxLengthService.getInstance();
        // Only CF_DEPTKIND has a stored maximum length, 5; asking for a field without one gives 0.
        assertEquals(Collections.singletonMap("CF_DEPTKIND", 5), maxLen.getCalFieldMaxLenForAnObj(1001L));
        assertEquals(5, maxLen.getCalFieldMaxLen(1001L, "CF_DEPTKIND"));
        assertEquals(0, maxLen.getCalFieldMaxLen(1001L, "CF_YEARSAL"));
    }

    @Test
    public void storedFieldsComeOutInTheReportCalculation() {
        // the analysis object's fields, a dimension IF(dept = "RD", "tech", "other") and salary * 12,
        // as report fields over the entity fields they refer to
        List<ReportField> rows = new ArrayList<>();
        // Each loaded field becomes an aggregate index field that carries its expression, value
        // type, order and the entity fields it depends on.
        for (CalculateFieldBo bo : service.loadCalFieldsByAnObjIdForBo(1001L, false)) {
            AggregateIndexField field = new AggregateIndexField();
            field.setFieldAlias(bo.getFieldNumber());
            field.setFieldType(bo.getValueType());
            field.setCalcFormulaInfo(bo.getExpr());
            field.setDependentFieldSet(new HashSet<>(bo.getRefEntityFields()));
            field.setFieldSeq(bo.getIndex());
            rows.add(field);
        }
        // The department is a dimension and salary a primitive index; both are marked as
        // dependency fields and aliased by their full path, which is how the formulas refer to
        // them.
        EntityPropField dept = new LatitudeField().setPropFullPath("kdtest_hrmpt_employinfo.dept");
        EntityPropField salary = new EntityPrimitiveIndexField().setPropFullPath("kdtest_hrmpt_employinfo.salary");
        for (EntityPropField depend : Arrays.asList(dept, salary)) {
            depend.setFieldAlias(depend.getPropFullPath());
            depend.setDependField(true);
            rows.add(depend);
        }
        // Report type "0" is the summary form, as in the open query tests, and the object id tells
        // the calculation where to read rows.
        ReportCalculateInfo info = new ReportCalculateInfo();
        info.setAnObjRelId(1001L);
        info.setReportType("0");
        info.setRowFieldList(rows);
        List<String> result = new ArrayList<>();
        // Each result row is written as dimension value = yearly salary, with trailing zeros
        // stripped.
        for (Row row : new RepCalculateService(info).calculate(-1, -1)) {
            result.add(row.getString("CF_DEPTKIND") + "=" + row.getBigDecimal("CF_YEARSAL").stripTrailingZeros().toPlainString());
        }
        // Sorting removes any dependence on the order in which groups come out.
        Collections.sort(result);
        // RD (1000+1500+800)*12; HR and FIN (1200+900+2000)*12
        assertEquals(Arrays.asList("other=49200", "tech=39600"), result);
    }
}
