/*
 * Exports analysis object 2001, its query fields and report 1001 to an Excel file through HostRun,
 * then reads the workbook back with POI. Each entity lands on a sheet named "index#entity"; row 0
 * holds the field keys, row 1 the display titles and row 2 the data, so a value is found by the
 * index of its key. The test checks that an oversized text is gzip-compressed to fit a cell, that
 * references and nested entries are written as text or JSON, how many cell styles the workbook
 * uses, and that a missing one-to-one record becomes "{}".
 */
package kd.hr.hrptmc.business.exp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.DataStore;
import kd.hr.hrptmc.common.util.GzipCompress;
import kd.hr.hrptmc.example.HostRun;

public class HReportConfExpWriterTest {

    /**
     * Used both to load the store and to re-read the raw fixture JSON for the report row.
     */
    private static final String DATA = "example/data/expimp.json";

    @Before
    public void setUp() throws Exception {
        DataStore.reset();
        HostRun.load(DATA);
    }

    /** The analysis object 2001 (with its query fields) and the report 1001, as the export page writes them. */
    public static File export() throws Exception {
        File book = File.createTempFile("w7book", ".xlsx");
        book.deleteOnExit();
        // Each argument is "entity:id"; their order matches the order of the sheets, 0# to 2#.
        HostRun.runExport(book.getPath(), "hrptmc_analyseobject:2001", "hrptmc_anobjqueryfield:2001", "hrptmc_reportmanage:1001");
        return book;
    }

    /**
     * getLastCellNum is one past the last cell index, so the loop covers every cell; DataFormatter
     * gives the displayed text, and an empty string for a missing cell.
     */
    private static List<String> row(Sheet sheet, int index) {
        List<String> cells = new ArrayList<>();
        Row row = sheet.getRow(index);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            cells.add(new DataFormatter().formatCellValue(row.getCell(i)));
        }
        return cells;
    }

    @Test
    public void exportsTheObjectAndTheReport() throws Exception {
        // a drill setting too long for one Excel cell
        StringBuilder drill = new StringBuilder();
        // 4000 entries of "levelN;" make 70 + 720 + 8100 + 30000 = 38890 characters, more than the
        // 32767 that one Excel cell can hold.
        for (int i = 0; i < 4000; i++) {
            drill.append("level").append(i).append(';');
        }
        // The first report row of the raw fixture gets the long drill value and is loaded into the
        // store, so the export sees it in place of the fixture's value.
        JSONObject reportRow = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8))
                .getJSONObject("rows").getJSONArray("hrptmc_reportmanage").getJSONObject(0);
        reportRow.put("drillingdrl", drill.toString());
        DataStore.loadRows("hrptmc_reportmanage", Collections.singletonList(reportRow));
        try (Workbook book = WorkbookFactory.create(export())) {
            assertEquals("0#hrptmc_analyseobject,1#hrptmc_anobjqueryfield,2#hrptmc_reportmanage",
                    book.getSheetName(0) + "," + book.getSheetName(1) + "," + book.getSheetName(2));
            Sheet report = book.getSheet("2#hrptmc_reportmanage");
            List<String> keys = row(report, 0);
            // 28 keys in the header row of the report sheet, fields and subentity columns
            // together.
            assertEquals(28, keys.size());
            assertEquals("[id, number, name.zh_CN, name.en_US]", keys.subList(0, 4).toString());
            // Row 1 carries the display title, here with the locale's name in place of its code.
            assertEquals("name.中文 (中国)", row(report, 1).get(2));
            // Subentities take their own columns: the note at index 18 and the display schemes at
            // index 23.
            assertEquals("hrptmc_reportmark", keys.get(18));
            assertEquals("hrptmc_rptdispscm", keys.get(23));
            List<String> data = row(report, 2);
            assertEquals("1001", data.get(keys.indexOf("id")));
            // A base-data reference is written as its number and name joined by "ε".
            assertEquals("ORGεHead office", data.get(keys.indexOf("createorg")));
            String drillCell = data.get(keys.indexOf("drillingdrl"));
            // The cell holds the compressed form of the drill value; decompressing it must give
            // back all 38890 characters.
            assertEquals(drill.toString(), GzipCompress.decompressFromString(drillCell));
            // Compression is what brings the cell under Excel's 32767-character limit.
            assertEquals(true, drillCell.length() < 32767);
            // The data filter is a JSON cell; within its first condition, a base-data value uses
            // the same "ε" form as plain reference cells.
            JSONObject condition = JSON.parseObject(data.get(keys.indexOf("datafilter"))).getJSONArray("conditionList").getJSONObject(0);
            assertEquals("w7_emp#dept.id|D01εSales", condition.getString("param") + "|" + condition.getString("value"));
            JSONArray schemes = JSON.parseArray(data.get(keys.indexOf("hrptmc_rptdispscm")));
            // Nested entries are written as JSON arrays inside the parent's array, each keeping
            // its id.
            assertEquals(4811L, schemes.getJSONObject(0).getJSONArray("hrptmc_rptdispscmidx").getJSONObject(0).getLongValue("id"));
            JSONObject calField = JSON.parseArray(data.get(keys.indexOf("hrptmc_calculatefield"))).getJSONObject(0);
            assertEquals("IF($dept.id$ != \"D02εHR\", 1, 0)", calField.getString("expr"));
            // The second referenced-field entry keeps the id of the calculated field it refers to.
            assertEquals(4302L, calField.getJSONArray("reffieldentry").getJSONObject(1).getLongValue("refcalfield"));

            List<String> objectData = row(book.getSheet("0#hrptmc_analyseobject"), 2);
            // The analysis object's calculated field is read from its own sheet the same way: key
            // row for the index, data row for the value.
            JSONObject anObjCalField = JSON.parseArray(objectData.get(row(book.getSheet("0#hrptmc_analyseobject"), 0)
                    .indexOf("hrptmc_calculatefield"))).getJSONObject(0);
            StringBuilder expr = new StringBuilder("IF($dept.id$ = \"D01εSales\", $n1$");
            for (int i = 2; i <= 30; i++) {
                expr.append(" + $n").append(i).append('$');
            }
            assertEquals(expr.append(", 0)").toString(), anObjCalField.getString("expr"));
            // getLastRowNum is zero-based and rows 0 and 1 are headers, so last index minus 1
            // counts the data rows: two query fields.
            assertEquals(2, book.getSheet("1#hrptmc_anobjqueryfield").getLastRowNum() - 1);
            // one style for the data cells and one for the headers, besides the workbook's default
            assertEquals(3, book.getNumCellStyles());
        }
        // a report without a note: its one-to-one cell is an empty record
        DataStore.delete("hrptmc_reportmark", new Object[]{4901L});
        try (Workbook book = WorkbookFactory.create(export())) {
            assertEquals("{}", row(book.getSheet("2#hrptmc_reportmanage"), 2).get(18));
        }
    }
}
