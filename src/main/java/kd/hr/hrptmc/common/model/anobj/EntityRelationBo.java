/*
 * Describes one join between two entities of an analysis object. The source entity and the joined
 * entity are each given by id, number and alias, along with the join type and the list of join
 * conditions. The bean is serializable, and nothing here checks the join type or the aliases.
 */
package kd.hr.hrptmc.common.model.anobj;

import java.io.Serializable;
import java.util.List;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;

/**
 * A relation between two entities of an analysis object, with its join conditions.
 */
public class EntityRelationBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String anObjId;

    private String entityId;

    private String entityNumber;

    /**
     * The joined side below mirrors these three fields: id, number and alias.
     */
    private String entityAlias;

    /**
     * Stored as free text, and this class enforces no set of allowed values.
     */
    private String joinType;

    private String joinEntityId;

    private String joinEntityNumber;

    private String joinEntityAlias;

    /**
     * This list has no initial value, so it is null until setConditions is called, and callers
     * must check it before iterating. Serializing this object serializes each condition as well.
     */
    private List<JoinConditionBo> conditions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(String anObjId) {
        this.anObjId = anObjId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getJoinEntityId() {
        return joinEntityId;
    }

    public void setJoinEntityId(String joinEntityId) {
        this.joinEntityId = joinEntityId;
    }

    public String getJoinEntityNumber() {
        return joinEntityNumber;
    }

    public void setJoinEntityNumber(String joinEntityNumber) {
        this.joinEntityNumber = joinEntityNumber;
    }

    public String getJoinEntityAlias() {
        return joinEntityAlias;
    }

    public void setJoinEntityAlias(String joinEntityAlias) {
        this.joinEntityAlias = joinEntityAlias;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }
}
