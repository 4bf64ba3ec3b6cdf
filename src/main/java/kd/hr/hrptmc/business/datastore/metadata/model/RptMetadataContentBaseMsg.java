/*
 * Carries the identity and routing data for one generated metadata set, including three generated
 * ids, parent id, application id, entity number and name, version, database route, table name, isv
 * and unit id. Both constructors first call a helper that generates the ids and sets a default
 * parent id and isv, then assign their arguments. As a result, the long constructor's parent id
 * and isv replace those defaults. The modify date is always the construction time in milliseconds
 * as a string. The short constructor also uses that time as the version and sets the unit id to
 * empty.
 */
package kd.hr.hrptmc.business.datastore.metadata.model;

import kd.bos.id.ID;
import kd.hr.hrptmc.business.publish.GenMetaDataHelper;

/**
 * 管理扩展实体实体元数据模型信息
 */
public class RptMetadataContentBaseMsg {

    // id
    protected String id;
    protected String parentId;
    protected String appId;
    /**
     * This holds the millisecond timestamp as a decimal string, not a formatted date.
     */
    protected String modifyDate;
    protected String entityNumber;
    protected String entityName;
    // 表单pkId
    protected String formPkId;
    // entityPkId
    protected String entityPkId;
    // 采用时间戳作为版本号
    protected String version;
    // 数据库路由
    private String dbRoute;
    // 表名
    private String tableName;
    // isv
    private String isv;

    // 单据单据id
    private String unitId;

    /**
     * 构造方法
     * @param entityNumber
     * @param entityName
     * @param appId
     * @param dbRoute
     * @param tableName
     */
    public RptMetadataContentBaseMsg(String entityNumber, String entityName
            , String appId, String dbRoute, String tableName) {
        // This must run before the assignments below; the short constructor keeps the default
        // parent id and isv because it never sets them.
        setMetaIdMsg();
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.entityName = entityName;
        this.dbRoute = dbRoute;
        this.tableName = tableName;

        // One clock reading feeds both fields, so for objects from this constructor the modify
        // date and version are always equal.
        String timeMillis = String.valueOf(System.currentTimeMillis());
        this.modifyDate = timeMillis;
        this.version = timeMillis;
        // The unit id is empty here, not null.
        this.unitId = "";
    }

    /**
     * 构造方法
     * @param entityNumber
     * @param entityName
     * @param appId
     * @param dbRoute
     * @param tableName
     * @param version
     * @param parentId
     * @param unitId
     * @param isv
     */
    public RptMetadataContentBaseMsg(String entityNumber, String entityName
            , String appId, String dbRoute, String tableName,String version
            , String parentId, String unitId, String isv) {
        // This is called first so that the parent id and isv arguments below overwrite the
        // generated defaults; calling it after them would discard the caller's values.
        setMetaIdMsg();
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.entityName = entityName;
        // The version comes from the caller rather than the clock; only the modify date is
        // refreshed.
        this.version = version;
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.unitId = unitId;
        this.parentId = parentId;
        this.isv = isv;


        // The modify date is set last and always comes from the clock, independent of the version
        // argument.
        this.modifyDate = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Draws three string ids in one call and assigns them in order to the metadata id, the form
     * primary key and the entity primary key.
     */
    private void setMetaIdMsg() {
        String[] ids = ID.genStringIds(3);
        this.id = ids[0];
        this.formPkId = ids[1];
        this.entityPkId = ids[2];
        // This fixed default parent id stays unless the long constructor or the setter replaces
        // it.
        this.parentId = "4/W5AB981KHU";
        // The isv is read from the publishing helper once at construction, not on each get.
        this.isv = GenMetaDataHelper.getCurrentIsv();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFormPkId() {
        return formPkId;
    }

    public void setFormPkId(String formPkId) {
        this.formPkId = formPkId;
    }

    public String getEntityPkId() {
        return entityPkId;
    }

    public void setEntityPkId(String entityPkId) {
        this.entityPkId = entityPkId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }


    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    /**
     * Every field is printed, including the generated ids and the route, in declaration order.
     */
    @Override
    public String toString() {
        return "RptMetadataContentBaseMsg{" +
                "id='" + id + '\'' +
                ", parentId='" + parentId + '\'' +
                ", appId='" + appId + '\'' +
                ", modifyDate='" + modifyDate + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", entityName='" + entityName + '\'' +
                ", formPkId='" + formPkId + '\'' +
                ", entityPkId='" + entityPkId + '\'' +
                ", version='" + version + '\'' +
                ", dbRoute='" + dbRoute + '\'' +
                ", tableName='" + tableName + '\'' +
                ", isv='" + isv + '\'' +
                ", unitId='" + unitId + '\'' +
                '}';
    }
}
