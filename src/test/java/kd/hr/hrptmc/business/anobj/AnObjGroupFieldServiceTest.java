/*
 * Tests AnObjGroupFieldService on object 900001 of anobj.json. setUp reloads the data and the
 * object's query fields before each test, and the helpers and tests share those fields. The tests
 * save group fields and read them back, and turn groups into calculated fields whose values come
 * out of a query run over the complex object context. They also build filters for chosen group
 * items and list the enum items allowed in a filter range.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryPlanByKSql;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.calfield.CalculateFieldService;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.model.repdesign.filter.FilterBo;
import kd.hr.hrptmc.common.util.ReportComplexObjTransferUtil;
import kd.hr.hrptmc.example.HostRun;

public class AnObjGroupFieldServiceTest {

    private static final long AN_OBJ = 900001L;

    private final AnObjGroupFieldService service = AnObjGroupFieldService.getInstance();

    /**
     * The object's query fields, reloaded in setUp and passed to every service call that needs
     * them.
     */
    private List<QueryFieldBo> fields;

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/anobj.json");
        fields = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(AN_OBJ);
    }

    /**
     * unGroup marks the fallback item, which takes every row that no other item matches.
     */
    private static AnObjGroupField.GroupItem item(String name, String number, String condition, boolean unGroup) {
        AnObjGroupField.GroupItem item = new AnObjGroupField.GroupItem();
        item.setItemName(new LocaleString(name));
        item.setItemNumber(number);
        item.setItemCondition(condition);
        item.setUnGroupItem(unGroup);
        return item;
    }

    /** Saves the stored age band with a new gender group (enum, no fallback item) and reads both back. */
    private List<AnObjGroupField> saveWithGenderGroup() {
        // The list read back starts with the age band already stored in the example data, so the
        // new gender group becomes the second entry.
        List<AnObjGroupField> groups = service.getGroupFields(AN_OBJ, fields);
        AnObjGroupField gender = new AnObjGroupField();
        gender.setName(new LocaleString("Gender group"));
        gender.setNumber("grp_gender");
        gender.setFieldType("field");
        gender.setType("enum");
        // get() throws if no query field has the gender alias.
        gender.setAnObjField(fields.stream().filter(f -> f.getFieldAlias().equals("ex_employee.gender")).findAny().get());
        gender.setGroup(new ArrayList<>(Arrays.asList(
                item("Men", "men", "[{\"id\":\"1\",\"name\":\"Male\"}]", false),
                item("Women", "women", "[{\"id\":\"2\",\"name\":\"Female\"}]", false))));
        groups.add(gender);
        service.saveGroupFields(AN_OBJ, groups, fields, new ArrayList<>());
        return service.getGroupFields(AN_OBJ, fields);
    }

    @Test
    public void groupFieldsAreSavedReadBackAndComputed() {
        List<AnObjGroupField> groups = saveWithGenderGroup();
        assertEquals(2, groups.size());
        assertEquals("grp_gender", groups.get(1).getNumber());
        assertEquals("enum", groups.get(1).getType());
        // Worked store: the condition [{"id":"1","name":"Male"}] is saved as the bare id "1",
        // while reading back gives the id with the name Male.
        DynamicObject stored = new HRBaseServiceHelper("hrptmc_anobjgroupfield").loadSingle(Long.valueOf(groups.get(1).getId()));
        assertEquals("1", stored.getDynamicObjectCollection("group").get(0).getString("itemcondition"));
        assertEquals("Male", JSON.parseArray(groups.get(1).getGroup().get(0).getItemCondition()).getJSONObject(0).get("name"));

        List<CalculateFieldBo> calFields = new ArrayList<>();
        for (AnObjGroupField group : groups) {
            // Each group becomes a calculated field built against an empty list of existing
            // calculated fields.
            calFields.add(service.transferGroupField(new ArrayList<>(), fields, group));
        }
        // the group keeps its own order after its expression is made
        assertEquals("item1", groups.get(0).getGroup().get(0).getItemNumber());
        // The context is built from join entities, query fields, relations and the group
        // calculated fields, with no filter.
        HRComplexObjContext context = ReportComplexObjTransferUtil.transferToComplexObjContext(
                AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(AN_OBJ), fields,
                AnalyseObjectService.getInstance().queryAndAssembleEntityRelations(AN_OBJ), calFields, null);
        Map<String, String> bands = new TreeMap<>();
        // Rows are keyed by employee number and show the age band and the gender band joined by
        // "/".
        for (Map<String, Object> row : new ReportQueryPlanByKSql(context).queryMap()) {
            bands.put((String) row.get("ex_employee.number"), row.get("grp_age") + "/" + row.get("grp_gender"));
        }
        // E05 matches no age item, so the Other item takes it.
        assertEquals("{E01=Under 30/Women, E02=30 to 45/Men, E03=30 to 45/Men, E04=Under 30/Women, "
                + "E05=Other/Women, E06=Under 30/Men}", bands.toString());
    }

    @Test
    public void groupFiltersSelectTheirItemsAndTheFallbackTheRest() {
        AnObjGroupField age = service.getGroupFields(AN_OBJ, fields).get(0);
        HRBaseServiceHelper employees = new HRBaseServiceHelper("ex_employee");
        // Six employees in all: item1 and item2 take 5 and item3 takes the remaining 1. With
        // false, item1,item2 gives 1 row, the same count as the rows outside those two items.
        assertEquals(5, employees.queryOriginalCollection("id", service.getGroupFieldQFilter("item1,item2", age)).size());
        assertEquals(1, employees.queryOriginalCollection("id", service.getGroupFieldQFilter("item3", age)).size());
        assertEquals(1, employees.queryOriginalCollection("id", service.getGroupFieldQFilter("item1,item2", age, false)).size());
        // Choosing every item of the group gives the filter 1=1, which restricts nothing.
        assertEquals("1=1", service.getGroupFieldQFilter("item1,item2,item3", age).toString());
    }

    @Test
    public void enumsOfAFilterRangeAreTheListedItemsOnly() {
        FilterBo filterBo = new FilterBo();
        // 900401 is the stored age band.
        filterBo.setGroupFieldId("900401");
        Map<String, Object> params = new HashMap<>();
        List<ComboItem> items = new ArrayList<>();
        // item12 is not an item of the age band, so only item3 comes back. An empty range lists
        // all 3 items.
        service.addGroupFieldEnumsToFilterBo(null, filterBo, "item3,item12", params, items);
        assertEquals("item3", items.get(0).getValue());
        assertEquals(1, items.size());
        items.clear();
        service.addGroupFieldEnumsToFilterBo(null, filterBo, "", params, items);
        assertEquals(3, items.size());
    }

    @Test
    public void aGroupOnACalculatedFieldIsReadBackComputedAndFiltered() {
        // bonus is salary times 0.1.
        DataStore.loadRows("hrptmc_calculatefield", "[{\"id\":900601,\"number\":\"bonus\",\"name\":\"Bonus\","
                + "\"valuetype\":\"bigdecimal\",\"controltype\":\"decimal\",\"expr\":\"$ex_employee.salary$ * 0.1\","
                + "\"anobj\":900001,\"source\":\"anobj\",\"index\":0,\"reffieldentry\":[{\"reftype\":\"entityfield\","
                + "\"reffieldalias\":\"ex_employee.salary\"}]}]");
        // low covers 0 <= bonus < 600, and high is the fallback item for everything else.
        DataStore.loadRows("hrptmc_anobjgroupfield", "[{\"id\":900403,\"anobj\":900001,\"number\":\"grp_bonus\","
                + "\"name\":\"Bonus band\",\"type\":\"calfield\",\"anobjcalfield\":900601,\"index\":1,\"group\":["
                + "{\"itemname\":\"Low\",\"itemnumber\":\"low\",\"itemcondition\":\"{\\\"value\\\":[\\\"0\\\",\\\"600\\\"],"
                + "\\\"op\\\":[\\\"<=\\\",\\\"<\\\"]}\"},{\"itemname\":\"High\",\"itemnumber\":\"high\",\"isungroupitem\":true}]}]");
        AnObjGroupField bonus = service.getGroupField(900403L);
        // The group reads back with type number, though its stored type is calfield.
        assertEquals("number", bonus.getType());
        assertEquals("bonus", bonus.getAnObjCalField().getFieldNumber());

        List<CalculateFieldBo> calFields = CalculateFieldService.getInstance().loadCalFieldsByAnObjIdForBo(AN_OBJ, false);
        // The loaded calculated fields, bonus among them, are passed in together with the group,
        // and the group's calculated field is added after them.
        calFields.add(service.transferGroupField(calFields, fields, bonus));
        HRComplexObjContext context = ReportComplexObjTransferUtil.transferToComplexObjContext(
                AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(AN_OBJ), fields,
                AnalyseObjectService.getInstance().queryAndAssembleEntityRelations(AN_OBJ), calFields,
                Collections.singletonList(service.getGroupFieldQFilter("low", bonus)));
        Map<String, String> bands = new TreeMap<>();
        for (Map<String, Object> row : new ReportQueryPlanByKSql(context).queryMap()) {
            bands.put((String) row.get("ex_employee.number"), String.valueOf(row.get("grp_bonus")));
        }
        // Worked bound: bonus under 600 means salary under 6000 (600 / 0.1), which holds only for
        // E01, E04 and E06.
        assertEquals("{E01=Low, E04=Low, E06=Low}", bands.toString());
    }
}
