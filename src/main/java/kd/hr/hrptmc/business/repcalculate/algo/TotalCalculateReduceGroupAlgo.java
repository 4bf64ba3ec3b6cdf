/*
 * Builds the bottom total row of a report as a reduce-group function. For each group, reduce walks
 * the input rows once and fills one result row, which is emitted when the iterator ends, even for
 * an empty group. The constructor builds the result layout with RowMetaBuilder and caches alias
 * positions plus the preset and non-aggregate index keys that decide how averages are totalled.
 * Sums and counts are running BigDecimal additions, and averages are recomputed after every row
 * from accumulated sums and counts. Normal reports (type "0") read the calculation from the alias
 * suffix, while cross reports take the row summary's function for each alias.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Collector;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hrptmc.business.repcalculate.algox.func.util.RowMetaBuilder;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 纵向合计，底部合计计算逻辑
 *
 */
public class TotalCalculateReduceGroupAlgo extends ReduceGroupFunctionWithCollector {

	private static final long serialVersionUID = 7030554982564380669L;

	/**
	 * 原始字段对象
	 */
	private final RowMeta rowMeta;

	/**
	 * 报表种类（普通/交叉）
	 */
	private final String reportType;

	/**
	 * 底部合计信息
	 */
	private final RowSummaryInfo rowSummaryInfo;

	/**
	 * 预置指标map
	 */
	private final Map<String, PresetIndexField> presetIndexFieldMap;

	/**
	 * 结果对象
	 */
	private final RowMeta newRowMeta;

	/**
	 * 结果对象别名-下标map
	 */
	private final Map<String, Integer> newRowMetaAliasIndexMap;

	/**
	 * 不计算指标别名拓展
	 */
	private final Set<String> nonAggIndexAliasExtends;

	public TotalCalculateReduceGroupAlgo(RowMeta rowMeta, ReportCalculateInfo calculateInfo) {
		this.rowMeta = rowMeta;
		reportType = calculateInfo.getReportType();
		rowSummaryInfo = calculateInfo.getRowSummaryInfo();
		// Keyed by unique key; Collectors.toMap throws IllegalStateException if two preset fields
		// share a key.
		presetIndexFieldMap = calculateInfo.getRowFieldList().stream()
				.filter(reportField -> reportField instanceof PresetIndexField)
				.map(reportField -> (PresetIndexField)reportField)
				.collect(Collectors.toMap(ReportField::getUniqueKey,Function.identity()));
		newRowMeta = getResultRowMeta();
		Field[] fields = newRowMeta.getFields();
		// Positions in the result layout, used for the count field and for cross-report columns;
		// the normal-report branch writes at input positions instead.
		newRowMetaAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
		for (int index = 0; index < fields.length; index++) {
			Field field = fields[index];
			newRowMetaAliasIndexMap.put(field.getAlias(), index);
		}
		// Non-aggregate index keys, whose averages are divided by the running row count rather
		// than by their own count column.
		nonAggIndexAliasExtends = calculateInfo
				.getRowFieldListWithoutDp(true).stream().filter(
						reportField -> reportField instanceof NonAggregateIndexField)
				.map(obj -> ((NonAggregateIndexField)obj).getUniqueKey())
				.collect(Collectors.toSet());
	}

	@Override
	public void reduce(Iterator<Row> iterator, Collector collector) {
		Row row;
		Field[] fields = rowMeta.getFields();
		// 取所有值指标作为用于求和的指标
		Object[] resultRow = new Object[newRowMeta.getFieldCount()];
		while (iterator.hasNext()) {
			row = iterator.next();
			// The count is updated before any other field, so non-aggregate averages divide by a
			// count that already includes this row.
			setTotalCountResultRow(resultRow, row);
			for (int i = 0; i < fields.length; i++) {
				String alias = fields[i].getAlias();
				String dataTypeName = fields[i].getDataType().getName();
				// Only fields whose type name is in TOTALCALCULATE_SET are totalled; the count
				// field is skipped because it was handled just above.
				if (!("REPORT_COUNT_FIELD".equals(alias)) && RowMetaBuilder.TOTALCALCULATE_SET.contains(dataTypeName)) {
					setTotalCalculateResultRowX(resultRow, row, i, alias);
				}
			}
		}
		collector.collect(resultRow);
	}

	public final RowMeta getResultRowMeta() {
		return RowMetaBuilder.buildAlgoTotalResultRowMeta(rowMeta, reportType, rowSummaryInfo);
	}

	/**
	 * 底部合计计算逻辑
	 *
	 * @param resultRow   最终结果
	 * @param row         中间结果
	 * @param index       指标所在的index
	 * @param algoAlias   字段别名
	 */
	private void setTotalCalculateResultRowX(Object[] resultRow, Row row, int index, String algoAlias) {
		// In a normal report the alias names its calculation after α; for example, salaryαavg
		// gives field salary and suffix avg. Aliases without α are left unset. Results are written
		// at the input field's own index, so the result layout must keep these positions.
		if ("0".equals(reportType)) {
			// 指标是否使用原字段
			if (algoAlias.contains("\u03b1")) {
				String[] tempArr = algoAlias.split("\u03b1");
				String fieldName = tempArr[0];
				String calculateSuffix = tempArr[1];
				if ("sum".equals(calculateSuffix)) {
					setTotalSumCalculateResultRow(resultRow, row, index);
				} else if ("avg".equals(calculateSuffix)) {
					// key 可能为 预置指标、不计算指标 或普通指标
					if (presetIndexFieldMap.containsKey(fieldName)) {
						PresetIndexField presetIndexField = presetIndexFieldMap.get(fieldName);
						// the row summary's function, none without a row summary
						String function = RowSummaryInfo.getTotalCalFunction(presetIndexField.getUniqueKey(), null, rowSummaryInfo);
						if ("sum".equals(function)) {
							setTotalSumCalculateResultRow(resultRow, row, index);
						} else if ("avg".equals(function)) {
							setNonAggIndexTotalAvgCalculateResultRow(resultRow, row, index, fieldName);
						}
					} else if (nonAggIndexAliasExtends.contains(fieldName)) {
						setNonAggIndexTotalAvgCalculateResultRow(resultRow, row, index, fieldName);
					} else {
						setTotalAvgCalculateResultRowX(resultRow, row, index, fieldName);
					}
				} else if ("count".equals(calculateSuffix)) {
					setTotalSumCalculateResultRow(resultRow, row, index);
				}
			}
		} else {
			// 交叉原始指标计算
			Object val = row.get(index);
			String function = RowSummaryInfo.getTotalCalFunction(algoAlias, "sum", rowSummaryInfo);
			Integer newIndex = newRowMetaAliasIndexMap.get(algoAlias);
			BigDecimal calculateVal = new BigDecimal(String.valueOf((val == null) ? 0 : val));
			if ("avg".equals(function)) {
				String fieldKey = algoAlias + '\u03b1' + "avgsum";
				BigDecimal sumVal = setSumAddCalculateResultRow(resultRow, calculateVal, fieldKey);
				String countFieldKey = algoAlias + '\u03b1' + "avgcount";
				BigDecimal countVal = setSumAddCalculateResultRow(resultRow, BigDecimal.ONE, countFieldKey);
				// A count of zero gives zero instead of a division error; averages keep 10
				// decimals, rounded half down.
				BigDecimal avgVal = (countVal.intValue() == 0) ? BigDecimal.ZERO : sumVal.divide(countVal, 10,  RoundingMode.HALF_DOWN);
				resultRow[newIndex] = avgVal;
			} else {
				BigDecimal nowVal = (BigDecimal)resultRow[newIndex];
				if (nowVal == null) {
					nowVal = BigDecimal.ZERO;
				}
				nowVal = nowVal.add(calculateVal);
				resultRow[newIndex] = nowVal;
			}
		}
	}

	/**
	 * 设置计数字段的合计行
	 */
	private void setTotalCountResultRow(Object[] resultRow, Row row) {
		// A null count in an input row counts as one row, so raw rows total to their number; for
		// example, counts 2, null and 3 give 6.
		int newCountIndex = newRowMetaAliasIndexMap.get("REPORT_COUNT_FIELD");
		int oldCountIndex = getValIndex("REPORT_COUNT_FIELD");
		BigDecimal nowVal = (BigDecimal) resultRow[newCountIndex];
		BigDecimal oldVal = row.getBigDecimal(oldCountIndex);
		if (nowVal == null) {
			nowVal = BigDecimal.ZERO;
		}
		if (oldVal == null) {
			oldVal = BigDecimal.ONE;
		}
		nowVal = nowVal.add(oldVal);
		resultRow[newCountIndex] = nowVal;
	}

	/**
	 * 方案指标滚动合计
	 */
	public BigDecimal setTotalSumCalculateResultRow(Object[] resultRow, Row row, int index) {
		// Adds the row's value to the result cell at the same index, with null counting as zero,
		// and returns the running total for the averaging callers.
		BigDecimal calculateVal = row.getBigDecimal(index);
		BigDecimal nowVal = (BigDecimal)resultRow[index];
		if (nowVal == null) {
			nowVal = BigDecimal.ZERO;
		}
		nowVal = nowVal.add((calculateVal == null) ? BigDecimal.ZERO : calculateVal);
		resultRow[index] = nowVal;
		return nowVal;
	}

	/**
	 * Averages an ordinary index by summing its αavgsum and αavgcount input columns separately and
	 * dividing, rather than averaging averages. Rows with 300/3 and 100/1 give 400/4 = 100.
	 */
	public void setTotalAvgCalculateResultRowX(Object[] resultRow, Row row, int index, String fieldName) {
		String fieldKey = fieldName + '\u03b1' + "avgsum";
		int avgsumIndex = getValIndex(fieldKey);
		BigDecimal sumVal = setTotalSumCalculateResultRow(resultRow, row, avgsumIndex);
		String countFieldKey = fieldName + '\u03b1' + "avgcount";
		int countIndex = getValIndex(countFieldKey);
		BigDecimal countVal = setTotalSumCalculateResultRow(resultRow, row, countIndex);
		BigDecimal avgVal = (countVal.intValue() == 0) ? BigDecimal.ZERO : sumVal.divide(countVal, 10, RoundingMode.HALF_DOWN);
		resultRow[index] = avgVal;
	}

	/**
	 * 根据别名获取中间结果的index
	 *
	 * @param fieldKey 别名
	 * @return 中间结果中字段的index，未找到返回-1
	 */
	private int getValIndex(String fieldKey) {
		Field[] fields = rowMeta.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field metaField = fields[i];
			if (metaField.getAlias().equals(fieldKey)) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * 将求和值累加到结果行的对应字段
	 *
	 * @param sumAddValue 求和值
	 * @param fieldKey    字段别名
	 */
	public BigDecimal setSumAddCalculateResultRow(Object[] resultRow, BigDecimal sumAddValue, String fieldKey) {
		// The index comes from the result layout, where the cross-report αavgsum and αavgcount
		// columns are kept.
		int addSumIndex = newRowMetaAliasIndexMap.get(fieldKey);
		BigDecimal resultValue = (BigDecimal)resultRow[addSumIndex];
		if (resultValue == null) {
			resultValue = BigDecimal.ZERO;
		}
		if (sumAddValue == null) {
			sumAddValue = BigDecimal.ZERO;
		}
		resultValue = resultValue.add(sumAddValue);
		resultRow[addSumIndex] = resultValue;
		return resultValue;
	}

	/**
	 * 不计算指标求平均合计
	 */
	public void setNonAggIndexTotalAvgCalculateResultRow(Object[] resultRow, Row row, int index, String fieldName) {
		// Only αavgsum is accumulated here; the divisor is the running REPORT_COUNT_FIELD total.
		// Rows with count 2 and sum 50, then count 3 and sum 40, give 90/5 = 18.
		String fieldKey = fieldName + '\u03b1' + "avgsum";
		int avgSumIndex = getValIndex(fieldKey);
		BigDecimal sumVal = setTotalSumCalculateResultRow(resultRow, row, avgSumIndex);
		int countIndex = getValIndex("REPORT_COUNT_FIELD");
		BigDecimal countVal = (BigDecimal)resultRow[countIndex];
		BigDecimal avgVal = (countVal.intValue() == 0) ? BigDecimal.ZERO : sumVal.divide(countVal, 10, RoundingMode.HALF_DOWN);
		resultRow[index] = avgVal;
	}


}
