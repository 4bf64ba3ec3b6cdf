// Stand-in for the host platform's Excel import reader (kd.bos.impt): reads a workbook with POI.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads every sheet of a workbook (.xlsx, or .xls) in order and hands each non-empty row to the
 * handler, then calls its endDocument; stops after a sheet when the handler sets interrupt. An
 * exception thrown by the handler is rethrown wrapped, with the handler's exception as its cause.
 * The stream is read to its end and closed.
 */
public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) throws IOException {
        try (InputStream input = in; Workbook workbook = WorkbookFactory.create(input)) {
            Set<String> names = new LinkedHashSet<>();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                names.add(workbook.getSheetName(i));
            }
            handler.startWorkbook(names);
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                String sheetName = sheet.getSheetName();
                handler.startSheet(sheetName);
                for (Row row : sheet) {
                    SheetHandler.ParsedRow parsedRow = parseRow(workbook, sheetName, row);
                    if (parsedRow.isEmpty()) {
                        continue;
                    }
                    try {
                        handler.handleRow(parsedRow);
                    } catch (RuntimeException e) {
                        throw new IllegalStateException("reading sheet " + sheetName + " row " + row.getRowNum() + " failed", e);
                    }
                }
                try {
                    handler.endDocument();
                } catch (Exception e) {
                    throw new IllegalStateException("ending sheet " + sheetName + " failed", e);
                }
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
    }

    private SheetHandler.ParsedRow parseRow(Workbook workbook, String sheetName, Row row) {
        SheetHandler.ParsedRow parsedRow = new SheetHandler.ParsedRow(sheetName, row.getRowNum());
        for (Cell cell : row) {
            String text = cellText(cell);
            if (text == null || text.isEmpty()) {
                continue;
            }
            int column = cell.getColumnIndex();
            parsedRow.getData().put(column, text);
            parsedRow.getStyles().put(column, cellStyle(workbook, cell));
        }
        return parsedRow;
    }

    private static String cellText(Cell cell) {
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getRichStringCellValue().getString();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    Date date = cell.getDateCellValue();
                    double value = cell.getNumericCellValue();
                    String pattern = value == Math.floor(value) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                    return new SimpleDateFormat(pattern).format(date);
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                return null;
        }
    }

    private static JSONObject cellStyle(Workbook workbook, Cell cell) {
        JSONObject style = new JSONObject();
        CellStyle cellStyle = cell.getCellStyle();
        if (cellStyle == null) {
            return style;
        }
        String format = cellStyle.getDataFormatString();
        if (format != null && !format.isEmpty() && !"General".equalsIgnoreCase(format) && !"@".equals(format)) {
            style.put("fmt", format);
        }
        if (cellStyle.getFillPattern() == FillPatternType.SOLID_FOREGROUND) {
            style.put("bg", cellStyle.getFillForegroundColor());
        }
        Font font = workbook.getFontAt(cellStyle.getFontIndex());
        if (font != null && font.getColor() != Font.COLOR_NORMAL && font.getColor() != 0
                && font.getColor() != IndexedColors.BLACK.getIndex()) {
            style.put("color", font.getColor());
        }
        HorizontalAlignment alignment = cellStyle.getAlignment();
        if (alignment != null && alignment != HorizontalAlignment.GENERAL) {
            style.put("align", alignment.name().toLowerCase());
        }
        return style;
    }
}
