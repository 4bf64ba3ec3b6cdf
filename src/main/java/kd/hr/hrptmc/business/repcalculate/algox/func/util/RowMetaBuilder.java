/*
 * Builds the column layout (RowMeta) of rows produced by AlgoX report calculations. An instance
 * collects Field objects into one shared list through three inner builders: RowFieldBuilder for
 * row dimensions, order fields and indexes; ColumnFieldBuilder for one column per combination of
 * column dimension values plus total and subtotal columns; and TransposeFieldBuilder for columns
 * made from transposed dimension values. buildRowMeta then wraps whatever has been added, in
 * insertion order. Index columns are added through AlgoXCalculateHelper with a calculation
 * function that depends on the total-calculate flag, the report type and the summary settings. Two
 * static methods derive a totals RowMeta from an existing one, and two static helpers compose the
 * header texts that become field names.
 */
package kd.hr.hrptmc.business.repcalculate.algox.func.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXAggregateIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXCalculateAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXEntityPrimitiveIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXOrderAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.field.AlgoXPresetIndexAlgoXField;
import kd.hr.hrptmc.business.repcalculate.algox.func.dto.AlgoxCalculateReduceGroupDTO;
import kd.hr.hrptmc.business.repcalculate.algox.parser.specific.RowFieldParser;
import kd.hr.hrptmc.business.repcalculate.model.ColumnSummaryInfo;
import kd.hr.hrptmc.business.repcalculate.model.RowSummaryInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;

/**
 * One builder serves one RowMeta: the create...Builder methods return this so calls can be
 * chained, each appending to fieldList, and buildRowMeta should come last because it only sees
 * fields added before the call.
 */
public class RowMetaBuilder {

    /**
     * 可以计算的字段类型
     */
    public static final Set<String> TOTALCALCULATE_SET = Sets.newHashSet(DataType.BigDecimalType.getName(),
            DataType.IntegerType.getName(), DataType.LongType.getName(), DataType.DoubleType.getName());

    /**
     * Compared with "0" and "1" below: "0" routes index fields through the calculate helper with
     * their own function, and "1" adds the extra avg columns in the totals RowMeta.
     */
    private final String reportType;
    /**
     * When true, index columns go through addTotalCalField, so their function comes from the row
     * summary first.
     */
    private final boolean isTotalCalculate;
    private final RowSummaryInfo rowSummaryInfo;
    /**
     * Shared by all inner builders; its order is the column order of the RowMeta that buildRowMeta
     * returns.
     */
    private final List<Field> fieldList = new ArrayList<>();
    /**
     * Consulted only by addField; the calculate helper and addDetailField deduplicate with the
     * hasAddFieldSet that each inner builder owns instead.
     */
    private final Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(16);
    private final AlgoXCalculateHelper algoxCalculateHelper;
    private final AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO;

    public RowMetaBuilder(String reportType, boolean isTotalCalculate, final RowSummaryInfo rowSummaryInfo,
                          AlgoXCalculateHelper algoxCalculateHelper, AlgoxCalculateReduceGroupDTO algoxCalculateReduceGroupDTO) {
        this.reportType = reportType;
        this.isTotalCalculate = isTotalCalculate;
        this.rowSummaryInfo = rowSummaryInfo;
        this.algoxCalculateHelper = algoxCalculateHelper;
        this.algoxCalculateReduceGroupDTO = algoxCalculateReduceGroupDTO;
    }


    /**
     * The RowFieldBuilder lives only for the consumer call, so all row fields must be added inside
     * it; its hasAddFieldSet is dropped afterwards.
     */
    public RowMetaBuilder createRowFieldBuilder(Consumer<RowFieldBuilder> consumer) {
        RowFieldBuilder rowFieldBuilder = new RowFieldBuilder();
        consumer.accept(rowFieldBuilder);
        return this;
    }

    /**
     * The header texts are produced at once and each is handed to trueConsumer when
     * hasCalculateField is set, otherwise to falseConsumer, together with a flag telling whether
     * it is a summary header and the column builder the consumer uses to add fields.
     */
    public RowMetaBuilder createColumnFieldBuilder(boolean hasCalculateField,
                                                   List<AlgoXCalculateAlgoXField> columnLatitudeList,
                                                   ColumnSummaryInfo columnSummaryInfo, List<Map<String, Object>> columnListMap,
                                                   ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> trueConsumer,
                                                   ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> falseConsumer) {
        ColumnFieldBuilder columnFieldBuilder = new ColumnFieldBuilder(hasCalculateField, columnLatitudeList, columnSummaryInfo, columnListMap);
        columnFieldBuilder.parseColumnData(trueConsumer, falseConsumer);
        return this;
    }

    /**
     * transposeConfigInfoList and transposeDataList are read by the same index, so the data list
     * needs an entry for every config.
     */
    public RowMetaBuilder createTransposeFieldBuilder(RowFieldParser rowFieldParser,
                                                      List<TransposeConfigInfo> transposeConfigInfoList,
                                                      List<List<Map<String, Object>>> transposeDataList,
                                                      ThreeParamsConsumer<List<ReportField>, String, TransposeFieldBuilder> consumer) {
        TransposeFieldBuilder transposeFieldBuilder = new TransposeFieldBuilder(rowFieldParser, transposeConfigInfoList, transposeDataList);
        transposeFieldBuilder.parseTransposeData(consumer);
        return this;
    }

    public static RowMeta buildAlgoTotalResultRowMeta(RowMeta sourceRowMeta, String reportType, final RowSummaryInfo rowSummaryInfo) {
        List<Field> resultList = new ArrayList<>();
        final Field[] fields = sourceRowMeta.getFields();
        final Set<String> fieldNames = Sets.newHashSetWithExpectedSize(fields.length);
        for (Field field : fields) {
            final DataType dataType = field.getDataType();
            String dataTypeName = dataType.getName();
            final String alias = field.getAlias();

            if (TOTALCALCULATE_SET.contains(dataTypeName)) {
                // Set.add returns false for an alias already seen, so a repeated numeric alias
                // produces one field.
                if (fieldNames.add(alias)) {
                    resultList.add(new Field(alias, DataType.BigDecimalType));
                }
                if ("1".equals(reportType)) {
                    // 均值计算需要额外的总和和总数字段
                    String function = RowSummaryInfo.getTotalCalFunction(alias, "sum", rowSummaryInfo);
                    if ("avg".equals(function)) {
                        String sumAlias = alias + '\u03b1' + "avgsum";
                        if (fieldNames.add(sumAlias)) {
                            resultList.add(new Field(sumAlias, DataType.BigDecimalType));
                        }
                        String countAlias = alias + '\u03b1' + "avgcount";
                        if (fieldNames.add(countAlias)) {
                            resultList.add(new Field(countAlias, DataType.BigDecimalType));
                        }
                    }
                }
            } else if (DataType.NullType.equals(dataType)) {
                if (fieldNames.add(alias)) {
                    resultList.add(new Field(alias, DataType.BigDecimalType));
                }
            } else {
                // 其他字段原样保留
                fieldNames.add(alias);
                resultList.add(field);
            }
        }
        return new RowMeta(resultList.toArray(new Field[0]));
    }

    /**
     * Differs from buildAlgoTotalResultRowMeta in three ways: the avg lookup uses the key that
     * rowFieldParser returns for the alias, the count field is added before the sum field, and
     * other fields are deduplicated by getName rather than by alias.
     */
    public static RowMeta buildAlgoXTotalResultRowMeta(RowMeta sourceRowMeta, String reportType,
                                                       final RowSummaryInfo rowSummaryInfo, RowFieldParser rowFieldParser) {
        List<Field> resultList = new ArrayList<>();
        final Field[] fields = sourceRowMeta.getFields();
        // 过滤重复字段
        final Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(fields.length);
        for (Field field : fields) {
            final DataType dataType = field.getDataType();
            final String alias = field.getAlias();
            String dataTypeName = dataType.getName();
            //指标字段，按统计函数计算
            if (TOTALCALCULATE_SET.contains(dataTypeName)) {
                // Only report type "1" checks for avg; other report types get a single BigDecimal
                // column per numeric alias.
                if ("1".equals(reportType)) {
                    //均值字段需要计算总和和总数据行数
                    if (fieldNameSet.add(alias)) {
                        resultList.add(new Field(alias, DataType.BigDecimalType));
                    }
                    // The row summary's function is looked up by the key rowFieldParser returns
                    // for this alias, not by the alias itself.
                    String uniqueKey = rowFieldParser.getUniqueKeyByAlgoXAliasExtend(alias);
                    String function = RowSummaryInfo.getTotalCalFunction(uniqueKey, "sum", rowSummaryInfo);
                    if ("avg".equals(function)) {
                        if (fieldNameSet.add(alias + '\u03b1' + "avgcount")) {
                            resultList.add(new Field(alias + '\u03b1' + "avgcount", DataType.BigDecimalType));
                        }
                        if (fieldNameSet.add(alias + '\u03b1' + "avgsum")) {
                            resultList.add(new Field(alias + '\u03b1' + "avgsum", DataType.BigDecimalType));
                        }
                    }
                } else {
                    if (fieldNameSet.add(alias)) {
                        resultList.add(new Field(alias, DataType.BigDecimalType));
                    }
                }
            } else if (DataType.NullType.equals(dataType)) {
                if (fieldNameSet.add(alias)) {
                    resultList.add(new Field(alias, DataType.BigDecimalType));
                }
            } else {
                // 其他字段
                if (fieldNameSet.add(field.getName())) {
                    resultList.add(field);
                }
            }
        }
        return new RowMeta(resultList.toArray(new Field[0]));
    }

    /**
     * 创建RowMeta
     */
    public RowMeta buildRowMeta() {
        // Each call returns a new RowMeta over the fields added so far.
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * Inner, non-static class, so it appends to the enclosing builder's fieldList and reads its
     * flags and report type.
     */
    public class RowFieldBuilder {

        /**
         * Duplicate guard for the calculate helper in this builder only; the addField calls use
         * the outer fieldNameSet instead.
         */
        private Set<String> hasAddFieldSet = new HashSet<>();

        /**
         * 添加维度字段
         */
        public RowFieldBuilder addLatitudeField(List<AlgoXCalculateAlgoXField> rowLatitudeList) {
            // Each dimension's alias becomes a field whose data type is converted by
            // AlgoDataTypeTransUtil and then normalized in addField.
            for (AlgoXCalculateAlgoXField algoxLatitudeField : rowLatitudeList) {
                RowMetaBuilder.this.addField(algoxLatitudeField.getAlgoXAliasExtend(),
                        AlgoDataTypeTransUtil.getDataType(algoxLatitudeField.getDataType()));
            }
            return this;
        }

        /**
         * 添加排序字段
         */
        public RowFieldBuilder addRowOrderLatitudeField(List<AlgoXOrderAlgoXField> rowLatitudeList) {
            for (AlgoXOrderAlgoXField algoXOrderAlgoXField : rowLatitudeList) {
                RowMetaBuilder.this.addField(algoXOrderAlgoXField.getAlgoXAliasExtend(),
                        AlgoDataTypeTransUtil.getDataType(algoXOrderAlgoXField.getDataType()));
            }
            return this;
        }

        /**
         * 添加实体字段指标
         */
        public RowFieldBuilder addEntityPrimitiveIndexField(List<AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldList) {
            // Three routes: with total calculate the function comes from the row summary, report
            // type "0" uses the field's own function, and any other case adds a plain typed field
            // via addField.
            for (AlgoXEntityPrimitiveIndexAlgoXField entityPrimitiveIndexField : entityPrimitiveIndexFieldList) {
                if (isTotalCalculate) {
                    addTotalCalField(entityPrimitiveIndexField.getUniqueKey(), entityPrimitiveIndexField.getAlgoXAliasExtend(),
                            hasAddFieldSet, entityPrimitiveIndexField.getEntityPrimitiveIndexField().getCalcFunction());
                } else if (HRStringUtils.equals(reportType, "0")) {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, entityPrimitiveIndexField.getEntityPrimitiveIndexField().getCalcFunction(), entityPrimitiveIndexField.getAlgoXAliasExtend());
                } else {
                    addField(entityPrimitiveIndexField.getAlgoXAliasExtend(),
                            AlgoDataTypeTransUtil.getDataType(entityPrimitiveIndexField.getEntityPrimitiveIndexField().getFieldType()));
                }
            }
            return this;
        }

        /**
         * 添加聚合指标字段
         */
        public RowFieldBuilder addAggregateIndexField(List<AlgoXAggregateIndexAlgoXField> aggregateIndexFieldList) {
            for (AlgoXAggregateIndexAlgoXField aggregateIndexAlgoXField : aggregateIndexFieldList) {
                if (isTotalCalculate) {
                    // Same three routes as entity indexes, using the aggregate field's function
                    // and field type.
                    addTotalCalField(aggregateIndexAlgoXField.getUniqueKey(), aggregateIndexAlgoXField.getAlgoXAliasExtend(),
                            hasAddFieldSet, aggregateIndexAlgoXField.getAggregateIndexField().getCalcFunction());
                } else if (HRStringUtils.equals(reportType, "0")) {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, aggregateIndexAlgoXField.getAggregateIndexField().getCalcFunction(), aggregateIndexAlgoXField.getAlgoXAliasExtend());
                } else {
                    addField(aggregateIndexAlgoXField.getAlgoXAliasExtend(),
                            AlgoDataTypeTransUtil.getDataType(aggregateIndexAlgoXField.getAggregateIndexField().getFieldType()));
                }
            }
            return this;
        }

        /**
         * 添加固定指标字段
         */
        public RowFieldBuilder addPresetIndexField(List<AlgoXPresetIndexAlgoXField> presetIndexFieldList) {
            // Preset indexes ignore isTotalCalculate and the report type here and always use the
            // field's own function.
            for (AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoxField : presetIndexFieldList) {
                algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, algoxPresetIndexAlgoxField.getPresetIndexField().getCalcFunction(),
                        algoxPresetIndexAlgoxField.getAlgoXAliasExtend());
            }
            return this;
        }

    }


    /**
     * Produces one header per column value combination and per summary column and hands each to a
     * consumer, which calls back the add methods to append index fields prefixed with that header.
     */
    public class ColumnFieldBuilder {

        private final Set<String> hasAddFieldSet = new HashSet<>();
        private final List<AlgoXCalculateAlgoXField> columnLatitudeList;
        private final ColumnSummaryInfo columnSummaryInfo;
        private final List<Map<String, Object>> columnListMap;
        private final boolean hasCalculateField;

        public ColumnFieldBuilder(boolean hasCalculateField, List<AlgoXCalculateAlgoXField> columnLatitudeList,
                                  ColumnSummaryInfo columnSummaryInfo, List<Map<String, Object>> columnListMap) {
            this.hasCalculateField = hasCalculateField;
            this.columnLatitudeList = columnLatitudeList;
            this.columnSummaryInfo = columnSummaryInfo;
            this.columnListMap = columnListMap;
        }

        /**
         * Order matters because fields are appended in call order: the left summary headers first,
         * then each entry of columnListMap in list order, then the right summary headers.
         */
        protected ColumnFieldBuilder parseColumnData(ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> trueConsumer,
                                                     ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> falseConsumer) {
            //左面的汇总列
            appendSummaryHead("left", trueConsumer, falseConsumer);
            //真实的列
            for (Map<String, Object> data : columnListMap) {
                StringBuilder fieldBuilder = getColumnLatitudeHead(columnLatitudeList, data);
                if (hasCalculateField) {
                    trueConsumer.accept(fieldBuilder.toString(), false, this);
                } else {
                    falseConsumer.accept(fieldBuilder.toString(), false, this);
                }
            }
            //右面的汇总列
            appendSummaryHead("right", trueConsumer, falseConsumer);
            return this;
        }

        /**
         * Only the location equal to columnSummaryInfo.getShowLocation emits anything, so of the
         * two calls from parseColumnData at most one produces summary headers.
         */
        public void appendSummaryHead(String showLocation, ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> trueConsumer,
                                      ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> falseConsumer) {
            //总计列
            appendTotalHead(showLocation, trueConsumer, falseConsumer);
            // 分组汇总列
            if (columnSummaryInfo != null && showLocation.equals(columnSummaryInfo.getShowLocation()) && columnSummaryInfo.isShowSubTotalCol()) {
                List<String> subTotalLatitudes = columnSummaryInfo.getSubTotalLatitudes();
                // When every column dimension is also a subtotal dimension, the last one is
                // removed from the list getSubTotalLatitudes returned; for example dimensions
                // [k1,k2,k3] with subtotals [k1,k2,k3] leave [k1,k2].
                if (subTotalLatitudes.size() == columnLatitudeList.size()) {
                    AlgoXCalculateAlgoXField lastColLatitude = columnLatitudeList.get(columnLatitudeList.size() - 1);
                    subTotalLatitudes.removeIf(sub -> lastColLatitude.getUniqueKey().equals(sub));
                }
                for (String subTotalLatitude : subTotalLatitudes) {
                    // Collects the dimensions up to and including the subtotal dimension: subtotal
                    // k2 over [k1,k2,k3] gives [k1,k2], while a key matching no dimension gives
                    // all of them.
                    List<AlgoXCalculateAlgoXField> subLatitudeFields = Lists.newArrayListWithExpectedSize(columnLatitudeList.size());
                    for (AlgoXCalculateAlgoXField algoXLatitudeField : columnLatitudeList) {
                        if (algoXLatitudeField.getUniqueKey().equals(subTotalLatitude)) {
                            subLatitudeFields.add(algoXLatitudeField);
                            break;
                        }
                        subLatitudeFields.add(algoXLatitudeField);
                    }
                    // Returned as a set, so column rows that share the same prefix values give one
                    // subtotal header, and the iteration order does not follow columnListMap.
                    Set<String> subHeads = appendSubHead(subLatitudeFields);
                    for (String subHead : subHeads) {
                        if (hasCalculateField) {
                            trueConsumer.accept(subHead, true, this);
                        } else {
                            falseConsumer.accept(subHead, true, this);
                        }
                    }
                }
            }

            appendTotalHead(showLocation, trueConsumer, falseConsumer);
        }


        private void appendTotalHead(String showLocation, ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> trueConsumer,
                                     ThreeParamsConsumer<String, Boolean, ColumnFieldBuilder> falseConsumer) {
            if (columnSummaryInfo != null && showLocation.equals(columnSummaryInfo.getShowLocation()) && columnSummaryInfo.isShowTotalCol()) {
                //θ总计
                String totalColHead = "\u03b8" + columnSummaryInfo.getTotalColName().getLocaleValue();
                if (hasCalculateField) {
                    trueConsumer.accept(totalColHead, true, this);
                } else {
                    falseConsumer.accept(totalColHead, true, this);
                }
            }
        }


        private Set<String> appendSubHead(List<AlgoXCalculateAlgoXField> latitudeList) {
            return columnListMap.stream().map(columnData -> {
                StringBuilder columnSubTotalPrefix = getColumnLatitudeHead(latitudeList, columnData);
                // 小计
                columnSubTotalPrefix.append("\u03b7")
                        .append(columnSummaryInfo.getSubTotalColName().getLocaleValue());
                return columnSubTotalPrefix.toString();
            }).collect(Collectors.toSet());
        }

        /**
         * 添加普通字段
         */
        public ColumnFieldBuilder addColumnField(String fieldName) {
            // Goes through addField, so the name is deduplicated by the builder-wide fieldNameSet
            // and the column is typed BigDecimal.
            RowMetaBuilder.this.addField(fieldName, DataType.BigDecimalType);
            return this;
        }

        /**
         * 添加实体字段指标
         */
        public ColumnFieldBuilder addEntityPrimitiveIndexField(String fieldName, boolean isSummary,
                                                               List<AlgoXEntityPrimitiveIndexAlgoXField> entityPrimitiveIndexFieldList) {
            // Stays null unless the header is a summary one and summary info exists, so plain data
            // columns always use the index's own function.
            Map<String, String> summaryIndexFunctionMap = null;
            if (isSummary && columnSummaryInfo != null) {
                summaryIndexFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
            }
            for (AlgoXEntityPrimitiveIndexAlgoXField entityPrimitiveIndexField : entityPrimitiveIndexFieldList) {
                String calcFunction = entityPrimitiveIndexField.getEntityPrimitiveIndexField().getCalcFunction();
                // 具有小计/合计时，计算函数优先取小计/合计上的函数 (an index the map leaves out keeps
                // its own, as ColumnCalculateReduceGroupFunction writes it)
                if (isSummary && summaryIndexFunctionMap != null) {
                    calcFunction = summaryIndexFunctionMap.getOrDefault(entityPrimitiveIndexField.getUniqueKey(), calcFunction);
                }
                String addFieldName = fieldName + '\u03b2' + entityPrimitiveIndexField.getAlgoXAliasExtend();
                if (isTotalCalculate) {
                    // The total-calculate path takes the function chosen above as the default.
                    addTotalCalField(entityPrimitiveIndexField.getUniqueKey(), addFieldName, hasAddFieldSet, calcFunction);
                } else {
                    // The non-total path uses the chosen function directly, so a summary column
                    // can compute differently from a data column for the same index.
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, calcFunction, addFieldName);
                }
            }
            return this;
        }

        /**
         * 添加聚合字段指标
         */
        public ColumnFieldBuilder addAggregateIndexFieldList(String fieldName, boolean isSummary,
                                                             List<AlgoXAggregateIndexAlgoXField> aggregateIndexFieldList) {
            Map<String, String> summaryIndexFunctionMap = null;
            if (isSummary && columnSummaryInfo != null) {
                // Same choice as for entity indexes: the summary map's function for this unique
                // key when it has one, otherwise the field's own.
                summaryIndexFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
            }
            for (AlgoXAggregateIndexAlgoXField algoxAggregateIndexAlgoxField : aggregateIndexFieldList) {
                String calcFunction = algoxAggregateIndexAlgoxField.getAggregateIndexField().getCalcFunction();
                if (isSummary && summaryIndexFunctionMap != null) {
                    calcFunction = summaryIndexFunctionMap.getOrDefault(algoxAggregateIndexAlgoxField.getUniqueKey(), calcFunction);
                }
                String addFieldName = fieldName + '\u03b2' + algoxAggregateIndexAlgoxField.getAlgoXAliasExtend();
                if (isTotalCalculate) {
                    addTotalCalField(algoxAggregateIndexAlgoxField.getUniqueKey(), addFieldName, hasAddFieldSet, calcFunction);
                } else {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, calcFunction, addFieldName);
                }
            }
            return this;
        }

        /**
         * 添加固定字段指标
         */
        public ColumnFieldBuilder addPresetIndexFieldList(String fieldName, boolean isSummary,
                                                          List<AlgoXPresetIndexAlgoXField> presetIndexFieldList) {
            Map<String, String> summaryIndexFunctionMap = null;
            if (isSummary && columnSummaryInfo != null) {
                summaryIndexFunctionMap = columnSummaryInfo.getSubTotalIndexCalcFunctionMap();
            }
            for (AlgoXPresetIndexAlgoXField algoxPresetIndexAlgoxField : presetIndexFieldList) {
                // Preset index columns use "avg", whatever the summary map says, as the reduce
                // writes an average. The total calculation takes the field's own function and then
                // the row summary's, as ColumnCalculateReduceGroupFunction.setPresetIndexResultRowX
                // does.
                String calcFunction = "avg";
                String addFieldName = fieldName + '\u03b2' + algoxPresetIndexAlgoxField.getAlgoXAliasExtend();
                if (isTotalCalculate) {
                    addTotalCalField(algoxPresetIndexAlgoxField.getUniqueKey(), addFieldName, hasAddFieldSet,
                            algoxPresetIndexAlgoxField.getPresetIndexField().getCalcFunction());
                } else {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, calcFunction, addFieldName);
                }
            }
            return this;
        }
    }

    public static StringBuilder getTransLatitudeHead(List<ReportField> latitudeList,
                                                     Map<String, Object> data, RowFieldParser rowFieldParser) {
        StringBuilder transUnkPrefix = new StringBuilder();
        StringBuilder transLatitudeVal = new StringBuilder();
        for (int i = 0; i < latitudeList.size(); i++) {
            ReportField reportField = latitudeList.get(i);
            Object val = data.get(reportField.getUniqueKey());
            // Null, empty and the text "null" are all written as a single space, so such rows
            // share the same header.
            if(val == null || "".equals(val) || "null".equals(val)){
                val = " ";
            }
            String transposeFieldAlgoXAlias = rowFieldParser.getAlgoXAliasExtend(reportField);
            transUnkPrefix.append(transposeFieldAlgoXAlias);
            transLatitudeVal.append(val);
            if (i < latitudeList.size() - 1) {
                transUnkPrefix.append("\u03bb");
                transLatitudeVal.append("\u03b5");
            }
        }
        transUnkPrefix.append('\u03b3').append(transLatitudeVal);
        return transUnkPrefix;
    }

    public static StringBuilder getColumnLatitudeHead(List<AlgoXCalculateAlgoXField> latitudeList, Map<String, Object> columnData) {
        StringBuilder columnSubTotalPrefix = new StringBuilder();
        for (AlgoXCalculateAlgoXField latitudeField : latitudeList) {
            Object val = columnData.get(latitudeField.getUniqueKey());
            if(val == null || "".equals(val) || "null".equals(val)){
                val = " ";
            }
            columnSubTotalPrefix.append(val).append("\u03b5");
        }
        if (columnSubTotalPrefix.length() > 0) {
            columnSubTotalPrefix.deleteCharAt(columnSubTotalPrefix.length() - 1);
        }
        return columnSubTotalPrefix;
    }

    /**
     * Each transposed value combination becomes a header, and the consumer calls the add methods
     * to append one column per value field of the matching type.
     */
    public class TransposeFieldBuilder {

        private RowFieldParser rowFieldParser;
        private List<TransposeConfigInfo> transposeConfigInfoList;
        private List<List<Map<String, Object>>> transposeDataList;
        private Set<String> hasAddFieldSet = new HashSet<>();

        public TransposeFieldBuilder(RowFieldParser rowFieldParser,
                                     List<TransposeConfigInfo> transposeConfigInfoList,
                                     List<List<Map<String, Object>>> transposeDataList) {
            this.rowFieldParser = rowFieldParser;
            this.transposeConfigInfoList = transposeConfigInfoList;
            this.transposeDataList = transposeDataList;
        }

        protected TransposeFieldBuilder parseTransposeData(ThreeParamsConsumer<List<ReportField>, String, TransposeFieldBuilder> consumer) {
            for (int i = 0; i < transposeConfigInfoList.size(); i++) {
                final TransposeConfigInfo transposeConfigInfo = transposeConfigInfoList.get(i);
                final List<ReportField> transposeValueFieldList = transposeConfigInfo.getTransposeValueFieldList();
                final List<ReportField> transposeFieldList = transposeConfigInfo.getTransposeFieldList();
                final List<Map<String, Object>> dataMapList = transposeDataList.get(i);
                // One header per data row; rows with equal values produce the same header, and the
                // repeated field names are then dropped by hasAddFieldSet.
                for (Map<String, Object> data : dataMapList) {
                    // 维值组合
                    StringBuilder fieldBuilder = getTransLatitudeHead(transposeFieldList, data, rowFieldParser);
                    String fieldName = fieldBuilder.toString();
                    consumer.accept(transposeValueFieldList, fieldName, this);
                }
            }
            return this;
        }

        public TransposeFieldBuilder addEntityPrimitiveIndexField(List<ReportField> transposeValueFieldList, String fieldName) {
            // Only the EntityPrimitiveIndexField entries of the mixed value list are handled here;
            // the other types are picked up by the sibling methods.
            final List<EntityPrimitiveIndexField> entityPrimitiveIndexFieldList = transposeValueFieldList
                    .stream()
                    .filter(reportField -> reportField instanceof EntityPrimitiveIndexField)
                    .map(reportField -> (EntityPrimitiveIndexField) reportField)
                    .collect(Collectors.toList());
            for (EntityPrimitiveIndexField entityPrimitiveIndexField : entityPrimitiveIndexFieldList) {
                String algoXAliasExtend = rowFieldParser.getAlgoXAliasExtend(entityPrimitiveIndexField);
                final String addFieldName = fieldName + '\u03b2' + algoXAliasExtend;
                if (isTotalCalculate) {
                    // a detail report's totals sum by default, as DetailTransposeCalculateReduceGroupFunction writes them
                    addTotalCalField(entityPrimitiveIndexField.getUniqueKey(), addFieldName, hasAddFieldSet,
                            HRStringUtils.equals(reportType, "0") ? entityPrimitiveIndexField.getCalcFunction() : "sum");
                } else if (HRStringUtils.equals(reportType, "0")) {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, entityPrimitiveIndexField.getCalcFunction(), addFieldName);
                } else {
                    // Reports other than "0" without total calculation get a plain BigDecimal
                    // column with no function.
                    addDetailField(addFieldName);
                }
            }
            return this;
        }

        public TransposeFieldBuilder addAggregateIndexField(List<ReportField> transposeValueFieldList, String fieldName) {
            final List<AggregateIndexField> aggregateIndexFieldList = transposeValueFieldList
                    .stream()
                    .filter(reportField -> reportField instanceof AggregateIndexField)
                    .map(reportField -> (AggregateIndexField) reportField)
                    .collect(Collectors.toList());
            for (AggregateIndexField aggregateIndexField : aggregateIndexFieldList) {
                String algoXAliasExtend = rowFieldParser.getAlgoXAliasExtend(aggregateIndexField);
                final String addFieldName = fieldName + '\u03b2' + algoXAliasExtend;
                // For reports other than "0" the default total function is "sum" rather than the
                // field's own.
                if (isTotalCalculate) {
                    addTotalCalField(aggregateIndexField.getUniqueKey(), addFieldName, hasAddFieldSet,
                            HRStringUtils.equals(reportType, "0") ? aggregateIndexField.getCalcFunction() : "sum");
                } else if (HRStringUtils.equals(reportType, "0")) {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, aggregateIndexField.getCalcFunction(), addFieldName);
                } else {
                    addDetailField(addFieldName);
                }
            }
            return this;
        }

        public TransposeFieldBuilder addPresetIndexField(List<ReportField> transposeValueFieldList, String fieldName) {
            final List<PresetIndexField> presetIndexFieldList = transposeValueFieldList
                    .stream()
                    .filter(reportField -> reportField instanceof PresetIndexField)
                    .map(reportField -> (PresetIndexField) reportField)
                    .collect(Collectors.toList());
            for (PresetIndexField presetIndexField : presetIndexFieldList) {
                String algoXAliasExtend = rowFieldParser.getAlgoXAliasExtend(presetIndexField);
                final String addFieldName = fieldName + '\u03b2' + algoXAliasExtend;
                if (isTotalCalculate) {
                    // Unlike entity and aggregate indexes, preset indexes keep their own function
                    // for every report type.
                    addTotalCalField(presetIndexField.getUniqueKey(), addFieldName, hasAddFieldSet, presetIndexField.getCalcFunction());
                } else {
                    algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, presetIndexField.getCalcFunction(), addFieldName);
                }
            }
            return this;
        }

        /**
         * Deduplicates with this transpose builder's set, not with fieldNameSet.
         */
        protected void addDetailField(String fieldName) {
            if (hasAddFieldSet.add(fieldName)) {
                fieldList.add(new Field(fieldName, DataType.BigDecimalType));
            }
        }

    }

    /**
     * Skips names already added through addField. When the DTO reports no field transfer, Boolean,
     * Date and Timestamp become String, and Integer always becomes BigDecimal, so an IntegerType
     * dimension yields a BigDecimal field.
     */
    protected void addField(String name, DataType dataType) {
        if (fieldNameSet.contains(name)) {
            return;
        }
        if (!algoxCalculateReduceGroupDTO.isTransferField()) {
            if (DataType.BooleanType.equals(dataType) || DataType.DateType.equals(dataType)
                    || DataType.TimestampType.equals(dataType)) {
                dataType = DataType.StringType;
            }
        }
        if (DataType.IntegerType.equals(dataType)) {
            // 整型统一按BigDecimal处理
            dataType = DataType.BigDecimalType;
        }
        Field field = new Field(name, dataType);
        fieldList.add(field);
        fieldNameSet.add(name);
    }

    /**
     * The function comes from the row summary's index map by unique key, then from
     * defaultFunction, then "sum", also when rowSummaryInfo or its map is null.
     */
    protected void addTotalCalField(String uniqueKey, String fieldName, Set<String> hasAddFieldSet, String defaultFunction) {
        // Example: with map {k: "avg"} and default "max", key k gets "avg" and any other key gets
        // "max"; with an empty default the other key gets "sum".
        if( rowSummaryInfo != null && rowSummaryInfo.getIndexFunctionMap() != null) {
            Map<String, String> indexFunctionMap = rowSummaryInfo.getIndexFunctionMap();
            String function = indexFunctionMap.get(uniqueKey);
            if (HRStringUtils.isEmpty(function)) {
                function = defaultFunction;
            }
            if (HRStringUtils.isEmpty(function)) {
                function = "sum";
            }
            algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet, function, fieldName);
        } else {
            algoxCalculateHelper.addCalculateField(fieldList, hasAddFieldSet,
                    HRStringUtils.isEmpty(defaultFunction) ? "sum" : defaultFunction, fieldName);
        }
    }


    /**
     * Callback with three arguments; the create...Builder methods pass the builder itself as the
     * third so the callback can add fields.
     */
    public interface ThreeParamsConsumer<T, U, V> {
        void accept(T t, U u, V v);
    }


}
