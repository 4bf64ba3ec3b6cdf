/*
 * Carries the settings and data for one grouped calculation. These include the row and column
 * latitude field lists, three kinds of index field lists, column latitude data, transpose
 * configuration and data, row order fields, row and column summary settings, and two flags. Every
 * setter stores the given reference and returns this, so callers can chain the settings in one
 * expression. columnHasCalculateField is the only derived value, and it combines the three index
 * field lists. The object is Serializable, but Java serialization of it succeeds only when
 * everything it holds is serializable too.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXOrderAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.model.ColumnSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * 计算数据结构
 */
public class AlgoxCalculateReduceGroupDTO implements Serializable {
    /**
     * A fixed version id: changing it makes earlier serialized instances unreadable by this class.
     */
    private static final long serialVersionUID = 586396394238241559L;

    /**
     * Fields of the row latitude; it has the same element type as columnLatitudeList.
     */
    private List<AlgoXCalculateAlgoXField> rowLatitudeList;
    /**
     * columnHasCalculateField inspects this list and the two below it, and any one of them having
     * entries makes it true.
     */
    private List<AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldList;
    private List<AlgoXAggregateIndexAlgoXField> aggregateIndexFieldList;
    private List<AlgoXPresetIndexAlgoXField> presetIndexFieldList;

    private List<AlgoXCalculateAlgoXField> columnLatitudeList;
    //列维度 数据
    private List<Map<String, Object>> columnDataList;
    private List<TransposeConfigInfo> transposeConfigInfoList;
    /**
     * A nested list in which each outer entry is itself a list of string-keyed value maps.
     */
    private List<List<Map<String, Object>>> transposeDataList;

    /**
     * Fields used to order rows; they are stored as given, and no sorting happens in this class.
     */
    private List<AlgoXOrderAlgoXField> rowOrderFieldList;

    //列计算配置数据
    private ColumnSummaryInfo columnSummaryInfo;


    /**
     * The row counterpart of columnSummaryInfo; it stays null until setRowSummaryInfo is called.
     */
    private RowSummaryInfo rowSummaryInfo;
    /**
     * 是否总行数据
     */
    private boolean isTotalCalculate;
    /**
     * Starts false explicitly, while isTotalCalculate gets false as the default of an unset
     * boolean field.
     */
    private boolean isTransferField = false;

    public boolean isTransferField() {
        return isTransferField;
    }

    /**
     * A fluent setter that returns this so it can be chained with the other setters.
     */
    public AlgoxCalculateReduceGroupDTO setTransferField(boolean transferField) {
        isTransferField = transferField;
        return this;
    }

    public List<AlgoXCalculateAlgoXField> getRowLatitudeList() {
        return rowLatitudeList;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through the getter.
     */
    public AlgoxCalculateReduceGroupDTO setRowLatitudeList(List<AlgoXCalculateAlgoXField> rowLatitudeList) {
        this.rowLatitudeList = rowLatitudeList;
        return this;
    }

    public List<AlgoXEntityPrimitiveIndexAlgoXField> getEntityPrimitiveIndexFieldList() {
        return entityPrimitiveIndexFieldList;
    }

    public AlgoxCalculateReduceGroupDTO setEntityPrimitiveIndexFieldList(List<AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldList) {
        this.entityPrimitiveIndexFieldList = entityPrimitiveIndexFieldList;
        return this;
    }

    public List<AlgoXAggregateIndexAlgoXField> getAggregateIndexFieldList() {
        return aggregateIndexFieldList;
    }

    public AlgoxCalculateReduceGroupDTO setAggregateIndexFieldList(List<AlgoXAggregateIndexAlgoXField> aggregateIndexFieldList) {
        this.aggregateIndexFieldList = aggregateIndexFieldList;
        return this;
    }

    public List<AlgoXPresetIndexAlgoXField> getPresetIndexFieldList() {
        return presetIndexFieldList;
    }

    public AlgoxCalculateReduceGroupDTO setPresetIndexFieldList(List<AlgoXPresetIndexAlgoXField> presetIndexFieldList) {
        this.presetIndexFieldList = presetIndexFieldList;
        return this;
    }

    public List<AlgoXCalculateAlgoXField> getColumnLatitudeList() {
        return columnLatitudeList;
    }

    public AlgoxCalculateReduceGroupDTO setColumnLatitudeList(List<AlgoXCalculateAlgoXField> colunmLatitudeList) {
        this.columnLatitudeList = colunmLatitudeList;
        return this;
    }

    public List<Map<String, Object>> getColumnDataList() {
        return columnDataList;
    }

    public AlgoxCalculateReduceGroupDTO setColumnDataList(List<Map<String, Object>> columnDataList) {
        this.columnDataList = columnDataList;
        return this;
    }

    public List<TransposeConfigInfo> getTransposeConfigInfoList() {
        return transposeConfigInfoList;
    }

    public AlgoxCalculateReduceGroupDTO setTransposeConfigInfoList(List<TransposeConfigInfo> transposeConfigInfoList) {
        this.transposeConfigInfoList = transposeConfigInfoList;
        return this;
    }

    public List<List<Map<String, Object>>> getTransposeDataList() {
        return transposeDataList;
    }

    public AlgoxCalculateReduceGroupDTO setTransposeDataList(List<List<Map<String, Object>>> transposeDataList) {
        this.transposeDataList = transposeDataList;
        return this;
    }

    public List<AlgoXOrderAlgoXField> getRowOrderFieldList() {
        return rowOrderFieldList;
    }

    public AlgoxCalculateReduceGroupDTO setRowOrderFieldList(List<AlgoXOrderAlgoXField> rowOrderFieldList) {
        this.rowOrderFieldList = rowOrderFieldList;
        return this;
    }

    public ColumnSummaryInfo getColumnSummaryInfo() {
        return columnSummaryInfo;
    }

    public AlgoxCalculateReduceGroupDTO setColumnSummaryInfo(ColumnSummaryInfo columnSummaryInfo) {
        this.columnSummaryInfo = columnSummaryInfo;
        return this;
    }

    /**
     * True when at least one of the entity primitive, aggregate or preset index lists has entries
     * by CollectionUtils.isEmpty; the row and column latitude lists play no part. For example, a
     * presetIndexFieldList holding one field with the other two lists unset gives true.
     */
    public boolean columnHasCalculateField() {
        return !CollectionUtils.isEmpty(this.entityPrimitiveIndexFieldList)
                || !CollectionUtils.isEmpty(this.aggregateIndexFieldList)
                || !CollectionUtils.isEmpty(this.presetIndexFieldList);
    }

    public RowSummaryInfo getRowSummaryInfo() {
        return rowSummaryInfo;
    }

    public AlgoxCalculateReduceGroupDTO setRowSummaryInfo(RowSummaryInfo rowSummaryInfo) {
        this.rowSummaryInfo = rowSummaryInfo;
        return this;
    }

    public boolean isTotalCalculate() {
        return isTotalCalculate;
    }

    public AlgoxCalculateReduceGroupDTO setTotalCalculate(boolean totalCalculate) {
        isTotalCalculate = totalCalculate;
        return this;
    }
}
