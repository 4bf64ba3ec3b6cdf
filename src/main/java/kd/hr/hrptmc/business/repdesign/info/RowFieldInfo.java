/*
 * Describes one row group: a group-name field plus child fields whose storage depends on
 * mergeType. With "1" the children live in the group-name field's own list, with "2" they are
 * split by field type into gns and fields, and otherwise they sit in fields. getFields, setFields
 * and addFields treat "2" like "0", while _getChildFields, _setChildFields and addChildFields
 * apply the split, so mergeType should be set before children are touched.
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;

/**
 * 行分组字段实体
 **/
public class RowFieldInfo implements Serializable {
    private static final long serialVersionUID = 9156621532289445159L;
    /**
     * 分组字段名称字段
     */
    private FieldInfo groupName;
    /**
     * 合并单元格类型 0 1 2,默认为0
     */
    private String mergeType = "0";

    /**
     * 二维合并数据
     */
    private List<FieldInfo> gns;
    /**
     * 一维合并数据
     */
    private List<FieldInfo> fields;

    /**
     * 数据类型,1层次2指标字段
     */
    private String type = "0";

    public RowFieldInfo() {
    }

    public RowFieldInfo(FieldInfo groupName) {
        this.groupName = groupName;
    }

    public FieldInfo getGroupName() {
        return groupName;
    }

    public void setGroupName(FieldInfo groupName) {
        this.groupName = groupName;
    }

    public String getMergeType() {
        return mergeType;
    }

    public void setMergeType(String mergeType) {
        this.mergeType = mergeType;
    }

    /**
     * In mode "1", returns the group-name field's list, falling back to this.fields when that list
     * is null or empty, so children stored before switching to "1" stay visible; groupName must be
     * non-null in that mode.
     */
    public List<FieldInfo> getFields() {

        if ("1".equals(mergeType)) {
            return CollectionUtils.isEmpty(this.groupName.getFields()) ? fields : this.groupName.getFields();
        } else {
            return this.fields;
        }
    }

    /**
     * For mode "2", builds a new list of gns followed by fields, so edits to the result don't
     * reach this object and the order follows type: A(type 1), B(type 2), C(type 1) come back as
     * A, C, B.
     */
    public List<FieldInfo> _getChildFields() {
        if ("1".equals(mergeType)) {
            return CollectionUtils.isEmpty(this.groupName.getFields()) ? fields : this.groupName.getFields();
        } else if ("2".equals(mergeType)) {
            List<FieldInfo> tempList = new ArrayList<>();
            if (!CollectionUtils.isEmpty(gns)) {
                tempList.addAll(gns);
            }
            if (!CollectionUtils.isEmpty(fields)) {
                tempList.addAll(fields);
            }
            return tempList;
        } else {
            return this.fields;
        }
    }

    public List<FieldInfo> _getOriFields() {
        return this.fields;
    }

    /**
     * In mode "2", stores the whole list in fields without splitting and leaves gns unchanged;
     * _setChildFields does the split.
     */
    public void setFields(List<FieldInfo> fields) {
        if ("1".equals(mergeType)) {
            this.groupName.setFields(fields);
        } else {
            this.fields = fields;
        }
    }

    public void _setChildFields(List<FieldInfo> fields) {
        if ("1".equals(mergeType)) {
            this.groupName.setFields(fields);
        } else if ("2".equals(mergeType)) {
            // A null or empty list sets both gns and fields to that same value.
            if (CollectionUtils.isEmpty(fields)) {
                this.gns = fields;
                this.fields = fields;
            } else {
                // Fields whose type is neither "1" nor "2" match neither filter and are dropped.
                this.gns = fields.stream().filter(fieldInfo -> "1".equals(fieldInfo.getType())).collect(Collectors.toList());
                this.fields = fields.stream().filter(fieldInfo -> "2".equals(fieldInfo.getType())).collect(Collectors.toList());
            }

        } else {
            this.fields = fields;
        }
    }

    public void _setOriFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    /**
     * Ignores null and creates the target list on first add; in mode "2" it appends to fields
     * whatever the field's type.
     */
    public void addFields(FieldInfo fieldInfo) {
        if (null == fieldInfo) {
            return;
        }
        if ("1".equals(mergeType)) {
            if (null == this.groupName.getFields()) {
                this.groupName.setFields(new ArrayList<>(10));
            }
            this.groupName.getFields().add(fieldInfo);
        } else {
            if (null == fields) {
                fields = new ArrayList<>(10);
            }
            fields.add(fieldInfo);
        }
    }

    public void addChildFields(FieldInfo fieldInfo) {
        if (null == fieldInfo) {
            return;
        }
        if ("1".equals(mergeType)) {
            if (null == this.groupName.getFields()) {
                this.groupName.setFields(new ArrayList<>(10));
            }
            this.groupName.getFields().add(fieldInfo);
        } else if ("2".equals(mergeType)) {
            // In mode "2", a child of any other type is not added.
            if ("1".equals(fieldInfo.getType())) {
                if (null == gns) {
                    gns = new ArrayList<>(10);
                }
                gns.add(fieldInfo);
            }
            if ("2".equals(fieldInfo.getType())) {
                if (null == fields) {
                    fields = new ArrayList<>(10);
                }
                fields.add(fieldInfo);
            }
        } else {
            if (null == fields) {
                fields = new ArrayList<>(10);
            }
            fields.add(fieldInfo);
        }
    }

    /**
     * Any value other than "0", null included, counts as merged.
     */
    public boolean _isMerge() {
        return !"0".equals(this.mergeType);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<FieldInfo> getGns() {
        return gns;
    }

    /**
     * Puts groupName first even when it is null, then gns if present.
     */
    public List<FieldInfo> _getAllGns() {
        List<FieldInfo> allGns = new ArrayList<>();
        allGns.add(groupName);
        if (null != gns) {
            allGns.addAll(gns);
        }
        return allGns;
    }

    public void setGns(List<FieldInfo> gns) {
        this.gns = gns;
    }

}
