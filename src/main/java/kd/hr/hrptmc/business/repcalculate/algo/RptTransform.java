/*
 * Groups a report's data set by its dimension (latitude) fields and computes the index values for
 * each group in two passes. The first pass, groupbyDataSet, works on raw rows. The second,
 * groupAfterMerge, regroups rows that are already aggregated. Every column name goes through
 * fieldBiMap, which maps field unique keys, and derived keys such as key plus "α" plus a function,
 * to data set aliases. The same map also stores the next alias number under "increment". On the
 * first pass a sum or avg index also gets hidden avgsum and avgcount columns, so the regroup can
 * rebuild an exact average. init must run before any calculation, since getCalcFunction reads
 * calculateInfo, and subclasses supply the latitude fields.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

import org.apache.commons.collections.MapUtils;

/**
 * 抽象报表转换器
 */
public abstract class RptTransform {
	protected ReportField[] rowLatitudeArr;
	protected ReportField[] columnLatitudeArr;
	protected ReportField[] rowIndexArr;
	protected ReportCalculateInfo calculateInfo;
	//行或列维度的字段，只要出现一次就缓存，避免来回变动，差异化的计算程序自行实现
	private List<ReportField> latitudeFieldList;

	protected int aliasMapIdx = 0;// 自增别名
	private boolean addCountField;//是否增加记录计数字段
	//查询是否存在合计行
	protected boolean isTotalCalculate;

	//字段别名映射
	private BiMap<String, String> fieldBiMap = HashBiMap.create(16);

	public BiMap<String, String> getFieldBiMap() {
		return fieldBiMap;
	}

	/**
	 * Replacing the map also replaces the stored "increment" counter, so the new map must already
	 * hold one before any grouping runs.
	 */
	public void setFieldBiMap(BiMap<String, String> fieldBiMap) {
		this.fieldBiMap = fieldBiMap;
	}

	/**
	 * 初始化行列维度变量
	 *
	 * @param calculateInfo
	 */

	public void init(ReportCalculateInfo calculateInfo) {
		// Must be called before grouping, because getCalcFunction reaches calculateInfo on every
		// call through getRowSummaryIndexFunction.
		this.calculateInfo = calculateInfo;
	}

	/**
	 * 获取维度字段
	 *
	 * @param calculateInfo
	 * @return
	 */
	protected List<ReportField> getLatitudeFieldList(ReportCalculateInfo calculateInfo) {
		return this.getLatitudeFieldList(calculateInfo, null);
	}

	protected List<ReportField> getLatitudeFieldList(ReportCalculateInfo calculateInfo, TransposeConfigInfo transposeConfigInfo) {
		// The first computed list is kept for the life of this object, so later calls return it
		// even when a different calculateInfo or transposeConfigInfo is passed.
		if (this.latitudeFieldList != null) {
			return this.latitudeFieldList;
		}
		this.latitudeFieldList = getAllLatitudeFields(calculateInfo, transposeConfigInfo);
		return this.latitudeFieldList;
	}

	/**
	 * get all latitude fields for groupBy
	 *
	 * @param calculateInfo report calculation info
	 * @return latitude fields
	 */
	protected abstract List<ReportField> getAllLatitudeFields(
			ReportCalculateInfo calculateInfo, TransposeConfigInfo transposeConfigInfo);


	/**
	 * 是否需要展示记录数指标
	 */
	public boolean isAddCountField() {
		return addCountField;
	}

	/**
	 * 是否需要展示记录数指标
	 *
	 * @param addCountField
	 */
	public void setAddCountField(boolean addCountField) {
		this.addCountField = addCountField;
	}

	/**
	 * 是否需要展示合计行
	 */

	public void setTotalCalculate(boolean totalCalculate) {
		this.isTotalCalculate = totalCalculate;
	}

	/**
	 * 获取指标字段的发计算函数
	 *
	 * @param field
	 * @return
	 */
	protected String getCalcFunction(ReportField field) {
		// Stays null for a field of none of the three index types, and for an aggregate field that
		// is not an index. A null function makes the grouping methods skip the field, unless a
		// row-summary function for its key replaces it below.
		String calcFunction = null;
		if (field instanceof EntityPrimitiveIndexField) {
			EntityPrimitiveIndexField primitiveIndexField = (EntityPrimitiveIndexField) field;
			calcFunction = primitiveIndexField.getCalcFunction();
		} else if (field instanceof AggregateIndexField) {
			AggregateIndexField aggregateIndexField = (AggregateIndexField) field;
			// 正常指标取设置的计算函数
			if (aggregateIndexField.isIndexField()) {
				calcFunction = aggregateIndexField.getCalcFunction();
			}
		} else if (field instanceof PresetIndexField) {
			// Preset index fields always average and return early, so no row-summary function
			// overrides them. Their field type is also set to BigDecimal on the field object
			// itself.
			calcFunction = "avg";
			field.setFieldType(DataTypeEnum.BIGDECIMAL.getDataTypeKey());
			// PresetIndexField默认求平均数
			return calcFunction;
		}
		calcFunction = getRowSummaryIndexFunction(field.getUniqueKey(), calcFunction);
		return calcFunction;
	}

	/**
	 * 数据集按照维度字段进行分组，并设置计算指标
	 *
	 * @param dataSet
	 * @param latitudeFieldList 维度字段集合
	 * @param indexFields       指标字段集合
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public DataSet groupbyDataSet(DataSet dataSet, List<ReportField> latitudeFieldList, ReportField[] indexFields) {
		// Insertion order decides the final column order: grouped columns first, then
		// count-distinct columns, with the shared join keys kept once.
		LinkedHashSet<String> aliasMap = new LinkedHashSet<>(16);//别名保持
		// The input is grouped twice, once in each pass below, so a copy is taken first for the
		// count-distinct pass.
		DataSet dataSetCopy = dataSet.copy();
		//根据双向映射map取维度字段别名
		String[] latitudeArr = latitudeFieldList.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
		for (int i = 0; i < latitudeArr.length; i++) {
			// Each latitude unique key is swapped for its data set alias, and a key missing from
			// the map becomes null.
			latitudeArr[i] = getFieldBiMap().get(latitudeArr[i]);
		}
		//计算除了去重字段值
		DataSet dataSetGroup = groupbyDataSetLeft(dataSet, latitudeArr, indexFields);

		// The second pass and the join are built only when some index uses deCount; otherwise the
		// plain grouped set is returned as it is.
		boolean countDistFlag = false;
		for (ReportField reportField : indexFields) {
			String calFun = getCalcFunction(reportField);
			if ("deCount".equals(calFun)) {
				countDistFlag = true;
				break;
			}
		}
		if (!countDistFlag) {
			return dataSetGroup;
		}

		DataSet dataSetCountDis = dataSetCopy.groupBy(latitudeArr).reduceGroup(new AlgoCountDistinctReduceGroupFunction(latitudeFieldList, indexFields, getFieldBiMap(), dataSet.getRowMeta(), calculateInfo.isTransferField()));

		//保存维度、指标指标字段别名
		recordFieldNames(dataSetGroup, aliasMap);
		recordFieldNames(dataSetCountDis, aliasMap);

		// With no latitude fields each side holds a single row, so a constant column onwrowid
		// built from the expression "1" is added to both sides to give the left join a key.
		if (latitudeFieldList.isEmpty()) {
			dataSetGroup = dataSetGroup.addField("1", "onwrowid");
			dataSetCountDis = dataSetCountDis.addField("1", "onwrowid");
			aliasMap.add("onwrowid");
			latitudeArr = new String[]{"onwrowid"};
		}
		// The left join keeps every group from the plain pass even where the distinct pass has no
		// matching row.
		JoinDataSet join = dataSetGroup.leftJoin(dataSetCountDis);
		for (String latitudeField : latitudeArr) {
			join.on(latitudeField, latitudeField);
		}
		String[] joinFieldNames = aliasMap.toArray(new String[0]);
		return join.select(joinFieldNames).finish();
	}

	/**
	 * 保存字段alias
	 */
	@ExcludeFromJacocoGeneratedReport
	private void recordFieldNames(DataSet dataSet, LinkedHashSet<String> aliasMap) {
		// Only columns whose names are values of fieldBiMap are recorded, so columns not
		// registered there drop out of the final select.
		RowMeta rowMeta = dataSet.getRowMeta();
		// 去除掉groupby后随之添加的列字段
		String[] fieldNames = rowMeta.getFieldNames();
		if (fieldNames.length == 0) {// 没添加字段的列使用空数组计算alias
			return;
		}
		for (String fieldName : fieldNames) {
			if (getFieldBiMap().containsValue(fieldName)) {
				aliasMap.add(fieldName);
			}
		}
	}


	public DataSet groupbyDataSetLeft(DataSet dataSet, String[] latitudeArr, ReportField[] indexFields) {
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr);
		//用数组记录自增序号
		int[] index = new int[]{Integer.parseInt(getFieldBiMap().get("increment"))};
		//计算重复字段判等使用
		Set<String> calField = new HashSet<>(16);
		// Records the fields that already have their hidden avgsum and avgcount pair, so sum and
		// avg on the same field share a single pair.
		Set<String> countSumSet = new HashSet<>(16);
		for (ReportField field : indexFields) {
			String fieldUniqueKey = field.getUniqueKey();
			String fieldAlias = getFieldBiMap().get(fieldUniqueKey);
			String calcFunction = getCalcFunction(field);

			String cacheKey = fieldUniqueKey + calcFunction;
			if (calField.contains(cacheKey)) {
				continue;
			} else {
				calField.add(cacheKey);
			}
			if (calcFunction == null) {
				continue;
			}

			// Next to the sum, a sum index gets avgsum and avgcount columns for groupAfterMerge.
			// Example: key amount with increment 5 and no aliases yet gives amountαavgsum as
			// hrptmcdsa_agg_6, amountαavgcount as hrptmcdsa_agg_7 and amountαsum as
			// hrptmcdsa_agg_8.
			if ("sum".equals(calcFunction)) {
				if (!countSumSet.contains(fieldUniqueKey)) {
					String avgSumAlias = getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "avgsum"), index);
					groupbyDataSet.sum(fieldAlias, avgSumAlias);
					String countAlias = getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "avgcount"), index);
					groupbyDataSet.count(countAlias);
					countSumSet.add(fieldUniqueKey);
				}
				String alias = getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "sum"), index);
				groupbyDataSet.sum(fieldAlias, alias);
			} else if ("avg".equals(calcFunction)) {
				if (!countSumSet.contains(fieldUniqueKey)) {
					String avgSumAlias = getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "avgsum"), index);
					// For a preset field the avgsum column holds the group average rather than the
					// group sum.
					if (field instanceof PresetIndexField) {
						groupbyDataSet.avg(fieldAlias, avgSumAlias);
					} else {
						groupbyDataSet.sum(fieldAlias, avgSumAlias);
					}

					String countAlias = getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "avgcount"), index);
					groupbyDataSet.count(countAlias);
					countSumSet.add(fieldUniqueKey);
				}
				String alias = getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "avg"), index);
				groupbyDataSet.avg(fieldAlias, alias);

			} else if ("count".equals(calcFunction)) {
				groupbyDataSet.count(getDsAlias(genGroupByCalFieldAlias(fieldUniqueKey, "count"), index));
			} else if (!"deCount".equals(calcFunction)) {
				//最大最小时间取最大最小
				if("rownummax".equals(calcFunction)){
					// rownummax keeps the smallest value, under the field's own alias.
					groupbyDataSet.min(fieldAlias, fieldAlias);
				}else {
					// Any other function except deCount falls back to a count column named with
					// the field's alias. deCount itself is left to the count-distinct pass.
					groupbyDataSet.count(fieldAlias);
				}
			}
		}
		// Writing the advanced counter back keeps later passes from reusing an alias number.
		getFieldBiMap().put("increment",String.valueOf(index[0]));
		return groupbyDataSet.finish();
	}

	/**
	 * 获取去重数据
	 * @param copyDataSet
	 * @param latitudeFieldList
	 * @param indexFields
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	protected DataSet countDistinct(DataSet copyDataSet, List<ReportField> latitudeFieldList, ReportField[] indexFields) {
		String[] latitudeArr = latitudeFieldList.stream().map(ReportField::getUniqueKey).toArray(String[]::new);
		for (int i = 0; i < latitudeArr.length; i++) {
			String fieldName = latitudeArr[i];
			latitudeArr[i] = getFieldBiMap().get(fieldName);
		}
		// deCount aliases here are keyed by the plain unique key rather than a derived α key, and
		// the counter is saved back afterwards as in groupbyDataSetLeft.
		int[] index = new int[]{Integer.parseInt(getFieldBiMap().get("increment"))};
		for (ReportField field : indexFields) {
			String fieldUniqueKey = field.getUniqueKey();
			String calcFunction = getCalcFunction(field);
			if (calcFunction != null && "deCount".equals(calcFunction)) {
				copyDataSet.count(getDsAlias(fieldUniqueKey, index), true);
			}
		}
		getFieldBiMap().put("increment",String.valueOf(index[0]));

		copyDataSet.groupBy(new String[]{"hrptmcdsa_1"});
		return copyDataSet.groupBy(new String[]{"hrptmcdsa_1"})
				.finish();
	}

	/**
	 * 获取或生成数据集字段别名
	 * @param original
	 * @param index
	 * @return
	 */
	protected String getDsAlias(String original, int[] index) {
		// An alias already stored for the key is reused, so repeated calls name the same column.
		// Otherwise the counter is pre-incremented, e.g. counter 7 yields hrptmcdsa_agg_8.
		String dsAlias = getFieldBiMap().get(original);
		if(HRStringUtils.isEmpty(dsAlias)) {
			dsAlias = "hrptmcdsa_agg_" + ++index[0];
			getFieldBiMap().put(original, dsAlias);
		}
		return dsAlias;
	}

	/**
	 * 获取新增分组计算字段别名
	 * @param fieldAlias
	 * @param calFunction
	 * @return
	 */
	protected String genGroupByCalFieldAlias(String fieldAlias, String calFunction) {
		// Builds the map key for a derived column; for example, amount and sum give amountαsum.
		return fieldAlias + "α" + calFunction;
	}

	/**
	 * 因合并字段支持维度后，合并字段要重新再次进行分组操作
	 *
	 * @param dataSet
	 * @param latitudeArr
	 * @param indexFields
	 * @return
	 */
	public DataSet groupAfterMerge(DataSet dataSet, String[] latitudeArr, ReportField[] indexFields) {
		//重新设置分组结果
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(latitudeArr);
		//保存平均的字段list
		Map<String, Tuple2<String, String>> avgMap = new HashMap<>(16);
		//计算重复字段判等使用
		Set<String> calField = new HashSet<>(16);
		Set<String> countSumSet = new HashSet<>(16);
		// Input rows are already aggregated and their columns carry the first-pass aliases, so
		// each column is combined by its meaning: sums and counts are added, and averages are
		// rebuilt.
		for (ReportField field : indexFields) {
			String fieldUniqueKey = field.getUniqueKey();

			String calcFunction = getCalcFunction(field);
			if (calcFunction==null){
				continue;
			}

			String cacheKey = fieldUniqueKey + calcFunction;
			if (calField.contains(cacheKey)) {
				continue;
			} else {
				calField.add(cacheKey);
			}

			if ("sum".equals(calcFunction)) {
				String sumFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "sum");
				groupbyDataSet.sum(getFieldBiMap().get(sumFieldAlias));
				if (!countSumSet.contains(fieldUniqueKey)) {
					String avgSumFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "avgsum");
					groupbyDataSet.sum(getFieldBiMap().get(avgSumFieldAlias));
					String countFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "avgcount");
					groupbyDataSet.sum(getFieldBiMap().get(countFieldAlias));
					countSumSet.add(fieldUniqueKey);
				}
			}

			else if ("avg".equals(calcFunction)) {
				String avgFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "avg");
				// This average of averages is kept only for preset fields; for other fields
				// calculateAvg overwrites the column after the grouping.
				groupbyDataSet.avg(getFieldBiMap().get(avgFieldAlias));
				if (!countSumSet.contains(fieldUniqueKey)) {
					String sumFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "avgsum");
					// A PresetIndexField's avgsum holds its group value, an average, so it stays one.
					if (field instanceof PresetIndexField) {
						groupbyDataSet.avg(getFieldBiMap().get(sumFieldAlias));
					} else {
						groupbyDataSet.sum(getFieldBiMap().get(sumFieldAlias));
					}
					String countFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "avgcount");
					groupbyDataSet.sum(getFieldBiMap().get(countFieldAlias));
					countSumSet.add(fieldUniqueKey);
				}
				//重新聚合后添加源字段总的avg的字段，
				// except for a PresetIndexField, which keeps the plain average of its group values.
				if (!(field instanceof PresetIndexField)) {
					// Example: groups with avgsum 10 and avgcount 2, and avgsum 30 and avgcount 3,
					// merge to 40 and 5, giving 8. Averaging the averages 5 and 10 would give 7.5.
					avgMap.put(getFieldBiMap().get(avgFieldAlias), new Tuple2<>(getFieldBiMap().get(genGroupByCalFieldAlias(fieldUniqueKey, "avgsum")), getFieldBiMap().get(genGroupByCalFieldAlias(fieldUniqueKey, "avgcount"))));
				}
			}
			else if ("count".equals(calcFunction)) {
				// count函数则直接相加，结果字段为最终字段
				String countFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "count");
				groupbyDataSet.sum(getFieldBiMap().get(countFieldAlias));
			} else if ("deCount".equals(calcFunction)) {
				// decount函数则直接相加，结果字段为最终字段
				String countDisFieldAlias = genGroupByCalFieldAlias(fieldUniqueKey, "deCount");
				groupbyDataSet.sum(getFieldBiMap().get(countDisFieldAlias));
			}
			else if ("rownummax".equals(calcFunction)){
				// As in the first pass, rownummax keeps the minimum under the same alias.
				groupbyDataSet.min(getFieldBiMap().get(fieldUniqueKey), getFieldBiMap().get(fieldUniqueKey));
			}
			else {
				groupbyDataSet.count(getFieldBiMap().get(fieldUniqueKey));
			}
		}
		DataSet rstDataSet = groupbyDataSet.finish();
		//需要算average
		if (MapUtils.isNotEmpty(avgMap)) {
			rstDataSet = this.calculateAvg(avgMap, rstDataSet);
		}
		return rstDataSet;
	}

	/**
	 * 计算平均数
	 *
	 * @param avgMap
	 * @param rstDataSet
	 * @return
	 */
	private DataSet calculateAvg(Map<String, Tuple2<String, String>> avgMap, DataSet rstDataSet) {
		// Rewrites each row: every avg column gets its avgsum divided by avgcount, and every other
		// column is copied unchanged. The layout stays that of rstDataSet.
		DataSet avgDataSet = rstDataSet.map(new MapFunction() {

			private static final long serialVersionUID = 6967826829644888463L;

			@Override
			public Object[] map(Row row) {
				String[] fieldNames = rstDataSet.getRowMeta().getFieldNames();
				Object[] objects = new Object[fieldNames.length];
				for (int i = 0; i < fieldNames.length; i++) {
					String fieldName = fieldNames[i];
					if (avgMap.containsKey(fieldName)) {
						Tuple2<String, String> tuple2 = avgMap.get(fieldName);
						String t1Val = row.getString(tuple2.t1);
						// A missing total or count reads as zero, and a zero count yields 0
						// instead of a division error.
						if (t1Val == null) {
							t1Val = "0";
						}
						BigDecimal tatal = new BigDecimal(t1Val);
						String t2Val = row.getString(tuple2.t2);
						if (t2Val == null) {
							t2Val = "0";
						}
						BigDecimal count = new BigDecimal(t2Val);
						// intValue truncates, so a count below 1 also yields zero.
						if (count.intValue() == 0) {
							objects[i] = BigDecimal.ZERO;
						} else {
							// Ten decimal places, rounding half down: 40/5 gives 8.0000000000 and
							// 10/3 gives 3.3333333333.
							objects[i] = tatal.divide(count, 10, RoundingMode.HALF_DOWN);
						}
					} else {
						objects[i] = row.get(fieldName);
					}
				}
				return objects;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return rstDataSet.getRowMeta();
			}
		});
		return avgDataSet.copy();
	}

	/**
	 * 按合计行自定义公式计算指标函数
	 *
	 * @param indexUniqueKey
	 * @return
	 */
	private String getRowSummaryIndexFunction(String indexUniqueKey, String originalFunction) {
		// A non-empty function set for this index in the row-summary settings replaces the field's
		// own function, but only while a total row is being calculated. Otherwise the original
		// function, possibly null, is kept.
		String indexFunction = originalFunction;
		RowSummaryInfo rowSummaryInfo = this.calculateInfo.getRowSummaryInfo();
		if (this.isTotalCalculate && rowSummaryInfo != null) {
			Map<String, String> indexFunctionMap = rowSummaryInfo.getIndexFunctionMap();
			if (indexFunctionMap != null) {
				String summaryFunction = indexFunctionMap.get(indexUniqueKey);
				if (HRStringUtils.isNotEmpty(summaryFunction)) {
					indexFunction = summaryFunction;
				}
			}
		}
		return indexFunction;
	}
}
