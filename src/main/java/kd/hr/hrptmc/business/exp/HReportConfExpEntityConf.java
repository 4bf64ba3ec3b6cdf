/*
 * A mutable tree node that describes one export entity: its number, description, fields, default
 * field values, and complex-property references. Child nodes for one-to-many and one-to-one
 * relations hang off it, and relField and foreignKey link a parent to a child. foreignKey starts
 * as "id". The getters for both child lists create an empty list on first access, so callers can
 * add children without null checks. refComplexPropBoList is created only by addRefComplexProp, so
 * its getter can return null.
 */
package kd.hr.hrptmc.business.exp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hrptmc.common.model.exp.RptRefComplexPropBo;

/**
 * 根据报表配置，来构建导出的实体结构配置。一个实体类配置，多种字段，1对多实体配置, 1对1实体配置, 主实体类则基于这种扩散结构而定
 * *****
 * 一个实体由哪些字段组成?
 * 哪些实体配置内容在1对多的子实体里?
 * 哪些实体配置内容在1对一的子实体里?
 * 实体构建主要输入的参数是?
 *
 */
public class HReportConfExpEntityConf {
    /**
     * 实体number
     */
    private String entityNumber;
    /**
     * 实体描述
     */
    private String entityDesc;
    /**
     * 关联字段， 用于1对1和1对多的主从关联键赋值
     */
    private String relField;
    /**
     * 外键字段， 子实体的主键字段
     */
    private String foreignKey = "id";
    /**
     * 实体字段
     */
    private List<String> fieldList;
    /**
     * 一对多实体配置
     */
    private List<HReportConfExpEntityConf> one2ManyConfList;
    /**
     * 一对一实体配置
     */
    private List<HReportConfExpEntityConf> one2OneConfList;

    /**
     * Keyed by field key, so a second addDefVal for the same key replaces the earlier value. The
     * field is final and has no setter, but getDefValMap returns the live map, so changes made
     * through it affect this config.
     */
    private final Map<String,Object> defValMap = new HashMap<>(16);

    /**
     * 复杂类型（多类型/多选/地址）类型，导出为文本值时， 该字段存储了其需要的关联对象的主键字段. 同时导出的规则字段与该字段一一对应
     */
    private String anObjPkField;

    /**
     * Stays null until it is set or addRefComplexProp is first called. Readers of
     * getRefComplexPropBoList must handle null.
     */
    private List<RptRefComplexPropBo> refComplexPropBoList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public List<HReportConfExpEntityConf> getOne2ManyConfList() {
        // The list is created lazily. The capacity of 10 is only an initial size.
        if (one2ManyConfList == null) {
            one2ManyConfList = new ArrayList<>(10);
        }
        return one2ManyConfList;
    }

    public void setOne2ManyConfList(List<HReportConfExpEntityConf> one2ManyConfList) {
        this.one2ManyConfList = one2ManyConfList;
    }

    public List<HReportConfExpEntityConf> getOne2OneConfList() {
        if (one2OneConfList == null) {
            one2OneConfList = new ArrayList<>(10);
        }
        return one2OneConfList;
    }

    /**
     * Passing null is allowed; the next getOne2OneConfList call then replaces it with a new empty
     * list.
     */
    public void setOne2OneConfList(List<HReportConfExpEntityConf> one2OneConfList) {
        this.one2OneConfList = one2OneConfList;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public String getRelField() {
        return relField;
    }

    public void setRelField(String relField) {
        this.relField = relField;
    }

    public String getAnObjPkField() {
        return anObjPkField;
    }

    public void setAnObjPkField(String anObjPkField) {
        this.anObjPkField = anObjPkField;
    }

    public List<RptRefComplexPropBo> getRefComplexPropBoList() {
        return refComplexPropBoList;
    }

    public void setRefComplexPropBoList(List<RptRefComplexPropBo> refComplexPropBoList) {
        this.refComplexPropBoList = refComplexPropBoList;
    }

    public void addDefVal(String fieldKey, Object val) {
        this.defValMap.put(fieldKey, val);
    }

    public Map<String, Object> getDefValMap() {
        return defValMap;
    }

    /**
     * Creates the list on first use, so items can be added before any setter runs. A later
     * setRefComplexPropBoList call replaces everything added here.
     */
    public void addRefComplexProp(RptRefComplexPropBo rptRefComplexPropBo) {
        if (refComplexPropBoList == null) {
            refComplexPropBoList = new ArrayList<>(10);
        }
        refComplexPropBoList.add(rptRefComplexPropBo);
    }
}
