/*
 * Renames the columns of an algo DataSet through an alias map and drops the columns that have no
 * alias. The constructor keeps only the map entries whose key is a column of the data set, and it
 * builds an inverse map from alias back to source column. trans then runs a group reduce. Its
 * result metadata names each kept column by its alias, and it fills each output row by reading the
 * source column found through the inverse map. Last, trans selects the alias columns in the map's
 * insertion order.
 */
package kd.hr.hrptmc.business.repcalculate;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 算法服务数据集别名帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class DataSetAliasHelper {
    private LinkedHashMap<String, String> aliasMap;
    private BiMap<String, String> inverse;

    private DataSet dataSet;

    /**
     * aliasMap maps a source column name to its output alias. HashBiMap.create rejects two keys
     * that share a value, so two kept columns mapped to the same alias make this constructor throw
     * IllegalArgumentException.
     */
    public DataSetAliasHelper(DataSet dataSet, LinkedHashMap<String, String> aliasMap) {
        this.dataSet = dataSet;
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> allFieldList = Arrays.asList(fieldNames);
        // 仅保留数据集中存在的字段
        this.aliasMap = new LinkedHashMap<>(aliasMap.size());
        for (Map.Entry<String, String> entry : aliasMap.entrySet()) {
            if (allFieldList.contains(entry.getKey())) {
                this.aliasMap.put(entry.getKey(), entry.getValue());
            }
        }
        HashBiMap<String, String> hashBiMap = HashBiMap.create(this.aliasMap);
        inverse = hashBiMap.inverse();
    }

    public DataSet trans() {
        // The reduce emits columns in the data set's own column order, and the select then puts
        // them in alias map order. For example, source columns a,b with the map {b->y, a->x} come
        // out as y,x.
        DataSet reduceDataSet = dataSet.reduceGroup(new AliasReplaceFunction());
        String[] fieldNames = aliasMap.values().toArray(new String[0]);
        return reduceDataSet.select(fieldNames);
    }

    private class AliasReplaceFunction extends ReduceGroupFunction {

        private static final long serialVersionUID = 6325494249894469089L;

        @Override
        public Iterator<Object[]> reduce(Iterator<Row> iterator) {
            RowMeta resultRowMeta = getResultRowMeta();
            ArrayList<Object[]> arrays = new ArrayList<>();
            // 循环遍历
            Row row;
            while (iterator.hasNext()) {
                row = iterator.next();
                Object[] objects = new Object[resultRowMeta.getFieldCount()];
                Field field;
                for (int i = 0; i < resultRowMeta.getFieldNames().length; i++) {
                    field = resultRowMeta.getField(i);
                    // The result field name is an alias, and inverse turns it back into the source
                    // column to read.
                    objects[i] = row.get(inverse.get(field.getName()));
                }
                arrays.add(objects);
            }
            return arrays.iterator();
        }

        @Override
        public RowMeta getResultRowMeta() {
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] rstFields = new Field[aliasMap.size()];

            String[] fieldNames = rowMeta.getFieldNames();
            // Each aliased source column keeps its type and takes its name from the alias map;
            // columns without an alias are left out.
            int index = 0;
            for (int i = 0; i < fieldNames.length; i++) {
                String fieldName = fieldNames[i];
                if (!aliasMap.containsKey(fieldName)) {
                    continue;
                }
                DataType dataType = rowMeta.getField(fieldName).getDataType();
                rstFields[index++] = new Field(aliasMap.get(fieldName), dataType);
            }
            return new RowMeta(rstFields);
        }
    }
}
