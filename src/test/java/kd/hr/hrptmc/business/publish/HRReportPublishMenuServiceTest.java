/*
 * Tests HRReportPublishMenuService, which publishes a report as an app menu, adds and removes a
 * dynamic form control, and takes the report offline, on the publish.json data. publishOperation
 * builds the operation that the publish dialog would send, and doingPublish runs it against a
 * recording view. The menu goes into the developer's extension of the chosen app, which is made if
 * it is missing. The tests check the publish menu rows, the app's menus from AppStore and the
 * dynamic form control rows. The save check on a form number and name is tested separately.
 */
package kd.hr.hrptmc.business.publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.exception.KDBizException;
import kd.bos.form.RecordingFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.devportal.AppStore;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.example.HostRun;

public class HRReportPublishMenuServiceTest {

    /**
     * Reads the rows that link a report to its published menus and their app.
     */
    private final HRBaseServiceHelper menuHelper = new HRBaseServiceHelper("hrptmc_publishmenu");

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/publish.json");
    }

    /**
     * The options stand for the choices in the publish dialog; only the report, the number, the
     * level and the parent menu vary between calls.
     */
    private static AbstractOperate publishOperation(long reportId, String number, String level, String menuId) {
        Map<String, Object> chosen = new HashMap<>();
        chosen.put("level", level);
        chosen.put("menuid", menuId);
        chosen.put("cloudid", "0PEIU203SX4Y");
        chosen.put("appid", "2VKJ94YEM7AU");
        chosen.put("name", "Staff report");
        chosen.put("number", number);
        chosen.put("rptManageId", String.valueOf(reportId));
        return new AbstractOperate("publish", HRReportPublishMenuService.createPublishOperateOption(chosen));
    }

    /**
     * Finds a menu of the app by id, or returns null when there is none.
     */
    private static AppMenuElement menu(String appId, String menuId) {
        for (AppMenuElement menu : AppStore.load(appId).getAppMenus()) {
            if (menu.getId().equals(menuId)) {
                return menu;
            }
        }
        return null;
    }

    /** The report page's publish after the menu chooser, its dynamic form control, then offline. */
    @Test
    public void publishAsMenuThenTakeOffline() {
        // A null result from the save check means no error message.
        assertNull(new HRReportPublishMenuService("w8_rpt_staff", "Staff report").checkBeforeSave(9901L));
        RecordingFormView view = new RecordingFormView();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        assertTrue(HRReportPublishMenuService.doingPublish(view, args, publishOperation(9901L, "w8_rpt_staff", "appnode", null)));
        assertFalse(args.isCancel());

        // the menu goes into the developer's extension of the chosen app, opening the new form
        DynamicObject menuRow = menuHelper.queryOne("menu,menuapp", new QFilter("reportmanage", "=", 9901L));
        assertEquals("W8EXTAPP0001", menuRow.getString("menuapp"));
        AppMenuElement menu = menu("W8EXTAPP0001", menuRow.getString("menu"));
        assertEquals("w8_rpt_staff", menu.getFormNumber());
        assertEquals(GenMetaDataHelper.getMetaIdByNumber("w8_rpt_staff"), menu.getFormId());
        assertEquals("W8EXTAPP0001", menu.getParentId());
        assertTrue(HRReportPublishMenuService.checkIsPublish(9901L));
        // Right after the first publish, getPublishStatus returns true and then false.
        assertArrayEquals(new Boolean[] {true, false}, HRReportPublishMenuService.getPublishStatus(9901L));

        // base-data row fields (type 1) become the controlled properties, with their entity
        HRReportPublishMenuService.addDynamicFormControl(9901L);
        DynamicObject control = new HRBaseServiceHelper("hrcs_dynaformctrl")
                .loadDynamicObject(new QFilter("entitytype", "=", "w8_rpt_staff"));
        Map<String, String> props = new HashMap<>();
        for (DynamicObject entry : control.getDynamicObjectCollection("entryentity")) {
            DynamicObject type = entry.getDynamicObject("bdtype");
            // Keyed by property, with the property name and the base-data entity id, or "null"
            // when no type is set.
            props.put(entry.getString("propkey"), entry.getString("propname") + "/" + (type == null ? null : type.getString("id")));
        }
        // Only the department field qualifies, so the control has one entry, typed w8_dept.
        assertEquals("{w8_emp.dept=Department/w8_dept}", props.toString());
        HRReportPublishMenuService.removeDynamicFormControl(9901L);
        assertFalse(new HRBaseServiceHelper("hrcs_dynaformctrl").isExists(new QFilter("entitytype", "=", "w8_rpt_staff")));

        // published again under the first menu: the metadata is edited, a second menu row is kept
        assertTrue(HRReportPublishMenuService.doingPublish(view, args,
                publishOperation(9901L, "w8_rpt_staff", "firmenunode", menuRow.getString("menu"))));
        assertFalse(args.isCancel());
        // Publishing again adds a menu row and a menu, and both menus open the same form id.
        assertEquals(2, menuHelper.query("menu", new QFilter("reportmanage", "=", 9901L).toArray()).length);
        assertEquals(2, AppStore.load("W8EXTAPP0001").getAppMenus().size());
        for (DynamicObject row : menuHelper.query("menu", new QFilter("reportmanage", "=", 9901L).toArray())) {
            assertEquals(menu.getFormId(), menu("W8EXTAPP0001", row.getString("menu")).getFormId());
        }

        // Going offline removes both menus and both rows, so a second offline call must throw.
        assertTrue(HRReportPublishMenuService.doingOffline(9901L));
        assertEquals(0, AppStore.load("W8EXTAPP0001").getAppMenus().size());
        assertFalse(menuHelper.isExists(new QFilter("reportmanage", "=", 9901L)));
        assertFalse(HRReportPublishMenuService.checkIsPublish(9901L));
        try {
            HRReportPublishMenuService.doingOffline(9901L);
            fail();
        } catch (KDBizException expected) {
            // not published any more
        }
    }

    /** Without an extension app of the developer one is made; a wrong level publishes nothing. */
    @Test
    public void publishCreatesTheExtensionAppAndChecksTheLevel() {
        // With the extension app deleted, publishing has to create it again.
        DataStore.delete("bos_devportal_bizapp", new Object[] {"W8EXTAPP0001"});
        RecordingFormView view = new RecordingFormView();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();
        // The "nolevel" level still returns true but cancels the operation, and the report's
        // publishstatus is "B".
        assertTrue(HRReportPublishMenuService.doingPublish(view, args, publishOperation(9902L, "w8_rpt_other", "nolevel", null)));
        assertTrue(args.isCancel());
        assertEquals("B", new HRBaseServiceHelper("hrptmc_reportmanage").loadSingle(9902L).getString("publishstatus"));
        DynamicObject ext = new HRBaseServiceHelper("bos_devportal_bizapp")
                .queryOne("id,isv,inheritpath,parentid", new QFilter("parentid", "=", "2VKJ94YEM7AU"));
        assertNotNull(ext);
        assertEquals("isv", ext.getString("isv"));
        assertEquals("2VKJ94YEM7AU", ext.getString("inheritpath"));

        Map<String, Object> chosen = new HashMap<>();
        chosen.put("level", "appnode");
        chosen.put("appid", "2VKJ94YEM7AU");
        chosen.put("formId", "F1");
        // Publishing with the dialog map directly reports success and returns the extension app's
        // id, not the chosen app's id.
        Map<String, Object> result = new HRReportPublishMenuService("w8_rpt_other", "Other").publish(chosen);
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(ext.getString("id"), result.get("appId"));
    }

    @Test
    public void checkBeforeSave() {
        // A number with upper-case letters and a space gets an error message, and so does a blank
        // name.
        assertNotNull(new HRReportPublishMenuService("W8 bad", "x").checkBeforeSave(9901L));
        assertNotNull(new HRReportPublishMenuService("w8_ok", " ").checkBeforeSave(9901L));
        // an unsaved report may not take the number of existing metadata
        assertNotNull(new HRReportPublishMenuService("hrptmc_reportmanage", "x").checkBeforeSave(1L));
        // For report 9901 the same number passes the check.
        assertNull(new HRReportPublishMenuService("hrptmc_reportmanage", "x").checkBeforeSave(9901L));
    }
}
