package kd.hr.hrptmc.business.repcalculate.algox.func.util;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.utils.ObjectComparable;

//AlgoX 计算帮助类
public class AlgoXCalculateHelper implements Serializable {
    private static final long serialVersionUID = 6820695238733662240L;
    // 记录新的RowMeta的字段
    private Field[] newRowMetaFields;
    // 新结构 字段别名-下标 map
    private Map<String, Integer> newFieldAliasToIndexMap;
    // 原结构 字段别名-下标 map，用来处理原结构 算子计算完后对目标结构的赋值
    private Map<String, Integer> oldFieldAliasToIndexMap;

    /**
     * 设置新的行结构字段
     *
     * @param newRowMetaFields
     * @return
     */
    public AlgoXCalculateHelper setNewRowMetaFields(Field[] newRowMetaFields) {
        this.newRowMetaFields = newRowMetaFields;
        // The map is rebuilt on each call, so replacing the fields also replaces every index
        // getValIndex returns; when two fields share an alias, the later index wins because put
        // overwrites.
        this.newFieldAliasToIndexMap = Maps.newHashMapWithExpectedSize(newRowMetaFields.length);
        for (int i = 0; i < newRowMetaFields.length; i++) {
            newFieldAliasToIndexMap.put(newRowMetaFields[i].getAlias(), i);
        }
        // Returning this lets the call be chained right after construction.
        return this;
    }

    /**
     * 获取新的行结构字段
     *
     * @return
     */
    public Field[] getNewRowMetaFields() {
        return newRowMetaFields;
    }

    /**
     * 增加计算字段
     *
     * @param algoXFields
     * @param hasAddField
     * @param aggregateFun
     * @param fieldAliasExtend
     */
    public void addCalculateField(List<Field> algoXFields, Set<String> hasAddField, String aggregateFun, String fieldAliasExtend) {
        // Nothing is declared when no aggregate function is given; because Set.add returns false
        // for a key already present, the same alias and function pair is never declared twice.
        if (HRStringUtils.isNotEmpty(aggregateFun)) {
            String fieldKey = fieldAliasExtend + '\u03b1' + aggregateFun;
            if (hasAddField.add(fieldKey)) {
                if ("sum".equals(aggregateFun)) {// 求和
                    addCalculateField(algoXFields, fieldAliasExtend, "sum");
                    addCalculateField(algoXFields, fieldAliasExtend, "avgsum");
                    addCalculateField(algoXFields, fieldAliasExtend, "avgcount");
                }
                // Average keeps its running sum and count beside the quotient, so partial results
                // can later be merged by adding both and dividing again.
                if ("avg".equals(aggregateFun)) {// 平均
                    addCalculateField(algoXFields, fieldAliasExtend, "avgsum");
                    addCalculateField(algoXFields, fieldAliasExtend, "avgcount");
                    addCalculateField(algoXFields, fieldAliasExtend, "avg");
                }
                if ("count".equals(aggregateFun)) {// 计数
                    addCalculateField(algoXFields, fieldAliasExtend, "count");
                }
                if ("deCount".equals(aggregateFun)) {// 统计非重复的
                    addCalculateField(algoXFields, fieldAliasExtend, "deCount");
                    String deCountKey = fieldAliasExtend + '\u03b1' + "deCount" + "\u03c9";
                    algoXFields.add(new Field(deCountKey, DataType.StringType));
                }
                hasAddField.add(fieldKey);
            }
        }
    }

    /**
     * 新增计算字段
     *
     * @param algoXFields
     * @param fieldName
     * @param calculateType
     */
    private void addCalculateField(List<Field> algoXFields, String fieldName, String calculateType) {
        // Every plain calculated column has BigDecimal type, so the set methods read it back with
        // getBigDecimal.
        algoXFields.add(new Field(fieldName + '\u03b1' + calculateType, DataType.BigDecimalType));
    }

    /**
     * 获取原结构字段值，Integer 转为 BigDecimal
     *
     * @param algoXAliasExtend
     * @return
     */
    public Object getRowX(RowMeta oldRowMeta, RowX rowX, String algoXAliasExtend) {
        int index = getOldFieldIndex(oldRowMeta, algoXAliasExtend);
        Object val = rowX.get(index);
        // Only Integer is widened, through its decimal string; other types, including Long and
        // null, are returned unchanged. Example: Integer 42 becomes BigDecimal 42.
        if (val instanceof Integer) {
            val = new BigDecimal(String.valueOf(val));
        }
        return val;
    }

    /**
     * 单纯数值对比，获取元素
     *
     * @param oldRowMeta
     * @param resultRowX
     * @param rowX
     * @param algoxAliasExtend
     */
    public void setResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoxAliasExtend) {
        // Copies the source value into the result column with the same alias, overwriting whatever
        // was there, with no comparison.
        Object val = getRowX(oldRowMeta, rowX, algoxAliasExtend);
        int valIndex = this.getValIndex(algoxAliasExtend);
        resultRowX.set(valIndex, val);
    }

    /**
     * 单纯数值对比设值
     *
     * @param oldRowMeta
     * @param resultRowX
     * @param rowX
     * @param algoXAliasExtend
     */
    public void setCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldRealAliasExtend) {
        // The source index comes from algoXAliasExtend but the result index from
        // fieldRealAliasExtend, so the two aliases may differ, as in the detail transpose methods
        // that pass suffixed keys.
        int calculateIndex = this.getOldFieldIndex(oldRowMeta, algoXAliasExtend);
        BigDecimal calculateVal = rowX.getBigDecimal(calculateIndex);
        int valIndex = this.getValIndex(fieldRealAliasExtend);
        Object nowValue = resultRowX.get(valIndex);
        if (calculateVal != null) {
            Object value = calculateVal;
            if (nowValue != null) {
                String order = "asc";
                // When the result already holds a value, both values go to
                // ObjectComparable.getHeadMostObject with ascending order, and its pick is kept; a
                // null pick falls back to the incoming value.
                Object headMostObject = ObjectComparable.getHeadMostObject(calculateVal, nowValue, order);
                value = headMostObject == null ? value : headMostObject;
            }
            resultRowX.set(valIndex, value);
        } else {
            // A null source value writes zero and discards whatever the result column held.
            resultRowX.set(valIndex, BigDecimal.ZERO);
        }

    }

    /**
     * 求和
     *
     * @param resultRowX
     * @param rowX
     * @param algoXAliasExtend
     */
    public void setSumCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldRealAliasExtend) {
        // 加到平均值的和里
        int calculateIndex = this.getOldFieldIndex(oldRowMeta, algoXAliasExtend);
        BigDecimal calculateVal = rowX.getBigDecimal(calculateIndex);

        String avgSumFieldKey = fieldRealAliasExtend + '\u03b1' + "avgsum";
        int avgSumIndex = this.getValIndex(avgSumFieldKey);
        BigDecimal avgSumNowVal = resultRowX.getBigDecimal(avgSumIndex);
        if (avgSumNowVal == null) {
            avgSumNowVal = BigDecimal.ZERO;
        }
        // A null source value adds zero but still counts as a row in avgcount below, so nulls pull
        // the average down.
        avgSumNowVal = avgSumNowVal.add(calculateVal == null ? BigDecimal.ZERO : calculateVal);
        resultRowX.set(avgSumIndex, avgSumNowVal);
        // 平均数量
        String countFieldKey = fieldRealAliasExtend + '\u03b1' + "avgcount";
        int countIndex = this.getValIndex(countFieldKey);
        BigDecimal countVal = resultRowX.getBigDecimal(countIndex);
        if (countVal == null) {
            countVal = BigDecimal.ZERO;
        }
        // Example: after rows 4, null and 6, the result holds avgsum 10, avgcount 3 and sum 10.
        countVal = countVal.add(BigDecimal.ONE);
        resultRowX.set(countIndex, countVal);


        // 累加之前的值之和
        String fieldKey = fieldRealAliasExtend + '\u03b1' + "sum";
        int valIndex = this.getValIndex(fieldKey);
        BigDecimal nowVal = resultRowX.getBigDecimal(valIndex);
        if (nowVal == null) {
            nowVal = BigDecimal.ZERO;
        }
        nowVal = nowVal.add(calculateVal == null ? BigDecimal.ZERO : calculateVal);
        resultRowX.set(valIndex, nowVal);
    }

    /**
     * 去重计数: the distinct values met so far are kept in the column declared for them
     * ("αdeCountω", joined by ω), their number in the "αdeCount" column. Null values are not
     * counted.
     */
    public void setDeCountCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldRealAliasExtend) {
        Object val = rowX.get(this.getOldFieldIndex(oldRowMeta, algoXAliasExtend));
        // Nulls return before any column is touched, so they neither join the set nor change the
        // count.
        if (val == null) {
            return;
        }
        int valuesIndex = this.getValIndex(fieldRealAliasExtend + '\u03b1' + "deCount" + '\u03c9');
        String values = resultRowX.getString(valuesIndex);
        // split with limit -1 keeps trailing empty strings, so an empty value seen earlier
        // survives the round trip; LinkedHashSet keeps first-seen order and drops repeats.
        Set<String> distinctValues = new LinkedHashSet<>(values == null ? Collections.<String>emptyList()
                : Arrays.asList(values.split("\u03c9", -1)));
        if (distinctValues.add(String.valueOf(val))) {
            resultRowX.set(valuesIndex, String.join("\u03c9", distinctValues));
        }
        // The count is rewritten from the set size on every non-null row, even when the value was
        // already present.
        resultRowX.set(this.getValIndex(fieldRealAliasExtend + '\u03b1' + "deCount"), new BigDecimal(distinctValues.size()));
    }

    /**
     * 求平均
     *
     * @param resultRowX
     * @param rowX
     * @param algoXAliasExtend 字段别名
     */
    public void setAvgCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldRealAliasExtend) {
        int calculateIndex = this.getOldFieldIndex(oldRowMeta, algoXAliasExtend);
        // Resolves the source index here, then leaves the accumulation to the private
        // setAvgCalculateResult.
        this.setAvgCalculateResult(resultRowX, rowX, fieldRealAliasExtend, calculateIndex);
    }

    /**
     * Unlike the accumulating variant, this overwrites avgsum and avg with the current source
     * value and sets avgcount to one, so the result reflects only the last row passed; a null
     * value writes zero.
     */
    public void setAvgCalculateResultRowXForPreIndex(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldRealAliasExtend) {
        int calculateIndex = this.getOldFieldIndex(oldRowMeta, algoXAliasExtend);
        BigDecimal calculateVal = rowX.getBigDecimal(calculateIndex);
        // 平均值的和，直接取当前值
        String fieldKey = fieldRealAliasExtend + '\u03b1' + "avgsum";
        int avgSumIndex = this.getValIndex(fieldKey);
        resultRowX.set(avgSumIndex, calculateVal == null ? BigDecimal.ZERO : calculateVal);
        // 平均数量
        String countFieldKey = fieldRealAliasExtend + '\u03b1' + "avgcount";
        int countIndex = this.getValIndex(countFieldKey);
        resultRowX.set(countIndex, BigDecimal.ONE);
        // 平均值
        String avgFieldKey = fieldRealAliasExtend + '\u03b1' + "avg";
        int avgIndex = this.getValIndex(avgFieldKey);
        // The avg column is written only when it was declared, since getValIndex returns -1 for an
        // unknown alias.
        if (avgIndex > -1) {
            resultRowX.set(avgIndex, calculateVal == null ? BigDecimal.ZERO : calculateVal);
        }
    }

    /**
     * 求计数
     *
     * @param resultRowX
     * @param fieldRealAliasExtend
     */
    public void setCountCalculateResult(RowX resultRowX, String fieldRealAliasExtend) {
        // 计数
        String countFieldKey = fieldRealAliasExtend + '\u03b1' + "count";
        int countIndex = this.getValIndex(countFieldKey);
        BigDecimal countVal = resultRowX.getBigDecimal(countIndex);
        if (countVal == null) {
            countVal = BigDecimal.ZERO;
        }
        // Each call adds one whatever the source row holds, so the count equals the number of
        // calls made for this result row.
        countVal = countVal.add(BigDecimal.ONE);
        resultRowX.set(countIndex, countVal);
    }

    /**
     * 求平均赋值
     *
     * @param resultRowX
     * @param rowX
     * @param fieldAliasExtend
     * @param calculateIndex
     */
    private void setAvgCalculateResult(RowX resultRowX, RowX rowX, String fieldAliasExtend, int calculateIndex) {
        BigDecimal calculateVal = rowX.getBigDecimal(calculateIndex);

        // 累加之前的值之和
        String fieldKey = fieldAliasExtend + '\u03b1' + "avgsum";
        int avgSumIndex = this.getValIndex(fieldKey);
        BigDecimal nowVal = resultRowX.getBigDecimal(avgSumIndex);
        if (nowVal == null) {
            nowVal = BigDecimal.ZERO;
        }
        // As in the sum method, a null value adds zero but is still counted below.
        nowVal = nowVal.add(calculateVal == null ? BigDecimal.ZERO : calculateVal);
        resultRowX.set(avgSumIndex, nowVal);

        // 平均数量
        String countFieldKey = fieldAliasExtend + '\u03b1' + "avgcount";
        int countIndex = this.getValIndex(countFieldKey);
        BigDecimal countVal = resultRowX.getBigDecimal(countIndex);
        if (countVal == null) {
            countVal = BigDecimal.ZERO;
        }
        countVal = countVal.add(BigDecimal.ONE);
        resultRowX.set(countIndex, countVal);

        // 平均值
        String avgFieldKey = fieldAliasExtend + '\u03b1' + "avg";
        int avgIndex = this.getValIndex(avgFieldKey);
        if (avgIndex > -1) {
            // The zero check comes before dividing to 10 decimal places with HALF_DOWN rounding.
            // Example: avgsum 10 and avgcount 3 plus value 5 give avgsum 15, avgcount 4 and avg
            // 3.7500000000.
            BigDecimal avgVal = countVal.intValue() == 0 ? BigDecimal.ZERO : nowVal.divide(countVal, 10, RoundingMode.HALF_DOWN);
            resultRowX.set(avgIndex, avgVal);
        }

    }

    /**
     * 全汇总求和
     *
     * @param resultRowX
     * @param rowX
     * @param index
     * @return
     */
    public BigDecimal setTotalSumCalculateResultRowX(RowX resultRowX, RowX rowX, int index) {
        // 求和
        BigDecimal calculateVal = rowX.getBigDecimal(index);
        // 累加之前的值之和
        BigDecimal nowVal = resultRowX.getBigDecimal(index);
        // The same index is read from both rows, so rowX and resultRowX must share a layout at
        // that position; the new running total is returned so callers can divide without reading
        // it back.
        if (nowVal == null) {
            nowVal = BigDecimal.ZERO;
        }
        nowVal = nowVal.add(calculateVal == null ? BigDecimal.ZERO : calculateVal);
        resultRowX.set(index, nowVal);
        return nowVal;
    }

    /**
     * 计算和
     * 给定新的需要累加的值，而不是从新的RowX获取
     *
     * @return
     */
    public BigDecimal setSumAddCalculateResultRowX(RowX resultRowX, BigDecimal sumAddValue, String fieldKey) {
        // The addend comes from the caller, and fieldKey must be the full result alias including
        // its suffix. A null addend or a null stored value counts as zero.
        int avgSumIndex = this.getValIndex(fieldKey);
        BigDecimal resultValue = resultRowX.getBigDecimal(avgSumIndex);
        if (resultValue == null) {
            resultValue = BigDecimal.ZERO;
        }
        if (sumAddValue == null) {
            sumAddValue = BigDecimal.ZERO;
        }
        resultValue = resultValue.add(sumAddValue);
        resultRowX.set(avgSumIndex, resultValue);
        return resultValue;
    }


    /**
     * 全汇总求平均
     *
     * @param resultRowX 结果集
     * @param rowX       当前行数据
     * @param index      下标
     * @param fieldName  字段别名
     */
    public void setTotalAvgCalculateResultRowX(RowX resultRowX, RowX rowX, int index, String fieldName) {
        String fieldKey = fieldName + '\u03b1' + "avgsum";
        int avgSumIndex = this.getValIndex(fieldKey);
        // Partial rows are merged by adding their avgsum and avgcount columns and then dividing,
        // which gives a weighted average. Example: partials with sum 10, count 2 and sum 9, count
        // 3 give 19 / 5 = 3.8000000000, whereas averaging 5 and 3 would give 4.
        BigDecimal sumVal = this.setTotalSumCalculateResultRowX(resultRowX, rowX, avgSumIndex);
        String countFieldKey = fieldName + '\u03b1' + "avgcount";
        int countIndex = this.getValIndex(countFieldKey);
        BigDecimal countVal = this.setTotalSumCalculateResultRowX(resultRowX, rowX, countIndex);

        BigDecimal avgVal = countVal.intValue() == 0 ? BigDecimal.ZERO : sumVal.divide(countVal, 10, RoundingMode.HALF_DOWN);
        resultRowX.set(index, avgVal);
    }

    /**
     * 非聚合指标全汇总求平均
     * 数量取 REPORT_COUNT_FIELD 字段
     *
     * @param resultRowX 结果集
     * @param rowX       当前行数据
     * @param index      下标
     * @param fieldName  字段别名
     */
    public void setNonAggIndexTotalAvgCalculateResultRowX(RowX resultRowX, RowX rowX, int index, String fieldName) {
        String fieldKey = fieldName + '\u03b1' + "avgsum";
        int avgSumIndex = this.getValIndex(fieldKey);
        BigDecimal sumVal = this.setTotalSumCalculateResultRowX(resultRowX, rowX, avgSumIndex);
        // The count is read as it stands from the REPORT_COUNT_FIELD column of the result row and
        // is not accumulated here, so that column must already be filled before this call.
        int countIndex = this.getValIndex("REPORT_COUNT_FIELD");
        BigDecimal countVal = resultRowX.getBigDecimal(countIndex);

        BigDecimal avgVal = countVal.intValue() == 0 ? BigDecimal.ZERO : sumVal.divide(countVal, 10, RoundingMode.HALF_DOWN);
        resultRowX.set(index, avgVal);
    }

    /**
     * 根据结果RowMeta字段别名获取下标，不存在时返回-1
     *
     * @param fieldRealAliasExtend
     * @return
     */
    public int getValIndex(String fieldRealAliasExtend) {
        // setNewRowMetaFields must have run first, because that is where this map is created.
        Integer index = newFieldAliasToIndexMap.get(fieldRealAliasExtend);
        if (index != null) {
            return index;
        }
        return -1;
    }

    /**
     * 明细转置求和字段赋值
     *
     * @param resultRowX
     * @param rowX
     * @param algoXAliasExtend 字段别名
     */
    public void setDetailTransposeSumCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldAliasExtend) {
        // First fills avgsum and a default avgcount, then puts the source value into the sum
        // column under the same comparison rule as setCalculateResultRowX.
        this.setDetailTransposeCalculateResultRowX(oldRowMeta, resultRowX, rowX, algoXAliasExtend, fieldAliasExtend);
        // 原结构算子计算完后增加结果集sum字段
        String fieldKey = fieldAliasExtend + '\u03b1' + "sum";
        this.setCalculateResultRowX(oldRowMeta, resultRowX, rowX, algoXAliasExtend, fieldKey);

    }

    /**
     * 明细转置平均字段赋值
     *
     * @param resultRowX
     * @param rowX
     * @param algoXAliasExtend 字段别名
     */
    public void setDetailTransposeAvgCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldAliasExtend) {
        // Same steps as the sum variant, but the final value goes to the avg column.
        this.setDetailTransposeCalculateResultRowX(oldRowMeta, resultRowX, rowX, algoXAliasExtend, fieldAliasExtend);
        // 原结构算子计算完后增加结果集avg字段
        String fieldKey = fieldAliasExtend + '\u03b1' + "avg";
        this.setCalculateResultRowX(oldRowMeta,resultRowX, rowX, algoXAliasExtend, fieldKey);
    }


    /**
     * 明细转置平均相关字段赋值
     *
     * @param resultRowX
     * @param rowX
     * @param algoXAliasExtend 字段别名
     */
    private void setDetailTransposeCalculateResultRowX(RowMeta oldRowMeta, RowX resultRowX, RowX rowX, String algoXAliasExtend, String fieldAliasExtend) {
        // 原结构算子计算完后增加结果集avgsum字段
        String avgSumFieldKey = fieldAliasExtend + '\u03b1' + "avgsum";
        // avgsum is filled through setCalculateResultRowX, so an existing value is kept or
        // replaced by the ObjectComparable pick rather than added to.
        this.setCalculateResultRowX(oldRowMeta, resultRowX, rowX, algoXAliasExtend, avgSumFieldKey);
        // avgcount为空时赋值1
        String countFieldKey = fieldAliasExtend + '\u03b1' + "avgcount";
        int countIndex = this.getValIndex(countFieldKey);
        BigDecimal countVal = resultRowX.getBigDecimal(countIndex);
        // A count already present is left alone, so repeated calls for the same result row keep
        // avgcount at its first value.
        if (countVal == null) {
            countVal = BigDecimal.ONE;
            resultRowX.set(countIndex, countVal);
        }
    }

    /**
     * 新结构 获取原结构字段下标
     * 首次调用时生成原结构字段别名和下标的map
     *
     * @param oldRowMeta       原结构
     * @param algoXAliasExtend 字段别名
     * @return 下标
     */
    public int getOldFieldIndex(RowMeta oldRowMeta, String algoXAliasExtend) {
        // The source map is built once, from the RowMeta of the first call, and reused afterwards;
        // a different oldRowMeta passed later is not read again. Duplicate aliases keep the last
        // index.
        if (this.oldFieldAliasToIndexMap == null) {
            Field[] oldRowMetaFields = oldRowMeta.getFields();
            this.oldFieldAliasToIndexMap = Maps.newHashMapWithExpectedSize(oldRowMetaFields.length);
            for (int i = 0; i < oldRowMetaFields.length; i++) {
                oldFieldAliasToIndexMap.put(oldRowMetaFields[i].getAlias(), i);
            }
        }
        Integer index = oldFieldAliasToIndexMap.get(algoXAliasExtend);
        if (index == null) {
            // An alias missing from the source structure yields -1.
            index = -1;
        }
        return index;
    }



}
