/*
 * Renames the columns of each row from the AlgoX alias to extended aliases, where one old column
 * can feed several new columns. The row and column parsers supply, for each old alias, the
 * extended aliases it expands to. Their union defines the new columns in old-field order. The
 * constructor builds the new RowMeta first, then an alias-to-position map from it, then a map from
 * each old alias to its new positions; each step reads the previous one. map() then copies values
 * along that last map. It turns Integer values into BigDecimal to match the widened column types.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.ColFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;

/**
 * 将原本由AlgoXAlias命名的数据，转变为由AlgoXAliasExtend命名的数据
 */
public class AlgoXAliasToAlgoXAliasExtendMapFunction extends MapFunction {

    private static final long serialVersionUID = 7391330874576480520L;

    /**
     * 旧的RowMeta
     */
    private final RowMeta oldRowMeta;

    /**
     * 行字段构建对象
     */
    private final RowFieldParser rowFieldParser;

    /**
     * 列字段构建对象
     */
    private final ColFieldParser colFieldParser;

    /**
     * 新的RowMeta
     */
    private final RowMeta newRowMeta;

    /**
     * 新的别名和下标
     * key:AlgoXAliasExtend
     * value:index
     */
    private final Map<String, Integer> newFieldAliasToIndexMap;

    /**
     * 旧的别名和新字段下标
     * key:AlgoXAlias
     * value:新字段下标集合
     */
    private final Map<String, Set<Integer>> oldAliasToNewIndexSetMap;

    /**
     * 构造方法
     *
     * @param oldRowMeta     旧的RowMeta
     * @param rowFieldParser 行字段构建对象
     * @param colFieldParser 列字段构建对象
     */
    public AlgoXAliasToAlgoXAliasExtendMapFunction(RowMeta oldRowMeta, RowFieldParser rowFieldParser, ColFieldParser colFieldParser) {
        this.oldRowMeta = oldRowMeta;
        this.rowFieldParser = rowFieldParser;
        this.colFieldParser = colFieldParser;
        // This must run before getFieldIndexMap, which reads newRowMeta, and getFieldIndexMap must
        // run before getAlgoXFieldIndexMap, which reads newFieldAliasToIndexMap.
        this.newRowMeta = buildResultRowMeta();
        this.newFieldAliasToIndexMap = getFieldIndexMap();
        this.oldAliasToNewIndexSetMap = getAlgoXFieldIndexMap();
    }

    /**
     * 转换行数据为AlgoXAliasExtend字段对
     * 主要逻辑为按照oldAliasToNewIndexSetMap 的映射关系将旧的字段里的数据赋值到新的字段里
     *
     * @param row 单行数据
     * @return AlgoXAliasExtend命名的单行数据
     */
    @Override
    public RowX map(RowX row) {
        // The result is as wide as the new layout. New columns are filled only from old columns
        // that map to them.
        RowX result = new RowX(newRowMeta.getFieldCount());
        Field[] fields = oldRowMeta.getFields();
        // Position i is read from the row by position, so input rows must follow oldRowMeta's
        // field order.
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String algoXAlias = field.getAlias();
            // Old columns with no extended alias have no entry and are dropped. Example: if "f1"
            // maps to positions {0, 2}, its value is written to both.
            Set<Integer> indexList = oldAliasToNewIndexSetMap.get(algoXAlias);
            if (indexList != null) {
                //遍历结果中所有使用AlgoXAliasExtend别名的列
                for (Integer index : indexList) {
                    // 取原来AlgoXAlias别名的数据
                    Object value = row.get(i);
                    // This matches buildResultRowMeta, which types Integer columns as BigDecimal.
                    // Example: Integer 5 becomes BigDecimal 5. Other types are copied as they are.
                    if (value instanceof Integer) {
                        value = new BigDecimal(String.valueOf(value));
                    }
                    result.set(index, value);
                }
            }
        }
        return result;
    }

    /**
     * 获取结果的RowMeta
     */
    public RowMeta getResultRowMeta() {
        // This rebuilds the layout from the parsers on each call instead of returning newRowMeta.
        // It matches what map() writes only while the parsers return the same aliases.
        return buildResultRowMeta();
    }

    /**
     * 构造RowMeta，将原本AlgoXAlias的字段替换为算法内部使用的别名
     */
    private RowMeta buildResultRowMeta() {
        List<Field> fieldList = new ArrayList<>();

        Field[] fields = oldRowMeta.getFields();

        // 存储已在fieldList中字段的AlgoXAliasExtend
        Set<String> fieldExtendSet = Sets.newHashSetWithExpectedSize(oldRowMeta.getFields().length);

        for (Field field : fields) {

            // 在旧的RowX中， 取旧RowMeta字段的别名
            String algoXAlias = field.getAlias();
            // Both parsers may return the same extended alias, so they are merged into one set.
            // The order within the set follows HashSet iteration, not the parsers.
            Set<String> algoXAliasExtendSet = Sets.newHashSetWithExpectedSize(16);
            // 找到该字段的展开字段别名
            algoXAliasExtendSet.addAll(rowFieldParser.getAlgoXAliasExtend(algoXAlias));
            algoXAliasExtendSet.addAll(colFieldParser.getAlgoXAliasExtend(algoXAlias));

            // If two old fields expand to the same extended alias, only the first adds the column
            // and sets its type. getAlgoXFieldIndexMap maps both to that position, so in map() the
            // later old column writes last.
            for (String algoXAliasExtend : algoXAliasExtendSet) {
                //避免字段重复定义
                if (fieldExtendSet.add(algoXAliasExtend)) {
                    //Integer类型转为BigDecimal
                    DataType dataType = field.getDataType();
                    // Only IntegerType is widened. Other types, including long, keep their own
                    // type.
                    if (DataType.IntegerType.equals(dataType)) {
                        dataType = DataType.BigDecimalType;
                    }
                    //增加新字段
                    fieldList.add(new Field(algoXAliasExtend, dataType));
                }
            }
        }
        // The column order follows old field order, then set order within each field, and it fixes
        // the positions used by every other step.
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取AlgoXField字段下标
     * 目的是根据field别名，获取新的数据应该要放到什么位置
     *
     * @return key:旧field的别名，value:该字段映射到的所有新列的下标
     */
    private Map<String, Set<Integer>> getAlgoXFieldIndexMap() {
        //原RowMeta字段列表
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        //key:field别名 value:新字段下标
        Map<String, Set<Integer>> aliasToIndexListMap = Maps.newHashMapWithExpectedSize(oldRowMeta.getFieldCount());
        // This repeats the expansion used to build the layout, so every extended alias found here
        // should have a position in newFieldAliasToIndexMap.
        for (Field oldRowMetaField : oldRowMetaFields) {
            Set<String> algoXAliasExtendSet = Sets.newHashSetWithExpectedSize(16);
            //根据原RowMeta字段取得展开后的新字段
            algoXAliasExtendSet.addAll(rowFieldParser.getAlgoXAliasExtend(oldRowMetaField.getAlias()));
            algoXAliasExtendSet.addAll(colFieldParser.getAlgoXAliasExtend(oldRowMetaField.getAlias()));

            for (String algoXAliasExtend : algoXAliasExtendSet) {
                //根据新字段，取出其下标
                Integer index = newFieldAliasToIndexMap.get(algoXAliasExtend);
                // An extended alias without a new position is skipped, so it never gets a target
                // index.
                if (index == null) {
                    continue;
                }
                // The set is created the first time the old alias gets a position, so aliases with
                // no positions get no map entry, and map() skips them.
                aliasToIndexListMap.putIfAbsent(oldRowMetaField.getAlias(), Sets.newHashSetWithExpectedSize(algoXAliasExtendSet.size()));
                aliasToIndexListMap.computeIfPresent(oldRowMetaField.getAlias(), (alias, indexSet) -> {
                    indexSet.add(index);
                    return indexSet;
                });
            }
        }
        return aliasToIndexListMap;
    }

    /**
     * 获取别名下标键值对
     * 根据AlgoXAliasExtend取得对应的下标
     */
    private Map<String, Integer> getFieldIndexMap() {
        // The aliases are unique because buildResultRowMeta removed duplicates, so each alias maps
        // to exactly one position.
        Map<String, Integer> fieldIndexMap = Maps.newHashMapWithExpectedSize(newRowMeta.getFieldCount());
        for (int index = 0; index < newRowMeta.getFieldCount(); index++) {
            Field field = newRowMeta.getField(index);
            fieldIndexMap.put(field.getAlias(), index);
        }
        return fieldIndexMap;
    }

}
