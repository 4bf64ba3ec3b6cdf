/*
 * Checks that the analysis object history-version service returns the configuration in force at a
 * given time. The test saves a shorter field list for object 900001 and looks up versions before
 * that save, after it, long before any version, and after the object is deleted. setUp resets the
 * data store and reloads the example data, so the counts asserted here start from the same rows on
 * every run.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.common.model.anobj.AnObjHisVersionConfigBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.example.HostRun;

public class AnObjHisVersionServiceTest {

    private final AnObjHisVersionService service = AnObjHisVersionService.getInstance();

    private final AnalyseObjectService anObj = AnalyseObjectService.getInstance();

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/anobj.json");
    }

    @Test
    public void savedVersionsAreFoundByTime() throws Exception {
        Date before = new Date(1717200000000L); // 2024-06-01, after the object was created
        DynamicObject anObjDy = anObj.loadAnObjDy(900001L);
        List<QueryFieldBo> fields = anObj.queryAndAssembleQueryFields(900001L);
        // Dropping the last query field makes the saved configuration differ from the stored one,
        // so the two versions can be told apart: 7 fields before the save, 6 after.
        fields.remove(fields.size() - 1);
        service.saveAnObjHisVersionConfigBo(anObjDy, "template", anObj.queryAndAssembleJoinEntities(900001L),
                anObj.queryAndAssembleEntityRelations(900001L), fields, null, null, null, null);
        // The pause puts `now` after the time recorded by the save, so the lookup at `now` lands
        // in the new version.
        Thread.sleep(5L);
        Date now = new Date();

        // the configuration stored before the first save becomes the first version
        AnObjHisVersionConfigBo first = service.getAnObjHisVersionConfigBo(900001L, before);
        assertEquals(7, first.getQueryFieldBos().size());
        assertEquals(1, first.getGroupFields().size());
        assertEquals("AO_EMP", first.getAnObjNumber());
        AnObjHisVersionConfigBo current = service.getAnObjHisVersionConfigBo(900001L, now);
        assertEquals(6, current.getQueryFieldBos().size());
        assertEquals("ex_department", current.getJoinEntityBos().get(1).getEntityNumber());
        // Two history rows: the configuration stored before the save and the one just saved.
        assertEquals(2, DataStore.count("hrptmc_anobjconfighis"));
        // A time before the first version matches no version and gives null.
        assertNull(service.getAnObjHisVersionConfigBo(900001L, new Date(1600000000000L)));

        // Deleting the object ends its current version: a lookup after the delete finds nothing,
        // while the earlier time `now` still returns the 6-field version.
        service.updateVersionWhenDeleteAnObj(Collections.singletonList(900001L));
        Thread.sleep(5L);
        assertNull(service.getAnObjHisVersionConfigBo(900001L, new Date()));
        assertEquals(6, service.getAnObjHisVersionConfigBo(900001L, now).getQueryFieldBos().size());
    }
}
