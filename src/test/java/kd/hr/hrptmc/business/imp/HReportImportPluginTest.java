/*
 * Round-trips report configuration records through an exported workbook and the import plugin,
 * then checks the store. Each test loads the data file into a fresh store, exports with
 * HReportConfExpWriterTest, empties every entity except the organisation and department base data,
 * and runs the plugin through HostRun. Other tests change a record, a workbook cell or the
 * department rows first, then check how the import handles duplicates, bad sheets, unmatched base
 * data and formulas. The pre-import sheet handlers are also driven directly with ExcelReader,
 * sharing an ImportContext and a map of loggers keyed by entity.
 */
package kd.hr.hrptmc.business.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.exp.HReportConfExpWriterTest;
import kd.hr.hrptmc.business.imp.pre.HReportPreImportFailedSheetHandler;
import kd.hr.hrptmc.business.imp.pre.HReportPreImportSheetHandler;
import kd.hr.hrptmc.common.util.HRImpDuplicateData;
import kd.hr.hrptmc.example.HostRun;

public class HReportImportPluginTest {

    private static final String DATA = "example/data/expimp.json";
    private static final String PLUGIN = HReportImportPlugin.class.getName();
    /**
     * The "rows" object of the data file: entity name to a JSON array of rows. The tests use it to
     * reload base data and as the expected result.
     */
    private JSONObject dataRows;

    @Before
    public void setUp() throws Exception {
        // Resets the store before loading, so no rows or ids leak from one test into the next.
        DataStore.reset();
        HostRun.load(DATA);
        dataRows = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8)).getJSONObject("rows");
    }

    /** Exports the object and the report, then empties the store but for the base data. */
    private File exportAndEmpty() throws Exception {
        File book = HReportConfExpWriterTest.export();
        // Clears after exporting, so the import has to recreate every record from the workbook and
        // not find it already there.
        DataStore.clear();
        // Organisations and departments are reloaded because the imported records refer to them as
        // base data, and import matches them in the target.
        DataStore.loadRows("bos_org", dataRows.getJSONArray("bos_org"));
        DataStore.loadRows("w7_dept", dataRows.getJSONArray("w7_dept"));
        return book;
    }

    /**
     * Parses the whole dump of the entity and returns the first row whose id matches, or null when
     * none does. Ids are compared as text, so a JSON integer 1001 matches the long 1001L.
     */
    private static JSONObject storeRow(String entity, Object id) {
        for (Object row : JSON.parseArray(DataStore.dumpJson(entity))) {
            if (String.valueOf(((JSONObject) row).get("id")).equals(String.valueOf(id))) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    /** Each value of the data file is found again: texts as their zh_CN value, JSON texts by their keys. */
    private static void assertSame(String where, Object expected, Object actual) {
        // A string that starts with "{" is parsed on both sides and compared key by key, so a
        // different key order or spacing in the stored JSON text still passes.
        if (expected instanceof String && ((String) expected).startsWith("{")) {
            assertSame(where, JSON.parse((String) expected), JSON.parse(String.valueOf(actual)));
        } else if (expected instanceof JSONObject) {
            // Only keys of the expected object are checked, so extra keys in the stored row are
            // allowed.
            for (Map.Entry<String, Object> e : ((JSONObject) expected).entrySet()) {
                assertSame(where + "." + e.getKey(), e.getValue(), ((JSONObject) actual).get(e.getKey()));
            }
        } else if (expected instanceof JSONArray) {
            // Arrays must have the same size and are then compared element by element in order.
            assertEquals(where, ((JSONArray) expected).size(), ((JSONArray) actual).size());
            for (int i = 0; i < ((JSONArray) expected).size(); i++) {
                assertSame(where + "[" + i + "]", ((JSONArray) expected).get(i), ((JSONArray) actual).get(i));
            }
        } else {
            // A multilingual value comes back as an object, so its zh_CN text is compared; for
            // example, expected "Head count" matches {"zh_CN":"Head count"}.
            Object value = actual instanceof JSONObject ? ((JSONObject) actual).get("zh_CN") : actual;
            assertEquals(where, String.valueOf(expected), String.valueOf(value));
        }
    }

    @Test
    public void roundTripGivesTheSameRecords() throws Exception {
        File book = exportAndEmpty();
        // the target already holds another object and report
        DataStore.loadRows("hrptmc_analyseobject", "[{\"id\":9}]");
        DataStore.loadRows("hrptmc_reportmanage", "[{\"id\":9}]");
        Map<?, ?> result = (Map<?, ?>) HostRun.runImport(PLUGIN, book.getPath(), new JSONObject());
        assertEquals(0, result.get("failed"));
        // Deleting them afterwards lets the counts below compare only the imported rows with the
        // data file.
        DataStore.delete("hrptmc_analyseobject", new Object[]{9L});
        DataStore.delete("hrptmc_reportmanage", new Object[]{9L});
        for (String entity : dataRows.keySet()) {
            // Only the report entities are compared, since the base data was reloaded and not
            // imported.
            if (entity.startsWith("hrptmc_")) {
                assertEquals(entity, dataRows.getJSONArray(entity).size(), DataStore.count(entity));
                for (Object row : dataRows.getJSONArray(entity)) {
                    Object id = ((JSONObject) row).get("id");
                    assertSame(entity + "#" + id, row, storeRow(entity, id));
                }
            }
        }
    }

    @Test
    public void formulaComparingAFunctionOfAFieldImports() throws Exception {
        // The formula is saved before export, so the workbook carries it and the stored expression
        // must come back unchanged, character for character.
        String expr = "IF($dept.id$ != 802 or LEN($name$) = 4, 1, 0)";
        DynamicObject calField = new HRBaseServiceHelper("hrptmc_calculatefield").loadSingle(4301L);
        calField.set("expr", expr);
        calField.set("viewexpr", expr);
        new HRBaseServiceHelper("hrptmc_calculatefield").saveOne(calField);
        File book = exportAndEmpty();
        Map<?, ?> result = (Map<?, ?>) HostRun.runImport(PLUGIN, book.getPath(), new JSONObject());
        assertEquals(0, result.get("failed"));
        assertEquals(expr, storeRow("hrptmc_calculatefield", 4301L).getString("expr"));
    }

    private static JSONObject report() {
        return storeRow("hrptmc_reportmanage", 1001L);
    }

    /** The pre-import check over a workbook: the bill sheet's rows, the sheet loggers filled. */
    private static List<HRImpDuplicateData> preCheck(File book, ImportContext ctx, Map<String, ImportLogger> loggers) throws Exception {
        List<HRImpDuplicateData> rows = new ArrayList<>();
        // The handler adds each row that matches an existing record to rows and writes row errors
        // into loggers, keyed by entity, as the later test reads them.
        new ExcelReader().read(Files.newInputStream(book.toPath()), new HReportPreImportSheetHandler(ctx, "book", loggers, rows));
        return rows;
    }

    private static ImportContext context(Map<String, Object> option) {
        return new ImportContext("hrptmc", "hrptmc_reportmanage", 2L, option, new ArrayList<String>());
    }

    @Test
    public void duplicatesAreIgnoredOrCovered() throws Exception {
        File book = exportAndEmpty();
        HostRun.runImport(PLUGIN, book.getPath(), new JSONObject());
        // After the first import, report 1001 is overwritten with the name "Changed", so the same
        // workbook now meets an existing record.
        DataStore.loadRows("hrptmc_reportmanage", JSON.parseArray("[{\"id\":1001,\"number\":\"R1\",\"name\":\"Changed\",\"anobjid\":2001}]"));

        List<HRImpDuplicateData> duplicates = preCheck(book, context(new HashMap<String, Object>()), new HashMap<String, ImportLogger>());
        assertEquals(1, duplicates.size());
        // The duplicate holds the stored id 1001 and number R1, but the name "Head count" from the
        // workbook, not the stored "Changed".
        assertEquals("1001|R1|Head count|R1", duplicates.get(0).getId() + "|" + duplicates.get(0).getNumber() + "|"
                + duplicates.get(0).getName() + "|" + duplicates.get(0).getDistNumber());

        JSONObject ignore = new JSONObject();
        // Import type "1" ignores the listed duplicates, so the store keeps "Changed", as checked
        // below.
        ignore.put("importtype", "1");
        ignore.put("duplicateDataSet", JSON.toJSON(duplicates));
        Map<?, ?> ignored = (Map<?, ?>) HostRun.runImport(PLUGIN, book.getPath(), ignore);
        assertEquals("Changed", report().getJSONObject("name").getString("zh_CN"));
        // the ignored row goes to the error workbook with its reason
        ImportLogger fileLogger = (ImportLogger) ((Map<?, ?>) ignored.get("loggers")).values().iterator().next();
        try (Workbook errors = WorkbookFactory.create(new File(new java.net.URI(fileLogger.getErrFile())))) {
            // Row 2, cell 0 of the report sheet in the error workbook holds the reason text, which
            // ends with the number R1.
            assertEquals("忽略导入:R1。", errors.getSheet("2#hrptmc_reportmanage").getRow(2).getCell(0).getStringCellValue().trim());
        }

        JSONObject cover = new JSONObject();
        // Import type "0" covers the duplicate: the workbook name is written back and the count
        // stays at one report.
        cover.put("importtype", "0");
        cover.put("duplicateDataSet", JSON.toJSON(duplicates));
        HostRun.runImport(PLUGIN, book.getPath(), cover);
        assertEquals("Head count", report().getJSONObject("name").getString("zh_CN"));
        assertEquals(1, DataStore.count("hrptmc_reportmanage"));
    }

    private static void editReportSheet(File book, int row, int column, String value) throws Exception {
        try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(book.toPath()))) {
            Sheet sheet = workbook.getSheet("2#hrptmc_reportmanage");
            // the exported cells hold inline strings: replaced by new cells
            sheet.getRow(row).removeCell(sheet.getRow(row).getCell(column));
            if (value != null) {
                sheet.getRow(row).createCell(column).setCellValue(value);
            }
            // Writes the edited workbook over the same file, so the next read sees the change.
            try (OutputStream out = new FileOutputStream(book)) {
                workbook.write(out);
            }
        }
    }

    @Test
    public void preCheckRejectsBadWorkbooksAndWritesTheErrors() throws Exception {
        File book = exportAndEmpty();
        // Empties row 2, column 2 of the report sheet; the checks below expect the name-empty
        // message for that row.
        editReportSheet(book, 2, 2, null);
        Map<String, ImportLogger> loggers = new HashMap<>();
        ImportContext ctx = context(new HashMap<String, Object>());
        ctx.setListName("rpt");
        // The only report row fails, so no duplicate rows are returned and its error is logged
        // under row 2 for the entity.
        assertTrue(preCheck(book, ctx, loggers).isEmpty());
        assertEquals("[2]", loggers.get("hrptmc_reportmanage").getLogCache().keySet().toString());
        assertEquals("导入数据名称为空，不得导入", loggers.get("hrptmc_reportmanage").getLogCache().get(2).get(0).getMessage());

        ImportLogger fileLogger = ctx.getLogger("book");
        // The failed-sheet handler copies the logged rows with their messages into an error
        // workbook attached to the "book" logger.
        new ExcelReader().read(Files.newInputStream(book.toPath()), new HReportPreImportFailedSheetHandler(ctx, fileLogger,
                FileServiceFactory.getAttachmentFileService(), loggers));
        try (Workbook errors = WorkbookFactory.create(new File(new java.net.URI(fileLogger.getErrFile())))) {
            Sheet sheet = errors.getSheet("2#hrptmc_reportmanage");
            assertEquals("导入数据名称为空，不得导入", sheet.getRow(2).getCell(0).getStringCellValue().trim());
            // Three physical rows in all, with the failed row at index 2.
            assertEquals(3, sheet.getPhysicalNumberOfRows());
        }

        // Changing the header cell at row 0, column 0 from id makes the reader reject the whole
        // workbook. The handler's error comes wrapped in an IllegalStateException, so its message
        // is read from the cause.
        editReportSheet(book, 0, 0, "key");
        try {
            preCheck(book, context(new HashMap<String, Object>()), new HashMap<String, ImportLogger>());
            fail("a sheet whose first column is not id is refused");
        } catch (IllegalStateException e) {
            assertEquals("Excel内容不合法。", e.getCause().getMessage());
        }
    }

    /**
     * The import waits for HostRun to answer the base-data match, so the timeout stops the test if
     * no answer comes.
     */
    @Test(timeout = 60000)
    public void unmatchedBaseDataWaitsForTheAnswer() throws Exception {
        File book = exportAndEmpty();
        // the department was renamed in the target: number D01 matches, the name does not; the host's
        // page (HostRun) answers with the number match taken
        DataStore.loadRows("w7_dept", JSON.parseArray("[{\"id\":801,\"number\":\"D01\",\"name\":\"Sales dept\"}]"));
        HostRun.runImport(PLUGIN, book.getPath(), new JSONObject());
        // Both the filter's default value and the calculated field's expression must now refer to
        // id 801.
        assertEquals("801", storeRow("hrptmc_filter", 4201L).getString("bddefaultvalue"));
        assertTrue(storeRow("hrptmc_calculatefield", 4302L).getString("expr").startsWith("IF($dept.id$ = 801, $n1$ + $n2$"));
    }
}
