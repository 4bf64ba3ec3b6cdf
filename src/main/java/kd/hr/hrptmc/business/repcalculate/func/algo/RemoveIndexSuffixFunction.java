/*
 * Re-emits each row unchanged under a new row meta whose aliases lose their "α" suffix. The meta
 * is built once in the constructor. map then copies values by position. This works because
 * buildRowMeta keeps one field per original field, in the same order and with the same data type.
 */
package kd.hr.hrptmc.business.repcalculate.func.algo;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hrptmc.common.constant.repcalculate.RepCalculateConstants;

public class RemoveIndexSuffixFunction extends MapFunction {

    private static final long serialVersionUID = 2834650449726143255L;

    private final RowMeta rowMeta;

    public RemoveIndexSuffixFunction(RowMeta rowMeta) {
        this.rowMeta = buildRowMeta(rowMeta);
    }

    @Override
    public Object[] map(Row row) {
        int fieldCount = rowMeta.getFieldCount();
        Object[] data = new Object[fieldCount];
        for (int index = 0; index < fieldCount; index++) {
            data[index] = row.get(index);
        }
        return data;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private RowMeta buildRowMeta(RowMeta originalRowMeta) {
        Field[] fields = originalRowMeta.getFields();
        List<Field> newFields = Lists.newArrayListWithExpectedSize(fields.length);
        for (Field field : fields) {
            String alias = field.getAlias();
            // Only the text after the first "α" is checked: "xαyαz" becomes "x" unless "y" is in
            // NOT_NEED_REMOVE_SUFFIX_SET. An alias ending in "α" splits into one part and stays
            // unchanged.
            if (alias.contains("α")) {
                String[] split = alias.split("α");
                if (split.length > 1) {
                    String suffix = split[1];
                    if(!RepCalculateConstants.NOT_NEED_REMOVE_SUFFIX_SET.contains(suffix)){
                        alias = split[0];
                    }
                }
            }
            newFields.add(new Field(alias,field.getDataType()));
        }
        return new RowMeta(newFields.toArray(new Field[0]));
    }
}
