/*
 * Saves, reads, copies, replaces and deletes the permission rules of an analysis object, building
 * the rules as entry rows of a page entity. Saving writes each entry row as a rule indexed by its
 * position. Copying takes the rules of another object, and a later save with fewer rows removes
 * the rows left out. Each test reloads the example data after a reset, then registers the page
 * schema the rules are built on.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.model.anobj.AnObjPermDataBo;
import kd.hr.hrptmc.example.HostRun;

public class AnObjPermRuleServiceTest {

    private final AnObjPermRuleService service = AnObjPermRuleService.getInstance();

    /** The rule entry of the analysis object page. */
    private final HRBaseServiceHelper page = new HRBaseServiceHelper("ex_anobjpage");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/anobj.json");
        // The page entity is not in the example data, so its schema is registered here; without
        // the `permruleentry` entry, `generateEmptyEntryDynamicObject` in `rule` could not build
        // rows. `field` points at a query field, `permobj` at an entity object and `permfield` is
        // free text.
        DataStore.registerSchema("{\"number\":\"ex_anobjpage\",\"entries\":[{\"name\":\"permruleentry\",\"fields\":["
                + "{\"name\":\"field\",\"type\":\"basedata\",\"ref\":\"hrptmc_anobjqueryfield\"},"
                + "{\"name\":\"permobj\",\"type\":\"basedata\",\"ref\":\"hbp_entityobject\"},"
                + "{\"name\":\"permfield\",\"type\":\"text\"}]}]}");
    }

    /**
     * Builds one rule row for the employee entity. The test passes id 0 for a rule not yet saved
     * and a saved rule's id to edit that rule.
     */
    private DynamicObject rule(long id, long field, String permField) {
        DynamicObject rule = page.generateEmptyEntryDynamicObject("permruleentry");
        rule.set("id", id);
        rule.set("field", field);
        rule.set("permobj", "ex_employee");
        rule.set("permfield", permField);
        return rule;
    }

    /**
     * Formats each rule as index, permission field and alias of its query field, so that order,
     * content and the linked field are compared in one string.
     */
    private static String describe(List<AnObjPermDataBo> rules) {
        return rules.stream().map(rule -> rule.getIndex() + ":" + rule.getPermField() + ":"
                + rule.getAnObjField().getString("fieldalias")).collect(Collectors.toList()).toString();
    }

    @Test
    public void rulesAreSavedCopiedReplacedAndDeleted() {
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.add(rule(0L, 900306L, "dept"));
        entry.add(rule(0L, 900302L, "name"));
        service.savePermRules(900001L, entry);
        List<AnObjPermDataBo> saved = service.getPermRules(900001L);
        // Indexes follow the order of the entry rows, 0 then 1, and each rule resolves its query
        // field to that field's alias.
        assertEquals("[0:dept:ex_employee.dept.name, 1:name:ex_employee.name]", describe(saved));
        // The alias map goes from the alias of each query field a rule uses to that field's
        // display name.
        assertEquals("Department", service.getPermRuleRefAnObjFieldAliasList(900001L).get("ex_employee.dept.name"));

        // The copy is made before the edit, so object 900002 gets both rules.
        service.copyPermRules(900002L, 900001L);
        // the page keeps the second rule first and drops the other one
        DynamicObjectCollection edited = new DynamicObjectCollection();
        // Reusing the saved id of the second rule marks this row as that rule, not as a new one.
        edited.add(rule(saved.get(1).getId(), 900302L, "name"));
        service.savePermRules(900001L, edited);
        assertEquals("[0:name:ex_employee.name]", describe(service.getPermRules(900001L)));
        // The same id comes back: the rule is kept and renumbered to index 0, not deleted and
        // inserted again.
        assertEquals(saved.get(1).getId(), service.getPermRules(900001L).get(0).getId());
        // Editing the source afterwards leaves the copied rules alone.
        assertEquals(2, service.getPermRules(900002L).size());

        // Deletion works by analysis object id, so the rules of 900001 remain.
        service.deletePermRuleByAnObjId(java.util.Collections.singletonList(900002L));
        assertEquals(0, service.getPermRules(900002L).size());
        assertEquals(1, service.getPermRules(900001L).size());
    }
}
