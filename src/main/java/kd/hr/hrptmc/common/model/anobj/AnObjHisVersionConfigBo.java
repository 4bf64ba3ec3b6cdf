/*
 * Holds the whole configuration of an analysis object for one saved version, as a plain
 * serializable bean: its identity, query fields, joined entities, entity relations, calculated
 * fields, pivot indexes, group fields and a data filter string. Each list starts empty, so a new
 * object's getters return lists that can be filled straight away. Setters store the given list by
 * reference, and getters hand back the stored list itself, so edits made through a getter change
 * this object.
 */
package kd.hr.hrptmc.common.model.anobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;

/**
 * The configuration of an analysis object as it was in one saved version.
 */
public class AnObjHisVersionConfigBo implements Serializable {

    /**
     * Stays 1 across field changes, so Java serialization treats old and new forms as the same
     * class and matches fields by name. Serializing this object also writes every element of the
     * six lists.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so an unset id reads as 0 rather than null.
     */
    private long anObjId;

    private String anObjNumber;

    private String anObjName;

    private String objectType;

    /**
     * The initial capacity of 10 only sizes the backing array, and the list starts empty. Passing
     * null to the setter replaces the list, and from then on the getter returns null.
     */
    private List<QueryFieldBo> queryFieldBos = new ArrayList<>(10);

    private List<JoinEntityBo> joinEntityBos = new ArrayList<>(10);

    private List<EntityRelationBo> entityRelationBos = new ArrayList<>(10);

    private List<CalculateFieldBo> calculateFieldBos = new ArrayList<>(10);

    private List<PivotIndexFieldBo> pivotIndexes = new ArrayList<>(10);

    private List<AnObjGroupField> groupFields = new ArrayList<>(10);

    private String dataFilter;

    public long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(long anObjId) {
        this.anObjId = anObjId;
    }

    public String getAnObjNumber() {
        return anObjNumber;
    }

    public void setAnObjNumber(String anObjNumber) {
        this.anObjNumber = anObjNumber;
    }

    public String getAnObjName() {
        return anObjName;
    }

    public void setAnObjName(String anObjName) {
        this.anObjName = anObjName;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public List<QueryFieldBo> getQueryFieldBos() {
        return queryFieldBos;
    }

    public void setQueryFieldBos(List<QueryFieldBo> queryFieldBos) {
        this.queryFieldBos = queryFieldBos;
    }

    public List<JoinEntityBo> getJoinEntityBos() {
        return joinEntityBos;
    }

    public void setJoinEntityBos(List<JoinEntityBo> joinEntityBos) {
        this.joinEntityBos = joinEntityBos;
    }

    public List<EntityRelationBo> getEntityRelationBos() {
        return entityRelationBos;
    }

    public void setEntityRelationBos(List<EntityRelationBo> entityRelationBos) {
        this.entityRelationBos = entityRelationBos;
    }

    public List<CalculateFieldBo> getCalculateFieldBos() {
        return calculateFieldBos;
    }

    public void setCalculateFieldBos(List<CalculateFieldBo> calculateFieldBos) {
        this.calculateFieldBos = calculateFieldBos;
    }

    public List<PivotIndexFieldBo> getPivotIndexes() {
        return pivotIndexes;
    }

    public void setPivotIndexes(List<PivotIndexFieldBo> pivotIndexes) {
        this.pivotIndexes = pivotIndexes;
    }

    public List<AnObjGroupField> getGroupFields() {
        return groupFields;
    }

    public void setGroupFields(List<AnObjGroupField> groupFields) {
        this.groupFields = groupFields;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }
}
