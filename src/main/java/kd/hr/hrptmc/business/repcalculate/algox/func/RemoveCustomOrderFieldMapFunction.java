/*
 * Removes user sort columns, and any later field whose name repeats one already kept, from each
 * row of an AlgoX dataset. The constructor scans the old row meta once, records the positions to
 * drop in customOrderFieldIndices and builds the shorter result meta. map then copies the
 * remaining values into consecutive slots of a new row. For old fields a, b (alias in the sort
 * set), a again and c, positions 1 and 2 are dropped, the meta becomes a, c, and row 1, 2, 3, 4
 * maps to 1, 4.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 清除排序字段函数（老数据的排序功能）
 *
 */
public class RemoveCustomOrderFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = 3433024928748249511L;
    // 新metadata要求
    private final RowMeta newRowMeta;

    // 排序字段index
    private Set<Integer> customOrderFieldIndices;

    /**
     * Aliases of the columns to drop; when null, only repeated field names are dropped.
     */
    private final Set<String> customOrderFieldNames;

    public RemoveCustomOrderFieldMapFunction(RowMeta oldRowMeta, Set<String> customOrderFieldNames) {
        // Must be assigned before buildNewRowMeta runs, because that method reads it to choose the
        // positions to drop.
        this.customOrderFieldNames = customOrderFieldNames;
        this.newRowMeta = buildNewRowMeta(oldRowMeta);
    }

    @Override
    public RowX map(RowX rowX) {
        RowX resultRowX = new RowX(newRowMeta.getFieldCount());
        // 下标必须按照order来排序
        int resultFieldIndex = 0;
        // 将老数据中除了用户排序字段，其它数据直接塞进新的rowX中，
        for (int index = 0; index < rowX.size(); index++) {
            // The dropped positions refer to the old row meta, so each incoming row must still
            // have the old layout.
            if ((this.customOrderFieldIndices != null) && (customOrderFieldIndices.contains(index))) {
                continue;
            }
            // 其它字段不做处理
            resultRowX.set(resultFieldIndex, rowX.get(index));
            resultFieldIndex++;
        }
        return resultRowX;
    }

    private RowMeta buildNewRowMeta(RowMeta oldRowMeta) {
        Field[] fields = oldRowMeta.getFields();
        if (this.customOrderFieldIndices == null) {
            this.customOrderFieldIndices = Sets.newHashSetWithExpectedSize(fields.length);
        }
        List<Field> newFields = Lists.newArrayListWithExpectedSize(fields.length);

        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(16);

        // filter
        for (int index = 0; index < fields.length; index++) {
            Field field = fields[index];
            if ((this.customOrderFieldNames != null) && (customOrderFieldNames.contains(field.getAlias()))) {
                // 添加用户排序字段
                customOrderFieldIndices.add(index);
            } else {
                // Set.add returns false for a name already kept, so the first field with a name
                // survives and every later one is dropped.
                if (fieldNameSet.add(field.getName())) {
                    // 其他字段所有字段
                    newFields.add(field);
                } else {
                    customOrderFieldIndices.add(index);
                }
            }
        }

        // 组装新metadata
        return new RowMeta(newFields.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }

}
