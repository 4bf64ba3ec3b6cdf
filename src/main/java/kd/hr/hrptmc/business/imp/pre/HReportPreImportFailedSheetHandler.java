/*
 * Writes the rows that failed import into a streaming Excel workbook, with one output sheet per
 * source sheet and the row's error reason in column 0 ahead of its data. handleRow receives each
 * parsed row, creates the workbook and sheet on first use, and passes the row to handleWorkSheet.
 * That method writes either the header label or the logged errors, then copies each data cell into
 * the column given by countIndex. The error text comes from the ImportLogger in importLoggerMap
 * keyed by the entity name in the sheet name and is looked up by source row number. Once the last
 * sheet ends, handleErrorFile uploads the workbook, stores its URL on importLogger and clears the
 * handler's state.
 */
package kd.hr.hrptmc.business.imp.pre;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

public class HReportPreImportFailedSheetHandler extends SheetHandler {

    private static final Log LOG = LogFactory.getLog(HReportPreImportFailedSheetHandler.class);

    private static final String COLOR = "color";

    protected SXSSFWorkbook book;
    /**
     * Cache of created cell styles keyed by the string built in getCellStyle, so rows with the
     * same look share one workbook style instead of creating a new one per cell.
     */
    protected Map<String, CellStyle> styles = Maps.newHashMapWithExpectedSize(16);
    protected ImportLogger importLogger;
    protected FileService service;
    protected ImportContext ctx;

    protected ParsedRow currentRow;

    private final Map<String, SXSSFSheet> sheets = Maps.newHashMapWithExpectedSize(16);

    /**
     * Output row index within the current sheet. Rows are written one after another, so skipped
     * source rows leave no gaps.
     */
    protected int cursorRow;

    /**
     * While false, countIndex moves each data column one to the right so that column 0 is free for
     * the error reason.
     */
    private boolean hasErrorCol;

    /**
     * 错误数据行数量.
     */
    protected final int ERR_ROW_COUNT = 5000;

    private final Map<String, ImportLogger> importLoggerMap;

    public HReportPreImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service,
                                              Map<String, ImportLogger> importLoggerMap) {
        this.setInterrupt(false);
        this.ctx = ctx;
        this.service = service;
        this.importLogger = importLogger;
        // Orders the deleted-row entries ascending by their first element.
        importLogger.getDelRows().sort(Comparator.comparingInt(obj -> obj[0]));
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        //sheets创建后再赋值.
        if (sheet == null) {
            if (book == null) {
                // SXSSF keeps only the last 1000 rows in memory and flushes older ones to
                // compressed temp files, which keeps large error files from filling the heap.
                book = new SXSSFWorkbook(1000);
                book.setCompressTempFiles(true);
            }
            sheet = book.createSheet(row.getSheetName());
            // Width is in 1/256ths of a character, so 10000 is about 39 characters for the
            // error-reason column.
            sheet.setColumnWidth(0, 10000);
            sheets.put(row.getSheetName(), sheet);
            //第几个sheet需要重置行号为0.
            cursorRow = 0;
        }
        this.currentRow = row;
        int currRowNum = row.getRowNum();

        handleWorkSheet(sheet, currRowNum);
    }

    protected void handleWorkSheet(SXSSFSheet sheet, int currRowNum) {
        // Source row 1 is the header row, so it gets the column label; every other row gets its
        // logged errors.
        if (currRowNum == 1) {
            //第一行写入错误原因.
            SXSSFRow nameRow = this.getRow(sheet, currRowNum);
            SXSSFCell cell = nameRow.createCell(0);
            cell.setCellValue(ResManager.loadKDString("错误原因", "HReportImportFailedSheetHandler_0",
                    "hrmp-hrptmc-business"));
        } else {
            getLogStr(sheet, currRowNum);
        }

        // Runs after column 0 has been filled, and getRow reuses that same output row so the error
        // cell is kept.
        for (Map.Entry<Integer, String> entry : this.currentRow.getData().entrySet()) {
            this.putSXSSFSheet(sheet, cursorRow, entry);
        }
        cursorRow++;
    }

    protected void putSXSSFSheet(SXSSFSheet sheet, int currRowNum, Map.Entry<Integer, String> entry) {
        // Per-column style JSON from the parsed row; its "fmt" entry decides whether the value is
        // written as a number.
        JSONObject styleObj = (JSONObject) this.currentRow.getStyles().get(entry.getKey());
        //Index从0开始且有错误列.
        int cellIndex = countIndex(entry.getKey());
        SXSSFCell sxssfCell = this.getRow(sheet, currRowNum).createCell(cellIndex);
        CellStyle customCellStyle = this.getCellStyle(styleObj);
        if (customCellStyle != null) {
            sxssfCell.setCellStyle(customCellStyle);
        }
        // With a format present, a value such as "12.50" is stored as the double 12.5 so Excel
        // applies the format. Text that does not parse as a number is kept as a string.
        String fmt = styleObj.getString("fmt");
        if (StringUtils.isNotBlank(fmt)) {
            try {
                sxssfCell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
            } catch (NumberFormatException e) {
                sxssfCell.setCellValue(entry.getValue());
            }
        } else {
            sxssfCell.setCellValue(entry.getValue());
        }
    }

    /**
     * 获取导入并校验失败的日志信息.
     *
     * @param sheet      工作表
     * @param currRowNum 当前行号
     * @return true - 存在错误日志; false - 不存在错误日志
     */
    protected boolean getLogStr(SXSSFSheet sheet, int currRowNum) {
        String sheetName = sheet.getSheetName();
        // Uses the part after the first '#', trimmed; for "a # b" this gives "b". Without '#',
        // indexOf returns -1, so the whole name is used.
        String entityName = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        ImportLogger logger = importLoggerMap.get(entityName);
        if (logger == null) {
            return false;
        }
        // The log cache is keyed by the source row number, not by the output row.
        List<ImportLogger.ImportLog> logs = (List<ImportLogger.ImportLog>) logger.getLogCache().get(currRowNum);
        if (logs == null) {
            return false;
        }
        if (!logs.isEmpty()) {
            String mergeLogStr;
            // Only the first 5000 rows get their detailed messages; later rows get one generic
            // localized message.
            if (currRowNum <= ERR_ROW_COUNT) {
                StringBuilder sb = new StringBuilder();
                for (ImportLogger.ImportLog importLog : logs) {
                    sb.append(importLog).append(System.lineSeparator());
                    // Caps the text at 4000 characters. A 4050-character buffer has characters
                    // 3997–3999 replaced by "..." and is cut to exactly 4000.
                    if (sb.length() > 4000) {
                        sb.replace(3997, 4000, "...").setLength(4000);
                        break;
                    }
                }
                mergeLogStr = sb.toString();
            } else {
                mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据。", "HReportImportFailedSheetHandler_1",
                        "hrmp-hrptmc-business");
            }
            // Written at cursorRow so the error sits on the same output row as the data copied
            // after it.
            SXSSFCell cell = this.getRow(sheet, cursorRow).createCell(0);
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            cell.setCellStyle(getCellStyle(styleObj));
            cell.setCellValue(mergeLogStr);
            return true;
        }
        return false;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        this.setInterrupt(false);
        Set<String> sheetNames = this.getSheetNames();
        // The file is built only when no sheet other than the current one is still listed, so a
        // workbook with several sheets is uploaded once, after the last one.
        sheetNames.remove(this.getSheetName());
        if (!sheetNames.isEmpty()) {
            return;
        }
        this.handleErrorFile();
    }

    protected void handleErrorFile() {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Serializes the whole workbook, including rows already flushed to temp files, into
            // memory.
            book.write(os);
            byte[] data = os.toByteArray();
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

            LocalDate now = LocalDate.now();
            // Appends month and day as two digits each; March 7 gives "_0307.xlsx".
            String name = ctx.getListName() + "_" +
                    String.format(Locale.ROOT, "%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";

            // Puts the name into the localized template, then removes every character listed in
            // the class, including spaces and newlines, from the result.
            String fileName = String.format(Locale.ROOT, ResManager.loadKDString("导入失败_%s。",
                    "HReportImportFailedSheetHandler_2", "hrmp-hrptmc-business"), name)
                    .replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c \u3001\uff1f]", "");

            String url = tempFile.saveAsUrl(fileName, data, data.length);

            RequestContext rc = RequestContext.getOrCreate();
            // Adding a random UUID to the form id keeps repeated exports in the same app from
            // sharing a storage path.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), ctx.getAppId(),
                    ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
            // Re-reads the bytes from the temp cache and uploads them; the returned storage path
            // is stored as a full attachment URL on the logger.
            url = service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
            importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
        } catch (Exception exp) {
            // Keeps the message of an existing KDBizException; any other exception gets a generic
            // localized message instead.
            throw new KDBizException(exp, new ErrorCode("", exp instanceof KDBizException ? exp.getMessage()
                    : ResManager.loadKDString("错误数据文件生成失败，请查日志分析。", "HReportImportFailedSheetHandler_3",
                    "hrmp-hrptmc-business")));
        } finally {
            try {
                if (book != null) {
                    book.close();
                }
            } catch (IOException e) {
                LOG.error(e);
            }
            // Clears all state after every attempt, whether it succeeded or failed, so this
            // instance cannot write another file.
            ctx = null;
            sheets.clear();
            book = null;
            importLogger = null;
        }
    }

    protected SXSSFRow getRow(SXSSFSheet sheet, int intdexRow) {
        // Reuses an existing row because createRow on the same index would replace it and drop
        // cells already written.
        SXSSFRow row = sheet.getRow(intdexRow);
        if (row == null) {
            row = sheet.createRow(intdexRow);
        }
        return row;
    }

    protected CellStyle getCellStyle(JSONObject style) {
        // "@" is Excel's text format, used when the style gives no "fmt".
        String defaultFmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short backGround = style.getShort("bg");
        Short titleColor = style.getShort(COLOR);

        //样式key.
        String styleStr = String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", defaultFmt, backGround, titleColor, align);
        // A null Short is formatted as "null" in the key, so "no color" and a set color get
        // different cached styles.
        CellStyle customCellStyle = styles.get(styleStr);
        if (customCellStyle == null) {
            customCellStyle = getCellStyle(defaultFmt, backGround, titleColor, styleStr, styles, book);
        }
        return customCellStyle;
    }

    /**
     * With hasErrorCol false, data key 0 goes to column 1 and key 3 goes to column 4.
     */
    protected int countIndex(int index) {
        if (hasErrorCol) {
            return index;
        }
        return ++index;
    }

    public static CellStyle getCellStyle(String fmt, Short bg, Short color, String styleStr,
                                         Map<String, CellStyle> styles, SXSSFWorkbook book) {
        CellStyle cellStyle;
        // Registers the style in the cache before setting it up, so later cells with the same key
        // get this fully configured style.
        styles.put(styleStr, cellStyle = book.createCellStyle());
        cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));
        if (bg != null) {
            cellStyle.setFillForegroundColor(bg);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (color != null) {
            Font font = book.createFont();
            font.setColor(color);
            cellStyle.setFont(font);
        }
        return cellStyle;
    }
}
