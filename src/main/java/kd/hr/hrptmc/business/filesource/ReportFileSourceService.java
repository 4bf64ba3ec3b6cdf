/*
 * Manages the physical tables behind report file sources: it creates a table under a random unused
 * name, batch-inserts imported rows, records low-cardinality text columns as enum values, and
 * tears everything down again. One lazily created instance is shared. Callers pass a
 * ReportFileSourceImportInfo that createTable fills with the table name and handler, and
 * buildInsertData, insertData and saveEnums then read it. Teardown finds the table's metadata
 * record, then deletes that record, the linked analysis object, the virtual entity, the enum rows
 * and the table inside one new transaction. Three clear methods decide, from report and metadata
 * state, when a table is dropped.
 */
package kd.hr.hrptmc.business.filesource;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.datastore.physicaltable.FileSourceCreateTableHandlerCreator;
import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.model.AnObjFileSourceDataStoreTableBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreType;
import kd.hr.hrptmc.common.constant.filesource.ReportFileSourceConstants;

import org.apache.commons.lang.RandomStringUtils;

public class ReportFileSourceService implements ReportFileSourceConstants {

    /**
     * generateTableName appends 10 lowercase alphanumerics, so a name such as t_hrptmc_fs plus 10
     * characters is 21 characters long.
     */
    private static final String tableNamePrefix = "t_hrptmc_fs";
    /**
     * getFieldName builds column names from this prefix, for example index 3 gives "field3".
     */
    public static final String fieldNamePrefix = "field";
    private static final Log LOGGER = LogFactory.getLog(ReportFileSourceService.class);
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully constructed instance.
     */
    private static volatile ReportFileSourceService service = null;
    private final HRBaseServiceHelper enumHelper = new HRBaseServiceHelper("hrptmc_filesourceenum");

    private ReportFileSourceService() {

    }

    /**
     * The first unsynchronized check avoids locking once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static ReportFileSourceService getInstance() {
        if (service == null) {
            synchronized (ReportFileSourceService.class) {
                if (service == null) {
                    service = new ReportFileSourceService();
                }
            }
        }
        return service;
    }

    /**
     * Resolves the report id to its analysis object id, then to the table name. Returns null for a
     * null id or when no report is found.
     */
    public String getTableName(Long reportId) {
        if (reportId == null) {
            return null;
        }
        HRBaseServiceHelper reportManageHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = reportManageHelper.queryOriginalOne("anobjid", reportId);
        if (reportDy == null) {
            return null;
        }

        return FileSourceTableMsgService.getInstance().queryTableName(reportDy.getLong("anobjid"));
    }

    /**
     * Used when a report is saved. The table is dropped when it has no metadata record, or when
     * its record belongs to a different analysis object than the report's.
     */
    public void clearFileSourceDataForReportSave(String tableName, DynamicObject currentReportDy) {
        if (HRStringUtils.isEmpty(tableName)) {
            return;
        }

        DynamicObject tableMsg = FileSourceTableMsgService.getInstance().queryTableMsgDy(tableName);
        if (tableMsg == null) {
            dropTableAndClearData(tableName);
            return;
        }

        // Here the report's anobjid is a reference object, so its id is read through
        // getDynamicObject. In clearFileSourceDataForReport, the queried report holds anobjid as a
        // plain long.
        long anObjId = tableMsg.getDynamicObject("anobj").getLong("id");
        if (anObjId != currentReportDy.getDynamicObject("anobjid").getLong("id")) {
            dropTableAndClearData(tableName);
        }
    }

    /**
     * Looks the report up by number. The table is dropped if no such report exists, if the table
     * has no metadata record, or if the table belongs to another analysis object.
     */
    public void clearFileSourceDataForReport(String reportNum, String tableName) {
        if (HRStringUtils.isEmpty(tableName)) {
            return;
        }

        HRBaseServiceHelper reportHelper = new HRBaseServiceHelper("hrptmc_reportmanage");
        DynamicObject reportDy = reportHelper.queryOriginalOne("anobjid",
                new QFilter[]{
                        new QFilter("number", "=", reportNum)
                });
        if (reportDy == null) {
            dropTableAndClearData(tableName);
            return;
        }

        DynamicObject tableMsg = FileSourceTableMsgService.getInstance().queryTableMsgDy(tableName);
        if (tableMsg == null) {
            dropTableAndClearData(tableName);
            return;
        }

        long anObjId = tableMsg.getDynamicObject("anobj").getLong("id");
        if (anObjId != reportDy.getLong("anobjid")) {
            dropTableAndClearData(tableName);
        }
    }

    /**
     * Drops only for a new report whose option is not "ok". For example, isNewReport true with
     * option "cancel" drops the table, and option "ok" keeps it. An existing report never drops
     * here.
     */
    public void clearFileSourceDataForNewReport(String tableName, boolean isNewReport, String option) {
        if (HRStringUtils.isEmpty(tableName)) {
            return;
        }
        boolean clear = isNewReport && !HRStringUtils.equals(option, "ok");
        if (clear) {
            dropTableAndClearData(tableName);
        }
    }

    /**
     * Does nothing when no metadata record matches the table name.
     */
    public void dropTableAndClearData(String tableName) {
        DynamicObject tableMsgDy = FileSourceTableMsgService.getInstance().queryTableMsgDy(tableName);
        if (tableMsgDy != null) {
            dropTableAndClearData(tableMsgDy);
        }
    }

    /**
     * Same as the name-based overload, but finds the metadata record by analysis object id.
     * anObjId must not be null because it is unboxed.
     */
    public void dropTableAndClearData(Long anObjId) {
        DynamicObject tableMsgDy = FileSourceTableMsgService.getInstance().queryTableMsgDy(anObjId.longValue());
        if (tableMsgDy != null) {
            dropTableAndClearData(tableMsgDy);
        }
    }

    /**
     * Everything is read from the metadata record and the analysis object is loaded before the
     * transaction opens. The metadata record is then deleted first, before the object, entity,
     * enums and table.
     */
    private void dropTableAndClearData(DynamicObject tableMsgDy) {
        String tableName = tableMsgDy.getString("tablename");
        long anObjDyId = tableMsgDy.getDynamicObject("anobj").getLong("id");
        DynamicObject anObjDy = AnalyseObjectService.getInstance().loadAnObjDy(anObjDyId);
        DynamicObject virtualObjDy = tableMsgDy.getDynamicObject("virtualobj");
        // requiresNew runs the deletes in their own transaction, apart from the caller's. Any
        // exception is logged and the transaction marked for rollback, but nothing is rethrown, so
        // callers return normally even on failure.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                FileSourceTableMsgService.getInstance().deleteTableMsg(tableName);
                OperationServiceImpl opImpl = new OperationServiceImpl();
                OperateOption operateOption = OperateOption.create();
                OperationResult operationResult = opImpl.localInvokeOperation(
                        "delete",
                        new DynamicObject[]{
                                anObjDy
                        },
                        operateOption);
                // The delete operation reports failure through its result rather than an
                // exception, so it is turned into one to reach the rollback branch.
                if (!operationResult.isSuccess()) {
                    throw new Exception("del anObj fail");
                }
                HRBaseServiceHelper virtualEntityHelper = new HRBaseServiceHelper("hrptmc_virtualentity");
                virtualEntityHelper.deleteByFilter(
                        new QFilter[]{
                                new QFilter("number", "=", virtualObjDy.getString("number"))
                        }
                );
                // getInstance() returns this same singleton.
                getInstance().deleteEnums(tableName);
                // A data-store description holding only the table name is enough to build the
                // handler used for deleteTable.
                PhysicalTableHandler tableHandler = FileSourceCreateTableHandlerCreator.getHandler(
                        new AnObjFileSourceDataStoreTableBo(tableName)
                );

                tableHandler.deleteTable();
            } catch (Exception exception) {
                LOGGER.error(exception);
                txHandle.markRollback();
            }
        }
    }

    /**
     * Generates an unused name, describes the table with the import's fields, and creates it. The
     * name and handler are then stored in importInfo for the later insert and enum steps.
     */
    public AnObjFileSourceDataStoreTableBo createTable(ReportFileSourceImportInfo importInfo) {

        List<ReportDataStoreFieldBo> fields = importInfo.getFields();

        String tableName = generateTableName();

        AnObjFileSourceDataStoreTableBo dataStoreTableBo = new AnObjFileSourceDataStoreTableBo();
        dataStoreTableBo.setTableName(tableName);
        dataStoreTableBo.setStoreFields(fields);

        PhysicalTableHandler tableHandler = FileSourceCreateTableHandlerCreator.getHandler(dataStoreTableBo);
        tableHandler.createTable();

        importInfo.setTableName(tableName);
        importInfo.setTableHandler(tableHandler);

        return dataStoreTableBo;
    }

    /**
     * Draws new random names until one is not found as an existing table on the hmp route.
     */
    private String generateTableName() {
        String tableName;
        do {
            String randomStr = RandomStringUtils.randomAlphanumeric(10);
            randomStr = randomStr.toLowerCase();

            tableName = tableNamePrefix + randomStr;
        } while (tableIsExist(tableName));

        return tableName;
    }

    private boolean tableIsExist(String tableName) {
        return HRDBUtil.exitsTable(new DBRoute("hmp"), tableName);
    }

    public String getFieldName(int index) {
        return fieldNamePrefix + index;
    }

    /**
     * rowData must hold a JSON object under every field name, otherwise data is null and reading
     * it throws. NVARCHAR fields take stringData, with empty replaced by one space. Other types
     * take originData, with null DECIMAL replaced by 0.0 and other nulls kept. Example: fields
     * [NVARCHAR field0, DECIMAL field1] with empty text and no number give [id, " ", 0.0].
     */
    public Object[] buildInsertData(JSONObject rowData, long id, ReportFileSourceImportInfo rowMsg) {
        Object[] values = new Object[rowMsg.getFields().size() + 1];
        values[0] = id;
        int index = 0;
        for (ReportDataStoreFieldBo field : rowMsg.getFields()) {
            JSONObject data = rowData.getJSONObject(field.getFieldName());
            if (field.getType() == ReportDataStoreType.NVARCHAR) {
                String stringData = data.getString("stringData");
                if (HRStringUtils.isEmpty(stringData)) {
                    stringData = " ";
                }
                values[index + 1] = stringData;
            } else {
                Object originData = data.get("originData");
                if (originData == null && field.getType() == ReportDataStoreType.DECIMAL) {
                    originData = 0.0;
                }
                values[index + 1] = originData;
            }
            index++;
        }

        return values;
    }

    /**
     * Columns are FID followed by the field names in list order, matching the array layout of
     * buildInsertData. Two fields give INSERT INTO t(FID,field0,field1) VALUES (?,?,?). Every
     * row's values are also logged in full.
     */
    public void insertData(String tableName, List<Object[]> values, ReportFileSourceImportInfo rowMsg) {
        List<String> fieldNameList = Lists.newArrayListWithExpectedSize(10);
        List<String> placeHolders = Lists.newArrayListWithExpectedSize(10);

        fieldNameList.add("FID");
        placeHolders.add("?");

        for (ReportDataStoreFieldBo field : rowMsg.getFields()) {
            fieldNameList.add(field.getFieldName());
            placeHolders.add("?");
        }

        String insertSql = String.format(
                "INSERT INTO %s(%s) VALUES (%s)",
                tableName,
                String.join(",", fieldNameList),
                String.join(",", placeHolders)
        );
        LOGGER.info("ReportFileSourceService insertData sql: {}", insertSql);
        LOGGER.info("ReportFileSourceService insertData values: {}",
                (Object) values.stream()
                        .map(Arrays::toString)
                        .collect(Collectors.toList()));

        HRDBUtil.executeBatch(new DBRoute("hmp"), insertSql, values);
    }

    /**
     * Only fields in enumFields with VARCHAR, CHAR or NVARCHAR type are counted, and other types
     * are skipped. Qualifying fields get every column value read into a set, which removes
     * duplicates. One enum row per field and value is then saved. Returns the names of the fields
     * that became enums.
     */
    public Set<String> saveEnums(Set<String> enumFields, ReportFileSourceImportInfo importInfo) {
        String tableName = importInfo.getTableName();
        Map<String, Set<String>> enumFieldMap = Maps.newHashMapWithExpectedSize(16);
        for (ReportDataStoreFieldBo field : importInfo.getFields()) {
            if (!enumFields.contains(field.getFieldName())) {
                continue;
            }
            if (field.getType() == ReportDataStoreType.VARCHAR
                    || field.getType() == ReportDataStoreType.CHAR
                    || field.getType() == ReportDataStoreType.NVARCHAR) {

                String querySql = String.format("SELECT COUNT(DISTINCT %s) FROM %s", field.getFieldName(), tableName);
                LOGGER.info("ReportFileSourceService count enums sql: {}", querySql);
                // COUNT yields a single row, so the loop leaves that row's value in result. An
                // empty result set would give 0.
                int count = HRDBUtil.query(new DBRoute("hmp"), querySql, new Object[0], resultSet -> {
                    int result = 0;
                    while (resultSet.next()) {
                        result = (int) resultSet.getLong(1);
                    }
                    return result;
                });

                // 去重后少于 1000 个取值的字段才作为枚举字段
                if (count < 1000) {
                    // A field with exactly 1000 distinct values is left out. The empty set put
                    // here is filled by the next pass.
                    enumFieldMap.put(field.getFieldName(), Sets.newHashSetWithExpectedSize(16));
                }
            }
        }

        enumFieldMap.forEach((fieldName, enumItems) -> {
            String querySql = String.format("SELECT %s FROM %s", fieldName, tableName);
            HRDBUtil.query(new DBRoute("hmp"), querySql, new Object[0], resultSet -> {
                while (resultSet.next()) {
                    enumItems.add(resultSet.getString(1));
                }
                return null;
            });
        });

        DynamicObjectCollection enums = new DynamicObjectCollection();
        enumFieldMap.forEach((fieldName, enumItems) -> {
            for (String enumItem : enumItems) {
                DynamicObject enumDy = enumHelper.generateEmptyDynamicObject();
                enumDy.set("tablename", tableName);
                enumDy.set("fieldname", fieldName);
                enumDy.set("enum", enumItem);
                enums.add(enumDy);
            }
        });

        // All enum rows are saved in one call. When no field qualifies, the collection is empty.
        enumHelper.save(enums);

        // Returns the map's key view, the field names that passed the distinct-count limit.
        return enumFieldMap.keySet();
    }

    /**
     * Removes every enum row of the table. The teardown transaction calls this.
     */
    public void deleteEnums(String tableName) {
        enumHelper.deleteByFilter(
                new QFilter[]{
                        new QFilter("tablename", "=", tableName)
                }
        );
    }

    /**
     * Returns id, fieldname and enum for each stored value of the table, in no order set by this
     * query.
     */
    public DynamicObjectCollection queryEnums(String tableName) {
        return enumHelper.queryOriginalCollection(
                "id, fieldname, enum",
                new QFilter[]{
                        new QFilter("tablename", "=", tableName)
                }
        );
    }
}
