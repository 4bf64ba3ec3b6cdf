/*
 * Checks how the permission records of report 96100 in repdesign.json become row filters for users
 * 11 to 14: a combined filter, none for no or unlimited permissions, an empty match for an expired
 * one, and per-field filters. It also checks enabling and disabling permission on "w6_rpt",
 * permission checks over field id lists, updates after the report's fields change, and deleting
 * allocations. A filter is checked by running it over w6_emp or w6_dept and comparing the sorted
 * numbers it matches.
 */
package kd.hr.hrptmc.business.repdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.example.HostRun;

/** J15: permissions of the staff report and the row filters they give a user. */
public class ReportPermissionServiceTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/repdesign.json");
    }

    /**
     * Returns the numbers the filter matches in sorted order, so "[]" means the filter matches no
     * record.
     */
    private static String numbers(String entity, QFilter filter) {
        return Arrays.stream(new HRBaseServiceHelper(entity).queryOriginalArray("number", new QFilter[]{filter}))
                .map(dy -> dy.getString("number")).collect(Collectors.toCollection(TreeSet::new)).toString();
    }

    @Test
    public void rowFilterOfAUserAsTheHostCallsIt() throws Exception {
        // User 11 and report 96100 are passed as a JSON array, as the host passes them.
        QFilter filter = (QFilter) HostRun.callService(RptPermService.class.getName(), "getRptPerm",
                JSONArray.parseArray("[11, 96100]"), null);
        // (dept 601 and female) or knows java
        assertEquals("[E1, E3, E4]", numbers("w6_emp", filter));
    }

    @Test
    public void rowFiltersForNoLimitExpiredAndIdIn() {
        // no permission rows, or only unlimited ones: no restriction
        assertNull(RptPermService.getRptPerm(13L, 96100L));
        // User 14 has only unlimited rows, so the report filter and the filter for field 96305 are
        // both null.
        assertNull(RptPermService.getRptPerm(14L, 96100L));
        assertNull(RptPermService.getQueryFieldPerm(14L, 96100L, 96305L));
        // an expired permission hides everything
        assertEquals("[]", numbers("w6_emp", RptPermService.getRptPerm(12L, 96100L)));
        assertEquals("[]", numbers("w6_dept", RptPermService.getQueryFieldPerm(12L, 96100L, 96305L)));
        // the ids a user may see of one field
        assertEquals("[D1]", numbers("w6_dept", RptPermService.getQueryFieldPerm(11L, 96100L, "w6_emp.dept.name")));
        // The map is keyed by field path, one entry for each of the three limited fields.
        Map<String, QFilter> byField = RptPermService.getQueryFieldPerm(11L, 96100L);
        assertEquals(new TreeSet<>(Arrays.asList("w6_emp.dept.name", "w6_emp.gender", "w6_emp.skills")),
                new TreeSet<>(byField.keySet()));
        assertEquals("[D1]", numbers("w6_dept", byField.get("w6_emp.dept.name")));
    }

    @Test
    public void enableUpdateDeleteAndCheckPermissions() {
        ReportPermissionService.disablePermission("w6_rpt");
        // Disabling twice leaves two forbid records; one enable then removes both.
        ReportPermissionService.disablePermission("w6_rpt");
        assertEquals(2, DataStore.count("hrcs_entityforbid"));
        ReportPermissionService.enablePermission("w6_rpt");
        assertEquals(0, DataStore.count("hrcs_entityforbid"));

        assertTrue(ReportPermissionService.checkPermission(96100L));
        // The check passes for fields 96303 and 96308 together but fails for 96303 alone.
        assertTrue(ReportPermissionService.checkPermission(96100L, Arrays.asList(96303L, 96308L)));
        assertFalse(ReportPermissionService.checkPermission(96100L, Collections.singletonList(96303L)));

        // the salary field is no longer on the report: its dimension entry goes, and the skills allocation
        ReportPermissionService.updateRptCtrPerm(96100L);
        // After updateRptCtrPerm, the dimension map 97101 keeps one entry and the allocation 97201
        // keeps one permission data entry.
        assertEquals(1, new HRBaseServiceHelper("hrptc_rptdimmap").loadSingle(97101L)
                .getDynamicObjectCollection("entryentity").size());
        assertEquals(1, new HRBaseServiceHelper("hrptc_rptalocperm").loadSingle(97201L)
                .getDynamicObjectCollection("rptpermdataentry").size());
        ReportPermissionService.updateRptPerm(96100L, Collections.singletonList(96305L));
        // After updating permissions with field 96305 kept, three permission data records remain.
        assertEquals(3, DataStore.count("hrptc_rptpermdata"));

        assertTrue(ReportPermissionService.isExistsRptAlocByRptId(96100L));
        ReportPermissionService.delRptAloc(96100L);
        assertFalse(ReportPermissionService.isExistsRptAlocByRptId(96100L));
        // The allocation is saved again, and delRptCtrPerm then empties both the dimension map
        // table and the allocation table.
        ReportPermissionService.saveRptAloc(96100L);
        ReportPermissionService.delRptCtrPerm(96100L);
        assertEquals(0, DataStore.count("hrptc_rptdimmap") + DataStore.count("hrptc_rptalocperm"));
    }
}
