/*
 * Renames the columns of a row set and copies the values across. Any alias with a ! after its
 * first character has every ! replaced by _. Other aliases pass through unchanged. Only the first
 * column that yields a given new alias is kept. getResultRowMeta builds the renamed RowMeta and
 * fills the new-to-original alias map. map then copies each row by reading the original alias
 * behind every new column. Both methods share newRowMeta and fieldAliasMap, so getResultRowMeta
 * must run before any row is mapped.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func.algo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AnObjPivotDateSplitMapFunction extends MapFunction {

    private static final long serialVersionUID = -7188808752025764692L;

    /**
     * 原始行描述
     */
    private final RowMeta rowMeta;

    /**
     * 字段别名映射
     * Map{新字段别名: 原字段别名}
     */
    private final Map<String, String> fieldAliasMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Set only by getResultRowMeta, and map dereferences it, so mapping a row before that call
     * fails.
     */
    private RowMeta newRowMeta;

    public AnObjPivotDateSplitMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Field[] newFields = newRowMeta.getFields();
        Object[] newRow = new Object[newFields.length];
        for (int i = 0; i < newFields.length; i++) {
            // Finds the original alias for each output column: output a_b reads the original a!b,
            // and plain aliases map to themselves.
            String oldAlias = fieldAliasMap.get(newFields[i].getAlias());
            newRow[i] = row.get(oldAlias);
        }
        return newRow;
    }

    public RowMeta getResultRowMeta() {
        Field[] fields = rowMeta.getFields();
        // 全部字段别名
        List<String> fieldAliasList = Arrays.stream(fields).map(Field::getAlias).collect(Collectors.toList());
        // 拆分后字段别名
        List<String> newAliasList = Lists.newArrayListWithCapacity(fieldAliasList.size());
        for (String alias : fieldAliasList) {
            // Only a ! after the first character triggers the rename, so an alias that starts with
            // ! is kept as is. replace swaps every !, so x!y!z becomes x_y_z.
            int index = alias.indexOf("!");
            if (index > 0) {
                // 将别名中的 ! 替换为 _，同名只保留第一个
                String newAlias = alias.replace("!", "_");
                if (!newAliasList.contains(newAlias)) {
                    newAliasList.add(newAlias);
                    fieldAliasMap.put(newAlias, alias);
                }
            } else if (!newAliasList.contains(alias)) {
                newAliasList.add(alias);
                fieldAliasMap.put(alias, alias);
            }
        }
        // 去重后的新字段别名列表
        newAliasList = newAliasList.stream().distinct().collect(Collectors.toList());

        // 按原别名取出原字段并改为新别名
        Field[] newFields = new Field[newAliasList.size()];
        // Original aliases that repeat keep their first field, so toMap does not throw on
        // duplicates.
        Map<String, Field> fieldMap = Arrays.stream(fields).collect(Collectors.toMap(Field::getAlias, field -> field, (k1, k2) -> k1));
        for (int i = 0; i < newAliasList.size(); i++) {
            String newAlias = newAliasList.get(i);
            Field field = fieldMap.get(fieldAliasMap.get(newAlias));
            // Builds a new field from the original meta's field, with name and alias both set to
            // the new alias.
            Field newField = new Field(newAlias, field.getDataType());
            newField.setAlias(newAlias);
            newField.setName(newAlias);
            newFields[i] = newField;
        }
        // Cached for map; its fields line up one-to-one with the keys put into fieldAliasMap
        // above.
        newRowMeta = new RowMeta(newFields);
        return newRowMeta;
    }
}
