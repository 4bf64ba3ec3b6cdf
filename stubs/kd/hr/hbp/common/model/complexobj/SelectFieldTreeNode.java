// Stand-in for the HR module's selectable entity field tree node (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an entity's field tree: the entity or a field, with its alias, full path and children.
 */
public class SelectFieldTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    private String entityNumber;

    private String fieldAlias;

    private String fieldPath;

    private String valueType;

    private List<SelectFieldTreeNode> children = new ArrayList<>(4);

    public SelectFieldTreeNode() {
    }

    public SelectFieldTreeNode(String id, String name, String fieldAlias, String fieldPath) {
        this.id = id;
        this.name = name;
        this.fieldAlias = fieldAlias;
        this.fieldPath = fieldPath;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public List<SelectFieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<SelectFieldTreeNode> children) {
        this.children = children == null ? new ArrayList<SelectFieldTreeNode>(4) : children;
    }

    public void addChild(SelectFieldTreeNode child) {
        children.add(child);
    }
}
