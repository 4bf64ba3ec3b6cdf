/*
 * Merges each group of rows into one row as a reduce step: walking the group, each index column
 * keeps the value that ObjectComparable.getHeadMostObject picks in ascending mode among the
 * non-null values seen, so nulls in one row are filled from other rows of the same dimension.
 * Column positions come from getResultRowMeta, which resolves aliases through the shared alias
 * BiMap, can add average sum and count columns, and advances the "increment" counter kept in that
 * map.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.utils.ObjectComparable;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * @Description: 同一个维度，将指标行字段中的空替换掉
 */
public class DetailIndexReplaceFunction extends ReduceGroupFunction {

    private static final long serialVersionUID = -1112404034065966317L;

    private final DataSet dataSet;
    private final ReportField[] indexFields;
    /**
     * 是否使用唯一键拼接算法唯一键
     */
    private final boolean useUniqueKey;
    /**
     * Read both when the row meta is built and in reduce; set it before getResultRowMeta first
     * runs, because the built meta is cached in resultRowMeta and never rebuilt.
     */
    private boolean addSumAndCount;
    private RowMeta resultRowMeta;

    /**
     * 字段别名的映射, 别名相同只需要映射一次
     */
    private BiMap<String, String> fieldBiMap;

    public DetailIndexReplaceFunction(DataSet dataSet, ReportField[] indexFields, BiMap<String, String> fieldBiMap, boolean useUniqueKey) {
        this.dataSet = dataSet;
        this.indexFields = indexFields;
        this.useUniqueKey = useUniqueKey;
        this.fieldBiMap = fieldBiMap;
    }

    public void setAddSumAndCount(boolean addSumAndCount) {
        this.addSumAndCount = addSumAndCount;
    }

    /**
     * 获取字段的别名的映射
     */
    public BiMap<String, String> getFieldBiMap() {
        return fieldBiMap;
    }

    @Override
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> result = new ArrayList<>(10);
        // Holds the merged values so far; it stays null for an empty group, so the returned
        // iterator is then empty.
        Object[] tempVals = null;
        while (iterator.hasNext()) {
            Row next = iterator.next();
            Object[] result1 = ((AbstractRow) next).values();
            if (tempVals != null){
                // 从第二行开始,上一行的值与当前值比较取靠前者,当前值为空时沿用上一行的值
                for (ReportField reportField : indexFields){
                    int fieldIdx = getFieldIdx(reportField);
                    Object content = tempVals[fieldIdx];
                    Object content1 = next.get(fieldIdx);
                    // A null carried value is left alone here, so the current row's value carries
                    // on; this is how a later non-null fills an earlier null.
                    if (content != null){
                        Object objectNeedChosen = content;
                        if (content1 != null){
                            // 按升序比较
                            objectNeedChosen = ObjectComparable.getHeadMostObject(content, content1, "asc");
                            // If the comparison yields null the carried value wins, so once a
                            // column has held a non-null value it stays non-null.
                            if (objectNeedChosen == null){
                                objectNeedChosen = content;
                            }
                        }
                        result1[fieldIdx] = objectNeedChosen;
                    }
                    // 要求额外加字段的话
                    if (addSumAndCount) {
                        // The average columns are written only in this merge step: the sum takes
                        // the merged value and the count is set to one.
                        int avgSumIdx = getFieldAvgFieldIdx(reportField, "avgsum");
                        if (avgSumIdx >= 0) {
                            result1[avgSumIdx] = result1[fieldIdx];
                        }
                        int countIdx = getFieldAvgFieldIdx(reportField, "avgcount");
                        if (countIdx > 0){
                            result1[countIdx] = BigDecimal.ONE;
                        }
                    }
                }
            }
            // Only the last row's array is kept, and it holds every merged value, so each group
            // yields one row.
            tempVals = result1;
        }
        if (tempVals != null){
            result.add(tempVals);
        }

        return result.iterator();
    }

    /**
     * Takes the unique key or the field alias, maps it through fieldBiMap to the dataset alias,
     * then finds it in the result row meta, which is built on first use.
     */
    private int getFieldIdx(ReportField reportField) {
        String fieldAlias = reportField.getFieldAlias();
        if (useUniqueKey) {
            fieldAlias = reportField.getUniqueKey();
        }
        String dsAlias = fieldBiMap.get(fieldAlias);
        return getResultRowMeta().getFieldIndex(dsAlias);

    }

    /**
     * Same lookup for a derived column; returns -1 when fieldBiMap has no alias for it, and reduce
     * then skips that column.
     */
    private int getFieldAvgFieldIdx(ReportField reportField, String calFunction) {
        String fieldAlias = reportField.getFieldAlias();
        if (useUniqueKey) {
            fieldAlias = reportField.getUniqueKey();
        }
        fieldAlias = genGroupByCalFieldAlias(fieldAlias, calFunction);
        String dsAlias = fieldBiMap.get(fieldAlias);
        if (dsAlias == null) {
            return -1;
        }
        return getResultRowMeta().getFieldIndex(dsAlias);
    }

    /**
     * Joins alias and function with a Greek alpha, e.g. k1 and avgsum give k1αavgsum;
     * getResultRowMeta builds the same form, so the lookups match.
     */
    private String genGroupByCalFieldAlias(String fieldAlias, String calFunction) {
        return fieldAlias + "\u03b1" + calFunction;
    }

    /**
     * 获取新字段的算法别名
     *
     * @param fieldAlias ri.createby.id
     * @return hrptmcdsa_agg_1
     */
    private String getDsAlias(String fieldAlias,int[] inAndDe) {
        // Reuses a mapped alias or creates the next numbered one: with the counter at 4 the new
        // alias is hrptmcdsa_agg_5 and the counter becomes 5; the one-element array carries the
        // count across calls.
        String dsAlias = getFieldBiMap().get(fieldAlias);
        if (HRStringUtils.isEmpty(dsAlias)) {
            dsAlias = "hrptmcdsa_agg_" + ++inAndDe[0];
            getFieldBiMap().put(fieldAlias, dsAlias);
        }
        return dsAlias;

    }


    public RowMeta getResultRowMeta() {
        if (resultRowMeta != null){
            return resultRowMeta;
        }
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        List<Field> nowFieldList = new ArrayList<>(fields.length);
        Map<String, ReportField> indexMap = Arrays.stream(indexFields).collect(Collectors.toMap(ReportField::getUniqueKey, Function.identity(), (x, y) -> y));
        // The shared counter is read from the "increment" entry; parseInt throws if that entry is
        // missing or not a number.
        int[] inAndDe = new int[]{Integer.parseInt(getFieldBiMap().get("increment"))};
        for (Field field : fields) {
            ReportField reportField = indexMap.get(field.getName());
            if (reportField != null) {
                String fieldKey = reportField.getFieldAlias();
                if (useUniqueKey) {
                    fieldKey = reportField.getUniqueKey();
                    String dsAlias = fieldBiMap.get(reportField.getUniqueKey());
                    field.setAlias(dsAlias);
                    field.setName(dsAlias);
                }
                // The avg sum and count columns, both BigDecimal, are inserted just before their
                // index field.
                if (addSumAndCount) {
                    // sum
                    String avgSumAlias = getDsAlias(genGroupByCalFieldAlias(fieldKey, "avgsum"),inAndDe);
                    Field fieldAvgSum = new Field(avgSumAlias, DataType.BigDecimalType);
                    nowFieldList.add(fieldAvgSum);
                    //计数
                    String countAlias = getDsAlias(genGroupByCalFieldAlias(fieldKey, "avgcount"),inAndDe);
                    Field fieldCount = new Field(countAlias, DataType.BigDecimalType);
                    nowFieldList.add(fieldCount);
                }
            }
            //将所有的值添加到列表中
            nowFieldList.add(field);
        }
        // Writes the advanced counter back, so the next user of the shared map starts after the
        // aliases made here.
        getFieldBiMap().put("increment", String.valueOf(inAndDe[0]));
        resultRowMeta = new RowMeta(nowFieldList.toArray(new Field[0]));
        return resultRowMeta;
    }
}
