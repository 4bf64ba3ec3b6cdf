/*
 * Builds an xlsx workbook with one sheet per configured entity. genSheetAndTitle creates a sheet
 * with two header rows: field keys in row 0 and display titles in row 1. It also records each
 * column under a "sheet#field" key and stores the sheet's column count. genData then appends one
 * row per entity, placing each value through that key map, with multi-language text split into one
 * column per enabled language. writeFile stores the workbook in the temporary-file cache, returns
 * its URL and then disposes and closes the workbook. A sheet's titles must therefore be built
 * before its data, and writeFile must be the last call.
 */
package kd.hr.hrptmc.business.exp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.mvc.export.ExcelWriter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hrptmc.business.exp.util.ExpCommonUtil;
import kd.hr.hrptmc.common.model.exp.ExpEntityBo;
import kd.hr.hrptmc.common.util.GzipCompress;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * @description excel构造写入处理
 */
public class HReportConfExpWriter extends ExcelWriter {

    /**
     * 12-point font set only on the data style; the header style does not set a font.
     */
    private final Font originalFont;

    /**
     * Data style, built lazily on first use and shared by every cell of the workbook.
     */
    private XSSFCellStyle columnStyle;

    private XSSFCellStyle headColumnStyle;

    /**
     * 最大容量
     */
    private int excelCellMaxinum = 32767;

    /**
     * Resolves entity metadata so header titles can come from property display names.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * 存储列字段与列号的映射
     */
    private final Map<String, Integer> columnIdxMap = new HashMap<>(16);


    /**
     * 存储 sheet 名和最大列
     */
    private final Map<String, Integer> maxColumnMap = new HashMap<>(16);

    /**
     * 多语言分隔符
     */
    private static final char MULILANG_SPLIT = '.';

    /**
     * sheet页&列分隔符
     */
    private static final char SHEET_COLUMN_SPLIT = '#';

    public HReportConfExpWriter() {
        // 流式工作簿，-1 表示不自动将行刷出内存
        wb = new SXSSFWorkbook(-1);
        // Compresses any temporary files the streaming workbook writes.
        wb.setCompressTempFiles(true);
        // The font name comes from a localized resource, so it can differ per locale.
        originalFont = wb.createFont();
        originalFont.setFontHeightInPoints((short) 12);
        originalFont.setFontName(ResManager.loadKDString("宋体", "HReportConfExpWriter_0",
                "hrmp-hrptmc-business", new Object[0]));
    }

    /**
     * 写入数据
     * @param sheetName sheet名称
     * @param expEntityBo 单元对象
     */
    public void genData(String sheetName, ExpEntityBo expEntityBo) {
        SXSSFSheet sheet = wb.getSheet(sheetName);
        // Appends after the last row: on a fresh sheet with its two title rows, the first data row
        // is 2. The sheet must already exist from genSheetAndTitle.
        int curRowNum = sheet.getLastRowNum() + 1;
        // 涵盖所有数据的写入
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        Map<String, Object> data = expEntityBo.getDataRecursion();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            // For sheet "s1" and key "name", the lookup key is "s1#name".
            String field = sheetName + SHEET_COLUMN_SPLIT + key;
            // A locale value fills one column per enabled language, using the key "s1#name" plus
            // "." plus the language number.
            if (val instanceof OrmLocaleValue) {
                // i18n字段
                OrmLocaleValue localeValue = (OrmLocaleValue) val;
                for (EnabledLang enabledLang : enabledLangList) {
                    String mulField = field + MULILANG_SPLIT + enabledLang.getNumber();
                    Integer colIdx = columnIdxMap.get(mulField);
                    // Values whose key has no header column are dropped.
                    if (colIdx != null) {
                        Cell cell = addCellRegion(sheet, curRowNum, colIdx);
                        cell.setCellValue(localeValue.get(enabledLang.getNumber()));
                    }
                }
            } else if (val instanceof Map || val instanceof Collection) {
                // 处理Map|Collection集合类型的cell写入
                Integer colIdx = columnIdxMap.get(field);
                if (colIdx != null) {
                    Cell cell = addCellRegion(sheet, curRowNum, colIdx);
                    String jsonString = SerializationUtils.toJsonString(val);
                    // 32767 is Excel's per-cell text limit; longer text is gzip-compressed into a
                    // string, and the compressed length is not checked again.
                    if (jsonString.length() >= excelCellMaxinum) {
                        // 超出字符限制 使用GZIP压缩转成字符串
                        jsonString = GzipCompress.compressToString(jsonString);
                    }
                    cell.setCellValue(jsonString);
                }
            } else {
                Integer colIdx = columnIdxMap.get(field);
                if (colIdx != null) {
                    Cell cell = addCellRegion(sheet, curRowNum, colIdx);
                    // Null values are written as empty strings.
                    String cellVal = "";
                    if (val != null) {
                        cellVal = val.toString();
                    }
                    if (cellVal.length() >= excelCellMaxinum) {
                        // 超出字符限制 使用GZIP压缩转成字符串
                        cellVal = GzipCompress.compressToString(cellVal);
                    }
                    cell.setCellValue(cellVal);
                }
            }
        }

        // 填充空数据
        if (MapUtils.isNotEmpty(data)) {
            // Touches every column from 0 to the recorded count, so unfilled cells still get the
            // bordered data style; the sheet's count must already be recorded by genSheetAndTitle.
            Integer maxColumnIdx = this.maxColumnMap.get(sheetName);
            for (int i = 0; i < maxColumnIdx; i++) {
                addCellRegion(sheet, curRowNum, i);
            }
        }
    }

    /**
     * 处理单元格
     *
     * @param sheet    sheet
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @return Cell
     */
    private Cell addCellRegion(Sheet sheet, int rowIndex, int colIndex) {
        // Existing rows and cells are reused, so a repeated call on the same position only
        // re-applies the style.
        Row row = sheet.getRow(rowIndex);
        if (null == row) {
            // 如果为空，行对象在指定的行号下，则创建新行对象
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        // 如果该单元格的单元格不存在，则创建单元格对象
        if (null == cell) {
            cell = row.createCell(colIndex);
        }
        // The text-format ("@") style is built once per workbook, so values are kept as text rather
        // than parsed as numbers or dates.
        if (columnStyle == null) {
            columnStyle = (XSSFCellStyle) wb.createCellStyle();
            // 表格数据列的基本样式
            columnStyle.setDataFormat(wb.createDataFormat().getFormat("@"));// 文本
            setCommonStyle(columnStyle);
            columnStyle.setFont(originalFont);
            columnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            columnStyle.setAlignment(HorizontalAlignment.LEFT);
        }
        // Every cell gets the data style here; header callers override it afterwards.
        cell.setCellStyle(columnStyle);
        return cell;
    }

    /**
     * 构造sheet页和首行
     *
     * @param sheetName
     * @param expEntityConf
     */
    public void genSheetAndTitle(String sheetName, HReportConfExpEntityConf expEntityConf) {
        // POI rejects a sheet name already in the workbook, so each configuration needs its own
        // sheet name.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLangList = intService.getEnabledLang();
        String entityNumber = expEntityConf.getEntityNumber();
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        List<String> fieldList = expEntityConf.getFieldList();
        int idx = 0;
        for (String field : fieldList) {
            // Each configured field must exist in the entity metadata, since its property and
            // display name are used directly.
            DynamicProperty property = entityType.getProperty(field);
            LocaleString displayName = property.getDisplayName();
            String title = "";
            // With no display name, "id" gets a localized title and any other field gets a blank
            // one.
            if (displayName == null) {
                if (field.equals("id")) {
                    title = ResManager.loadKDString("内码", "HReportConfExpWriter_1",
                        "hrmp-hrptmc-business", new Object[0]);
                }
            } else {
                title = displayName.getLocaleValue();
            }
            // A multi-language field takes one column per enabled language, with a title of the
            // display name, ".", and the language name.
            if (property instanceof MuliLangTextProp) {
                // 多语言属性 多加几列
                for (EnabledLang enabledLang : enabledLangList) {
                    String mulField = field + MULILANG_SPLIT + enabledLang.getNumber();
                    String mulTitle = title + MULILANG_SPLIT + enabledLang.getName();
                    setTitleCell(sheet, idx, mulField, mulTitle);
                    idx++;
                }
            } else {
                // 单列
                setTitleCell(sheet, idx, field, title);
                idx++;
            }
        }

        // Each child configuration gets one column keyed by its entity number, placed after all
        // field columns.
        List<HReportConfExpEntityConf> one2OneConfList = expEntityConf.getOne2OneConfList();
        if (one2OneConfList != null) {
            for (HReportConfExpEntityConf one2OneConf : one2OneConfList) {
                setTitleCell(sheet, idx, one2OneConf.getEntityNumber(),
                        one2OneConf.getEntityDesc());
                idx++;
            }
        }
        List<HReportConfExpEntityConf> one2ManyConfList = expEntityConf.getOne2ManyConfList();
        if (one2ManyConfList != null) {
            for (HReportConfExpEntityConf one2ManyConf : one2ManyConfList) {
                setTitleCell(sheet, idx, one2ManyConf.getEntityNumber(),
                        one2ManyConf.getEntityDesc());
                idx++;
            }
        }
        // 记录最大列
        this.maxColumnMap.put(sheetName, idx);
    }

    /**
     * 设置首行
     *
     * @param sheet    sheet
     * @param colIdx   列号
     * @param fieldNum 字段编号
     * @param title    名称
     */
    private void setTitleCell(SXSSFSheet sheet, int colIdx, String fieldNum, String title) {
        // 设置列宽
        sheet.setColumnWidth(colIdx, 3840);
        // Row 0 holds the field key and row 1 the title; addCellRegion applies the data style
        // first, which the header style then replaces.
        Cell numberRowCell = addCellRegion(sheet, 0, colIdx);
        numberRowCell.setCellStyle(getHeadCellStyle());
        numberRowCell.setCellValue(fieldNum);
        Cell titleRowCell = addCellRegion(sheet, 1, colIdx);
        titleRowCell.setCellStyle(getHeadCellStyle());
        titleRowCell.setCellValue(title);
        // A repeated field key on the same sheet remaps to the later column.
        columnIdxMap.put(sheet.getSheetName() + SHEET_COLUMN_SPLIT + fieldNum, colIdx);
    }

    /**
     * 把workbook的内容写入输出流中并把该输出流数据进行输出
     *
     * @param formName
     * @return 临时下载文件路径
     * @throws IOException
     */
    public String writeFile(String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // The whole workbook is buffered in memory, then copied into an input stream for the
            // cache.
            wb.write(outStream);
            outStream.flush();
            // 把输出流的内容写到输入流中，tempCache会根据流和文件名产生一个url
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // Returns the URL the temp-file cache produces for the generated file name.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(ExpCommonUtil.getTempFilename(formName), inStream, 10000);

        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }

            // Runs even if saving fails, so the writer cannot be used again after this call.
            if (wb != null) {
                wb.dispose();
                wb.close();
            }
        }
    }

    /**
     * 指定标题样式
     *
     * @return CellStyle
     */
    private CellStyle getHeadCellStyle() {
        // The header style is built once and shared by all header cells.
        if (headColumnStyle != null) {
            return headColumnStyle;
        }
        headColumnStyle = (XSSFCellStyle) wb.createCellStyle();
        setCommonStyle(headColumnStyle);
        // 背景色
        headColumnStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    /**
     * 设置通用样式
     *
     * @param cellStyle 单元格样式
     */
    private void setCommonStyle(CellStyle cellStyle) {
        // Thin borders on all four sides, shared by the data and header styles.
        cellStyle.setBorderBottom(BorderStyle.THIN);// 下边框
        cellStyle.setBorderTop(BorderStyle.THIN);// 上边框
        cellStyle.setBorderLeft(BorderStyle.THIN);// 左边框
        cellStyle.setBorderRight(BorderStyle.THIN);// 右边框
    }
}
