/*
 * For each group of rows, this reduce function copies the dimension values and computes a distinct
 * count for every index field whose calculation function is "deCount". getResultRowMeta builds and
 * caches the output layout: the dimension columns first, then two columns for each distinct-count
 * index. reduce fills one result array per group. The shared fieldBiMap maps report keys to column
 * aliases and holds an "increment" counter. Both the layout builder and reduce read that counter,
 * advance it and write new aliases back into the map.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class AlgoCountDistinctReduceGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 5162607349716315067L;

    /**
     * Layout cache. It is built once by getResultRowMeta, and every later getMetaFields or
     * getValIndex call reuses it.
     */
    private RowMeta rstRowMeta;

    private List<ReportField> latitudeFieldList;

    private List<ReportField> indexFields;

    /**
     * Layout of the incoming rows. It is used to find the source column that holds the raw value
     * for each distinct-count index.
     */
    private RowMeta originalRowMeta;

    /**
     * Maps report unique keys and derived alias strings to dataset column aliases. Its "increment"
     * entry is the counter used to create new "hrptmcdsa_trans_" aliases, and this class both
     * reads and updates it.
     */
    private BiMap<String, String> fieldBiMap;

    // 是否为带数据的变动
    private boolean isTransferField;

    public AlgoCountDistinctReduceGroupFunction(List<ReportField> latitudeFieldList, ReportField[] indexFields, BiMap<String, String> fieldBiMap, RowMeta originalRowMeta, boolean isTransferField) {
        this.latitudeFieldList = latitudeFieldList;
        // The array is wrapped as a fixed-size list view, so later changes to the array's elements
        // show through this list.
        this.indexFields = Arrays.asList(indexFields);
        this.fieldBiMap = fieldBiMap;
        this.originalRowMeta = originalRowMeta;
        this.isTransferField = isTransferField;
    }

    public Field[] getMetaFields() {
        return this.getResultRowMeta().getFields();
    }

    public RowMeta getResultRowMeta() {
        if (rstRowMeta != null) {
            return rstRowMeta;
        }
        // 字段
        List<Field> resultList = Lists.newArrayListWithCapacity(10);
        // 维度字段
        for (ReportField latitudeField : latitudeFieldList) {
            DataType dataType = AlgoDataTypeTransUtil.getDataType(latitudeField.getFieldType());
            // 非变动明细
            if (!isTransferField &&
                    (DataType.BooleanType.equals(dataType) ||
                            DataType.TimestampType.equals(dataType))) {
                // When isTransferField is false, boolean and timestamp dimension columns are
                // declared as strings; when it is true they keep their mapped type.
                dataType = DataType.StringType;
            }

            Field field = new Field(
                    fieldBiMap.get(latitudeField.getUniqueKey()), dataType);
            resultList.add(field);
        }

        // fieldBiMap must hold a numeric "increment" entry, or parseInt throws
        // NumberFormatException. The one-element array lets getDsAlias advance the counter in
        // place.
        int[] index = {Integer.parseInt(fieldBiMap.get("increment"))};
        // 指标字段
        for (ReportField reportField : indexFields) {
            String calFun = getCalcFunction(reportField);
            // 非去重计数
            if (!"deCount".equals(calFun)) {
                continue;
            }
            // Example: uniqueKey "age" with "deCount" gives "ageαdeCount". If the map has no alias
            // for that key and the counter is 5, getDsAlias assigns "hrptmcdsa_trans_6".
            String indexFieldAlias = getFieldAliasStr(reportField.getUniqueKey(), calFun);
            // 去重计数
            String dsCountAlias = getDsAlias(indexFieldAlias, index);
            resultList.add(new Field(dsCountAlias, DataType.BigDecimalType));
            // The companion column uses the count alias plus "ω" and carries the distinct values
            // seen so far, joined by "ω".
            resultList.add(new Field(dsCountAlias + "ω", DataType.StringType));
        }

        // The advanced counter is written back so that later readers of the shared map, including
        // reduce, start after the aliases assigned here.
        fieldBiMap.put("increment", String.valueOf(index[0]));

        rstRowMeta = new RowMeta(resultList.toArray(new Field[0]));
        return rstRowMeta;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // getMetaFields runs getResultRowMeta first, so the "increment" read below already
        // reflects any aliases added while building the layout. A single array serves the whole
        // group: dimension columns end up holding the last row's values, while the distinct-count
        // columns accumulate. An empty group emits an all-null row.
        Object[] resultRow = new Object[this.getMetaFields().length];

        // 增量
        int[] index = {Integer.parseInt(fieldBiMap.get("increment"))};

        // 变动明细
        while (iterator.hasNext()) {
            Row row = iterator.next();

            // 维度结果赋值
            setLatitudeResultRowX(resultRow, row);

            // 变动明细结果赋值
            setDeCountCalculateResult(resultRow, row, index);
        }
        collector.collect(resultRow);
    }

    /**
     * 设置维度字段的值
     */
    protected void setLatitudeResultRowX(Object[] resultRow, Row row) {
        for (ReportField reportField : latitudeFieldList) {
            String uniqueKey = reportField.getUniqueKey();
            String fieldAlias = fieldBiMap.get(uniqueKey);
            int destFieldIdx = getValIndex(fieldAlias);
            // The dimension alias is both the source column name and the result column name;
            // getValIndex finds its position in the output layout.
            resultRow[destFieldIdx] = row.get(fieldAlias);
        }
    }

    public void setDeCountCalculateResult(Object[] resultRow, Row row, int[] index) {
        // 指标字段
        for (ReportField reportField : indexFields) {
            String calFun = getCalcFunction(reportField);
            // 不是去重计数
            if (!"deCount".equals(calFun)) {
                continue;
            }
            // The source column is found through the alias mapped to the raw unique key, not the
            // "α" form. If the map has no alias for it, getDsAlias creates one and records it.
            int calculateIndex = originalRowMeta.getFieldIndex(getDsAlias(reportField.getUniqueKey(), index));
            String calculateVal = row.getString(calculateIndex);

            String indexFieldAlias = getFieldAliasStr(reportField.getUniqueKey(), calFun);
            String dsCountAlias = getDsAlias(indexFieldAlias, index);
            Set<String> countDisFields = Sets.newHashSetWithExpectedSize(16);
            // 去重值
            String countFieldKeyDist = dsCountAlias + "ω";
            int countIndexDist = getValIndex(countFieldKeyDist);
            Object countValDist = resultRow[countIndexDist];
            if (Objects.nonNull(countValDist) && StringUtils.isNotEmpty(countValDist.toString())) {
                // resultRow keeps only the joined string between rows, so the set of values seen
                // so far is rebuilt from it on every row.
                countDisFields = Stream.of(countValDist.toString().split("ω"))
                        .collect(Collectors.toSet());
            }
            // Null values are not counted. A group whose values are all null ends with count 0 and
            // an empty string.
            if (Objects.nonNull(calculateVal)) {
                countDisFields.add(calculateVal);
            }
            // 分割拼接去重值
            resultRow[countIndexDist] = StringUtils.join(countDisFields.toArray(), "ω");

            // 最终计算结果
            int countIndex = getValIndex(dsCountAlias);
            // Example: the values "A", "B", "A" over three rows leave a set of size 2, so the
            // count is 2. The string holds A and B in HashSet order.
            resultRow[countIndex] = new BigDecimal(countDisFields.size());
        }
    }

    /**
     * 根据字段名获取所在行的行号
     */
    public int getValIndex(String fieldKey) {
        // Linear scan by field name over the cached layout. It returns -1 when the name is absent.
        Field[] metaFields = getMetaFields();
        for (int i = 0; i < metaFields.length; i++) {
            Field metaField = metaFields[i];
            if (metaField.getName().equals(fieldKey)) {
                return i;
            }
        }
        return -1;
    }

    private String getDsAlias(String original, int[] index) {
        // An existing alias is returned unchanged. Guava's BiMap.put throws
        // IllegalArgumentException if the value is already bound to another key, so generated
        // names rely on the counter being ahead of every alias in use.
        String dsAlias = fieldBiMap.get(original);
        if (HRStringUtils.isEmpty(dsAlias)) {
            dsAlias = "hrptmcdsa_trans_" + (++index[0]);
            fieldBiMap.put(original, dsAlias);
        }
        return dsAlias;
    }

    private String getCalcFunction(ReportField reportField) {
        // Any other ReportField type yields null, so it never matches "deCount" and is skipped by
        // both loops.
        String calFun = null;
        if (reportField instanceof EntityPrimitiveIndexField) {
            calFun = ((EntityPrimitiveIndexField) reportField).getCalcFunction();
        } else if (reportField instanceof AggregateIndexField) {
            calFun = ((AggregateIndexField) reportField).getCalcFunction();
        } else if (reportField instanceof PresetIndexField) {
            calFun = ((PresetIndexField) reportField).getCalcFunction();
        }
        return calFun;
    }

    /**
     * 根据uniqueKey与计算公式获取字段别名字符串
     */
    private String getFieldAliasStr(String uniqueKey, String calFun) {
        // An empty calculation function leaves the unique key as the alias. Otherwise "α" joins
        // the key and the function.
        if (HRStringUtils.isEmpty(calFun)) {
            return uniqueKey;
        }
        return uniqueKey + "α" + calFun;
    }
}
