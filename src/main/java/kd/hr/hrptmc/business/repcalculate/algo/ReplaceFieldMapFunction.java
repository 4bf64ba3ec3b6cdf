/*
 * Renames dataset fields without changing values. getResultRowMeta copies the original fields in
 * order, giving each field whose name is a key in replaceAliasMap the mapped value as both name
 * and alias. map copies each row's values by position into the new layout.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * description：字段替换
 */

public class ReplaceFieldMapFunction extends MapFunction {
    private static final long serialVersionUID = -6831479279261780486L;
    private Map<String, String> replaceAliasMap;
    private RowMeta originalRowMeta;
    private RowMeta resultRowMeta;

    public ReplaceFieldMapFunction(Map<String, String> replaceAliasMap, RowMeta originalRowMeta) {
        this.replaceAliasMap = replaceAliasMap;
        this.originalRowMeta = originalRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        // Copying by index works because the result schema has the same field count and order as
        // the original.
        RowMeta resultRowMeta = this.getResultRowMeta();
        Object[] objects = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < resultRowMeta.getFieldCount(); i++) {
            objects[i] = row.get(i);
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The renamed schema is built once and reused for every row.
        if (resultRowMeta != null) {
            return resultRowMeta;
        }
        Field[] fields = originalRowMeta.getFields();
        Field[] rstField = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String name = field.getName();
            // Names without a mapping keep their original name and alias.
            String alias = replaceAliasMap.get(name);
            if (alias != null) {
                field.setName(alias);
                field.setAlias(alias);
            }
            rstField[i] = field;

        }
        resultRowMeta = new RowMeta(rstField);
        return resultRowMeta;
    }
}
