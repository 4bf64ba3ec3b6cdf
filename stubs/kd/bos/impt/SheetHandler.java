// Stand-in for the host platform's import sheet handler base (kd.bos.impt), written for this project's handlers.
package kd.bos.impt;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import org.xml.sax.SAXException;

/**
 * Receives the rows of a workbook from {@link ExcelReader}: {@link #handleRow(ParsedRow)} per row,
 * {@link #endDocument()} after each sheet. Setting interrupt during endDocument stops the reading of
 * the sheets after it.
 */
public abstract class SheetHandler {

    private boolean interrupt;
    private String sheetName;
    private Set<String> sheetNames = new LinkedHashSet<>();

    public abstract void handleRow(ParsedRow row);

    /**
     * Called when a sheet has been read.
     */
    public void endDocument() throws SAXException {
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * The name of the sheet being read.
     */
    public String getSheetName() {
        return sheetName;
    }

    /**
     * The names of all sheets of the workbook, one set for the whole reading; handlers may remove
     * names from it.
     */
    public Set<String> getSheetNames() {
        return sheetNames;
    }

    void startWorkbook(Set<String> names) {
        this.sheetNames = names;
    }

    void startSheet(String name) {
        this.sheetName = name;
    }

    /**
     * One row of a sheet: its number (from 0), the text of its non-empty cells by column index and
     * each such cell's style ("fmt" number format, "bg" fill colour, "color" font colour, "align").
     */
    public static class ParsedRow {

        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data = new TreeMap<>();
        private final Map<Integer, JSONObject> styles = new TreeMap<>();

        public ParsedRow(String sheetName, int rowNum) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        /**
         * The text of the cell at the column, or null.
         */
        public String get(int column) {
            return data.get(column);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }
}
