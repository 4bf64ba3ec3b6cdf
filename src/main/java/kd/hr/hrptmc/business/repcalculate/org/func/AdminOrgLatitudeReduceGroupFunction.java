/*
 * Merges all rows of a group into one result row. Each column is handled in metadata order. Names
 * holding the α separator are split into base name and suffix and routed to the calculation
 * helpers; other columns keep the last non-null value seen. Running totals sit in a plain object
 * array, typed by convertBigDecimalValueType and read back through toBigDecimal, so an avg column
 * depends on its avgsum and avgcount columns having been totalled first.
 */
package kd.hr.hrptmc.business.repcalculate.org.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 分组合并行数据：带计算后缀的列求和或求平均，其余列取最后一个非空值
 */
public class AdminOrgLatitudeReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 6454616749837286018L;
    private final RowMeta rowMeta;

    public AdminOrgLatitudeReduceGroupFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        Field[] fields = this.rowMeta.getFields();
        // Every cell starts null, which toBigDecimal reads as zero; a group with no rows still
        // emits one all-null row.
        Object[] resultRow = new Object[this.rowMeta.getFieldCount()];
        while (iterator.hasNext()) {
            Row row = iterator.next();
            for (int i = 0; i < fields.length; i++) {
                String aliasName = fields[i].getName();
                if (aliasName.contains("\u03b1")) {
                    this.setCalculateResultRow(resultRow, row,i,aliasName);
                } else {
                    Object value = row.get(i);
                    if (value != null){
                        resultRow[i] = value;
                    }
                }
            }
        }
        collector.collect(resultRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /**
     * 设置计算结果
     */
    private void setCalculateResultRow(Object[] resultRow,Row row, int index,String aliasName){
        // A name such as "salaryαavg" splits into base "salary" and suffix "avg"; a suffix other
        // than the five handled leaves the cell null.
        String[] tempArr = aliasName.split("\u03b1");
        String fieldName = tempArr[0];
        String calculateSuffix = tempArr[1];
        if ("sum".equals(calculateSuffix) || "count".equals(calculateSuffix)
                || "avgsum".equals(calculateSuffix)
                || "avgcount".equals(calculateSuffix) ){
            this.setSumCalculateResultRow(resultRow, row, index);
        }
        if ("avg".equals(calculateSuffix)) {
            this.setAvgCalculateResultRow(resultRow,row,index,fieldName);
        }
    }

    /**
     * 求和运算过程中，需要特殊处理的计算结果
     */
    private BigDecimal setSumCalculateResultRow(Object[] resultRow,Row row, int index){
        // Adds this row's value to the running total, counting a null cell as zero; for example an
        // Integer total 3 plus 4 is stored back as Integer 7.
        BigDecimal calculateVal = row.getBigDecimal(index);
        BigDecimal nowVal = toBigDecimal(resultRow[index]);
        nowVal = nowVal.add(calculateVal == null ? BigDecimal.ZERO : calculateVal);
        resultRow[index] = this.convertBigDecimalValueType(nowVal,index);
        return nowVal;
    }

    /**
     * 平均值根据对应的求和字段与计数字段计算
     * @param resultRow 结果集合（极小计算后的合计）
     * @param index 当前汇总计算字段下标
     * @param fieldName 字段名称- 平均值字段非别名字段名称
     */
    public void setAvgCalculateResultRow(Object[] resultRow,Row row, int index,String fieldName){
        // The avgsum and avgcount columns come before the avg column and are already summed,
        // this row included, by setCalculateResultRow; they are read here, not added again.
        //求和字段名称
        String avgSumFieldName = fieldName + "\u03b1" + "avgsum";
        //获取求和字段的值
        int avgSumIndex = this.rowMeta.getFieldIndex(avgSumFieldName);
        BigDecimal sumVal = toBigDecimal(resultRow[avgSumIndex]);

        String countFieldName = fieldName + "\u03b1" + "avgcount";
        //获取数量字段的值
        int countFieldIndex = this.rowMeta.getFieldIndex(countFieldName);
        BigDecimal countVal = toBigDecimal(resultRow[countFieldIndex]);
        //数量为0时平均值为空
        if (countVal.equals(BigDecimal.ZERO)){
            resultRow[index] = null;
            return;
        }
        //取avg
        BigDecimal avgVal = sumVal.divide(countVal,10, RoundingMode.HALF_DOWN);
        resultRow[index] = avgVal;
    }
    /**
     * A running total as stored by convertBigDecimalValueType (Integer, Long or BigDecimal); none
     * yet is zero.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other Number types would lose any fraction through longValue.
        return value instanceof Number ? BigDecimal.valueOf(((Number) value).longValue()) : BigDecimal.ZERO;
    }

    /**
     * 根据字段类型变更值类型
     */
    private Object convertBigDecimalValueType(BigDecimal bigDecimal, int fieldIndex){
        Field field = rowMeta.getField(fieldIndex);
        // intValue and longValue drop any fraction and wrap values beyond the target range, so the
        // stored total matches the column's declared type.
        if ( DataType.IntegerType.equals(field.getDataType())){
            return  bigDecimal.intValue();
        }
        if ( DataType.LongType.equals(field.getDataType())){
            return  bigDecimal.longValue();
        }
        return bigDecimal;
    }
}
