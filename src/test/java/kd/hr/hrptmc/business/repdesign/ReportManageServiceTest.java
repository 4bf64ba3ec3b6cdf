/*
 * Tests ReportManageService against the design records of report 96100 and its work report 96200
 * loaded from repdesign.json. The tests cover the permission field map, reading and deleting the
 * report's work reports, rows, columns, configs, filters and display schemes, the display scheme
 * info and a user's display scheme config, and the common sort fields and the scheme switch. Each
 * test resets the DataStore and loads the data again, so deletions in one test don't reach
 * another.
 */
package kd.hr.hrptmc.business.repdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.repdesign.info.DisplaySchemeInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.ReportManageConfigInfo;
import kd.hr.hrptmc.business.repdesign.info.RowFieldInfo;
import kd.hr.hrptmc.example.HostRun;

/** J14: the staff report's design records, permission field maps, display schemes and common sort. */
public class ReportManageServiceTest {

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        // Every 96xxx id used below comes from this data file.
        HostRun.load("example/data/repdesign.json");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void permissionFieldMapAsTheHostCallsIt() throws Exception {
        // Calls the service method by class and method name with JSON arguments, as the host does;
        // the result maps each field id to a map of string properties.
        Map<Long, Map<String, String>> map = (Map<Long, Map<String, String>>) HostRun.callService(
                ReportManageService.class.getName(), "getPermFieldIdMap", JSONArray.parseArray("[96100]"), null);
        // Both sides are turned into TreeSets, so the order of the map's keys doesn't matter.
        assertEquals(new TreeSet<>(Arrays.asList(96302L, 96305L, 96307L)), new TreeSet<>(map.keySet()));
        // base data from the row keyed by its path without ".name", owning the key
        assertEquals("w6_emp.dept", map.get(96305L).get("number"));
        assertEquals("w6_dept", map.get(96305L).get("baseDataNum"));
        // The flag comes back as the string "false", not a Boolean.
        assertEquals("false", map.get(96305L).get("canOver"));
        // the filter's org field through a base data carries the org function of the org property
        assertEquals("w6_emp.dept.org", map.get(96307L).get("number"));
        assertEquals("01", map.get(96307L).get("bucafunc"));
        assertEquals("Gender", map.get(96302L).get("name"));
    }

    @Test
    public void readAndDeleteTheReport() {
        assertEquals(Long.valueOf(96001L), ReportManageService.getAnObjId(96100L));
        DynamicObject[] workRpts = ReportManageService.getWorkRpt(96100L);
        assertEquals(1, workRpts.length);
        // Row fields are looked up by the work report id 96200, while work reports, column fields
        // and config ids are looked up by the report id 96100.
        assertEquals(3, ReportManageService.getRowFields(96200L).length);
        assertEquals(1, ReportManageService.getColFields(96100L).length);
        assertEquals(Collections.singletonList(96601L), ReportManageService.getRptConfigId(96100L));

        List<Long> workRptIds = Collections.singletonList(96200L);
        // Rows, columns and configs are deleted by work report ids, then the work report, filters
        // and schemes by the report id.
        ReportManageService.deleteRowsByWorkRpts(workRptIds);
        ReportManageService.deleteColsByWorkRpts(workRptIds);
        ReportManageService.deleteRptCfgByWorkRpts(workRptIds);
        ReportManageService.deleteWorkRpt(96100L);
        // Afterwards queryFilter still finds one filter for the report, so this call doesn't
        // remove them all.
        ReportManageService.deleteFilterByQFilters(96100L, Collections.singletonList(96702L));
        ReportManageService.deleteDispScm(96100L);
        ReportManageService.deleteUserDispScm(96100L);
        assertEquals(0, ReportManageService.getWorkRpt(96100L).length);
        assertEquals(0, ReportManageService.getRowFields(96200L).length);
        assertEquals(0, ReportManageService.getColFields(96100L).length);
        assertNull(ReportManageService.getRptConfig(96200L));
        assertEquals(1, ReportManageService.queryFilter(96100L).length);
        // The sum is zero only if both display-scheme deletes emptied all four scheme tables.
        assertEquals(0, DataStore.count("hrptmc_rptdispscm") + DataStore.count("hrptmc_rptdispscmrow")
                + DataStore.count("hrptmc_rptdispscmidx") + DataStore.count("hrptmc_userdispscm"));
        // None of the deletes above removes the report record itself, so it is still found.
        assertTrue(ReportManageService.isExistsRptId(96100L));
    }

    @Test
    public void displaySchemes() {
        DisplaySchemeInfo info = ReportManageService.getDisplaySchemeInfo(96200L);
        // the disabled gender row is left out
        assertEquals(Collections.singleton("w6_emp.dept.name"), info.getSelectedRowField());
        assertEquals(Collections.singleton("w6_emp.hiredate"), info.getSelectedColField());
        assertEquals(Collections.singleton("w6_emp.salary"), info.getSelectedIdxField());

        // Builds the config of the user display scheme 96951, with its own row grouping, freeze
        // setting and columns.
        ReportManageConfigInfo config = ReportManageService.getUserDispScmRptCfgInfo(96951L);
        List<RowFieldInfo> rows = config.getRows();
        // dept and gender under the header "Who", the hidden salary row dropped, then the index row
        assertEquals(2, rows.size());
        assertEquals("Who", rows.get(0).getGroupName().getNumber());
        // The fields grouped under "Who" keep the order 96401, then 96402.
        assertEquals(Arrays.asList("96401", "96402"),
                rows.get(0).getFields().stream().map(FieldInfo::getRowFieldId).collect(Collectors.toList()));
        assertEquals("96403", rows.get(1).getGroupName().getRowFieldId());
        assertEquals(1, config.getCurWorkRpt().getReportConfig().getFreezeCol().getFreezeNum());
        assertEquals("96501", config.getColumns().get(0).getRowFieldId());
    }

    @Test
    public void commonSortFieldsAndSchemeSwitch() {
        // the unsorted column gets a field sort by the employee's name (not base data)
        HRBaseServiceHelper workRpt = new HRBaseServiceHelper("hrptmc_workreport");
        DynamicObject workRptDy = workRpt.loadSingle(96200L);
        // String.replace changes every occurrence of "}]", so this adds fieldSortInfo to the last
        // column object only while "}]" appears once, at the end of the column JSON.
        workRptDy.set("column", workRptDy.getString("column").replace("}]",
                ",\"fieldSortInfo\":{\"number\":\"w6_emp.name\"}}]"));
        workRpt.saveOne(workRptDy);
        // Each sort record is printed as entitynumber.entityfield:fieldtype, so one list
        // comparison checks the fields and their order.
        List<String> sorts = ReportManageService.getCommonSortAndFieldSortField(96100L).stream()
                .map(dy -> dy.getString("entitynumber") + "." + dy.getString("entityfield") + ":"
                        + dy.getString("fieldtype"))
                .collect(Collectors.toList());
        // the dept name sorts as base data; gender as an enum; salary (no enum) and the unsorted column do not;
        // then the field sort
        assertEquals(Arrays.asList("w6_dept.name:basedata", "w6_emp.gender:enum", "w6_emp.name:basedata"), sorts);

        assertTrue(ReportManageService.isEnableScheme(96100L));
        // Turns off the scheme through the param config that carries its schedule; isEnableScheme
        // then reads false.
        ReportManageService.closeEnableScheme(ReportManageService.getParamConfigWithSchedule(96100L));
        assertFalse(ReportManageService.isEnableScheme(96100L));
    }
}
