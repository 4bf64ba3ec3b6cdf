/*
 * Abstract base for group reduces that fold each group's rows into a result row. A subclass calls
 * these helpers for each input row: copy latitude values, apply a named calculation, fill the
 * index hooks, and keep order values. AlgoXCalculateHelper does the per-column work and finds
 * result positions through the result layout set in the constructor. The DTO supplies the row
 * latitude list, row order fields, transpose configuration and row summary info. The no-argument
 * constructor leaves both the DTO and the helper null, so these helpers need the other
 * constructor.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXOrderAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.AlgoXCalculateHelper;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.utils.ObjectComparable;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * 算子值统一计算延展GroupReduceFunction
 */
public abstract class AlgoxCalculateReduceGroupFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 5162607349716315067L;

    /**
     * Shared input for every helper in this class. It is read on each call and never replaced
     * here.
     */
    protected AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO;

    /**
     * 计算工具类
     */
    protected AlgoXCalculateHelper algoxCalculateHelper;

    /**
     * 无参空构造方法
     */
    public AlgoxCalculateReduceGroupFunction() {

    }

    /**
     * 构造方法
     */
    public AlgoxCalculateReduceGroupFunction(AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        this.algoxCalculateReduceGroupDTO = algoxCalculateReduceGroupDTO;
        this.algoxCalculateHelper = new AlgoXCalculateHelper();
        // getResultRowMeta is called during construction, before any subclass constructor body
        // runs, so a subclass's version must not depend on fields the subclass sets itself.
        this.algoxCalculateHelper.setNewRowMetaFields(getResultRowMeta().getFields());
    }

    /**
     * 布局rowX计算 只是将值从旧的RowX中取出来。没有具体化的计算
     */
    protected void setLatitudeResultRowX(RowX resultRowX, RowX rowX) {
        // Each latitude column is looked up by its extended alias and copied from the input row
        // through the helper. No aggregation happens here.
        for (AlgoXCalculateAlgoXField algoXLatitudeField : algoxCalculateReduceGroupDTO.getRowLatitudeList()) {
            algoxCalculateHelper.setResultRowX(sourceRowMeta, resultRowX, rowX, algoXLatitudeField.getAlgoXAliasExtend());
        }
    }

    /**
     * 计算rowX计算
     */
    protected void setCalculateResultRowX(String calcFunction, RowX resultRowX, RowX rowX, String algoXAliasExtend) {
        // This overload uses the one extended alias both as the source name and as the fieldName
        // the helper writes to.
        this.setCalculateResultRowX(calcFunction, resultRowX, rowX, algoXAliasExtend, algoXAliasExtend);
    }

    /**
     * 计算rowX计算
     */
    protected void setCalculateResultRowX(String calcFunction, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldName) {
        // A null or empty function name leaves resultRowX unchanged. Names other than the exact
        // "sum", "avg", "count" and "deCount" are also ignored.
        if (HRStringUtils.isNotEmpty(calcFunction)) {
            RowMeta sourceRowMeta = getSourceRowMeta();
            if ("sum".equals(calcFunction)) {
                algoxCalculateHelper.setSumCalculateResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, fieldName);
            }
            if ("avg".equals(calcFunction)) {
                algoxCalculateHelper.setAvgCalculateResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, fieldName);
            }
            if ("count".equals(calcFunction)) {
                // count uses only the result row and fieldName, so the input row and the extended
                // alias do not affect it.
                algoxCalculateHelper.setCountCalculateResult(resultRowX, fieldName);
            }
            if ("deCount".equals(calcFunction)) {
                algoxCalculateHelper.setDeCountCalculateResultRowX(sourceRowMeta, resultRowX, rowX, algoXAliasExtend, fieldName);
            }
        }
    }

    /**
     * Index hooks of the row layouts: each subclass that reduces a group into one result row
     * writes its entity, aggregate and preset index columns here.
     */
    protected void setEntityPrimitiveIndexResultRowX(RowX resultRowX, RowX rowX) {
    }

    /**
     * This hook is empty by default. Unless a subclass overrides it, the aggregate index columns
     * stay as they are.
     */
    protected void setAggregateIndexResultRowX(RowX resultRowX, RowX rowX) {
    }

    /**
     * This hook is empty by default. Unless a subclass overrides it, the preset index columns stay
     * as they are.
     */
    protected void setPresetIndexResultRowX(RowX resultRowX, RowX rowX) {
    }

    /**
     * 取rowX中排序字段的最值赋值给resultRowX
     */
    protected void setOrderResultRowX(RowX resultRowX, RowX rowX) {
        //构造转置字段集合，方便转置字段的时候，计算排序字段
        Set<String> transConfigFieldUniqueKeySet = null;
        List<TransposeConfigInfo> transposeConfigInfoList = algoxCalculateReduceGroupDTO.getTransposeConfigInfoList();
        if (transposeConfigInfoList != null) {
            // The set of unique keys for transposed fields is rebuilt on every call from the DTO.
            // A null config list means no field is skipped.
            transConfigFieldUniqueKeySet = transposeConfigInfoList.stream().flatMap(tr -> tr.getTransposeFieldUniKeyList().stream()).collect(Collectors.toSet());
        }

        // An order field that is neither custom nor depend-sort falls through both branches and
        // leaves the result row unchanged.
        for (AlgoXOrderAlgoXField orderAlgoXField : algoxCalculateReduceGroupDTO.getRowOrderFieldList()) {
            String algoXAliasExtend = orderAlgoXField.getAlgoXAliasExtend();
            LatitudeField latitudeField = orderAlgoXField.getLatitudeField();
            //排除转置字段
            if (transConfigFieldUniqueKeySet != null && transConfigFieldUniqueKeySet.contains(latitudeField.getUniqueKey())) {
                continue;
            }
            if (orderAlgoXField.isCustom()) {
                // 行上自定义字段
                int fieldIndex = sourceRowMeta.getFieldIndex(algoXAliasExtend, false);
                // The two-argument lookup is checked for -1, so a custom field missing from the
                // source layout is skipped.
                if (fieldIndex == -1) {
                    // 源RowMeta中没有这个字段时跳过
                    continue;
                }
                BigDecimal newValue = rowX.getBigDecimal(fieldIndex);
                int valIndex = algoxCalculateHelper.getValIndex(algoXAliasExtend);
                BigDecimal nowValue = resultRowX.getBigDecimal(valIndex);
                if (newValue != null) {
                    // 自定义字段, 排序按照算子值最小值排序
                    BigDecimal value = newValue;
                    if (nowValue != null) {
                        // Across a group with values 7, 3 and 5, the kept value goes 7, then 3,
                        // then stays 3. A null input leaves the kept value unchanged.
                        value = newValue.min(nowValue);
                    }
                    resultRowX.set(valIndex, value);
                }
            } else if (orderAlgoXField.isDependSortField()) {
                // 依赖自身字段算子值排序
                int fieldIndex = sourceRowMeta.getFieldIndex(algoXAliasExtend);
                // This one-argument lookup has no -1 check, so a depend-sort field must be present
                // in the source layout.
                Object newValue = rowX.get(fieldIndex);
                int valIndex = algoxCalculateHelper.getValIndex(algoXAliasExtend);
                Object nowValue = resultRowX.get(valIndex);
                if (newValue != null) {
                    //按排序方式取最靠前的值
                    Object value = newValue;
                    if (nowValue != null) {
                        String order = orderAlgoXField.getOrder();
                        Object headMostObject = ObjectComparable.getHeadMostObject(newValue, nowValue, order);
                        // When ObjectComparable returns null, the new row's value replaces the
                        // stored one.
                        value = headMostObject == null ? value : headMostObject;
                    }
                    resultRowX.set(valIndex, value);
                }
            }
        }
    }

    /**
     * 获取汇总方案的合计计算方式
     */
    protected String getRowSummaryIndexFunction(String indexCalcFunction, String indexUniqueKey) {
        // The unique key and function are passed to RowSummaryInfo in the opposite order from this
        // method's parameters, together with the DTO's summary info.
        return RowSummaryInfo.getTotalCalFunction(indexUniqueKey, indexCalcFunction, algoxCalculateReduceGroupDTO.getRowSummaryInfo());
    }

}
