/*
 * Builds and saves a virtual entity record (hrptmc_virtualentity) describing the imported file's
 * stored table. It writes one virtualfields row per store field and a fixed set of virtualscene
 * rows. The number is "file_source_" plus the table name, and any existing record with that number
 * is deleted before the new one is saved. After createVirtualEntity, getVirtualObjDy returns the
 * saved object, which CreateAnObjService reads.
 */
package kd.hr.hrptmc.business.filesource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrptmc.business.datastore.physicaltable.model.ReportDataStoreFieldBo;
import kd.hr.hrptmc.common.constant.anobj.VirtualEntityConstants;

public class CreateVirtualEntityService implements VirtualEntityConstants {

    /**
     * Numbers from this class never carry the "kdhr_" variant that CreateAnObjService may add.
     */
    private static final String numberPrefix = "file_source_";
    private final String name;
    private final String number;
    private final ReportFileSourceImportInfo importInfo;
    private static final String HRMP_CLOUD_ID = "0PEIU203SX4Y";
    /**
     * The virtual entity class found by this number supplies the id written into classpath.
     */
    private static final String FILE_SOURCE_CLASS_NUMBER = "REPORT_FILE_SOURCE";
    private final HRBaseServiceHelper virtualEntityHelper = new HRBaseServiceHelper("hrptmc_virtualentity");
    private final HRBaseServiceHelper virtualClassHelper = new HRBaseServiceHelper("hrptmc_virtentityclass");
    /**
     * Null until createVirtualEntity has saved a record.
     */
    private DynamicObject virtualObjDy;

    public CreateVirtualEntityService(ReportFileSourceImportInfo importInfo) {
        number = generateNumber(importInfo.getDataStoreTableBo().getTableName());
        name = number;
        this.importInfo = importInfo;
    }

    public void createVirtualEntity(String fileName) {
        // Gives replace semantics: a record left by an earlier import of the same table is removed
        // first.
        if (virtualEntityHelper.isExists(new QFilter("number", "=", number))){
            deleteVirtualEntity();
        }
        DynamicObject virObjDy = virtualEntityHelper.generateEmptyDynamicObject();
        virObjDy.set("name", fileName);
        virObjDy.set("number", number);
        virObjDy.set("cloud", HRMP_CLOUD_ID);
        DynamicObject classDy = virtualClassHelper.queryOne("id", new QFilter("number", "=", FILE_SOURCE_CLASS_NUMBER));
        virObjDy.set("classpath", classDy.getLong("id"));
        virObjDy.set("enable", "1");
        virObjDy.set("objecttype", "filesource");

        // Creates the entry collection on virObjDy, so rows added to it are saved with the object.
        DynamicObjectCollection virtualFields = virtualEntityHelper.generateEmptyEntryCollection(virObjDy, "virtualfields");
        for (ReportDataStoreFieldBo fileSourceFieldBo : importInfo.getDataStoreTableBo().getStoreFields()) {
            DynamicObject fieldDy = virtualEntityHelper.generateEmptyEntryDynamicObject("virtualfields");
            // The display name goes to fieldname and the stored column name to fieldnumber, which
            // CreateAnObjService later uses as the query field alias.
            fieldDy.set("fieldname", fileSourceFieldBo.getFieldDisplayName());
            fieldDy.set("fieldnumber", fileSourceFieldBo.getFieldName());
            fieldDy.set("fieldvaluetype", fileSourceFieldBo.getValueType());
            // Every field is written with the NORMAL complex type.
            fieldDy.set("complextype", FieldComplexType.NORMAL.getValue());
            fieldDy.set("controltype", getFieldControlType(fileSourceFieldBo));
            fieldDy.set("iscommonfield", Boolean.FALSE);
            virtualFields.add(fieldDy);
        }

       setSupportScene(virObjDy);
        // The object is stored in virtualObjDy only after saveOne returns, so getVirtualObjDy
        // stays null if the save throws.
        virtualEntityHelper.saveOne(virObjDy);
        this.virtualObjDy = virObjDy;
    }

    /**
     * @see 设置虚拟对象支持场景
     */
    private void setSupportScene(DynamicObject virObjDy) {
        // Writes five scenes: totalRow, fieldSort, customSort and hisDateQuery are supported, and
        // orgTree is not. The row key is "senenumber" as spelled.
        DynamicObjectCollection sceneCol = virtualEntityHelper.generateEmptyEntryCollection(virObjDy, "virtualscene");
        DynamicObject totalRowDy = virtualEntityHelper.generateEmptyEntryDynamicObject("virtualscene");
        totalRowDy.set("senenumber", "totalRow");
        totalRowDy.set("issupport", Boolean.TRUE);
        sceneCol.add(totalRowDy);
        DynamicObject fieldSortDy = virtualEntityHelper.generateEmptyEntryDynamicObject("virtualscene");
        fieldSortDy.set("senenumber", "fieldSort");
        fieldSortDy.set("issupport", Boolean.TRUE);
        sceneCol.add(fieldSortDy);
        DynamicObject customSortDy = virtualEntityHelper.generateEmptyEntryDynamicObject("virtualscene");
        customSortDy.set("senenumber", "customSort");
        customSortDy.set("issupport", Boolean.TRUE);
        sceneCol.add(customSortDy);
        DynamicObject orgTreeDy = virtualEntityHelper.generateEmptyEntryDynamicObject("virtualscene");
        orgTreeDy.set("senenumber", "orgTree");
        orgTreeDy.set("issupport", Boolean.FALSE);
        sceneCol.add(orgTreeDy);
        DynamicObject hisDateQueryDy = virtualEntityHelper.generateEmptyEntryDynamicObject("virtualscene");
        hisDateQueryDy.set("senenumber", "hisDateQuery");
        hisDateQueryDy.set("issupport", Boolean.TRUE);
        sceneCol.add(hisDateQueryDy);
    }


    private String getFieldControlType(ReportDataStoreFieldBo fileSourceFieldBo) {
        // A field whose name appears in importInfo's enum fields gets the COMBO control type; any
        // other field keeps its own default control type.
        if (importInfo.getEnumFields().contains(fileSourceFieldBo.getFieldName())) {
            return FieldControlType.COMBO.getValue();
        }
        return fileSourceFieldBo.getDefaultControlType();
    }


    public void deleteVirtualEntity() {
        // Deletes every record with this number by filter, without loading it first.
        virtualEntityHelper.deleteByFilter(new QFilter[]{new QFilter("number", "=", number)});
    }


    private String generateNumber(String tableName) {

        return numberPrefix + tableName;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getVirtualObjDy() {
        return virtualObjDy;
    }
}
