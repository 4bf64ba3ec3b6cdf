/*
 * Appends one BigDecimal column per preset index field of the report to a DataSet, filling each
 * column from an external calculation. doHandler skips to the next handler when no row field is a
 * PresetIndexField. Otherwise handlePreIndex copies the dimension and column values of every row
 * into a value list, together with a map from a joined key to the row's position. It then submits
 * one task per index to a shared two-thread pool, and each task calls either the business-service
 * handler or the analysis-object handler with its own parameter object. After all tasks finish,
 * PresetIndexMap rebuilds each row, finds its position by the same joined key, and reads that
 * position from each index's result list; in AlgoX mode aliases and unique keys are rewritten the
 * same way at every step so these lookups match.
 */
package kd.hr.hrptmc.business.repcalculate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.preindex.IPresetIndexCallHandler;
import kd.hr.hrptmc.business.preindex.PresetIndexCallAnObjHandler;
import kd.hr.hrptmc.business.preindex.PresetIndexCallHandlerFactory;
import kd.hr.hrptmc.business.preindex.PresetIndexCallServiceHandler;
import kd.hr.hrptmc.business.preindex.model.PresetIndexServiceParam;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.AnalysisObjectPresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.BizServicePresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

/**
 * 指标预制的处理器，这里对外部service进行了线程优化，保证执行效率
 */
public class PresetIndexHandler extends ReportCalculateHandler {

    private final static Log LOGGER = LogFactory.getLog(PresetIndexHandler.class);
    /**
     * Static and fixed at two threads, so across all handler instances at most two preset index
     * calls run at the same time.
     */
    private static final ThreadPool threadPool = ThreadPools.getOrCreateFixedThreadPool("PresetIndexHandlerPool", 2);
    /**
     * Filled by handlePreIndex in the order of indexFields; PresetIndexMap uses positions in this
     * list to decide which appended column each index fills, so the two must see the same order.
     */
    List<PresetIndexField> presetIndexFieldList = Lists.newArrayListWithExpectedSize(10);
    private final boolean isAlgoX;

    public PresetIndexHandler(ReportCalculateInfo calculateInfo, boolean isAlgoX) {
        super(calculateInfo);
        this.isAlgoX = isAlgoX;
    }

    @Override
    public DataSet doHandler(DataSet dataSet) {
        long startTime = System.currentTimeMillis();
        // Only preset index fields among the row fields decide whether this handler does any work;
        // with none, the DataSet goes on unchanged.
        List<ReportField> indexFields = calculateInfo.getRowFieldListWithoutDp(true).stream().filter(p -> p instanceof PresetIndexField).collect(Collectors.toList());
        if (indexFields.isEmpty()) {
            return doNext(dataSet);
        }
        // selectedFields and rowIndexMap start empty and are filled as side effects of
        // handlePreIndex, then handed to PresetIndexMap so row keys are built from the same
        // aliases.
        Map<String, Integer> rowIndexMap = Maps.newHashMapWithExpectedSize(16);
        List<String> selectedFields = Lists.newArrayListWithCapacity(10);
        Map<String, List<Object>> resultMap = this.handlePreIndex(dataSet, indexFields, selectedFields, rowIndexMap);
        dataSet = dataSet.map(new PresetIndexMap(presetIndexFieldList, resultMap, selectedFields, rowIndexMap, dataSet.getRowMeta(), isAlgoX));
        LOGGER.info("[repcalculate] PresetIndexHandler doHandler costTime:{}", System.currentTimeMillis() - startTime);
        return this.doNext(dataSet);
    }

    /**
     * Records, for each DataSet row, the dimension row values followed by the column values, and
     * stores the row's position under a key made by joining the selectedFields values with "_".
     * For example, if the first row's selected values are "A" and "B", the key "A_B" maps to 0.
     * Rows with equal keys overwrite earlier positions, so the last such row wins. selectedFields
     * is appended to here, so it is expected to be empty on entry.
     */
    private List<Object[]> buildDataList(DataSet dataSet, List<String> selectedFields, Map<String, Integer> rowIndexMap) {
        // dataList的顺序和rowFields、columnFields的顺序一致; 给外部提供的索引数据的顺序与dataset的行顺序一致
        List<Object[]> dataList = Lists.newArrayListWithCapacity(10);
        List<ReportField> rowFields = calculateInfo.getRowFieldListWithoutDp(true).stream().filter(this::fieldIsDimension).collect(Collectors.toList());
        selectedFields.addAll(rowFields.stream().map(field -> {
            if (isAlgoX) {
                return AlgoXFieldInfo.replaceAlgoxAlias(field.getFieldAlias());
            }
            return field.getFieldAlias();
        }).collect(Collectors.toList()));
        selectedFields.addAll(calculateInfo.getColumnFieldList().stream().map(field -> {
            if (isAlgoX) {
                return AlgoXFieldInfo.replaceAlgoxAlias(field.getFieldAlias());
            }
            return field.getFieldAlias();
        }).collect(Collectors.toList()));
        int rowIndex = 0;
        // Iterates a copy and closes it, leaving the original dataSet for the later map step.
        DataSet copyDataset = dataSet.copy();
        for (Row row : copyDataset) {
            // Length is the number of dimension row fields plus column fields, in the same order
            // as selectedFields and as the row and column lists given to the service.
            Object[] rowData = new Object[rowFields.size() + calculateInfo.getColumnFieldList().size()];
            int i = 0;
            for (ReportField field : rowFields) {
                String fieldAlias = field.getFieldAlias();
                if (isAlgoX) {
                    fieldAlias = AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias);
                }
                Object data = row.get(fieldAlias);
                rowData[i] = data;
                i++;
            }
            for (ReportField field : calculateInfo.getColumnFieldList()) {
                String fieldAlias = field.getFieldAlias();
                if (isAlgoX) {
                    fieldAlias = AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias);
                }
                Object data = row.get(fieldAlias);
                rowData[i] = data;
                i++;
            }
            dataList.add(rowData);
            // PresetIndexMap.map rebuilds exactly this key, so it can find the position of the
            // calculated value for the row.
            String latitudeFieldValue = selectedFields.stream().map(row::getString).collect(Collectors.joining("_"));
            rowIndexMap.put(latitudeFieldValue, rowIndex++);
        }
        copyDataset.close();
        return dataList;
    }

    /**
     * Built once per index task, so each task gets its own row and column lists, passed through
     * HRObjectUtils.clone before reverseMappingStoreFields rewrites their aliases; dataList itself
     * is shared by all tasks.
     */
    private PresetIndexServiceParam buildServiceParam(List<Object[]> dataList) {
        PresetIndexServiceParam serviceParam = new PresetIndexServiceParam();
        serviceParam.setRowList(calculateInfo.getRowFieldListWithoutDp(true).stream().filter(this::fieldIsDimension).map(HRObjectUtils::clone).collect(Collectors.toList()));
        serviceParam.setColumnList(calculateInfo.getColumnFieldList().stream().map(HRObjectUtils::clone).collect(Collectors.toList()));
        serviceParam.setValueList(dataList);
        if (calculateInfo.getAdminOrgSummaryInfo() != null) {
            serviceParam.setAdminOrgSummaryInfo((AdminOrgSummaryInfo) HRObjectUtils.clone(calculateInfo.getAdminOrgSummaryInfo()));
        }
        serviceParam.setParamList(calculateInfo.getPresetIndexQFilters());
        serviceParam.setJoinOnQFilters(calculateInfo.getJoinQFilterList());
        serviceParam.setAnObjId(calculateInfo.getAnObjRelId());
        // Runs last so the mapping applies to the row fields, column fields and admin org info
        // just set.
        reverseMappingStoreFields(serviceParam);
        return serviceParam;
    }

    /**
     * 将承载字段映射回报表定义字段
     *
     * @param serviceParam 预置指标服务参数
     */
    private void reverseMappingStoreFields(PresetIndexServiceParam serviceParam) {
        // 不存在承载字段映射，无需处理
        if (calculateInfo.getStoreFieldMapList() == null || calculateInfo.getStoreFieldMapList().isEmpty()) {
            return;
        }
        List<RptMetaFieldMap> storeFieldMapList = calculateInfo.getStoreFieldMapList();
        // Keyed by meta field number; when two entries share a number, the first is kept.
        Map<String, RptMetaFieldMap> fieldMap = storeFieldMapList.stream().collect(Collectors.toMap(RptMetaFieldMap::getMetaFieldNumber, Function.identity(), (k1, k2) -> k1));
        // 映射rowfield
        for (ReportField reportField : serviceParam.getRowList()) {
            String fieldAlias = reportField.getFieldAlias();
            RptMetaFieldMap rptMetaFieldMap = fieldMap.get(fieldAlias);
            // Alias, prop name and full path all take the mapped store alias; the cast treats
            // every mapped field, row or column, as a LatitudeField.
            if (rptMetaFieldMap != null) {
                reportField.setFieldAlias(rptMetaFieldMap.getFieldAlias());
                ((LatitudeField) reportField).setPropName(rptMetaFieldMap.getFieldAlias());
                ((LatitudeField) reportField).setPropFullPath(rptMetaFieldMap.getFieldAlias());
            }
        }
        // 映射columnField
        for (ReportField reportField : serviceParam.getColumnList()) {
            String fieldAlias = reportField.getFieldAlias();
            RptMetaFieldMap rptMetaFieldMap = fieldMap.get(fieldAlias);
            // Column fields get the same rewrite as row fields.
            if (rptMetaFieldMap != null) {
                reportField.setFieldAlias(rptMetaFieldMap.getFieldAlias());
                ((LatitudeField) reportField).setPropName(rptMetaFieldMap.getFieldAlias());
                ((LatitudeField) reportField).setPropFullPath(rptMetaFieldMap.getFieldAlias());
            }
        }
        // 映射汇总条件相关字段
        AdminOrgSummaryInfo adminOrgSummaryInfo = serviceParam.getAdminOrgSummaryInfo();
        if (adminOrgSummaryInfo != null) {
            // 映射adminOrgSelectField
            RptMetaFieldMap rptMetaFieldMap = fieldMap.get(adminOrgSummaryInfo.getAdminOrgSelectField());
            // When the select field has no mapping, the admin org info keeps its original alias
            // and full path.
            if (rptMetaFieldMap == null) {
                return;
            }
            // 根据映射结果，adminOrgFieldAlias中的column和id需替换为id的映射字段
            String idField = adminOrgSummaryInfo.getAdminOrgFieldAlias().substring(0, adminOrgSummaryInfo.getAdminOrgFieldAlias().lastIndexOf(".")) + ".id";
            rptMetaFieldMap = fieldMap.get(idField);
            // 根据映射结果，adminOrgFieldAlias中的column和id需替换为id的映射字段
            String idNum = rptMetaFieldMap.getFieldAlias().substring(0, rptMetaFieldMap.getFieldAlias().lastIndexOf("."));
            adminOrgSummaryInfo.setAdminOrgFieldFullPath(idNum + ".id");
            String newNum = idNum + adminOrgSummaryInfo.getAdminOrgFieldAlias().substring(adminOrgSummaryInfo.getAdminOrgFieldAlias().lastIndexOf("."));
            adminOrgSummaryInfo.setAdminOrgFieldAlias(newNum);
        }
    }

    private boolean fieldIsDimension(ReportField field) {
        // A dimension is a LatitudeField, or an AggregateIndexField flagged as latitude; && binds
        // before ||, so the flag is checked only for AggregateIndexField.
        return field instanceof LatitudeField || field instanceof AggregateIndexField && ((AggregateIndexField) field).isLatitudeField();
    }

    /**
     * Returns a map from each index's unique key (AlgoX-adjusted) to its result list, which is
     * read by row position and so is expected to follow dataList's order. A task that throws is
     * only logged and its key stays absent, which PresetIndexMap turns into null values for that
     * column.
     */
    private Map<String, List<Object>> handlePreIndex(DataSet dataSet, List<ReportField> indexFields, List<String> selectedFields, Map<String, Integer> rowIndexMap) {
        //字段为预置指标则保存结果，多个线程会同时写入
        Map<String, List<Object>> resultMap = Collections.synchronizedMap(Maps.newHashMapWithExpectedSize(indexFields.size()));
        List<Object[]> dataList = this.buildDataList(dataSet, selectedFields, rowIndexMap);
        //多线程执行器，构建入参，保存service计算结果
        String traceId = RequestContext.get().getTraceId();

        // One count per index; each task counts down in finally, so await returns even when tasks
        // fail.
        CountDownLatch countDownLatch = new CountDownLatch(indexFields.size());
        try {
            // 逐个预置指标提交线程池计算
            for (ReportField indexField : indexFields) {
                presetIndexFieldList.add((PresetIndexField) indexField);
                // Any preset index field that is not a BizServicePresetIndexField is cast to
                // AnalysisObjectPresetIndexField in the else branch.
                if (indexField instanceof BizServicePresetIndexField) {
                    threadPool.execute(() -> {
                        try {
                            PresetIndexServiceParam serviceParam = this.buildServiceParam(dataList);
                            serviceParam.setTraceId(traceId);
                            List<Object> result = this.callService((BizServicePresetIndexField) indexField, serviceParam);
                            String uniqueKey = indexField.getUniqueKey();
                            if (isAlgoX) {
                                // Same replacement as PresetIndexMap applies, so the result key
                                // matches the appended column alias.
                                uniqueKey = uniqueKey.replace("\u03b4", "_UNI_CODE_SPLIT_");
                            }
                            resultMap.put(uniqueKey, result);
                        } catch (Exception ex) {
                            LOGGER.error("BizServicePresetIndexField_error", ex);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                } else {
                    threadPool.execute(() -> {
                        try {
                            PresetIndexServiceParam serviceParam = this.buildServiceParam(dataList);
                            List<Object> result = this.callAnalyseObject((AnalysisObjectPresetIndexField) indexField, serviceParam);
                            String uniqueKey = indexField.getUniqueKey();
                            if (isAlgoX) {
                                uniqueKey = uniqueKey.replace("\u03b4", "_UNI_CODE_SPLIT_");
                            }
                            resultMap.put(uniqueKey, result);
                        } catch (Exception ex) {
                            LOGGER.error("AnalysisObjectPresetIndexField_error", ex);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                }
            }
            // Blocks until all tasks have counted down; interruption or a failure while submitting
            // is rethrown as KDBizException with code 500.
            countDownLatch.await();
            return resultMap;
        } catch (Exception ex) {
            LOGGER.error(ex);
            throw new KDBizException(ex, new ErrorCode("500", "PresetIndex handle error."));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private List<Object> callService(BizServicePresetIndexField presetIndexField, PresetIndexServiceParam serviceParam) {
        serviceParam.setPresetIndexNumber(presetIndexField.getPresetIndexInfo());
        serviceParam.setDimMap(presetIndexField.getDimMap());
        IPresetIndexCallHandler rptMetadataHandler = PresetIndexCallHandlerFactory.getRptMetadataHandler(PresetIndexCallServiceHandler.class);
        return rptMetadataHandler.call(serviceParam);
    }

    /**
     * Same steps as callService but through the analysis-object handler.
     */
    private List<Object> callAnalyseObject(AnalysisObjectPresetIndexField presetIndexField, PresetIndexServiceParam serviceParam) {
        serviceParam.setPresetIndexNumber(presetIndexField.getPresetIndexInfo());
        serviceParam.setDimMap(presetIndexField.getDimMap());
        IPresetIndexCallHandler rptMetadataHandler = PresetIndexCallHandlerFactory.getRptMetadataHandler(PresetIndexCallAnObjHandler.class);
        return rptMetadataHandler.call(serviceParam);
    }

    /**
     * Copies every source column to the same position, then fills one extra BigDecimal column per
     * preset index field from the shared result lists.
     */
    private static class PresetIndexMap extends MapFunction {
        private static final long serialVersionUID = -3704395600411022109L;
        private final List<PresetIndexField> presetIndexFieldList;
        private final Map<String, List<Object>> resultMap;
        /**
         * result的index
         */
        private final Map<String, Integer> rowIndexMap;
        /**
         * 维度字段
         */
        private final List<String> selectFieldList;
        /**
         * 原始dataset的行元数据
         */
        private final RowMeta sourceRowMeta;
        private final boolean isAlgoX;

        /**
         * Built on the first getResultRowMeta call and reused afterwards.
         */
        private RowMeta rowMeta = null;

        PresetIndexMap(List<PresetIndexField> presetIndexFieldList, Map<String, List<Object>> resultMap,
                       List<String> selectFieldList, Map<String, Integer> rowIndexMap, RowMeta sourceRowMeta, boolean isAlgoX) {
            this.presetIndexFieldList = presetIndexFieldList;
            this.resultMap = resultMap;
            this.rowIndexMap = rowIndexMap;
            this.selectFieldList = selectFieldList;
            this.sourceRowMeta = sourceRowMeta;
            this.isAlgoX = isAlgoX;
        }

        @Override
        public Object[] map(Row row) {
            // Row width comes from the result meta: the source fields plus one per preset index
            // field.
            Object[] newRow = new Object[getResultRowMeta().getFieldCount()];
            Field[] sourceFields = sourceRowMeta.getFields();
            for (int i = 0; i < sourceFields.length; i++) {
                newRow[i] = row.get(sourceFields[i].getAlias());
            }

            // Same "_"-joined key as buildDataList, used to find this row's position in each
            // result list.
            String latitudeFieldValue = selectFieldList.stream().map(row::getString).collect(Collectors.joining("_"));
            for (int i = sourceFields.length; i < newRow.length; i++) {
                // 每个预置指标字段
                PresetIndexField presetIndexField = presetIndexFieldList.get(i - sourceFields.length);
                String fieldAlias = presetIndexField.getUniqueKey();
                if (isAlgoX) {
                    fieldAlias = fieldAlias.replace("\u03b4", "_UNI_CODE_SPLIT_");
                }
                // Looked up with the same key rewrite that was applied when the results were
                // stored.
                List<Object> objects = resultMap.get(fieldAlias);
                // 该列没数据则置空
                if (objects == null || objects.isEmpty()) {
                    newRow[i] = null;
                    continue;
                }
                // 获取latitudeFieldValue对应的索引值
                Integer rowIndex = rowIndexMap.get(latitudeFieldValue);
                // 获取result中存储的计算后指标值
                Object indexValue = objects.get(rowIndex);
                // 非BigDecimal的值尝试转换为BigDecimal，转换失败则置空
                if (!(indexValue instanceof BigDecimal) && indexValue != null) {
                    try {
                        // For example, an Integer 5 becomes BigDecimal 5 through the text "5",
                        // while a value whose text is not numeric falls into the catch.
                        indexValue = new BigDecimal(String.valueOf(indexValue));
                    } catch (Exception e) {
                        indexValue = null;
                    }
                }
                newRow[i] = indexValue;
            }
            return newRow;
        }

        @Override
        public RowMeta getResultRowMeta() {
            if (rowMeta != null) {
                return rowMeta;
            }
            Field[] sourceFields = sourceRowMeta.getFields();
            // Arrays.copyOf keeps the source fields at the front and leaves the new slots null
            // until they are filled below.
            Field[] resultFields = Arrays.copyOf(sourceFields, sourceFields.length + presetIndexFieldList.size());
            for (int i = sourceFields.length; i < resultFields.length; i++) {
                PresetIndexField presetIndexField = presetIndexFieldList.get(i - sourceFields.length);
                String alias = presetIndexField.getUniqueKey();
                if (isAlgoX) {
                    alias = alias.replace("\u03b4", "_UNI_CODE_SPLIT_");
                }
                Field field = new Field(alias, DataType.BigDecimalType);
                resultFields[i] = field;
            }
            rowMeta = new RowMeta(resultFields);
            return rowMeta;
        }
    }
}
