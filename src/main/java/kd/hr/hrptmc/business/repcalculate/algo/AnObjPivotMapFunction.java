/*
 * Renames and fans out pivoted columns in a dataset whose aliases follow the "dimension alias γ
 * dimension value β index alias" pattern. getResultRowMeta matches each such column against the
 * transposed index fields and takes the new names from pivotIndexMap, or from refPivotIndexMap
 * when pivotIndexMap has no entry. Each new name is recorded in newToOldFieldNameMap together with
 * its source alias. map then reads each output column from that source, so getResultRowMeta must
 * run before map. Columns with no match pass through under their own alias.
 */
package kd.hr.hrptmc.business.repcalculate.algo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.business.repdesign.info.IndexFieldInfo;

/**
 * 对象转置result rowMap过程
 */
public class AnObjPivotMapFunction extends MapFunction {
    private static final long serialVersionUID = -3572525924592264932L;

    private final RowMeta originalRowMeta;

    /**
     * Assigned only in getResultRowMeta; map throws if it is still null.
     */
    private RowMeta newRowMeta;

    private final List<IndexFieldInfo> transIndexFieldInfoList;

    // 新字段名：老字段
    private final Map<String, String> newToOldFieldNameMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Keyed by index field alias. The numberAlias of each FieldInfo becomes one output column.
     */
    private final Map<String, List<FieldInfo>> pivotIndexMap;

    /**
     * Fallback for index aliases that are absent from pivotIndexMap. Entries that repeat a field
     * alias are added once.
     */
    private final Map<String, List<IndexFieldInfo>> refPivotIndexMap;

    private final ReportCalculateInfo calculateInfo;

    public AnObjPivotMapFunction(List<IndexFieldInfo> transIndexFieldInfoList, Map<String, List<FieldInfo>> pivotIndexMap, Map<String, List<IndexFieldInfo>> refPivotIndexMap, RowMeta originalRowMeta, ReportCalculateInfo calculateInfo) {
        this.transIndexFieldInfoList = transIndexFieldInfoList;
        this.pivotIndexMap = pivotIndexMap;
        this.refPivotIndexMap = refPivotIndexMap;
        this.originalRowMeta = originalRowMeta;
        this.calculateInfo = calculateInfo;
    }

    @Override
    public Object[] map(Row row) {
        // Renamed and duplicated columns read the old alias recorded for them, so several output
        // columns can carry the same source value.
        Object[] objects = new Object[newRowMeta.getFieldCount()];
        for (int i = 0; i < this.newRowMeta.getFieldNames().length; i++) {
            Field field = this.newRowMeta.getField(i);
            String oldFieldAlias = newToOldFieldNameMap.get(field.getAlias());
            if (HRStringUtils.isEmpty(oldFieldAlias)) {
                objects[i] = row.get(field.getAlias());
            } else {
                objects[i] = row.get(oldFieldAlias);
            }
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = originalRowMeta.getFields();
        Field[] newFields = new Field[fields.length];
        List<Field> repeatFields = Lists.newArrayListWithCapacity(16);
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String alias = field.getAlias();
            Field newField = field;
            //转置字段：维度字段别名γ维度值β指标字段别名
            if (alias.contains("γ") && alias.contains("β")) {
                // Example: "deptγSalesβcnt" splits into dimension "dept", value "Sales" and index
                // "cnt".
                int gamaIndex = alias.indexOf("γ");
                String dimFieldAlias = alias.substring(0, gamaIndex);
                int betaIndex = alias.indexOf("β");
                String dimValName = alias.substring(gamaIndex + 1, betaIndex);
                String indexFieldAlias = alias.substring(betaIndex + 1);
                for (IndexFieldInfo indexFieldInfo : transIndexFieldInfoList) {
                    String name;
                    // With isTransferField the middle part is compared to the pivot dimension
                    // value; otherwise it is compared to the pivot dimension name.
                    if (calculateInfo.isTransferField()) {
                        // 变动明细带数据取值
                        // 维度字段标识
                        name = indexFieldInfo.getPivotDimVal();
                    } else {
                        name = indexFieldInfo.getPivotDimName();
                    }

                    if (
                            HRStringUtils.equals(indexFieldInfo.getPivotDimAlias(), dimFieldAlias)
                                    && HRStringUtils.equals(name, dimValName)
                                    && HRStringUtils.equals(indexFieldInfo.getPivotIndexAlias(), indexFieldAlias)
                    ) {
                        // Example: a list of [a, b] puts a in the original column's position and
                        // appends b after all original columns, both with the source data type and
                        // both reading from the source column.
                        List<FieldInfo> fieldInfos = pivotIndexMap.get(indexFieldInfo.getFieldAlias());
                        if (fieldInfos != null) {
                            boolean firstAdd = false;
                            for (FieldInfo fieldInfo : fieldInfos) {
                                // 新生成字段名对应原始字段名
                                newToOldFieldNameMap.put(fieldInfo.getNumberAlias(), field.getAlias());
                                if (firstAdd) {
                                    repeatFields.add(new Field(fieldInfo.getNumberAlias(), field.getDataType()));
                                } else {
                                    newField = new Field(fieldInfo.getNumberAlias(), field.getDataType());
                                    firstAdd = true;
                                }
                            }
                            // The scan stops only once one of the maps has a list. Otherwise the
                            // remaining transposed index fields are still tried.
                            break;
                        }
                        // 说明为引用型对象
                        List<IndexFieldInfo> indexFieldInfos = refPivotIndexMap.get(indexFieldInfo.getFieldAlias());
                        if (indexFieldInfos != null) {
                            boolean firstAdd = false;
                            Set<String> indexFieldAliasSet = Sets.newHashSetWithExpectedSize(16);
                            for (IndexFieldInfo fieldInfo : indexFieldInfos) {
                                if (indexFieldAliasSet.contains(fieldInfo.getFieldAlias())) {
                                    continue;
                                }
                                newToOldFieldNameMap.put(fieldInfo.getFieldAlias(), field.getAlias());
                                if (firstAdd) {
                                    repeatFields.add(new Field(fieldInfo.getFieldAlias(), field.getDataType()));
                                } else {
                                    newField = new Field(fieldInfo.getFieldAlias(), field.getDataType());
                                    firstAdd = true;
                                }
                                indexFieldAliasSet.add(fieldInfo.getFieldAlias());
                            }
                            break;
                        }
                    }
                }
            }
            newFields[i] = newField;
        }
        // Appended duplicates follow the original columns, so their positions come after every
        // original index.
        if (!repeatFields.isEmpty()) {
            Field[] result = new Field[newFields.length + repeatFields.size()];
            System.arraycopy(newFields, 0, result, 0, newFields.length);
            System.arraycopy(repeatFields.toArray(new Object[0]), 0, result, newFields.length, repeatFields.size());
            newRowMeta = new RowMeta(result);
        } else {
            newRowMeta = new RowMeta(newFields);
        }
        return newRowMeta;
    }
}
