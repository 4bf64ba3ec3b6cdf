/*
 * Folds all rows of an AlgoX group into one row. Columns without the α separator, and α columns
 * whose base name is in presetIndexFields, keep the last non-null value seen. Other α columns are
 * summed for the sum and count suffixes. Avg columns add this row's avgsum and avgcount into those
 * columns and recompute the average from the totals. Totals are kept inside the result RowX and
 * converted to each column's declared numeric type.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class AdminOrgReduceFunction extends GroupReduceFunction {


    private static final long serialVersionUID = -6591929955265547429L;
    private final RowMeta rowMeta;
    /**
     * Base names (the part before α) of preset calculated columns, copied as-is rather than
     * aggregated.
     */
    private final Set<String> presetIndexFields;
    public AdminOrgReduceFunction(RowMeta rowMeta,Set<String> presetIndexFields){
        this.rowMeta = rowMeta;
        this.presetIndexFields = presetIndexFields;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        Field[] fields = this.rowMeta.getFields();
        RowX resultRowX = new RowX(fields.length);
        for (RowX rowX : iterable) {
            for (int i = 0; i < fields.length; i++) {
                String aliasName = fields[i].getName();
                if (aliasName.contains("\u03b1")){
                    //预设计算列不参与汇总，直接取值
                    if (this.presetIndexFields.contains(aliasName.split("\u03b1")[0])){
                        Object value = rowX.get(i);
                        if (value != null){
                            resultRowX.set(i,value);
                        }
                        continue;
                    }
                    this.setTotalCalculateResultRowX(resultRowX, rowX,i,aliasName);
                } else {
                    Object value = rowX.get(i);
                    if (value != null){
                        resultRowX.set(i,value);
                    }
                }
            }
        }
        collector.collect(resultRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }



    /**
     * 设置计算结果
     */
    private void setTotalCalculateResultRowX(RowX resultRowX,RowX rowX, int index,String aliasName){
        // The avgsum and avgcount suffixes match neither branch here, so those columns are
        // totalled only through their avg column, once per input row, and receive no total when no
        // avg column exists.
        String[] tempArr = aliasName.split("\u03b1");
        String fieldName = tempArr[0];
        String calculateSuffix = tempArr[1];
        if ("sum".equals(calculateSuffix) || "count".equals(calculateSuffix) ){
            this.setTotalSumCalculateResultRowX(resultRowX, rowX, index);
        }
        if ("avg".equals(calculateSuffix)) {
            this.setTotalAvgCalculateResultRowX(resultRowX,rowX,index,fieldName);
        }
    }

    /**
     * 求和运算过程中，需要特殊处理的计算结果
     */
    private BigDecimal setTotalSumCalculateResultRowX(RowX resultRowX,RowX rowX, int index){
        BigDecimal nowVal ;
        BigDecimal calculateVal = rowX.getBigDecimal(index);
        // A missing total counts as zero; example: total 5 plus a row value 3 gives 8, stored as
        // Long 8 in a LongType column.
        nowVal = resultRowX.getBigDecimal(index);
        if (nowVal ==null){
            nowVal = BigDecimal.ZERO;
        }
        nowVal = nowVal.add(calculateVal == null ? BigDecimal.ZERO : calculateVal);
        resultRowX.set(index , this.convertBigDecimalValueType(nowVal,index));
        return nowVal;
    }

    /**
     * 平均值根据对应的求和字段与计数字段计算
     * @param resultRowX 结果集合（极小计算后的合计）
     * @param index 当前汇总计算字段下标
     * @param fieldName 字段名称- 平均值字段非别名字段名称
     */
    public void setTotalAvgCalculateResultRowX(RowX resultRowX,RowX rowX, int index,String fieldName){
        //求和字段名称
        String avgSumFieldName = fieldName + "\u03b1" + "avgsum";
        //获取求和字段的值
        int avgSumIndex = this.rowMeta.getFieldIndex(avgSumFieldName);
        // Adding here rather than reading keeps avgsum and avgcount totalled exactly once per row,
        // since neither suffix is summed anywhere else.
        BigDecimal sumVal = this.setTotalSumCalculateResultRowX(resultRowX, rowX,avgSumIndex);

        String countFieldName = fieldName + "\u03b1" + "avgcount";
        //获取数量字段的值
        int countFieldIndex = this.rowMeta.getFieldIndex(countFieldName);
        BigDecimal countVal = this.setTotalSumCalculateResultRowX(resultRowX, rowX,countFieldIndex);
        //数量为0时平均值为空
        if (countVal.equals(BigDecimal.ZERO)){
            resultRowX.set(index , null );
            return;
        }
        //取avg
        BigDecimal avgVal = sumVal.divide(countVal,10, RoundingMode.HALF_DOWN);
        resultRowX.set(index , avgVal);
    }

    /**
     * 根据字段类型变更值类型
     */
    private Object convertBigDecimalValueType(BigDecimal bigDecimal, int fieldIndex){
        Field field = rowMeta.getField(fieldIndex);
        Object resultValue ;
        // IntegerType totals are narrowed with intValue and LongType with longValue, dropping
        // fractions and wrapping out-of-range values; any other type keeps the BigDecimal.
        if ( DataType.IntegerType.equals(field.getDataType())){
            resultValue = bigDecimal.intValue();
        }else{
            if ( DataType.LongType.equals(field.getDataType())){
                resultValue = bigDecimal.longValue();
            }else {
                resultValue = bigDecimal;
            }
        }
        return resultValue;
    }



}
