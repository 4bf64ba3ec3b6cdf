/*
 * Saves, reads and deletes the sidebars of an analysis object. Each bar is either a plain field
 * bar or a bar linked to a group field. On save, a group bar's group index picks its group out of
 * the list of groups passed in. A save replaces the object's bars, keeping the id of any bar
 * passed back with it, and a row of another object checks that saves and deletes stay within the
 * given object.
 */
package kd.hr.hrptmc.business.anobj;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.orm.DataStore;
import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.AnObjSideBar;
import kd.hr.hrptmc.example.HostRun;

public class AnObjSideBarServiceTest {

    private final AnObjSideBarService service = AnObjSideBarService.getInstance();

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/anobj.json");
        // a sidebar of another analysis object, which no call here may touch
        DataStore.loadRows("hrptmc_anobjsidebar", "[{\"id\":900509,\"anobj\":900009,\"type\":\"field\",\"index\":0}]");
    }

    /**
     * Formats each bar as index, type and group field id; a field bar has no group field, so it
     * shows null.
     */
    private static String describe(List<AnObjSideBar> bars) {
        return bars.stream().map(bar -> bar.getIndex() + ":" + bar.getType() + ":" + bar.getGroupFieldId())
                .collect(Collectors.toList()).toString();
    }

    @Test
    public void sideBarsAreSavedQueriedByObjectAndDeleted() {
        // The example data holds a field bar and a bar linked to group field 900401.
        assertEquals("[0:field:null, 1:groupField:900401]", describe(service.getSideBars(900001L)));

        // the group-field bar moves to the top as a new bar, the field bar is kept, the old group bar goes
        AnObjSideBar groupBar = new AnObjSideBar();
        groupBar.setType("groupField");
        // Group index 0 points at the first group passed to the save, whose id 900401 becomes the
        // new bar's group field id.
        groupBar.setGroupFieldIndex(0);
        AnObjSideBar fieldBar = service.getSideBars(900001L).get(0);
        AnObjGroupField group = new AnObjGroupField();
        group.setId("900401");
        // The list order gives the new indexes: the group bar becomes 0 and the field bar 1.
        service.saveSideBars(900001L, Arrays.asList(groupBar, fieldBar), Collections.singletonList(group));
        List<AnObjSideBar> saved = service.getSideBars(900001L);
        assertEquals("[0:groupField:900401, 1:field:null]", describe(saved));
        // The field bar keeps its stored id 900501 because it was passed back with that id; the
        // group bar had no id and is stored as a new row.
        assertEquals("900501", saved.get(1).getId());
        // Three rows: the two bars of 900001 and the bar of 900009; the old group bar was removed.
        assertEquals(3, DataStore.count("hrptmc_anobjsidebar"));

        service.deleteSideBars(Collections.singletonList(900001L));
        assertEquals(0, service.getSideBars(900001L).size());
        // Deletion is by object id, so the bar of 900009 survives.
        assertEquals("[0:field:null]", describe(service.getSideBars(900009L)));
    }
}
