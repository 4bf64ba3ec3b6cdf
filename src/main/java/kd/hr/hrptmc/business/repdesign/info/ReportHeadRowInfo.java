/*
 * Describes one header cell that can nest child cells to form a multi-level header tree.
 * getHasChildren returns true exactly when the children list is non-empty, and getAlign returns
 * "center" for any such node. clone copies the node and clones its children recursively, so the
 * child lists of the copy can change without touching the original, while rs and the other
 * references stay shared. Each node also carries lock, hyperlink and drilling settings and a
 * separator prefix that defaults to "ε".
 */
package kd.hr.hrptmc.business.repdesign.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;

public class ReportHeadRowInfo  implements Serializable, Cloneable
{

	private static final long serialVersionUID = -4024100527782361158L;

	/**
     * 表头标识
     */
    private String code;

    /**
     * ReportHeadInfo._getStyleMap uses this value as the prefix of every style key of a leaf.
     */
    private String codeAlias;

    /**
     * 表头名称
     */
    private String name;

    /**
     * 水平方向对齐方式  left, center, right
     */
    private String align = "left";

    

    /**
     * 是否有子节点
     */
    private boolean hasChildren = false;

    //冻结锁定
    private boolean lock = false;

    //是否支持超链接
    private boolean hyperLink = false;

    // 是否可钻取
    private boolean drilling = false;

    // 钻取key
    private String drillingKey;


    //子节点集合
    private List<ReportHeadRowInfo> children;
    //样式
    private Map<String, ReportStyleInfo> rs;
    //分隔符
    private String separatorPrefix = "ε";

    public ReportHeadRowInfo(){}

    /**
     * Stores align as given, even null, and keeps the default separator prefix "ε".
     */
    public ReportHeadRowInfo(String code, String codeAlias, String name, String align){
        this.code = code;
        this.codeAlias = codeAlias;
        this.name = name;
        this.align = align;
    }

    public ReportHeadRowInfo(String code, String codeAlias, String name, String align, String separatorPrefix){
        this.code = code;
        this.codeAlias = codeAlias;
        this.name = name;
        this.align = align;
        // A null, empty or whitespace-only prefix falls back to "ε"; for example " " becomes "ε",
        // while " - " is kept untrimmed. setSeparatorPrefix has no such fallback.
        this.separatorPrefix = (separatorPrefix == null || separatorPrefix.trim().length() == 0) ? "ε" : separatorPrefix;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeAlias() {
        return codeAlias;
    }

    public void setCodeAlias(String codeAlias) {
        this.codeAlias = codeAlias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null or empty children list gives false, for example after setChildren(new ArrayList<>()).
     */
    public boolean getHasChildren() {
        return !CollectionUtils.isEmpty(children);
    }


    public List<ReportHeadRowInfo> getChildren() {
        return children;
    }

    public void setChildren(List<ReportHeadRowInfo> children) {
        this.children = children;
    }

    /**
     * Appends one node and creates the list on first use; after this call getAlign returns
     * "center".
     */
    public void addChildren(ReportHeadRowInfo children) {
        if(this.children == null){
            this.children = new ArrayList<>();
        }
        this.children.add(children);
    }

    /**
     * 有子节点的表头指定为居中
     */
    public String getAlign() {
    	// The stored align is left untouched, so it is returned again if the children list is
    	// later emptied.
    	if(!CollectionUtils.isEmpty(children)) {
    		return "center";
    	}
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    

    public boolean getLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public Map<String, ReportStyleInfo> getRs() {
        return rs;
    }

    public void setRs(Map<String, ReportStyleInfo> rs) {
        this.rs = rs;
    }

    public boolean getHyperLink() {
        return hyperLink;
    }

    public void setHyperLink(boolean hyperLink) {
        this.hyperLink = hyperLink;
    }

    public boolean getDrilling() {
        return drilling;
    }

    public void setDrilling(boolean drilling) {
        this.drilling = drilling;
    }

    public String getDrillingKey() {
        return drillingKey;
    }

    public void setDrillingKey(String drillingKey) {
        this.drillingKey = drillingKey;
    }

    public String getSeparatorPrefix() {
        return separatorPrefix;
    }

    public void setSeparatorPrefix(String separatorPrefix) {
        this.separatorPrefix = separatorPrefix;
    }

    @Override
    public ReportHeadRowInfo clone() {
        try {
            // Object.clone copies every field by reference, including rs and children.
            ReportHeadRowInfo clone = (ReportHeadRowInfo) super.clone();
            // A null or empty children list is not replaced, so the clone refers to the same list
            // object as the original.
            if (getHasChildren()){
                // Each child is cloned the same way, so the whole subtree gets new node objects.
                clone.setChildren(getChildren().stream().map(ReportHeadRowInfo::clone).collect(Collectors.toList()));
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError();
        }
    }
}
