/*
 * Tests two steps of the extract query converter against the fixture in extract.json: adding an id
 * row for base-data fields before a summary, and mapping field metadata to physical column types.
 * Each test starts from a reset store reloaded from that fixture, so neither sees rows the other
 * wrote. The second test reads column types through RptMetaFieldTransferUtil, one factory-built
 * field content at a time, and ends with a control type that has no column type and must be
 * rejected.
 */
package kd.hr.hrptmc.business.datastore.metadata.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrptmc.business.datastore.metadata.model.RptEntityMetaFieldContent;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.example.HostRun;

public class RptDataExtractQueryConverterTest {

    /**
     * Resetting before loading keeps rows from an earlier test out of the store, so every test
     * sees only what extract.json defines.
     */
    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load("example/data/extract.json");
    }

    /**
     * Builds a base-data field that points at hrtest_dept; callers vary only the alias, so several
     * fields can share the one reference.
     */
    private static LatitudeField dept(String alias) {
        LatitudeField field = new LatitudeField();
        field.setFieldAlias(alias);
        field.setFieldComplexType(FieldComplexType.BASE_DATA);
        field.setBaseDataNumber("hrtest_dept");
        return field;
    }

    @Test
    public void baseDataIdIsAddedOncePerReference() {
        // Two fields of the same dept reference, name and number: the converter should add a
        // single id row for both, not one per field.
        List<ReportField> rows = new ArrayList<>(Arrays.asList(dept("hrtest_emp.dept.name"), dept("hrtest_emp.dept.number")));
        RptDataExtractQueryConverter.getInstance().addBaseDataIdBySummary(rows, new ReportCalculateInfo());
        // 2 given rows plus 1 added id row give 3; a fourth row would mean an id was added per
        // field.
        assertEquals(3, rows.size());
        // The added row is placed first in the list and its alias is the reference path with ".id"
        // in place of the last segment.
        assertEquals("hrtest_emp.dept.id", rows.get(0).getFieldAlias());
        assertEquals("long", rows.get(0).getFieldType());

        // a row that already holds the id gets none
        rows = new ArrayList<>(Arrays.asList(dept("hrtest_emp.dept.id"), dept("hrtest_emp.dept.name")));
        // The first row already has the ".id" alias, so the converter finds the reference covered
        // and the size stays at 2.
        RptDataExtractQueryConverter.getInstance().addBaseDataIdBySummary(rows, new ReportCalculateInfo());
        assertEquals(2, rows.size());
    }

    /**
     * Shortcut so each assertion below names only the field content it feeds to the type mapping.
     */
    private static ReportDataStoreType type(RptEntityMetaFieldContent content) {
        return RptMetaFieldTransferUtil.getFieldType(content);
    }

    @Test
    public void controlTypesMapToColumnTypes() {
        // One assertion per control type; every content is built with the same id, number, name
        // and path so only the factory method differs.
        assertEquals(ReportDataStoreType.NVARCHAR, type(RptEntityMetaFieldContent.getTextFieldContent("1", "f", "F", "ff", 0, "")));
        assertEquals(ReportDataStoreType.TEXT, type(RptEntityMetaFieldContent.getLargeTextFieldContent("1", "f", "F", "ff", "")));
        assertEquals(ReportDataStoreType.VARCHAR, type(RptEntityMetaFieldContent.getComboFieldContent("1", "f", "F", "ff", 10,
                Collections.emptyList())));
        assertEquals(ReportDataStoreType.INT, type(RptEntityMetaFieldContent.getTimeFieldContent("1", "f", "F", "ff")));
        assertEquals(ReportDataStoreType.DATETIME, type(RptEntityMetaFieldContent.getDateFieldContent("1", "f", "F", "ff")));
        assertEquals(ReportDataStoreType.CHAR, type(RptEntityMetaFieldContent.getCheckBoxFieldContent("1", "f", "F", "ff")));
        assertEquals(ReportDataStoreType.BIGINT, type(RptEntityMetaFieldContent.getLongFieldContent("1", "f", "F", "ff")));
        // base data ids follow the key type of the referenced entity
        assertEquals(ReportDataStoreType.BIGINT, type(RptEntityMetaFieldContent.getBaseDataFieldContent("1", "f", "F", "ffid",
                "hrtest_dept", "long", "")));
        // The same base-data field with a "string" key type maps to VARCHAR, where the "long" key
        // above gave BIGINT.
        assertEquals(ReportDataStoreType.VARCHAR, type(RptEntityMetaFieldContent.getBaseDataFieldContent("1", "f", "F", "ffid",
                "hrtest_dept", "string", "")));
        // A text content whose control type is then overwritten with DATE_RANGE, so the content is
        // otherwise valid and only the control type is unsupported.
        RptEntityMetaFieldContent range = RptEntityMetaFieldContent.getTextFieldContent("1", "f", "F", "ff", 0, "");
        range.setControlType(FieldControlType.DATE_RANGE.getValue());
        // fail only runs if type returns normally; the expected KDBizException skips it and the
        // test passes.
        try {
            type(range);
            fail("a date range has no column type");
        } catch (KDBizException expected) {
            // unsupported field type
        }
    }
}
