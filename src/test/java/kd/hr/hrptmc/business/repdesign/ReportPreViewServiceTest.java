/*
 * Exercises the query-scheme operations of ReportPreViewService against example data that is
 * reloaded before each test, with the request user set to "11" as the author. Schemes are created
 * through HostRun.callService with a JSON argument array and then read back, shared, deleted, made
 * default and synced through direct static calls. Share rows are loaded straight into
 * "hrptmc_share_filterscheme", so the assertions see both what the service writes and what it
 * reads from that table. The current user id is shared state: switching it between "11" and "12"
 * changes which schemes a call returns and what deleteScheme removes.
 */
package kd.hr.hrptmc.business.repdesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeFieldBo;
import kd.hr.hrptmc.common.model.repdesign.queryscheme.QuerySchemeValueBo;
import kd.hr.hrptmc.example.HostRun;

/** J16: query schemes of the staff report: save, share, default, sync after a report save, change notices. */
public class ReportPreViewServiceTest {

    /**
     * A scheme for report 96100 named "Women" with two conditions: a custom "==" condition of type
     * "3" and an "in" condition of type "2". Saved content therefore holds two entries, with the
     * custom one first and the gender one second, and the sync test relies on that order.
     */
    private static final String SCHEME = "{\"reportManageId\":\"96100\",\"schemeName\":\"Women\",\"querySchemeList\":["
            + "{\"compare\":\"==\",\"value\":\"x\",\"querySchemeFieldBo\":{\"fieldAlias\":\"custom\",\"type\":\"3\"}},"
            + "{\"compare\":\"in\",\"value\":\"F\",\"querySchemeFieldBo\":{\"fieldAlias\":\"w6_emp.genderδ1\",\"type\":\"2\"}}]}";

    @Before
    public void setUp() throws Exception {
        // Reset comes before load so that schemes and notices written by an earlier test cannot
        // change the counts asserted here.
        DataStore.reset();
        HostRun.load("example/data/repdesign.json");
        // Schemes are saved under this user, which makes user 11 their author; tests switch to
        // "12" to act as the user a scheme is shared with.
        RequestContext.get().setUserId("11");
    }

    @After
    public void tearDown() {
        // Clearing the user keeps the id from leaking into tests of other classes that share the
        // same request context.
        RequestContext.get().setUserId(null);
    }

    /**
     * Builds a type "2" field with the given alias and must-input flag, in the form that
     * synSchemeByReportSave takes as the report's current fields.
     */
    private static QuerySchemeFieldBo field(String alias, boolean mustInput) {
        QuerySchemeFieldBo field = new QuerySchemeFieldBo();
        field.setFieldAlias(alias);
        field.setType("2");
        field.setMustInput(mustInput);
        return field;
    }

    /**
     * Calls saveScheme with the argument array [scheme object, "appMenu"], the form the host
     * sends. The service returns the new id as a String. Each call creates a separate scheme, so
     * two calls give two ids.
     */
    private static long save() throws Exception {
        Object id = HostRun.callService(ReportPreViewService.class.getName(), "saveScheme",
                JSONArray.parseArray("[" + SCHEME + ", \"appMenu\"]"), null);
        return Long.parseLong((String) id);
    }

    @Test
    public void saveShareAndDeleteAsTheHostCallsThem() throws Exception {
        long id = save();
        DynamicObject[] mine = ReportPreViewService.getQueryScheme(96100L, "appMenu");
        assertEquals(1, mine.length);
        assertEquals("Women", mine[0].getString("schemename"));
        // Content is stored as a JSON array string with one entry per condition of SCHEME, so its
        // size is 2.
        assertEquals(2, JSON.parseArray(mine[0].getString("content")).size());

        ReportPreViewService.shareScheme(id, true);
        // The share row is loaded after shareScheme has set the share flag; its userfield [12, 13]
        // gives the two share users counted next.
        DataStore.loadRows("hrptmc_share_filterscheme",
                "[{\"id\": 96991, \"rptmanage\": 96100, \"scheme\": " + id + ", \"userfield\": [12, 13]}]");
        assertEquals(2, ReportPreViewService.getShareUser(id).size());
        RequestContext.get().setUserId("12");
        // As user 12, the scheme is listed among the schemes shared with that user.
        assertEquals(1, ReportPreViewService.getShareScheme(96100L, "appMenu").length);
        // a user the scheme is shared with drops only themself
        ReportPreViewService.deleteScheme(id);
        // The count drops from 2 to 1 because only user 12's share was removed, while the scheme
        // and its share flag remain.
        assertEquals(1, ReportPreViewService.getShareUser(id).size());
        assertTrue(ReportPreViewService.getQuerySchemeById(id).getBoolean("sharescheme"));
        // the author deletes the scheme and its share
        RequestContext.get().setUserId("11");
        ReportPreViewService.deleteScheme(id);
        assertEquals(0, ReportPreViewService.getQueryScheme(96100L, "appMenu").length);
        assertEquals(0, DataStore.count("hrptmc_share_filterscheme"));
    }

    @Test
    public void defaultSchemeMovesFromOneSchemeToAnother() throws Exception {
        long first = save();
        long second = save();
        Map<String, Object> map = new HashMap<>();
        map.put("schemeId", String.valueOf(first));
        map.put("setDefault", true);
        // The same map is reused: only schemeId changes between the two calls, and setDefault
        // stays true.
        ReportPreViewService.setDefaultScheme(map, 96100L);
        map.put("schemeId", String.valueOf(second));
        ReportPreViewService.setDefaultScheme(map, 96100L);
        // Making the second scheme the default clears the flag on the first, so the report ends
        // with one default.
        assertFalse(ReportPreViewService.getQuerySchemeById(first).getBoolean("defaultscheme"));
        assertTrue(ReportPreViewService.getQuerySchemeById(second).getBoolean("defaultscheme"));
    }

    @Test
    public void syncAfterReportSaveAndChangeNotices() throws Exception {
        long id = save();
        // This share row carries a single user, 12, so a change notice goes to author 11 and to
        // user 12, which gives the two notice rows counted below.
        DataStore.loadRows("hrptmc_share_filterscheme",
                "[{\"rptmanage\": 96100, \"scheme\": " + id + ", \"userfield\": [12]}]");
        List<QuerySchemeFieldBo> fields = Arrays.asList(field("w6_emp.gender", true), field("w6_emp.salary", true));
        // Both fields are must-input. The test expects the gender field to update the existing
        // gender condition instead of adding a second one.
        ReportPreViewService.synSchemeByReportSave(96100L, fields);

        List<QuerySchemeValueBo> values = JSON.parseArray(
                ReportPreViewService.getQuerySchemeById(id).getString("content"), QuerySchemeValueBo.class);
        // custom condition kept, gender now must-input (not added twice), salary added as a new must-input field
        assertEquals(3, values.size());
        assertTrue(values.get(1).getQuerySchemeFieldBo().getMustInput());
        assertEquals("w6_emp.salary", values.get(2).getQuerySchemeFieldBo().getFieldAlias());
        // one notice for the author and one for the user it is shared with
        assertEquals(2, DataStore.count("hrptmc_queryscmchg"));

        // a second change resets the notices instead of adding new ones
        ReportPreViewService.synSchemeByReportSave(96100L, Arrays.asList(field("w6_emp.gender", false)));
        // Still two notices: one per user, not one per sync.
        assertEquals(2, DataStore.count("hrptmc_queryscmchg"));
        // The field list now omits salary, so its condition is removed, leaving the custom and
        // gender entries.
        assertEquals(2, JSON.parseArray(ReportPreViewService.getQuerySchemeById(id).getString("content")).size());

        ReportPreViewService.clearSchemeChangeChg(id);
        // Clearing by scheme id removes one of the two notices.
        assertEquals(1, DataStore.count("hrptmc_queryscmchg"));

        // a report save that drops the custom conditions notices every user of the report
        ReportPreViewService.synSchemeByReportSave(96100L);
        // The overload without fields leaves a single entry in the content.
        assertEquals(1, JSON.parseArray(ReportPreViewService.getQuerySchemeById(id).getString("content")).size());
        // The report-level flag is set by manage id, read back by querySchemeChangeChgByManageId,
        // and reset by clearSchemeChangeChgByManageId.
        ReportPreViewService.saveSchemeChangeChg(96100L);
        assertTrue(ReportPreViewService.querySchemeChangeChgByManageId(96100L));
        ReportPreViewService.clearSchemeChangeChgByManageId(96100L);
        assertFalse(ReportPreViewService.querySchemeChangeChgByManageId(96100L));
    }
}
