/*
 * A node of the column header tree. key names the dimension or index, data is the value shown in
 * the path, prex is the marker put before data in traversal strings, and the flags mark summary
 * columns. children is created empty with the node and is never replaced. getChildren hands out
 * that same list, which ColumnDataTree changes in place. isLeaf is true exactly while that list is
 * empty.
 */
package kd.hr.hrptmc.business.repcalculate.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 列树节点
 *
 */
public class ColumnNode {

    /**
     * 节点唯一键，维度用属性，指标用方法
     */
    private String key;
    /**
     * 节点值
     */
    private Object data;
    /**
     * 是否相同与叶子节点（所有指标列属于同一层）
     */
    private boolean sameEnd;

    /**
     * 节点前缀
     */
    private String prex;
    /**
     * 子节点
     */
    private final List<ColumnNode> children;
    /**
     * 总计字段
     */
    private boolean totalField;

    /**
     * 小计字段
     */
    private boolean subTotalField;

    public ColumnNode(String key, Object data) {
        this.key = key;
        this.data = data;
        this.children = new ArrayList<>(10);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<ColumnNode> getChildren() {
        return children;
    }

    public String getPrex() {
        return prex;
    }

    public void setPrex(String prex) {
        this.prex = prex;
    }

    public boolean isSameEnd() {
        return sameEnd;
    }

    public void setSameEnd(boolean sameEnd) {
        this.sameEnd = sameEnd;
    }

    public boolean isTotalField() {
        return totalField;
    }

    public void setTotalField(boolean totalField) {
        this.totalField = totalField;
    }

    public boolean isSubTotalField() {
        return subTotalField;
    }

    public void setSubTotalField(boolean subTotalField) {
        this.subTotalField = subTotalField;
    }
}
