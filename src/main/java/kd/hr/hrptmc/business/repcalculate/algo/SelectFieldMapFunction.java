/*
 * Projects each row of a data set onto a chosen list of columns, in the order given, plus every
 * column whose alias contains β. getResultRowMeta builds that column list once from the original
 * row meta and caches it. map then fills each output row by reading the source row by alias in
 * that order.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 函数回调实现选择字段
 */
public class SelectFieldMapFunction extends MapFunction {
	private static final long serialVersionUID = 3757516407105467321L;

	private String[] selectFieldNames;
	private RowMeta originalRowMeta;
	private RowMeta resultRowMeta;

	public SelectFieldMapFunction(String[] selectFieldNames, RowMeta originalRowMeta) {
		this.selectFieldNames = selectFieldNames;
		this.originalRowMeta = originalRowMeta;
	}

	@Override
	public Object[] map(Row row) {
		RowMeta resultRowMeta = getResultRowMeta();
		Object[] objects = new Object[resultRowMeta.getFieldCount()];
		for (int i = 0; i < resultRowMeta.getFieldNames().length; i++) {
			Field field = resultRowMeta.getField(i);
			// Values are read by alias, so the source row must carry every alias in the result
			// meta.
			Object obj = row.get(field.getAlias());

			objects[i] = obj;
		}
		return objects;
	}

	@Override
	public RowMeta getResultRowMeta() {
		if (resultRowMeta != null) {
			return resultRowMeta;
		}
		Field[] fields = originalRowMeta.getFields();
		Map<String, Field> fieldMap = Maps.newLinkedHashMapWithExpectedSize(fields.length);
		for (Field field : fields) {
			fieldMap.put(field.getAlias(), field);
		}
		// 保留select中配置指定字段和求合计时，新增隐藏字段
		List<Field> rstFieldList = new ArrayList<>(this.selectFieldNames.length);
		// Names absent from the original meta are skipped without error, so the result can have
		// fewer columns than were requested.
		for (String fieldName : this.selectFieldNames) {
			Field field = fieldMap.get(fieldName);
			if (field != null) {
				rstFieldList.add(field);
			}
		}
		//添加一些特殊隐藏字段
		for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
			// β columns are appended after the selected ones, in their original order.
			if (entry.getKey().contains("β")) {
				rstFieldList.add(entry.getValue());
			}

		}
		resultRowMeta = new RowMeta(rstFieldList.toArray(new Field[0]));
		return resultRowMeta;
	}
}
