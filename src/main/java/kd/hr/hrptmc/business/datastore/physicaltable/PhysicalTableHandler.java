/*
 * Creates, drops and indexes the physical tables behind one data-store table description, and
 * reads back a column's declared length. The constructor validates the description and fills in a
 * primary-key index name. createTable then builds three kinds of table: the main table from fields
 * without a split suffix, an "_L" table from multilingual fields, and one "<table>_<suffix>" table
 * per distinct suffix. Every statement is assembled with String.format and run through HRDBUtil on
 * the description's DBRoute with an empty parameter array. getVarcharFieldMaxLength resolves the
 * current account's database instance to pick a catalog query for its database type.
 */
package kd.hr.hrptmc.business.datastore.physicaltable;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.datastore.physicaltable.constants.PhysicalTableConstants;
import kd.hr.hrptmc.business.datastore.physicaltable.model.DataStoreTableBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;
import kd.hr.hrptmc.business.repdesign.datastore.IndexBo;

public class PhysicalTableHandler implements PhysicalTableConstants {
    private static final Log LOGGER = LogFactory.getLog(PhysicalTableHandler.class);
    /**
     * Shared by every method; the constructor may write its pkIndexName, so the caller's object is
     * changed in place.
     */
    private final DataStoreTableBo dataStoreTableBo;

    /**
     * Rejects a null description, an empty table name or a missing route with KDBizException. When
     * no primary-key index name is set it derives one, e.g. table "t_hrpt_demo" gets
     * "PK_hrpt_demo".
     */
    public PhysicalTableHandler(DataStoreTableBo dataStoreTableBo) {
        this.dataStoreTableBo = dataStoreTableBo;
        if (dataStoreTableBo == null) {
            throw new KDBizException("dataStoreTableBo is null.");
        }
        if (HRStringUtils.isEmpty(dataStoreTableBo.getTableName())) {
            throw new KDBizException("tableName is null.");
        }
        if (dataStoreTableBo.getDbRoute() == null) {
            throw new KDBizException("dbRoute is null.");
        }
        if (HRStringUtils.isEmpty(this.dataStoreTableBo.getPkIndexName())) {
            this.dataStoreTableBo.setPkIndexName(generatePKIndexName(this.dataStoreTableBo.getTableName()));
        }
    }

    public void createTable() {
        // The main table's column list is built before anything touches the database. A
        // description with no unsuffixed field therefore fails here, before the existing table is
        // dropped.
        String fields = getMainTableField();
        // An existing main table is dropped, not altered, so its rows are lost and the new
        // definition fully replaces the old one.
        if (HRDBUtil.exitsTable(dataStoreTableBo.getDbRoute(), dataStoreTableBo.getTableName())) {
            LOGGER.info("PhysicalTableHandler createTable: table {} isExist, remove first.", dataStoreTableBo.getTableName());
            doDeleteTable(dataStoreTableBo.getTableName());
        }
        LOGGER.info("PhysicalTableHandler createTable tableName: {}, fields: {}", dataStoreTableBo.getTableName(), fields);

        // The CREATE always prepends an FID BIGINT column, which the primary-key call below relies
        // on.
        doCreateTable(dataStoreTableBo.getTableName(), fields);

        createPkIndex("FID", dataStoreTableBo.getPkIndexName(), dataStoreTableBo.getTableName());

        // Runs after the main table exists. The _L table is only created when absent and is never
        // dropped here, while split tables are dropped and recreated.
        generateMulLanTable();
        generateSplitTable();
    }

    /**
     * Multilingual fields are those flagged isMulLanField. They are also placed in the main or a
     * split table by their suffix, because getMainTableField filters only on suffix.
     */
    private void generateMulLanTable() {
        String mulLanFields = getMulLanFields();
        if (HRStringUtils.isEmpty(mulLanFields)) {
            return;
        }
        // e.g. "t_hrpt_demo" becomes "t_hrpt_demo_L", whose key index is "PK_hrpt_demo_L" and
        // whose composite index is "IDX_hrpt_demo_L".
        String mulLanTableName = dataStoreTableBo.getTableName() + "_L";
        // FPKID becomes the primary key below, and the composite index on FID and FLOCALEID serves
        // lookups by id and locale.
        String sql = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') CREATE TABLE %s (FPKID VARCHAR(18) DEFAULT ' ' NOT NULL,FID BIGINT DEFAULT 0 NOT NULL,FLOCALEID VARCHAR(10) DEFAULT ' ' NOT NULL,%s);",
                mulLanTableName,
                mulLanTableName,
                mulLanFields);
        LOGGER.info("PhysicalTableHandler generateMulLanTable sql: {}", sql);
        Object[] params = new Object[0];
        HRDBUtil.execute(dataStoreTableBo.getDbRoute(), sql, params);

        String mulLanPkIndexName = generatePKIndexName(mulLanTableName);
        createPkIndex("FPKID", mulLanPkIndexName, mulLanTableName);

        String indexName = generateMulLanTableIndexName(mulLanTableName);
        createIndex(indexName, mulLanTableName, "FID", "FLOCALEID");
    }

    /**
     * Creates one table per distinct suffix, each holding FID as primary key plus its own fields.
     * The map is a HashMap, so the tables are created in no fixed order.
     */
    private void generateSplitTable() {
        Map<String, String> splitTableFields = getSplitTableFields();
        if (splitTableFields.isEmpty()) {
            return;
        }
        splitTableFields.forEach((splitTableSuffix, fields) -> {
            String splitTableName = dataStoreTableBo.getTableName() + "_" + splitTableSuffix;
            String pkIndexName = generatePKIndexName(splitTableName);
            LOGGER.info("PhysicalTableHandler createSplitTable tableName: {}, fields: {}", splitTableName, fields);
            // Unlike the _L table, an existing split table is dropped before it is recreated.
            if (HRDBUtil.exitsTable(dataStoreTableBo.getDbRoute(), splitTableName)) {
                LOGGER.info("PhysicalTableHandler generateSplitTable: table {} isExist, remove first.", splitTableName);
                doDeleteTable(splitTableName);
            }
            doCreateTable(splitTableName, fields);
            createPkIndex("FID", pkIndexName, splitTableName);
        });
    }

    private void doCreateTable(String tableName, String fields) {
        // The IF NOT EXISTS guard on KSQL_USERTABLES makes a repeated call a no-op rather than an
        // error. FID BIGINT DEFAULT 0 NOT NULL is prepended to the given comma-separated column
        // definitions.
        String createTableSql = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') CREATE TABLE %s (FID BIGINT DEFAULT 0 NOT NULL,%s);",
                tableName,
                tableName,
                fields);
        // Names and columns are formatted into the text, so the statement has no placeholders and
        // the parameter array is empty.
        Object[] params = new Object[0];
        LOGGER.info("PhysicalTableHandler doCreateTable sql: {}", createTableSql);
        HRDBUtil.execute(dataStoreTableBo.getDbRoute(), createTableSql, params);
    }

    /**
     * Drops the main and _L tables unconditionally; IF EXISTS guards skip absent ones. Split
     * tables are not derived from the fields and are dropped only for the suffix characters
     * passed, e.g. deleteTable('1', '2') also drops t_x_1 and t_x_2. A null array or no arguments
     * drops just the first two.
     */
    public void deleteTable(char... splitTableSuffix) {
        doDeleteTable(dataStoreTableBo.getTableName());

        doDeleteTable(dataStoreTableBo.getTableName() + "_L");

        if (splitTableSuffix != null) {
            for (char tableSuffix : splitTableSuffix) {
                doDeleteTable(dataStoreTableBo.getTableName() + "_" + tableSuffix);
            }
        }
    }

    /**
     * Shared by createTable, generateSplitTable and deleteTable; the guard looks up
     * KSQL_USERTABLES by the exact name given.
     */
    private void doDeleteTable(String tableName) {
        String deleteTableSql = String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s ;",
                tableName,
                tableName);
        Object[] params = new Object[0];
        LOGGER.info("PhysicalTableHandler deleteTable sql: {}", deleteTableSql);
        HRDBUtil.execute(dataStoreTableBo.getDbRoute(), deleteTableSql, params);
    }

    /**
     * Each IndexBo supplies its own table name, so indexes may target the main, _L or split
     * tables; a null list throws NullPointerException.
     */
    public void createIndex(List<IndexBo> indexBoList) {
        for (IndexBo indexBo : indexBoList) {
            createIndex(indexBo.getIndexName(), indexBo.getTableName(), indexBo.getFieldNames());
        }
    }

    /**
     * Creates the index if it does not exist yet; only the first five fields are used.
     */
    public void createIndex(String indexName, String tableName, String... fieldNames) {
        // Does nothing when the name, table or field list is missing.
        if (StringUtils.isEmpty(indexName) ||
                StringUtils.isEmpty(tableName) || null == fieldNames || 0 == fieldNames.length) {
            return;
        }
        String[] tempNames;
        // e.g. seven field names keep only the first five; with five or fewer, the caller's array
        // is used as it is.
        if (fieldNames.length > 5) {
            tempNames = new String[5];
            System.arraycopy(fieldNames, 0, tempNames, 0, 5);
        } else {
            tempNames = fieldNames;
        }
        // KSQL_INDEXES is checked by index name only, so an existing index of that name on other
        // columns is left unchanged.
        String createIndexSql = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s') CREATE INDEX %s ON %s ( %s );",
                indexName,
                indexName,
                tableName,
                String.join(", ", tempNames)
        );
        Object[] params = new Object[0];
        LOGGER.info("PhysicalTableHandler createIndex sql: {}", createIndexSql);
        HRDBUtil.execute(dataStoreTableBo.getDbRoute(), createIndexSql, params);
    }

    private void createPkIndex(String pkName, String pkIndexName, String tableName) {
        // Calls the P_ALTERPK procedure with index name, table and key column in that order, plus
        // the fixed argument '1'.
        String createPKIndexSql = String.format("EXEC P_ALTERPK '%s', '%s', '%s', '1';",
                pkIndexName,
                tableName,
                pkName);
        Object[] params = new Object[0];
        LOGGER.info("PhysicalTableHandler createPkIndex sql: {}", createPKIndexSql);
        HRDBUtil.execute(dataStoreTableBo.getDbRoute(), createPKIndexSql, params);
    }

    private String getMainTableField() {
        // Joins the toString() of every field without a split suffix with commas and cuts the
        // trailing comma. With no such field the builder is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        StringBuilder fieldSb = new StringBuilder();
        dataStoreTableBo.getStoreFields().stream()
                .filter(field -> HRStringUtils.isEmpty(field.getSplitTableSuffix())).forEach(field -> fieldSb.append(field).append(","));
        return fieldSb.substring(0, fieldSb.length() - 1);
    }

    private Map<String, String> getSplitTableFields() {
        // splitTableSuffix -> fields
        Map<String, String> splitTableFieldMsgMap = Maps.newHashMapWithExpectedSize(16);

        // Groups suffixed fields and joins each group as getMainTableField does, e.g. fields a and
        // b with suffix "1" and c with "2" give {"1": "a,b", "2": "c"}. groupingBy never yields an
        // empty group, so cutting the trailing comma is always valid.
        Map<String, List<ReportDataStoreFieldBo>> splitTableFieldMap = dataStoreTableBo.getStoreFields()
                .stream().filter(field -> HRStringUtils.isNotEmpty(field.getSplitTableSuffix()))
                .collect(Collectors.groupingBy(ReportDataStoreFieldBo::getSplitTableSuffix));

        splitTableFieldMap.forEach((splitTableSuffix, fieldBoList) -> {
            StringBuilder fieldSb = new StringBuilder();
            fieldBoList.forEach(field -> fieldSb.append(field).append(","));
            splitTableFieldMsgMap.put(splitTableSuffix, fieldSb.substring(0, fieldSb.length() - 1));
        });

        return splitTableFieldMsgMap;
    }

    private String getMulLanFields() {
        // Returns null rather than an empty string when no field is multilingual, which
        // generateMulLanTable treats as nothing to create.
        StringBuilder fieldSb = new StringBuilder();
        dataStoreTableBo.getStoreFields()
                .stream().filter(ReportDataStoreFieldBo::isMulLanField).forEach(field -> fieldSb.append(field).append(","));
        if (fieldSb.length() > 0) {
            return fieldSb.substring(0, fieldSb.length() - 1);
        }
        return null;
    }

    /**
     * Primary key index name: PK_ + table name without its first two characters.
     */
    private String generatePKIndexName(String tableName) {
        // e.g. "t_hrpt_demo_1" gives "PK_hrpt_demo_1". Names shorter than two characters make
        // substring throw, and names sharing the same tail after the first two characters get the
        // same index name.
        String tableNameSuffix = tableName.substring(2);
        return "PK_" + tableNameSuffix;
    }

    private String generateMulLanTableIndexName(String mulLanTableName) {
        // Trims like generatePKIndexName but with the IDX_ prefix, so the _L table's two index
        // names differ only in their prefix.
        String tableNameSuffix = mulLanTableName.substring(2);
        return "IDX_" + tableNameSuffix;
    }

    /**
     * Reads the declared length of a column, capped at 2000; falls back to 50 on error.
     */
    public int getVarcharFieldMaxLength(String fieldName) {
        // Lowercased once here. Branches querying user_tab_columns uppercase it again, the COLS
        // branch applies UPPER in SQL, and the others use this lowercase form. A null name throws
        // here, outside the try, so it gets no fallback.
        final String finalFieldName = fieldName.toLowerCase(Locale.ROOT);
        try {
            // Any exception from building or running the query lands in the catch below and yields
            // 50, including an unknown database type or a missing instance.
            String sql = tableDefinitionSql(dataStoreTableBo.getTableName(), finalFieldName);
            LOGGER.info("PhysicalTableHandler getVarcharFieldMaxLength sql: {}", sql);
            Object[] params = new Object[0];
            return HRDBUtil.query(dataStoreTableBo.getDbRoute(), sql, params, rs -> {
                int maxLength = 0;
                // If several rows match, the last row's lengthvar wins. No rows leave 0, which is
                // logged and returned unchanged.
                while (rs.next()) {
                    maxLength = rs.getInt("lengthvar");
                }
                if (maxLength == 0) {
                    LOGGER.info("PhysicalTableHandler getVarcharFieldMaxLength maxLength is 0, tableName: {}, fieldName: {}",
                            dataStoreTableBo.getTableName(), finalFieldName);
                } else if (maxLength > 2000) {
                    // e.g. a declared length of 4000 is returned as 2000.
                    maxLength = 2000;
                }
                return maxLength;
            });
        } catch (Exception e) {
            LOGGER.error("PhysicalTableHandler getVarcharFieldMaxLength error, tableName: {}, fieldName: {}",
                    dataStoreTableBo.getTableName(), fieldName, e);
            return 50;
        }
    }

    /**
     * Builds the dialect SQL that reads a column definition for the current database type.
     */
    private String tableDefinitionSql(String tableName, String fieldName) throws KDBizException {
        String sql;
        // The instance comes from the current request's account, matched by route key; without a
        // match this throws.
        DBInstance dbInstance = getDbInstance(dataStoreTableBo.getDbRoute());
        if (dbInstance == null) {
            throw new KDBizException("dbInstance is null.");
        }
        String dbType = dbInstance.getDbtype();
        // The branch is chosen by the instance's type code, and several codes share the same query
        // text.
        if ("0".equals(dbType) || "16".equals(dbType) || "21".equals(dbType)) {
            String select = "select t.COLUMN_NAME, t.DATA_LENGTH AS lengthvar ";
            String from = "from user_tab_columns t, user_col_comments c ";
            String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = '"
                    + tableName.toUpperCase() + "' AND t.COLUMN_NAME = '" + fieldName.toUpperCase() + "'";
            sql = "/*dialect*/" + select + from + where;

        } else if ("1".equals(dbType)) {
            String select = "SELECT a.attname,a.attlen AS length,a.atttypmod AS lengthvar ";
            String from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
            // Matches relname in lowercase and attname exactly as passed, so a column stored with
            // other casing returns no row.
            String where = "WHERE c.relname = '" + tableName.toLowerCase()
                    + "' and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid and a.attname = '" + fieldName + "'";
            sql = "/*dialect*/" + select + from + where;

        } else if ("2".equals(dbType) || "22".equals(dbType)) {
            String select = "SELECT COLUMN_NAME, character_maximum_length AS lengthvar ";
            String from = "FROM information_schema.COLUMNS ";
            // Uses the instance's getDBInsatnce() value as the schema filter, with table and
            // column names in the case given.
            String where = "WHERE TABLE_SCHEMA='" + dbInstance.getDBInsatnce() + "' AND TABLE_NAME= '"
                    + tableName + "' AND COLUMN_NAME = '" + fieldName + "'";
            sql = "/*dialect*/" + select + from + where;

        } else if ("3".equals(dbType)) {
            String select = "select t.COLUMN_NAME, t.DATA_LENGTH AS lengthvar ";
            String from = "from user_tab_columns t, user_col_comments c ";
            String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = '"
                    + tableName.toUpperCase() + "' and t.COLUMN_NAME = '" + fieldName.toUpperCase() + "'";
            sql = "/*dialect*/" + select + from + where;

        } else if ("6".equals(dbType)) {
            String select = "select CHARACTER_MAXIMUM_LENGTH AS lengthvar,CHARACTER_OCTET_LENGTH ";
            String from = "from INFORMATION_SCHEMA.COLUMNS ";
            String where = "where table_name = '" + tableName + "' and COLUMN_NAME = '" + fieldName + "'";
            sql = "/*dialect*/" + select + from + where;

        } else if ("14".equals(dbType)) {
            // Codes 14 and 15 reuse the pg_class query from getLikePgTableSQL, whose text matches
            // the branch for code 1.
            sql = getLikePgTableSQL(tableName, fieldName);

        } else if ("15".equals(dbType)) {
            sql = getLikePgTableSQL(tableName, fieldName);

        } else if ("17".equals(dbType) || "19".equals(dbType)) {
            String select = "SELECT COLUMN_NAME, character_maximum_length AS lengthvar ";
            String from = "FROM information_schema.COLUMNS ";
            String where = "WHERE TABLE_SCHEMA='" + dbInstance.getDBInsatnce() + "' AND TABLE_NAME= '"
                    + tableName + "' AND COLUMN_NAME = '" + fieldName + "'";
            sql = "/*dialect*/" + select + from + where;

        } else if ("18".equals(dbType)) {
            // Here case folding is done in SQL with UPPER rather than in Java.
            String select = "SELECT COLS.DATA_LENGTH AS lengthvar FROM COLS WHERE TABLE_NAME = UPPER('"
                    + tableName + "') AND COLS.Column_Name = UPPER('" + fieldName + "')";
            sql = "/*dialect*/" + select;

        } else if ("20".equals(dbType)) {
            String select = "select t.COLUMN_NAME, t.DATA_LENGTH AS lengthvar ";
            String from = "from user_tab_columns t, user_col_comments c ";
            String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = '"
                    + tableName.toUpperCase() + "' and t.COLUMN_NAME = '" + fieldName.toUpperCase() + "'";
            sql = "/*dialect*/" + select + from + where;

        } else {
            // Unlisted type codes throw KDBizException with a localized message that includes the
            // code.
            throw new KDBizException(String.format(ResManager.loadKDString("\u672a\u5904\u7406\u8be5\u6570\u636e\u5e93\u7c7b\u578b\uff1a%s", "", "hrmp-hrptmc-business"), dbType));
        }

        return sql;
    }

    /**
     * Same text as the pg_class branch of tableDefinitionSql; changing one without the other makes
     * those type codes query differently.
     */
    private String getLikePgTableSQL(String tableName, String fieldName) {
        String select = "SELECT a.attname,a.attlen AS length,a.atttypmod AS lengthvar ";
        String from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
        String where = "WHERE c.relname = '" + tableName.toLowerCase()
                + "' and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid and a.attname = '" + fieldName + "'";
        return "/*dialect*/" + select + from + where;
    }

    private DBInstance getDbInstance(DBRoute route) {
        // Reads account and tenant from RequestContext.get(), so this must run where a request
        // context is set.
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return getDataBaseInstance(correctAccount, route.getRouteKey());
    }

    /**
     * Returns null for an empty route key or an empty instance list. Among instances whose route
     * key matches ignoring case, the first with readOnly "1" is returned; if none has it, the last
     * match is. e.g. A("0") then B("1") gives B, while A("0") then C("0") gives C.
     */
    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        DBInstance returnInstance = null;
        if (StringUtils.isEmpty(routeKey)) {
            return returnInstance;
        }
        if (CollectionUtils.isEmpty(dbInstanceList)) {
            return returnInstance;
        }
        for (DBInstance dbInstance : dbInstanceList) {
            if (routeKey.equalsIgnoreCase(dbInstance.getRouteKey())) {
                returnInstance = dbInstance;
                if ("1".equals(dbInstance.getReadOnly())) {
                    break;
                }
            }
        }
        return returnInstance;
    }


    public DataStoreTableBo getDataStoreTableBo() {
        return dataStoreTableBo;
    }
}
