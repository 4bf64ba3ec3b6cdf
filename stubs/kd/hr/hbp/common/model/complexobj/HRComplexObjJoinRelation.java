// Stand-in for the HR module's complex-object join relation (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A joined entity: its number and alias, the entity it is joined to, the join type ("left", "inner", "right" or "full") and the
 * conditions linking it to the entities joined before it.
 */
public class HRComplexObjJoinRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String entityAlias;

    private String relEntityNumber;

    private String relEntityAlias;

    private String joinType = "left";

    private List<HRComplexObjConditionRow> condition = new ArrayList<>(4);

    public HRComplexObjJoinRelation() {
    }

    public HRComplexObjJoinRelation(String relEntityNumber, String relEntityAlias, String joinType,
                                    List<HRComplexObjConditionRow> condition) {
        this.relEntityNumber = relEntityNumber;
        this.relEntityAlias = relEntityAlias;
        setJoinType(joinType);
        setCondition(condition);
    }

    /** Number of the entity this one is joined to (the left side of the conditions). */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Alias of the entity this one is joined to; unprefixed left fields of the conditions belong to it. */
    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType == null ? "left" : joinType;
    }

    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition == null ? new ArrayList<HRComplexObjConditionRow>(4) : condition;
    }

    @Override
    public String toString() {
        return "HRComplexObjJoinRelation{" + joinType + " join " + relEntityNumber + " " + relEntityAlias
                + " on " + condition + "}";
    }
}
