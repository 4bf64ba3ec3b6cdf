/*
 * Gathers everything known about one report entity. It holds the AnObjInfo, optional query fields,
 * dimension and index field lists, calculated fields from the entity and from the report,
 * pre-processed indexes, group fields, a type string and a virtual-entity flag. Every list except
 * queryFields starts as an empty list of capacity 10, while queryFields starts null. addDimension
 * and addIndex recreate their list if a setter has nulled it. _getAllCalFields joins entity and
 * report calculated fields into a fresh list without altering either source.
 */
package kd.hr.hrptmc.business.repdesign.info;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.hr.hrptmc.common.model.anobj.AnObjGroupField;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;
import kd.hr.hrptmc.common.model.calfield.CalculateFieldBo;
import kd.hr.hrptmc.common.model.calfield.PreIndexBo;

/**
 * 报表实体详情
 */
public class AnObjDetailInfo implements Serializable {
    private static final long serialVersionUID = -5284133976379357366L;
    /**
     * 报表实体
     */
    private AnObjInfo anObj;
    /**
     * 查询平权字段(可选的)
     */
    private List<QueryFieldBo> queryFields = null;
    /**
     * 维度字段集合
     */
    private List<DimensionFieldInfo> dimensionList = Lists.newArrayListWithCapacity(10);
    /**
     * 指标字段集合
     */
    private List<IndexFieldInfo> indexList = Lists.newArrayListWithCapacity(10);
    /**
     * 分析对象计算字段
     */
    private List<CalculateFieldBo> anObjCalFields = Lists.newArrayListWithCapacity(10);
    /**
     * 报表计算字段
     */
    private List<CalculateFieldBo> reportCalFields = Lists.newArrayListWithCapacity(10);
    /**
     * 预处理指标
     */
    private List<PreIndexBo> preIndexBos = Lists.newArrayListWithCapacity(10);
    /**
     * 分组字段
     */
    private List<AnObjGroupField> anObjGroupFields = Lists.newArrayListWithCapacity(10);

    /**
     * 是否虚实体，默认否
     */
    private boolean virtualEntity = false;

    /**
     * Returns the AnObjInfo passed to setAnObj; it is null until that setter runs.
     */
    public AnObjInfo getAnObj() {
        return anObj;
    }

    public void setAnObj(AnObjInfo anObj) {
        this.anObj = anObj;
    }

    public List<DimensionFieldInfo> getDimensionList() {
        return dimensionList;
    }

    /**
     * Accepts null; addDimension then starts a new list on its next call, but getDimensionList
     * returns null until then.
     */
    public void setDimensionList(List<DimensionFieldInfo> dimensionList) {
        this.dimensionList = dimensionList;
    }

    /**
     * The null guard covers lists nulled through setDimensionList; duplicates are appended without
     * any check.
     */
    public void addDimension(DimensionFieldInfo dimensionFieldInfo) {
        if (this.dimensionList == null) {
            this.dimensionList = new ArrayList<>();
        }
        this.dimensionList.add(dimensionFieldInfo);
    }

    public List<IndexFieldInfo> getIndexList() {
        return indexList;
    }

    public void setIndexList(List<IndexFieldInfo> indexList) {
        this.indexList = indexList;
    }

    /**
     * Stored and returned unchanged; nothing in this class interprets the type string.
     */
    private String anObjType;

    public String getAnObjType() {
        return anObjType;
    }

    public void setAnObjType(String anObjType) {
        this.anObjType = anObjType;
    }

    /**
     * Same lazy-create-then-append rule as addDimension, applied to the index list.
     */
    public void addIndex(IndexFieldInfo indexFieldInfo) {
        if (this.indexList == null) {
            this.indexList = new ArrayList<>();
        }
        this.indexList.add(indexFieldInfo);
    }


    public List<CalculateFieldBo> getAnObjCalFields() {
        return anObjCalFields;
    }

    public void setAnObjCalFields(List<CalculateFieldBo> anObjCalFields) {
        this.anObjCalFields = anObjCalFields;
    }

    public List<CalculateFieldBo> getReportCalFields() {
        return reportCalFields;
    }

    public void setReportCalFields(List<CalculateFieldBo> reportCalFields) {
        this.reportCalFields = reportCalFields;
    }

    public List<PreIndexBo> getPreIndexBos() {
        return preIndexBos;
    }

    public void setPreIndexBos(List<PreIndexBo> preIndexBos) {
        this.preIndexBos = preIndexBos;
    }

    /**
     * 获取全部计算字段
     */
    public List<CalculateFieldBo> _getAllCalFields() {
        // The anonymous ArrayList subclass fills itself in its instance initializer, entity
        // calculated fields first and then report calculated fields. For example, two entity
        // fields and one report field give a three-element list in that order. If either source
        // list has been set to null, addAll throws NullPointerException. Being an inner class, the
        // result also keeps a reference to this AnObjDetailInfo.
        List<CalculateFieldBo> allCalFields = new ArrayList<CalculateFieldBo>() {
            private static final long serialVersionUID = 1676523601311390300L;

            {
                addAll(anObjCalFields);
                addAll(reportCalFields);
            }
        };
        return allCalFields;
    }

    /**
     * Unlike the other lists this may be null, because queryFields has no default list.
     */
    public List<QueryFieldBo> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<QueryFieldBo> queryFields) {
        this.queryFields = queryFields;
    }

    /**
     * Defaults to false until setVirtualEntity is called.
     */
    public boolean getVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(boolean virtualEntity) {
        this.virtualEntity = virtualEntity;
    }

    public List<AnObjGroupField> getAnObjGroupFields() {
        return anObjGroupFields;
    }

    public void setAnObjGroupFields(List<AnObjGroupField> anObjGroupFields) {
        this.anObjGroupFields = anObjGroupFields;
    }
}
