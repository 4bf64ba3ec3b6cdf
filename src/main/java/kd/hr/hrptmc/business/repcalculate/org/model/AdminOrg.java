/*
 * Holds one administrative organization node: its id, number, name, parent id and structure long
 * code, plus an optional list of child nodes. A caller can build an organization tree by attaching
 * nodes with addChildOrg. The child list starts null and is created on the first added child.
 * getShowValue maps a display field key to the node's name or number.
 */
package kd.hr.hrptmc.business.repcalculate.org.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * 行政组织实体
 */
public class AdminOrg implements Serializable {
    private static final long serialVersionUID = 8520871100665935351L;
    // 行政组织id
    private long orgId;
    // 行政组织编号
    private String orgNumber;
    // 行政组织名称
    private String orgName;
    // 上级组织id
    private long parentOrgId;
    // 结构长编码
    private String structLongNumber;
    // 子级组织列表
    private List<AdminOrg> childOrgList;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public long getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(long parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public void setStructLongNumber(String structLongNumber) {
        this.structLongNumber = structLongNumber;
    }

    public List<AdminOrg> getChildOrgList() {
        return childOrgList;
    }

    public void setChildOrgList(List<AdminOrg> childOrgList) {
        this.childOrgList = childOrgList;
    }

    /**
     * The list is created only here, so getChildOrgList returns null for a node that never had a
     * child added or a list set, and callers must check for null.
     */
    public void addChildOrg(AdminOrg childOrg) {
        if (childOrgList == null) {
            childOrgList = Lists.newArrayListWithExpectedSize(10);
        }
        childOrgList.add(childOrg);
    }

    /**
     * 根据展示字段获取组织的值
     * @param showField 展示字段名
     * @return Object 展示字段值
     */
    public Object getShowValue(String showField) {
        // Only the exact keys "name" and "number" are recognized, and the match is case-sensitive;
        // any other key, including null, yields null.
        if ("name".equals(showField)) {
            return getOrgName();
        }
        if ("number".equals(showField)) {
            return getOrgNumber();
        }
        return null;
    }
}
