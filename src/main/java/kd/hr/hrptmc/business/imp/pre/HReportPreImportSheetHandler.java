/*
 * Validates each sheet of an uploaded workbook before the real import, with row 0 as the header
 * and later rows as data. For the header, handleRow records it per entity, creates that entity's
 * ImportLogger in the shared importLoggerMap, then checks the columns against the configured
 * export heading. Data rows from row 2 on are checked for id, number and name. Rows of the sheet
 * whose entity number equals the import form id are appended to the caller's originNumberList for
 * later duplicate checks. endDocument sets each sheet's total and interrupts parsing once every
 * sheet name has been processed.
 */
package kd.hr.hrptmc.business.imp.pre;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.exp.HReportConfExpEntityConfHolder;
import kd.hr.hrptmc.common.constant.expimp.HREXPImpEnum;
import kd.hr.hrptmc.common.constant.expimp.HRExpImpConstants;
import kd.hr.hrptmc.common.util.HRImpDuplicateData;

public class HReportPreImportSheetHandler extends SheetHandler {

    /**
     * Header row of each sheet keyed by entity number, mapping column index to header text.
     */
    public Map<String, Map<Integer, String>> sheetHeadEntityMap = Maps.newHashMapWithExpectedSize(16);
    private final ImportContext conf;
    private final String url;
    private ParsedRow currentRow;
    private final ImportLogger importLogger;
    private Map<String, ImportLogger> importLoggerMap;
    /**
     * Column holding name.zh_CN, found while checking the header; it stays 0 (the id column) if no
     * such header exists, and is reused for every later data row.
     */
    private int nameHeadIndex = 0;
    /**
     * Caller-owned list that collects id, number and name of main-entity rows.
     */
    private List<HRImpDuplicateData> originNumberList;

    /**
     * ImportContext - 向导中的相关配置信息
     * HReportPreImportSheetHandler分析集合结构以及业务数据进行校验
     *
     * @param conf              - 导入向导上下文对象
     * @param path              - 文件url路径
     * @param importLoggerMap   - Excel对应的业务明细Logger
     * @param originNumberList   - 校验重复使用
     */
    public HReportPreImportSheetHandler(ImportContext conf, String path, Map<String, ImportLogger> importLoggerMap,
                                        List<HRImpDuplicateData> originNumberList) {
        super();
        this.conf = conf;
        this.url = path;
        this.importLoggerMap = importLoggerMap;
        this.originNumberList = originNumberList;
        // Logger of the whole file, used here only to track the current row index; per-entity
        // messages go to importLoggerMap.
        this.importLogger = this.conf.getLogger(this.url);
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void handleRow(ParsedRow row) {
        // currentRow keeps the last row seen so endDocument can derive the sheet's row count; row
        // 1 is neither header nor data and is skipped below.
        this.currentRow = row;
        // 每个Sheet标记一个行号
        int currRowNum = row.getRowNum();
        //单个sheet 记录行号
        this.importLogger.setRowIndex(currRowNum);
        // Sheet头部必定为第0行数据为属性值
        if (currRowNum == 0) {
            // Order matters: parseSheetHead rejects an empty entity number before any logger is
            // created, and initImportLoggerMap must run before checkSheetHead, which logs into
            // that map entry.
            parseSheetHead(row);
            initImportLoggerMap(row);
            // 校验表头信息
            checkSheetHead(row);
        } else if (currRowNum > 1) {
            // 解析行数据,解析成DynamicObject 业务校验
            parseRowData(row);
        }
    }

    /**
     * 检验上传文件首行内容
     *
     * @param row
     */
    private void checkSheetHead(ParsedRow row) {
        String msg = null;
        String sheetName = row.getSheetName();
        // Entity number is the text after the first '#' in the sheet name, trimmed, e.g. "abc#xyz
        // " gives "xyz"; without '#', indexOf is -1 and the whole name is used.
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        //  用row的getData获取对应的数据，列号 - 表头字段
        Map<Integer, String> headMap = row.getData();
        // 判断是否存在不合法字段，首字段不为id
        if (headMap.get(0) == null || !HRStringUtils.equalsIgnoreCase(
                HRExpImpConstants.sheet_hrptmc_analyseobject_head.get(0),
                headMap.get(0))) {
            // The first header cell must match the first configured analyse-object heading
            // ignoring case, otherwise the whole sheet is rejected with an exception rather than a
            // logged message.
            throw new KDBizException(
                    ResManager.loadKDString("Excel内容不合法。", "HReportPreImportSheetHandler_0", "hrmp-hrptmc-business"));
        } else {
            // 首字段为id时，校验表头内容实体字段是否缺乏
            msg = checkHeadKey(HReportConfExpEntityConfHolder.getExpSheetHead(HREXPImpEnum.getByNumber(entityNum)),
                    headMap);
            // Missing headings are only logged against the entity, so processing of the sheet goes
            // on.
            if (HRStringUtils.isNotEmpty(msg)) {
                importLoggerMap.get(entityNum).log(row.getRowNum(), msg);
            }
        }
    }

    /**
     * 校验表头内容并返回错误信息
     *
     * @param headKeys
     * @param headMap
     */
    private String checkHeadKey(List<String> headKeys, Map<Integer, String> headMap) {
        // msg is overwritten for each missing heading, so the returned text names the last heading
        // not found, or null when all are present.
        AtomicReference<String> msg = new AtomicReference<>();
        headKeys.stream().forEach(head -> {
            AtomicBoolean flag = new AtomicBoolean(false);
            flag.set(headMap.entrySet().stream().anyMatch(data -> {
                // A heading matches a column either exactly, ignoring case and surrounding spaces,
                // or by the part before the first dot, e.g. heading "name" matches column
                // "name.zh_CN".
                if (HRStringUtils.equalsIgnoreCase(head, data.getValue().trim())) {
                    return true;
                } else if (HRStringUtils.isNotEmpty(data.getValue()) && data.getValue().contains(".")) {
                    // 多语言字段如 name.zh_CN，取 "." 之前的部分比较
                    String headStr = data.getValue().trim().substring(0, data.getValue().trim().indexOf('.'));
                    if (HRStringUtils.equalsIgnoreCase(head, headStr)) {
                        return true;
                    }
                }
                return false;
            }));
            if (!flag.get()) {
                msg.set(String.format(
                        ResManager.loadKDString("缺少字段：“%s”。", "HReportPreImportSheetHandler_1", "hrmp-hrptmc-business"),
                        head));
            }
        });
        // 减少循环次数，在这里获取名称字段所在列数
        headMap.entrySet().stream().forEach(data -> {
            // Recorded here so parseRowData can read the Chinese name column without searching the
            // header again.
            if (HRStringUtils.equalsIgnoreCase("name.zh_CN", data.getValue())) {
                nameHeadIndex = data.getKey();
                return;
            }
        });
        return msg.get();
    }

    /**
     * 初始化importLoggerMap
     *
     * @param row
     */
    private void initImportLoggerMap(ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        // A fresh logger replaces any earlier one for the same entity.
        importLoggerMap.put(entityNum, new ImportLogger());
    }

    /**
     * 解析出Sheet中对应的实体
     *
     * @param row
     */
    private void parseSheetHead(ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        if (HRStringUtils.isEmpty(entityNum)) {
            throw new KDBizException(
                    ResManager.loadKDString("Sheet名称不合法。", "HReportPreImportSheetHandler_2", "hrmp-hrptmc-business"));
        }
        sheetHeadEntityMap.put(entityNum, row.getData());
    }

    /**
     * 解析数据行
     *
     * @param row
     */
    private void parseRowData(ParsedRow row) {
        String sheetName = row.getSheetName();
        String msg = null;
        // 默认为主业务实体
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        HRImpDuplicateData data = new HRImpDuplicateData();
        // 获取id，number，以及 name 的映射值
        String dataId = row.get(0);
        String dataNumber = row.get(1);
        // Columns 0 and 1 are taken as id and number by position; name comes from the column found
        // in checkHeadKey.
        String dataName = row.get(nameHeadIndex);
        if (HRStringUtils.isEmpty(dataId)) {
            msg = String.format(
                    ResManager.loadKDString("导入数据内码为空，不得导入", "HReportPreImportSheetHandler_3", "hrmp-hrptmc-business"),
                    dataNumber);
        }
        if (HRStringUtils.isEmpty(dataNumber)) {
            msg = String.format(
                    ResManager.loadKDString("导入数据编码为空，不得导入", "HReportPreImportSheetHandler_4", "hrmp-hrptmc-business"),
                    dataNumber);
        }
        if (HRStringUtils.isEmpty(dataName)) {
            msg = String.format(
                    ResManager.loadKDString("导入数据名称为空，不得导入", "HReportPreImportSheetHandler_5", "hrmp-hrptmc-business"),
                    dataNumber);
        }
        // Later checks overwrite msg, so when several fields are empty the name message wins over
        // number, which wins over id; any failure stops the row from being collected.
        if (HRStringUtils.isNotEmpty(msg)) {
            importLoggerMap.get(entityNum).log(row.getRowNum(), msg);
            return;
        }
        // Only rows of the sheet whose entity number equals the form being imported, ignoring
        // case, are added for duplicate checks; other sheets are validated only.
        if (HRStringUtils.equalsIgnoreCase(entityNum, conf.getBillFormId())) {
            data.setId(dataId);
            data.setNumber(dataNumber);
            // the import plug-in matches duplicates by distNumber
            data.setDistNumber(dataNumber);
            data.setName(dataName);
            originNumberList.add(data);
        }
    }

    @Override
    public void endDocument() {
        // 是否中断下一个sheet
        this.setInterrupt(false);
        // The handler's sheet-name set shrinks by one per finished sheet, so its size tells how
        // many sheets remain.
        Set<String> sheetNames = this.getSheetNames();
        String sheetName = this.getSheetName();
        sheetNames.remove(sheetName);

        // 搜集当前的模型实体的总行数
        String entityName = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        ImportLogger importLogger = importLoggerMap.get(entityName);
        // If no logger exists for this entity or no row was handled, parsing is interrupted at
        // once.
        if (importLogger != null && currentRow != null) {
            // 计算总行数
            importLogger.setTotal(Math.max(currentRow.getRowNum() - 1, 0));
            // Interrupting after the last remaining sheet ends the document walk.
            if (sheetNames.size() == 0) {
                this.setInterrupt(true);
            }
        } else {
            // 什么导入也没干，直接退出
            this.setInterrupt(true);
        }
    }
}
