/*
 * Builds a result layout that keeps the listed columns and adds a copied column for each report
 * field whose unique key is missing from the input. The copied column takes its values from the
 * column named by the field's alias. When fieldBiMap is given, output columns are renamed through
 * it and map converts them back through its inverse to read the input row. getResultRowMeta caches
 * the layout and fills copyField, which map then uses.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.BiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hrptmc.business.repdesign.field.ReportField;

/**
 * 校正同一字段设置不同型态指标后合并
 */
public class CopyFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = -6816298621253907639L;

    private final List<ReportField> reportFieldList;
    /**
     * Maps each copied column's output name to the output name of its source column.
     */
    private final HashMap<String, String> copyField = new HashMap<>();
    private final String[] allFieldName;
    private final RowMeta originalRowMeta;
    /**
     * Optional. When it is null there is no renaming, and map reads input columns by the result
     * names directly.
     */
    private BiMap<String, String> fieldBiMap;
    private RowMeta resultRowMeta;
    private String[] fieldNames;

    public CopyFieldMapFunction(List<ReportField> reportFieldList, String[] allFieldName, RowMeta originalRowMeta, BiMap<String, String> fieldBiMap) {
        this.reportFieldList = reportFieldList;
        this.allFieldName = allFieldName;
        this.originalRowMeta = originalRowMeta;
        this.fieldBiMap = fieldBiMap;
    }

    public CopyFieldMapFunction(List<ReportField> reportFieldList, String[] allFieldName, RowMeta originalRowMeta) {
        this.reportFieldList = reportFieldList;
        this.allFieldName = allFieldName;
        this.originalRowMeta = originalRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Example: with {f1→a1, f1_sum→a2}, output column a2 has copy source a1, and the inverse
        // turns a1 back into f1, which is read from the row.
        BiMap<String, String> inverse = null;
        if (fieldBiMap != null) {
            inverse =fieldBiMap.inverse();
        }

        Object[] objects = new Object[getResultRowMeta().getFieldCount()];
        for (int i = 0; i < getFieldNames().length; i++) {
            Field field = getResultRowMeta().getField(i);
            String copyFromFieldName = copyField.get(field.getName());
            String fieldAlias;
            if (copyFromFieldName != null) {
                // 读copy-from的字段值作为copy-to
                fieldAlias = copyFromFieldName;
            } else {
                fieldAlias = field.getName();
            }

            String rowFieldName = fieldAlias;
            if (inverse != null) {
                rowFieldName = inverse.get(fieldAlias);
            }
            objects[i] = row.get(rowFieldName);
        }
        return objects;
    }

    private String[] getFieldNames() {
        if (fieldNames != null) {
            return fieldNames;
        }
        fieldNames = getResultRowMeta().getFieldNames();
        return fieldNames;
    }

    public RowMeta getResultRowMeta() {
        if (resultRowMeta != null) {
            return resultRowMeta;
        }
        Field[] fields = originalRowMeta.getFields();
        // The map is keyed by the original aliases before the loop below renames fields. When
        // aliases repeat, the last field wins.
        Map<String, Field> fieldMap = Arrays.stream(fields).collect(Collectors.toMap(Field::getAlias, Function.identity(), (x, y) -> y));
        List<String> allFieldList = Arrays.asList(allFieldName);
        List<Field> rstFieldList = new ArrayList<>();
        for (Field field : fields) {
            // 保留的字段按映射改名
            if (allFieldList.contains(field.getName())) {
                String alias = field.getName();
                if (fieldBiMap != null) {
                    // With a map present, a kept field with no entry gets a null name.
                    alias = fieldBiMap.get(field.getName());
                }
                // These Field objects come from originalRowMeta and are renamed in place before
                // being reused in the result.
                field.setName(alias);
                field.setAlias(alias);
                rstFieldList.add(field);
            }
        }
        for (ReportField reportField : reportFieldList) {
            String fieldName = reportField.getFieldAlias();
            String fieldNameCopy = reportField.getUniqueKey();
            Field field = fieldMap.get(fieldName);
            Field fieldCopy = fieldMap.get(fieldNameCopy);
            // Example: alias "f1" with unique key "f1_sum" and no "f1_sum" column adds an "f1_sum"
            // column of f1's type that carries f1's value.
            if (field != null && fieldCopy == null) {
                String sourceAlias = fieldName;
                String copyAlias = fieldNameCopy;
                if (fieldBiMap != null) {
                    copyAlias = fieldBiMap.get(fieldNameCopy);
                    sourceAlias = fieldBiMap.get(fieldName);
                }
                copyField.put(copyAlias, sourceAlias);
                fieldCopy = new Field(copyAlias, field.getDataType());
                rstFieldList.add(fieldCopy);
            }
        }
        resultRowMeta = new RowMeta(rstFieldList.toArray(new Field[0]));
        return resultRowMeta;
    }
}
