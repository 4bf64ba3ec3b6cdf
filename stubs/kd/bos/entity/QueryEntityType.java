// Stand-in for the host platform's QueryEntityType (kd.bos), written for this project's callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.mulentities.QuerySelectField;

/**
 * A query entity (schema "type": "query"): a main entity, joined entities and the fields it selects
 * ("main", "joins", "selectFields" in the schema).
 */
public class QueryEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;
    private String mainEntityNumber;
    private final List<String> joinEntityNumbers = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public List<String> getJoinEntityNumbers() {
        return joinEntityNumbers;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityNumber == null ? null : EntityMetadataCache.getDataEntityType(mainEntityNumber);
    }

    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> list = new ArrayList<>();
        for (String number : joinEntityNumbers) {
            list.add(EntityMetadataCache.getDataEntityType(number));
        }
        return list;
    }
}
