/*
 * Projects a row from AlgoX aliases onto unique-key columns, where the parser can map one alias to
 * several unique keys. The constructor fixes the new meta, then an index by new column name, then
 * from both each old alias's set of target positions. This order is required because each step
 * reads the previous one. map copies each old column's value to all its target positions, so one
 * value may fill several columns.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func.algo;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;

/**
 * 将AlgoX别名映射为唯一标识
 */
public class AlgoXAliasToUniqueKeyAlgoMapFunction extends MapFunction {

    private static final long serialVersionUID = 5818491646587609431L;

    private final RowMeta oldRowMeta;

    private final RowFieldParser rowFieldParser;

    private final RowMeta newRowMeta;

    /**
     * Unique key to its column position in newRowMeta.
     */
    private final Map<String, Integer> newFieldAliasToIndexMap;

    /**
     * Old AlgoX alias to every new column position it feeds; aliases with no unique key have no
     * entry and are skipped by map.
     */
    private final Map<String, Set<Integer>> oldAliasToNewIndexSetMap;

    public AlgoXAliasToUniqueKeyAlgoMapFunction(RowMeta oldRowMeta, RowFieldParser rowFieldParser) {
        this.oldRowMeta = oldRowMeta;
        this.rowFieldParser = rowFieldParser;
        this.newRowMeta = buildResultRowMeta();
        this.newFieldAliasToIndexMap = getFieldIndexMap();
        this.oldAliasToNewIndexSetMap = getAlgoXFieldIndexMap();
    }

    @Override
    public Object[] map(Row row) {
        Object[] objects = new Object[newRowMeta.getFieldCount()];
        Field[] fields = oldRowMeta.getFields();
        for (Field field : fields) {
            final String algoXAlias = field.getAlias();
            Set<Integer> indexList = oldAliasToNewIndexSetMap.get(algoXAlias);
            if (indexList != null) {
                for (Integer index : indexList) {
                    // Values are read by the field's name, although the lookup above is by alias.
                    // When two old aliases share a unique key, the one later in the old meta
                    // overwrites; for example x→{k1,k2} and y→{k2} leave k2 holding y's value.
                    objects[index] = row.get(field.getName());
                }
            }
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }

    private RowMeta buildResultRowMeta() {
        List<Field> fieldList = new ArrayList<>();
        Field[] fields = oldRowMeta.getFields();
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(16);
        for (Field field : fields) {
            final String algoXAlias = field.getAlias();
            Set<String> uniqueKeyList = rowFieldParser.getUniqueKeyByAlgoXAlias(algoXAlias);
            for (String uniqueKey : uniqueKeyList) {
                // The first old field to produce a unique key fixes that column's position and
                // data type; later duplicates are skipped.
                if (fieldNameSet.add(uniqueKey)) {
                    fieldList.add(new Field(uniqueKey, field.getDataType()));
                }
            }
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    private Map<String, Set<Integer>> getAlgoXFieldIndexMap() {
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        Map<String, Set<Integer>> aliasToIndexListMap = Maps.newHashMapWithExpectedSize(oldRowMeta.getFieldCount());
        for (Field oldRowMetaField : oldRowMetaFields) {
            Set<String> uniqueKeyList = rowFieldParser.getUniqueKeyByAlgoXAlias(oldRowMetaField.getAlias());
            for (String uniqueKey : uniqueKeyList) {
                Integer index = newFieldAliasToIndexMap.get(uniqueKey);
                // Every key here also built newRowMeta, so this skip only matters if the parser
                // answers differently between the two calls.
                if (index == null) {
                    continue;
                }
                // putIfAbsent creates the set once per alias, and computeIfPresent then adds this
                // position to it.
                aliasToIndexListMap.putIfAbsent(oldRowMetaField.getAlias(), Sets.newHashSetWithExpectedSize(uniqueKeyList.size()));
                aliasToIndexListMap.computeIfPresent(oldRowMetaField.getAlias(), (alias, indexSet) -> {
                    indexSet.add(index);
                    return indexSet;
                });
            }
        }
        return aliasToIndexListMap;
    }

    private Map<String, Integer> getFieldIndexMap() {
        Map<String, Integer> fieldIndexMap = Maps.newHashMapWithExpectedSize(newRowMeta.getFieldCount());
        for (int index = 0; index < newRowMeta.getFieldCount(); index++) {
            Field field = newRowMeta.getField(index);
            fieldIndexMap.put(field.getAlias(), index);
        }
        return fieldIndexMap;
    }
}
