/*
 * Parses the uploaded workbook for a report import and feeds its data rows into the import
 * pipeline. Row 0 of each sheet is the header: its column-to-field map is kept in
 * sheetHeadEntityMap, and a fresh ImportLogger is registered for the sheet's entity, the text
 * after '#' in the sheet name. Row 1 is skipped, and each later row with no logged error becomes a
 * JSON object queued on the ImportContext's data queue for this url, with progress reported about
 * every 500 rows. endDocument records each sheet's row total and, after the last sheet, marks
 * parsing complete.
 */
package kd.hr.hrptmc.business.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.util.CollectionUtils;

public class HReportImportSheetHandler extends SheetHandler {

    private final ImportContext conf;
    private final String url;
    private final LinkedBlockingQueue<ImportBillData> dataQueue;
    /**
     * End index of the row at the last progress report; 0 means none has been sent yet for the
     * current sheet.
     */
    private int lastStartRowNum = 0;
    /**
     * Logger for the whole url; hasErrorLine checks it, not the per-entity loggers.
     */
    private final ImportLogger importLogger;
    private ParsedRow currentRow;
    private final Map<String, ImportLogger> importLoggerMap;
    /**
     * Header row per entity key, mapping column index to field number, used to name the values of
     * later rows.
     */
    public Map<String, Map<Integer, String>> sheetHeadEntityMap = Maps.newHashMapWithExpectedSize(16);

    public HReportImportSheetHandler(ImportContext conf, String path, final Map<String, ImportLogger> importLoggerMap) {
        this.conf = conf;
        this.url = path;
        this.dataQueue = this.conf.getDataQueue(this.url);
        this.importLogger = this.conf.getLogger(url);
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void handleRow(final ParsedRow row) {
        this.currentRow = row;
        int currRowNum = row.getRowNum();
        this.importLogger.setRowIndex(currRowNum);
        if (currRowNum == 0) {
            parseSheetHead(row);
            // Row numbers restart on each sheet, so progress counting restarts too.
            this.lastStartRowNum = 0;
            initImportLoggerMap(row);
        } else if (currRowNum > 1) {
            JSONObject rowEntity = new JSONObject();
            if (!hasErrorLine(row)) {
                JSONObject rowObj = new JSONObject();
                parseRowData(row, rowEntity);
                rowObj.put("data", rowEntity);
                // sheetNum carries the entity key, not a sheet index.
                rowObj.put("rownum", currRowNum);
                String sheetName = getSheetName();
                rowObj.put("sheetNum", sheetName.substring(sheetName.indexOf('#') + 1).trim());
                // The start index is the row number and the end index the next one.
                addBillData(new ImportBillData(rowObj, currRowNum, currRowNum + 1));
            }
        }
    }

    private void initImportLoggerMap(final ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        // Replaces any logger already registered under the same entity key, such as one from a
        // second sheet with the same text after '#'.
        importLoggerMap.put(entityNum, new ImportLogger());
    }

    private void parseSheetHead(final ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        this.sheetHeadEntityMap.put(entityNum, row.getData());
    }

    private void parseRowData(final ParsedRow row, final JSONObject rowEntity) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        handleRowDataForJson(row, rowEntity, this.sheetHeadEntityMap.get(entityNum));
    }

    /**
     * A header like "name.zh_CN" adds {"lan":"zh_CN","value":cell} to an array under "name", while
     * a plain header like "number" maps straight to the cell value; cells missing from the row
     * give null.
     */
    private void handleRowDataForJson(final ParsedRow row, final JSONObject rowEntity, final Map<Integer, String> headMap) {
        for (Map.Entry<Integer, String> headEntry : headMap.entrySet()) {
            Integer idx = headEntry.getKey();
            String num = headEntry.getValue();
            if (num.contains(".")) {
                String multiKey = num.substring(0, num.indexOf('.'));
                JSONArray multiLans = (JSONArray) rowEntity.getOrDefault(multiKey, new JSONArray());
                JSONObject lanObj = new JSONObject();
                lanObj.put("lan", num.substring(num.indexOf('.') + 1));
                lanObj.put("value", row.getData().get(idx));
                multiLans.add(lanObj);
                // The array is put back after each add, so a second language column for the same
                // key appends to the same array.
                rowEntity.put(multiKey, multiLans);
            } else {
                rowEntity.put(num, row.getData().get(idx));
            }
        }
    }


    @Override
    public void endDocument() {
        this.setInterrupt(false);
        Set<String> sheetNames = this.getSheetNames();
        String sheetName = getSheetName();
        sheetNames.remove(sheetName);
        String entityName = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        // 第一行为表头，减一行
        ImportLogger importLogger = importLoggerMap.get(entityName);
        // E.g. a last row number of 11 gives a total of 10; max clamps an empty sheet to 0.
        importLogger.setTotal(Math.max(this.currentRow.getRowNum() - 1, 0));
        // 所有sheet解析完成
        if (sheetNames.size() == 0) {
            // Interrupt is set only after the last sheet; for earlier sheets it was reset to false
            // above.
            this.setInterrupt(true);
            final int currRowNum = this.currentRow.getRowNum();
            this.conf.setResolveComplete(this.url);
            // Final progress is sent only if none was sent yet for this sheet or 500 or more rows
            // passed since the last report.
            if (this.lastStartRowNum == 0 || currRowNum - this.lastStartRowNum >= 500) {
                this.conf.feedbackProgress(0, this.conf.getLogger(this.url), null);
            }
        }
    }

    private boolean hasErrorLine(final ParsedRow row) {
        final Set<Integer> errorExcelLineSet = this.importLogger.getLogCache().keySet();
        return !CollectionUtils.isEmpty(errorExcelLineSet) && errorExcelLineSet.contains(row.getRowNum());
    }

    private void addBillData(final ImportBillData billData) {
        try {
            // Waits up to 30 minutes for room in the queue before failing.
            if (!this.dataQueue.offer(billData, 30L, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常。", "HReportImportSheetHandler_0", "hrmp-hrptmc-business"));
            }
        } catch (final Throwable e) {
            throw new KDBizException(ResManager.loadKDString("解析线程异常。", "HReportImportSheetHandler_1", "hrmp-hrptmc-business"));
        }
        // Reports on the first queued row, then once 500 or more rows have passed: with the last
        // report at 3, row 502 has end index 503, 503 - 3 = 500, so it reports and 503 becomes the
        // new mark.
        if (this.lastStartRowNum == 0 || billData.getEndIndex() - this.lastStartRowNum >= 500) {
            this.conf.feedbackProgress(0, this.conf.getLogger(this.url), null);
            this.lastStartRowNum = billData.getEndIndex();
        }
    }

}
