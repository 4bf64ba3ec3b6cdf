/*
 * Stores and reads records of the "hrptmc_filesourcetable" entity. Each record links a table name
 * to an anobj and a virtualobj, and holds a "fields" entry list of field names and display names.
 * saveTableMsg builds one record from a ReportFileSourceImportInfo. The query methods find a
 * record by table name, by anobj id or by virtualobj id. Two of them turn the record back into an
 * AnObjFileSourceDataStoreTableBo through getDataStoreTableBo, which reverses the mapping used on
 * save. One lazily created instance is shared, and its only state is the helper.
 */
package kd.hr.hrptmc.business.filesource;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.datastore.physicaltable.model.AnObjFileSourceDataStoreTableBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;
import kd.hr.hrptmc.common.constant.filesource.ReportFileSourceConstants;

/**
 * 对附表信息的service操作类
 *
 */
public class FileSourceTableMsgService implements ReportFileSourceConstants {

    /**
     * Every caller of the shared instance uses this one helper for the entity.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_filesourcetable");

    /**
     * It is volatile so that a thread reading it outside the lock in getInstance sees a fully
     * built instance.
     */
    private static volatile FileSourceTableMsgService service = null;

    private FileSourceTableMsgService() {
    }

    public static FileSourceTableMsgService getInstance() {
        // The first check skips the lock once the instance exists.
        if (service == null) {
            synchronized (FileSourceTableMsgService.class) {
                // The second check, made under the lock, stops two threads that both passed the
                // first check from each creating an instance.
                if (service == null) {
                    service = new FileSourceTableMsgService();
                }
            }
        }
        return service;
    }

    /**
     * 保存附表信息
     */
    public void saveTableMsg(ReportFileSourceImportInfo importInfo) {
        AnObjFileSourceDataStoreTableBo dataStoreTableBo = importInfo.getDataStoreTableBo();
        // The header and its field entries are built on one object and written by a single
        // saveOne.
        DynamicObject tableDy = helper.generateEmptyDynamicObject();
        tableDy.set("tablename", dataStoreTableBo.getTableName());
        // The anobj and virtualobj references come from the creation services carried by
        // importInfo, so those services must already hold their objects.
        tableDy.set("anobj", importInfo.getCreateAnObjService().getAnObjDy());
        tableDy.set("virtualobj", importInfo.getCreateVirtualEntityService().getVirtualObjDy());

        DynamicObjectCollection fields = tableDy.getDynamicObjectCollection("fields");

        // Each store field becomes one entry row, in list order. An empty list saves a record with
        // no entries.
        for (ReportDataStoreFieldBo storeField : dataStoreTableBo.getStoreFields()) {
            DynamicObject fieldDy = helper.generateEmptyEntryDynamicObject("fields");
            fieldDy.set("fieldname", storeField.getFieldName());
            fieldDy.set("displayname", storeField.getFieldDisplayName());
            fields.add(fieldDy);
        }
        helper.saveOne(tableDy);

    }

    public void deleteTableMsg(String tableName) {
        // Removes every record with this table name, not only the first.
        helper.deleteByFilter(new QFilter[]{new QFilter("tablename", "=", tableName)});
    }

    /**
     * 查询表信息
     */
    public DynamicObject queryTableMsgDy(String tableName) {
        return helper.loadDynamicObject(new QFilter("tablename", "=", tableName));
    }
    public DynamicObject queryTableMsgDy(long anObjId) {
        return helper.loadDynamicObject(new QFilter("anobj", "=", anObjId));
    }

    /**
     * 根据对象id查询表名
     */
    public String queryTableName(long anObjId) {
        // Only the tablename column is loaded. When no record matches, null is returned.
        DynamicObject tableMsgDy = helper.queryOriginalOne("tablename", new QFilter[]{new QFilter("anobj", "=", anObjId)});
        if (tableMsgDy == null) {
            return null;
        } else {
            return tableMsgDy.getString("tablename");
        }
    }

    /**
     * Returns null when no record references this virtualobj id.
     */
    public AnObjFileSourceDataStoreTableBo queryTableMsgBoByVirtualObj(long virtualObjId) {
        DynamicObject tableMsgDy = helper.loadDynamicObject(new QFilter("virtualobj", "=", virtualObjId));
        if (tableMsgDy == null) {
            return null;
        }
        return getDataStoreTableBo(tableMsgDy);
    }

    public AnObjFileSourceDataStoreTableBo queryTableMsgBoByAnObj(long anObjId) {
        DynamicObject tableMsgDy = helper.loadDynamicObject(new QFilter("anobj", "=", anObjId));
        if (tableMsgDy == null) {
            return null;
        }
        return getDataStoreTableBo(tableMsgDy);
    }

    private AnObjFileSourceDataStoreTableBo getDataStoreTableBo(DynamicObject tableMsgDy) {
        AnObjFileSourceDataStoreTableBo dataStoreTableBo = new AnObjFileSourceDataStoreTableBo();
        dataStoreTableBo.setTableName(tableMsgDy.getString("tablename"));
        // The ids are read from the referenced objects. Records saved by saveTableMsg set both
        // references.
        dataStoreTableBo.setVirtualObjId(tableMsgDy.getDynamicObject("virtualobj").getLong("id"));
        dataStoreTableBo.setAnObjId(tableMsgDy.getDynamicObject("anobj").getLong("id"));


        // 10 is only the starting capacity, and the list grows as more entries are added.
        List<ReportDataStoreFieldBo> dataStoreFields = Lists.newArrayListWithCapacity(10);
        DynamicObjectCollection fieldCol = tableMsgDy.getDynamicObjectCollection("fields");
        // Entries are copied back in stored order, mirroring the loop in saveTableMsg.
        for (DynamicObject fieldDy : fieldCol) {
            ReportDataStoreFieldBo fieldBo = new ReportDataStoreFieldBo();
            fieldBo.setFieldName(fieldDy.getString("fieldname"));
            fieldBo.setFieldDisplayName(fieldDy.getString("displayname"));
            dataStoreFields.add(fieldBo);
        }
        dataStoreTableBo.setStoreFields(dataStoreFields);
        return dataStoreTableBo;
    }

}
