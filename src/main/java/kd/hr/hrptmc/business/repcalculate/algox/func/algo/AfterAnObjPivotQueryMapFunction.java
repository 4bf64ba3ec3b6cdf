/*
 * Collapses columns of a pivot query result whose aliases share a base name into one column named
 * by that base. getResultRowMeta derives the new layout and fills fieldAliasMap from each new
 * alias to the source alias whose value is kept; map then copies, for each new column, the value
 * of that source column. map reads newRowMeta, which only getResultRowMeta sets, so
 * getResultRowMeta must have run before the first map call.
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
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;

public class AfterAnObjPivotQueryMapFunction extends MapFunction {
    private static final long serialVersionUID = -8072562951469670819L;
    private final RowMeta rowMeta;
    /**
     * New alias to the first source alias that produced it; later source columns with the same
     * base are never read.
     */
    private final Map<String, String> fieldAliasMap = Maps.newHashMapWithExpectedSize(16);
    private RowMeta newRowMeta;

    public AfterAnObjPivotQueryMapFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public Object[] map(Row row) {
        Field[] newFields = newRowMeta.getFields();
        Object[] newRow = new Object[newFields.length];
        for (int i = 0; i < newFields.length; i++) {
            String oldAlias = fieldAliasMap.get(newFields[i].getAlias());
            newRow[i] = row.get(oldAlias);
        }
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = rowMeta.getFields();
        List<String> fieldAliasList = Arrays.stream(fields).map(Field::getAlias).collect(Collectors.toList());
        List<String> newAliasList = Lists.newArrayListWithCapacity(fieldAliasList.size());
        for (String alias : fieldAliasList) {
            // The base is the text before the first 'α', or failing that before the split index
            // from AnalyseObjectUtil, and a marker at position 0 does not count. For example xα1
            // and xα2 both become x and keep xα1's value, while an alias with neither marker stays
            // unchanged.
            int index = alias.indexOf('α');
            int fieldAliasSplitIndex = AnalyseObjectUtil.getFieldAliasSplitIndex(alias);
            if (index > 0) {
                String newAlias = alias.substring(0, index);
                if (!newAliasList.contains(newAlias)) {
                    newAliasList.add(newAlias);
                    fieldAliasMap.put(newAlias, alias);
                }
            } else if (fieldAliasSplitIndex > 0) {
                String newAlias = alias.substring(0, fieldAliasSplitIndex);
                if (!newAliasList.contains(newAlias)) {
                    newAliasList.add(newAlias);
                    fieldAliasMap.put(newAlias, alias);
                }
            } else {
                // Added without the contains check, so a plain alias equal to an earlier base both
                // duplicates it in the list, removed by distinct below, and repoints that base to
                // itself.
                newAliasList.add(alias);
                fieldAliasMap.put(alias, alias);
            }
        }
        newAliasList = newAliasList.stream().distinct().collect(Collectors.toList());
        Field[] newFields = new Field[newAliasList.size()];
        // If the source meta repeats an alias, the first field with it wins.
        Map<String, Field> fieldMap = Arrays.stream(fields).collect(Collectors.toMap(Field::getAlias, field -> field, (k1, k2) -> k1));
        for (int i = 0; i < newAliasList.size(); i++) {
            String newAlias = newAliasList.get(i);
            Field field = fieldMap.get(fieldAliasMap.get(newAlias));
            // The Field taken from the source meta's field array is renamed and reused as the new
            // column.
            field.setAlias(newAlias);
            field.setName(newAlias);
            newFields[i] = field;
        }
        newRowMeta = new RowMeta(newFields);
        return newRowMeta;
    }
}
