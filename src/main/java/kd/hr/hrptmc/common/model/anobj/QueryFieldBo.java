/*
 * Extends the shared query field bean with the details an analysis object keeps for each field.
 * These are the owning object id, entity name, field number, base data id type, a data string, a
 * store field, a dimension count, an isv string and two flags. The flags mark virtual entity
 * fields and base data ids. The class has no logic, and each accessor reads or writes one field.
 */
package kd.hr.hrptmc.common.model.anobj;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * A query field of an analysis object: a field of one of its entities under an alias, with what the
 * report needs to show and filter it.
 */
public class QueryFieldBo extends QueryFieldCommonBo {

    private static final long serialVersionUID = 1L;

    private String anObjId;

    private String entityName;

    private String fieldNumber;

    private String baseDataIdType;

    private String data;

    private String storeField;

    /**
     * A primitive int, so it is 0 when unset.
     */
    private int dimCount;

    /**
     * Both flags are primitives and false until set. A field built from incomplete data therefore
     * counts as neither a virtual entity field nor a base data id.
     */
    private boolean virtualEntityField;

    private boolean baseDataId;

    private String isv;

    public String getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(String anObjId) {
        this.anObjId = anObjId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStoreField() {
        return storeField;
    }

    public void setStoreField(String storeField) {
        this.storeField = storeField;
    }

    public int getDimCount() {
        return dimCount;
    }

    public void setDimCount(int dimCount) {
        this.dimCount = dimCount;
    }

    public boolean isVirtualEntityField() {
        return virtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        this.virtualEntityField = virtualEntityField;
    }

    public boolean isBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(boolean baseDataId) {
        this.baseDataId = baseDataId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }
}
