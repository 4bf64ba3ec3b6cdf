/*
 * Builds the error workbook for a report import by copying each parsed row of every sheet into a
 * streaming POI workbook, with an extra first column that holds the red-styled error messages
 * logged for that row. handleRow creates the workbook on the first row and one output sheet per
 * source sheet. handleWorkSheet writes the error cell and then every data cell, shifted right by
 * countIndex, and cell styles are cached under a key built from their format, fill and colour.
 * When endDocument sees the last sheet finished, handleErrorFile writes the workbook, uploads it,
 * stores its download URL on the import logger and releases its state.
 */
package kd.hr.hrptmc.business.imp;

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

public class HReportImportFailedSheetHandler extends SheetHandler {
    private final static Log LOG = LogFactory.getLog(HReportImportFailedSheetHandler.class);
    private static final String COLOR = "color";
    /**
     * Created on the first handled row and shared by all output sheets; set back to null by
     * handleErrorFile.
     */
    protected SXSSFWorkbook book;
    /**
     * Style cache keyed by the string built in getCellStyle(JSONObject), so cells with equal
     * format and colours share one CellStyle instead of creating one per cell.
     */
    protected Map<String, CellStyle> styles = Maps.newHashMapWithExpectedSize(16);
    protected ImportLogger importLogger;
    protected FileService service;
    protected ImportContext ctx;
    /**
     * Set by handleRow before handleWorkSheet runs; putSXSSFSheet reads the row's data and
     * per-column styles from it.
     */
    protected SheetHandler.ParsedRow currentRow;
    private final Map<String, SXSSFSheet> sheets = Maps.newHashMapWithExpectedSize(16);
    /**
     * Output row index in the current sheet, reset to 0 when a new sheet is created and advanced
     * once per handled row, so output rows stay contiguous whatever the source row numbers are.
     */
    protected int cursorRow;
    private boolean hasErrorCol;
    /**
     * Rows numbered above this get a fixed generic message instead of their joined log entries.
     */
    protected final int ERR_ROW_COUNT = 5_000;

    /**
     * Per-entity loggers keyed by the text after '#' in the sheet name; getLogStr looks up each
     * row's errors here.
     */
    private final Map<String, ImportLogger> importLoggerMap;

    public HReportImportFailedSheetHandler(final ImportContext ctx, final ImportLogger importLogger, final FileService service, final Map<String, ImportLogger> importLoggerMap) {
        super();
        this.setInterrupt(false);
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.service = service;
        // Sorts the logger's deleted-row entries in place, ascending by their first int.
        importLogger.getDelRows().sort(Comparator.comparingInt(obj -> obj[0]));
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void handleRow(final ParsedRow row) {
        SXSSFSheet sheet = this.sheets.get(row.getSheetName());
        if (null == sheet) {
            if (this.book == null) {
                // Keeps at most 1000 rows in memory and flushes older ones to temporary files,
                // which the next line compresses.
                this.book = new SXSSFWorkbook(1000);
                this.book.setCompressTempFiles(true);
            }
            sheet = this.book.createSheet(row.getSheetName());
            // Widens column 0, which holds the error text.
            sheet.setColumnWidth(0, 10_000);
            this.sheets.put(row.getSheetName(), sheet);
            cursorRow = 0;
        }
        currentRow = row;
        final int currRowNum = row.getRowNum();
        handleWorkSheet(sheet, currRowNum);
    }

    /**
     * Row 1 gets the error-reason label in column 0, later rows get their logged errors there and
     * row 0 gets nothing; then every data cell of the row is written to cursorRow.
     */
    protected void handleWorkSheet(SXSSFSheet sheet, int currRowNum) {
        if (currRowNum == 1) {
            SXSSFRow nameRow = this.getRow(sheet, currRowNum);
            SXSSFCell cell = nameRow.createCell(0);
            cell.setCellValue(ResManager.loadKDString("错误原因", "HReportImportFailedSheetHandler_0", "hrmp-hrptmc-business"));
        } else if (currRowNum > 1) {
            // The return value is ignored; rows without logs leave column 0 empty.
            getLogStr(sheet, currRowNum);
        }
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            putSXSSFSheet(sheet, cursorRow, entry);
        }
        cursorRow++;
    }

    protected void putSXSSFSheet(SXSSFSheet sheet, int currRowNum, Map.Entry<Integer, String> entry) {
        JSONObject styleObj = (JSONObject) this.currentRow.getStyles().get(entry.getKey());
        // While hasErrorCol is false, countIndex moves source column 3 to column 4, after the error
        // column.
        int cellIndex = countIndex(entry.getKey());
        SXSSFCell sxssfCell = this.getRow(sheet, currRowNum).createCell(cellIndex);
        CellStyle customCellStyle = this.getCellStyle(styleObj);
        if (customCellStyle != null) {
            sxssfCell.setCellStyle(customCellStyle);
        }
        // A non-blank format makes the value numeric so the format applies, e.g. "12.50" is stored
        // as 12.5; text such as "abc" throws NumberFormatException and is kept as a string.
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
     * 将当前行的错误信息写入第一列
     *
     * @param sheet
     * @param currRowNum
     */
    protected boolean getLogStr(SXSSFSheet sheet, int currRowNum) {
        // 获取名字
        String sheetName = sheet.getSheetName();
        // The entity key is the trimmed text after the first '#', e.g. "Sheet1 # abc" gives "abc";
        // with no '#' indexOf returns -1, so the whole trimmed name is used.
        String entityName = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        final ImportLogger logger = this.importLoggerMap.get(entityName);
        if (logger == null) {
            return false;
        }
        // 获取错误行
        final List<ImportLogger.ImportLog> logs = logger.getLogCache().get(currRowNum);
        if (logs == null) {
            return false;
        }
        if (logs.isEmpty()) {
            return false;
        }
        String mergeLogStr;
        if (currRowNum <= ERR_ROW_COUNT) {
            final StringBuilder sb = new StringBuilder();
            for (final ImportLogger.ImportLog importLog : logs) {
                sb.append(importLog).append(System.lineSeparator());
                // Caps the text at 4000 characters: at 4120, say, the characters at 3997 to 3999
                // become "..." and the rest is cut, leaving exactly 4000 ending in the ellipsis,
                // and no further logs are appended.
                if (sb.length() > 4000) {
                    sb.replace(3997, 4000, "...").setLength(4000);
                    break;
                }
            }
            mergeLogStr = sb.toString();
        } else {
            mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据。", "HReportImportFailedSheetHandler_1", "hrmp-hrptmc-business");
        }
        // The message goes to the output row being built, which can differ from the source row
        // number used for the lookup.
        SXSSFCell cell = this.getRow(sheet, this.cursorRow).createCell(0);
        JSONObject styleObj = new JSONObject();
        // Only a font colour is set, so the cached key is "@_-_null_-_<red index>_-_null" and all
        // error cells share one style.
        styleObj.put(COLOR, IndexedColors.RED.getIndex());
        cell.setCellStyle(this.getCellStyle(styleObj));
        cell.setCellValue(mergeLogStr);
        return true;
    }

    /**
     * 所有sheet处理完成后生成错误文件
     *
     * @throws SAXException
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        this.setInterrupt(false);
        // getSheetNames holds the sheets not yet finished; once the current one is removed, an
        // empty set means this was the last sheet, so the file is built once.
        final Set<String> sheetNames = this.getSheetNames();
        sheetNames.remove(this.getSheetName());
        if (!sheetNames.isEmpty()) {
            return;
        }
        handleErrorFile();
    }

    /**
     * 生成文件
     */
    protected void handleErrorFile() {
        try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // The whole workbook is serialised into memory before upload.
            this.book.write(os);
            final byte[] data = os.toByteArray();
            final TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            final LocalDate now = LocalDate.now();
            // The date suffix is month and day, each zero-padded: on 5 March the name is the list
            // name plus "_0305.xlsx".
            final String name = ctx.getListName() + '_' + String.format(Locale.ROOT, "%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
            String fileName = String.format(Locale.ROOT, ResManager.loadKDString("导入失败_%s。",
                "HReportImportFailedSheetHandler_2", "hrmp-hrptmc-business"), name);
            // 去除特殊字符
            fileName = fileName.replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]", "");
            // The temp cache copy serves only as staging; its stream is read back below as the
            // upload source.
            String url = tempFile.saveAsUrl(fileName, data, data.length);
            final RequestContext rc = RequestContext.getOrCreate();
            final String path =
                FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), this.ctx.getAppId(), this.ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
            url = this.service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
            importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
        } catch (final Exception exp) {
            // A KDBizException keeps its own message; any other failure gets a generic localised
            // message, with the cause attached.
            throw new KDBizException(exp,
                new ErrorCode("",
                    exp instanceof KDBizException ? exp.getMessage() :
                        ResManager.loadKDString("错误数据文件生成失败，请查日志分析。",
                            "HReportImportFailedSheetHandler_3", "hrmp-hrptmc-business")));
        } finally {
            try {
                if (this.book != null) {
                    this.book.close();
                }
            } catch (IOException e) {
                LOG.error(e);
            }
            // These references are released whether or not the upload succeeded, so the handler
            // holds no workbook or context after the file step.
            this.ctx = null;
            this.sheets.clear();
            this.book = null;
            this.importLogger = null;
        }
    }

    /**
     * Returns the existing row at the index or creates it, so the error cell and the data cells of
     * one row land on the same SXSSFRow.
     */
    protected SXSSFRow getRow(SXSSFSheet sheet, int intdexRow) {
        SXSSFRow row = sheet.getRow(intdexRow);
        if (row == null) {
            row = sheet.createRow(intdexRow);
        }
        return row;
    }

    protected CellStyle getCellStyle(final JSONObject style) {
        final String defaultFmt = (String) style.getOrDefault("fmt", "@");
        final String align = style.getString("align");
        Short backGround = style.getShort("bg");

        Short titleColor = style.getShort(COLOR);
        // Key example: fmt "0.00", bg 13, no colour or alignment gives "0.00_-_13_-_null_-_null";
        // a missing fmt defaults to "@", Excel's text format.
        final String styleStr = String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", defaultFmt, backGround, titleColor, align);
        CellStyle customCellStyle = this.styles.get(styleStr);
        if (customCellStyle == null) {
            // On a cache miss the static overload creates the style and stores it under styleStr.
            customCellStyle = getCellStyle(defaultFmt, backGround, titleColor, styleStr, this.styles, this.book);
        }
        return customCellStyle;
    }


    /**
     * 计算准确的列序号
     *
     * @param index
     * @return
     */
    protected int countIndex(final int index) {
        if (this.hasErrorCol) {
            return index;
        }
        return index + 1;
    }

    /**
     * Registers the new style in the cache under styleStr before configuring it; a non-null bg
     * gives a solid fill and a non-null color gets its own new Font, so null values leave the
     * workbook defaults.
     */
    public static CellStyle getCellStyle(final String fmt, final Short bg, final Short color, final String styleStr,
                                         final Map<String, CellStyle> styles, final SXSSFWorkbook book) {
        CellStyle cellStyle;
        styles.put(styleStr, cellStyle = book.createCellStyle());
        cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));

        // 背景色
        if (bg != null) {
            cellStyle.setFillForegroundColor(bg);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // 字体色
        if (color != null) {
            // Create a new font and alter it.
            Font font = book.createFont();
            font.setColor(color);
            cellStyle.setFont(font);
        }
        return cellStyle;
    }
}
