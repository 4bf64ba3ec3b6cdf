/*
 * Prepares what a report calculation needs from its row, column and transpose settings. The
 * constructor parses the context's fields once into a shared AlgoXFieldParser and builds the row,
 * column and transpose parsers on it. It then records in parseTypeSet the code of each parser
 * whose parse flag is set. The remaining methods combine the prepared output: they return row
 * field lists with entries the transpose parser also produced removed (matched by extended alias),
 * and alias arrays for grouping and ordering.
 */
package kd.hr.hrptmc.business.repcalculate.algox.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algox.DataSetX;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.IReportQueryPlan;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.ColFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.TransposeParser;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * @description 主表解析器
 */
public class CalculateAlgoxParser implements Serializable {

    private static final long serialVersionUID = -754225643283318787L;
    /**
     * Codes put into parseTypeSet, one for each parser that reports something to parse.
     */
    public static final String PARSE_ROWFIELD = "0";
    public static final String PARSE_COLFIELD = "1";
    public static final String PARSE_TRANSPOSEFIELD = "2";

    protected HRComplexObjContext complexObjContext;

    protected AlgoXFieldParser algoXFieldParser;
    
    private final ReportCalculateInfo calculateInfo;

    private RowFieldParser rowFieldParser;
    private ColFieldParser colFieldParser;
    /**
     * Each parser is set once in init and not reassigned anywhere else in this class.
     */
    private TransposeParser transposeParser;

    // 需要解析的字段类型（行字段、列字段、转置字段）
    private final Set<String> parseTypeSet = new HashSet<>();

    public CalculateAlgoxParser(IReportQueryPlan reportQueryPlan,
            ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        // Both fields are assigned before init runs, because the field parser and sub-parsers read
        // them during construction.
        this.calculateInfo = calculateInfo;
        this.complexObjContext = complexObjContext;
        init(reportQueryPlan);
    }

    private void init(IReportQueryPlan reportQueryPlan) {
        // 只解析一次字段，供各解析器共用
        algoXFieldParser = new AlgoXFieldParser(complexObjContext);
        // Only the row parser gets the query plan; all three receive the same field parser
        // instance, so they work from one set of field maps.
        rowFieldParser = new RowFieldParser(reportQueryPlan, calculateInfo, algoXFieldParser);
        colFieldParser = new ColFieldParser(calculateInfo, algoXFieldParser);
        transposeParser = new TransposeParser(calculateInfo, algoXFieldParser);

        // The set stays empty when no parser reports a flag.
        if (rowFieldParser.isParseFlag()) {
            parseTypeSet.add(PARSE_ROWFIELD);
        }
        if (colFieldParser.isParseFlag()) {
            parseTypeSet.add(PARSE_COLFIELD);
        }
        if (transposeParser.isParseFlag()) {
            parseTypeSet.add(PARSE_TRANSPOSEFIELD);
        }
    }

    /**
     * 是否只有行字段（无转置配置、无列字段且行字段不为空）
     *
     * @return 只有行字段的标志
     */
    public boolean onlyRowField() {
        // Reads the raw settings rather than the parsers, so the result does not depend on their
        // flags.
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
        List<ReportField> columnFieldList = calculateInfo.getColumnFieldList();
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        return CollectionUtils.isEmpty(transposeConfigInfoList)
                && CollectionUtils.isEmpty(columnFieldList)
                && !CollectionUtils.isEmpty(rowFieldList);
    }

    /**
     * 检查列字段是否存在
     */
    public boolean existsColumnField() {
        // Checks the column settings directly, not the column parser's flag.
        return !CollectionUtils.isEmpty(calculateInfo.getColumnFieldList());
    }

    public RowFieldParser getRowFieldParser() {
        return rowFieldParser;
    }

    public ColFieldParser getColFieldParser() {
        return colFieldParser;
    }

    public TransposeParser getTransposeParser() {
        return transposeParser;
    }

    /**
     * 获取去除转置字段后的行字段集合
     */
    public List<AlgoXCalculateAlgoXField> getLatitudeFieldListByTransposeConfig() {
        // Keeps row latitude fields in their order, dropping each one whose extended alias equals
        // that of any transpose latitude field; for example, row x_1, y_1, z_1 with transpose y_1
        // gives x_1, z_1. Each row field scans the whole transpose list.
        List<AlgoXCalculateAlgoXField> latitudeFieldList = rowFieldParser.getLatitudeFieldList();
        List<AlgoXCalculateAlgoXField> transposeLatitudeFieldList = transposeParser.getLatitudeFieldList();
        return latitudeFieldList.stream()
                .filter(algoXLatitudeAlgoXField -> {
                    boolean isExistsTransposeLatitudeField = false;
                    for (AlgoXCalculateAlgoXField transposeLatitudeField : transposeLatitudeFieldList) {
                        // Comparison is by extended alias, so two fields that share an algox alias
                        // but differ in extension are treated as different.
                        if (algoXLatitudeAlgoXField.getAlgoXAliasExtend().equals(transposeLatitudeField.getAlgoXAliasExtend())){
                            isExistsTransposeLatitudeField = true;
                            break;
                        }
                    }
                    return !isExistsTransposeLatitudeField;
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取字段算法别名数组（去重）
     *
     * @return : java.lang.String []
     */
    public String[] getDistinctAlgoXAliasArr(List<AlgoXCalculateAlgoXField> fields) {
        // The order of first appearance is kept: aliases a, b, a give a, b.
        return fields.stream()
                .map(AlgoXField::getAlgoXAlias)
                .distinct()
                .toArray(String[]::new);
    }

    /**
     * 获取分组字段算法别名扩展数组（每个去重后的算法别名取第一个匹配行维度的扩展别名）
     *
     * @return : java.lang.String []
     */
    public String[] getGroupByAlgoXAliasExtendArr(List<AlgoXCalculateAlgoXField> rowLatitudeFieldList) {
        // For each distinct alias, the extended alias is taken from the first match in the row
        // parser's full latitude list, not from the given list. For example, row fields x_1 and
        // x_2 that both have alias x, given only x_2, yield x_1. An alias with no match in the
        // full list adds nothing.
        String[] latitudeFieldAlgoXAliasArr = getDistinctAlgoXAliasArr(rowLatitudeFieldList);
        List<String> resultList = new ArrayList<>();
        for (String latitudeFieldAlgoXAlias : latitudeFieldAlgoXAliasArr) {
            for (AlgoXCalculateAlgoXField algoxCalculateAlgoxField : rowFieldParser.getLatitudeFieldList()) {
                if (latitudeFieldAlgoXAlias.equals(algoxCalculateAlgoxField.getAlgoXAlias())){
                    resultList.add(algoxCalculateAlgoxField.getAlgoXAliasExtend());
                    break;
                }
            }
        }
        // The result holds at most one entry per distinct alias.
        return resultList.toArray(new String[0]);
    }

    /**
     * 从行维度中过滤转置维度
     */
    public List<AlgoXEntityPrimitiveIndexAlgoXField> getEntityPrimitiveIndexFieldListByTransposeConfig() {
        // Applies the same filter as for latitude fields to entity primitive index fields,
        // matching by extended alias and keeping row order.
        List<AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldList = rowFieldParser.getEntityPrimitiveIndexFieldList();
        List<AlgoXEntityPrimitiveIndexAlgoXField> transposeEntityPrimitiveIndexFieldList = transposeParser.getEntityPrimitiveIndexFieldList();
        return entityPrimitiveIndexFieldList.stream()
                .filter(algoXEntityPrimitiveIndexAlgoxField -> {
                    boolean isExistsTransposeEntityPrimitiveIndexField = false;
                    for (AlgoXEntityPrimitiveIndexAlgoXField transposeEntityPrimitiveIndexField : transposeEntityPrimitiveIndexFieldList) {
                        if (algoXEntityPrimitiveIndexAlgoxField.getAlgoXAliasExtend().equals(transposeEntityPrimitiveIndexField.getAlgoXAliasExtend())) {
                            isExistsTransposeEntityPrimitiveIndexField = true;
                            break;
                        }
                    }
                    return !isExistsTransposeEntityPrimitiveIndexField;
                })
                .collect(Collectors.toList());
    }

    /**
     * 从行维度中过滤转置维度
     */
    public List<AlgoXAggregateIndexAlgoXField> getAggregateIndexFieldListByTransposeConfig() {
        // Same extended-alias filter, applied to aggregate index fields.
        List<AlgoXAggregateIndexAlgoXField> aggregateIndexFieldList = rowFieldParser.getAggregateIndexFieldList();
        List<AlgoXAggregateIndexAlgoXField> transposeAggregateIndexFieldList = transposeParser.getAggregateIndexFieldList();
        return aggregateIndexFieldList.stream()
                .filter(algoXAggregateIndexAlgoxField -> {
                    boolean isExistsTransposeAggregateIndexField = false;
                    for (AlgoXAggregateIndexAlgoXField transposeAggregateIndexField : transposeAggregateIndexFieldList) {
                        if (algoXAggregateIndexAlgoxField.getAlgoXAliasExtend().equals(transposeAggregateIndexField.getAlgoXAliasExtend())) {
                            isExistsTransposeAggregateIndexField = true;
                            break;
                        }
                    }
                    return !isExistsTransposeAggregateIndexField;
                })
                .collect(Collectors.toList());
    }

    /**
     * 从行维度中过滤转置维度
     */
    public List<AlgoXPresetIndexAlgoXField> getPresetIndexFieldListByTransposeConfig() {
        // Same extended-alias filter, applied to preset index fields.
        List<AlgoXPresetIndexAlgoXField> presetIndexFieldList = rowFieldParser.getPresetIndexFieldList();
        List<AlgoXPresetIndexAlgoXField> transposePresetIndexAlgoxFieldList = transposeParser.getPresetIndexFieldList();
        return presetIndexFieldList.stream()
                .filter(presetIndexField -> {
                    boolean isExistsTransposePresetIndexField = false;
                    for (AlgoXPresetIndexAlgoXField transposePresetIndexAlgoxField : transposePresetIndexAlgoxFieldList) {
                        if (presetIndexField.getAlgoXAliasExtend().equals(transposePresetIndexAlgoxField.getAlgoXAliasExtend())) {
                            isExistsTransposePresetIndexField = true;
                            break;
                        }
                    }
                    return !isExistsTransposePresetIndexField;
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取按顺序排列的行维度的算法别名扩展数组
     *
     * @return : java.lang.String []
     */
    public String[] getLatitudeFieldAlgoxAliasExtendOrderByArrByTransposeConfig(List<AlgoXCalculateAlgoXField> rowLatitudeFieldList) {
        // Unlike the distinct alias arrays, this keeps every field in its order, duplicates
        // included, and uses the extended alias; for example, fields x_1 and x_2 with alias x give
        // x_1, x_2.
        return rowLatitudeFieldList.stream().map(AlgoXField::getAlgoXAliasExtend).toArray(String[]::new);
    }

    public Set<String> getParseTypeSet() {
        // Returns the internal set itself, so changes made by a caller alter this parser's state.
        return parseTypeSet;
    }

    public String[] getLatitudeFieldAlgoXAliasExtendOrder(DataSetX dataSetX) {
        // The ordering is worked out by the row parser from the given data set.
        return rowFieldParser.getRowOrderAliasExtendArray(dataSetX);
    }
}
