/*
 * Holds the working state of one file-source import as a mutable bean: the generated physical
 * table name, the ordered field list, per-field maximum lengths, enum field names, the data-store
 * table description, the table handler and two creation services.
 * ReportFileSourceService.createTable fills in the table name and handler. Its insert and enum
 * methods then read the field list and that table name, so saveEnums relies on createTable having
 * run first. The collection fields start as empty Guava collections, and the getters return those
 * same instances, so callers can fill them in place.
 */
package kd.hr.hrptmc.business.filesource;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hrptmc.business.datastore.physicaltable.PhysicalTableHandler;
import kd.hr.hrptmc.business.datastore.physicaltable.model.AnObjFileSourceDataStoreTableBo;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;

/**
 * 导入信息
 */
public class ReportFileSourceImportInfo {

    /**
     * 物理表名
     */
    private String tableName;
    /**
     * 每个字段的最大长度
     */
    private Map<Integer, Integer> fieldLengthMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 字段列表
     */
    private List<ReportDataStoreFieldBo> fields = Lists.newArrayListWithCapacity(10);
    /**
     * 枚举字段名称
     */
    private Set<String> enumFields = Sets.newHashSetWithExpectedSize(16);

    /**
     * 对照数据存储表
     */
    private AnObjFileSourceDataStoreTableBo dataStoreTableBo;
    /**
     * 表处理器
     */
    private PhysicalTableHandler tableHandler;
    /**
     * 对象创建服务
     */
    private CreateAnObjService createAnObjService;
    /**
     * 实体创建服务
     */
    private CreateVirtualEntityService createVirtualEntityService;

    /**
     * Stays null until ReportFileSourceService.createTable stores the randomly generated name
     * here.
     */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The order of this list fixes the column order of every insert: buildInsertData puts the
     * value of element i at array position i + 1, after the row id.
     */
    public List<ReportDataStoreFieldBo> getFields() {
        return fields;
    }

    public void setFields(List<ReportDataStoreFieldBo> fields) {
        this.fields = fields;
    }

    public PhysicalTableHandler getTableHandler() {
        return tableHandler;
    }

    /**
     * createTable stores here the handler that has already created the physical table.
     */
    public void setTableHandler(PhysicalTableHandler tableHandler) {
        this.tableHandler = tableHandler;
    }

    public CreateAnObjService getCreateAnObjService() {
        return createAnObjService;
    }

    public void setCreateAnObjService(CreateAnObjService createAnObjService) {
        this.createAnObjService = createAnObjService;
    }

    public CreateVirtualEntityService getCreateVirtualEntityService() {
        return createVirtualEntityService;
    }

    public void setCreateVirtualEntityService(CreateVirtualEntityService createVirtualEntityService) {
        this.createVirtualEntityService = createVirtualEntityService;
    }

    public Set<String> getEnumFields() {
        return enumFields;
    }

    public void setEnumFields(Set<String> enumFields) {
        this.enumFields = enumFields;
    }

    public AnObjFileSourceDataStoreTableBo getDataStoreTableBo() {
        return dataStoreTableBo;
    }

    public void setDataStoreTableBo(AnObjFileSourceDataStoreTableBo dataStoreTableBo) {
        this.dataStoreTableBo = dataStoreTableBo;
    }

    /**
     * Returns the live map held by this object, so entries a caller adds are seen by every later
     * reader of this import info.
     */
    public Map<Integer, Integer> getFieldLengthMap() {
        return fieldLengthMap;
    }


    public void setFieldLengthMap(Map<Integer, Integer> fieldLengthMap) {
        this.fieldLengthMap = fieldLengthMap;
    }
}
