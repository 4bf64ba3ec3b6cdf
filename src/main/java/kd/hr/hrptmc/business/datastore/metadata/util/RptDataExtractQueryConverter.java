/*
 * Rewrites a report calculation so that its query reads from a data-extraction store entity
 * instead of the source entities. convertReportQueryParam picks the source of the mapping: the
 * report's own extraction config wins when it is enabled with status "2", otherwise the
 * analysis-object extraction config is tried. The chosen mappings remap row, column and transpose
 * fields, the admin-org summary and the filters, all in place on the ReportCalculateInfo. The
 * store entity number and mapping list are also saved on that object, and convertComplexObjContext
 * and clearAnObjDataFilters act only when both are set. Those two methods therefore do nothing
 * unless convertReportQueryParam has already switched the calculation to a store.
 */
package kd.hr.hrptmc.business.datastore.metadata.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnObjDataExtractService;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.repcalculate.model.ReportCalculateInfo;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.enums.SortEnum;
import kd.hr.hrptmc.business.repdesign.field.AggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.AnalysisObjectPresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.BizServicePresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPrimitiveIndexField;
import kd.hr.hrptmc.business.repdesign.field.EntityPropField;
import kd.hr.hrptmc.business.repdesign.field.LatitudeField;
import kd.hr.hrptmc.business.repdesign.field.NonAggregateIndexField;
import kd.hr.hrptmc.business.repdesign.field.PresetIndexField;
import kd.hr.hrptmc.business.repdesign.field.ReportField;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;
import kd.hr.hrptmc.business.repdesign.info.CustomSortInfo;
import kd.hr.hrptmc.business.repdesign.info.FieldSortInfo;
import kd.hr.hrptmc.business.repdesign.info.TransposeConfigInfo;
import kd.hr.hrptmc.common.model.dataextract.AnObjExtractConfigBo;
import kd.hr.hrptmc.common.model.preindex.DimMapBo;
import kd.hr.hrptmc.common.model.preindex.DimMapEntryBo;

/**
 * 数据采集查询转换类
 */
public class RptDataExtractQueryConverter {

    private static final Log LOGGER = LogFactory.getLog(RptDataExtractQueryConverter.class);

    /**
     * Volatile so that, under the double-checked lock below, a thread that sees a non-null
     * reference also sees a fully constructed instance.
     */
    private static volatile RptDataExtractQueryConverter service = null;

    private RptDataExtractQueryConverter() {
    }

    /**
     * Lazily creates the one shared instance; the class has no instance fields, so sharing it
     * across threads shares only stateless methods.
     */
    public static RptDataExtractQueryConverter getInstance() {
        if (service == null) {
            synchronized (RptDataExtractQueryConverter.class) {
                if (service == null) {
                    service = new RptDataExtractQueryConverter();
                }
            }
        }
        return service;
    }

    /**
     * 转换数据采集查询参数
     * 替换查询字段为采集的字段编码
     * @param calculateInfo 报表计算信息参数
     */
    public void convertReportQueryParam(ReportCalculateInfo calculateInfo) {
        LOGGER.info("-----RptDataExtractQueryConverter convertReportQueryParam start-----");
        try {
            Long reportId = calculateInfo.getReportId();
            Long anObjRelId = calculateInfo.getAnObjRelId();
            // Set when the report's own extraction is applied, so that the analysis-object path
            // below is skipped and at most one conversion runs per call.
            boolean getReportDataStore = false;
            if (reportId != null) {
                // A null config means the report has no schedule configuration, and the report
                // path is skipped.
                DynamicObject config = ReportManageService.getParamConfigWithSchedule(reportId);
                // Both conditions must hold: the enableextract flag is true and the schedule
                // status is exactly "2". Any other status leaves the calculation pointed at the
                // source entities.
                if (config != null && config.getBoolean("enableextract") && "2".equals(config.getString("schedulestatus"))) {
                    LOGGER.info("RptDataExtractQueryConverter convertReportQueryParam report convert");
                    getReportDataStore = true;
                    // This call reads the same config again by report id to get the store entity
                    // number.
                    convertForReportDataExtract(calculateInfo);
                }
            }
            // Reached for analysis-object extraction only when the report path did not apply and
            // an analysis-object relation id is present.
            if (!getReportDataStore && anObjRelId != null) {
                AnObjExtractConfigBo anObjExtractConfig = AnObjDataExtractService.getInstance()
                        .getAnObjExtractConfig(anObjRelId);
                // Mirrors the report check: the extraction must be open and the run status must be
                // "2".
                if (anObjExtractConfig != null && anObjExtractConfig.isOpenExtract() && "2".equals(anObjExtractConfig.getRunStatus())) {
                    LOGGER.info("RptDataExtractQueryConverter convertReportQueryParam anObj convert");
                    convertForAnObjDataExtract(calculateInfo);
                }
            }
        } catch (Exception e) {
            // Every failure, including one thrown partway through the in-place conversion, is
            // logged and then surfaced as a single localized KDBizException. Fields already
            // rewritten before the failure stay rewritten.
            LOGGER.error("RptDataExtractQueryConverter convertReportQueryParam error: ", e);
            throw new KDBizException(ResManager.loadKDString("报表查询参数转换异常。",
                    "RptDataExtractQueryConverter_1", "hrmp-hrptmc-business", new Object[0]));
        }
    }

    /**
     * 清除非采集分析对象过滤条件
     *
     * @param calculateInfo      报表计算信息参数
     * @param complexObjContext  生成SQL参数上下文
     */
    public void clearAnObjDataFilters(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        String storeEntityNumber = calculateInfo.getStoreEntityNumber();
        List<RptMetaFieldMap> storeFieldMapList = calculateInfo.getStoreFieldMapList();
        // Both values are set only by convertReportCalculateInfo, so with no extraction active the
        // context keeps its filters.
        if (HRStringUtils.isEmpty(storeEntityNumber) || storeFieldMapList == null) {
            return;
        }
        LOGGER.info("-----RptDataExtractQueryConverter clearAnObjDataFilters start-----");

        // Drops every filter in the context's list in place, so none of the filters built against
        // the source entity reach the store query.
        complexObjContext.getQfilterList().clear();
    }

    /**
     * 数据采集结果查询条件替换
     *
     * @param calculateInfo      报表计算信息参数
     * @param complexObjContext  生成SQL参数上下文
     */
    public void convertComplexObjContext(ReportCalculateInfo calculateInfo, HRComplexObjContext complexObjContext) {
        String storeEntityNumber = calculateInfo.getStoreEntityNumber();
        List<RptMetaFieldMap> storeFieldMapList = calculateInfo.getStoreFieldMapList();
        // Same guard as clearAnObjDataFilters: without a store entity and mapping list, the
        // context is left untouched.
        if (HRStringUtils.isEmpty(storeEntityNumber) || storeFieldMapList == null) {
            return;
        }
        LOGGER.info("-----RptDataExtractQueryConverter convertComplexObjContext convert start-----");
        try {
            // Keys mappings by source field alias. When two entries share an alias, the merge
            // function keeps the first one in list order instead of letting toMap throw.
            Map<String, RptMetaFieldMap> fieldMap = storeFieldMapList.stream().collect(Collectors.toMap(RptMetaFieldMap::getFieldAlias,
                    Function.identity(), (k1, k2) -> k1));

            complexObjContext.setEntityNumber(storeEntityNumber);
            // Points the context at the store entity and uses the store entity type's alias as the
            // table. This line fails with an exception if the store entity number has no metadata.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(storeEntityNumber);
            complexObjContext.setEntityTable(dataEntityType.getAlias());

            // 分组字段
            List<HRComplexObjFieldInfo> groupFieldList = complexObjContext.getGroupFieldList();
            for (HRComplexObjFieldInfo groupFieldInfo : groupFieldList) {
                groupFieldInfo.setAlias(getConvertedFieldAlias(groupFieldInfo.getAlias(), fieldMap));
                // The full path is set to the converted alias, so the alias and the path name the
                // same store field.
                groupFieldInfo.setFullPath(groupFieldInfo.getAlias());
            }

            // 字段信息
            List<HRComplexObjFieldInfo> complexObjFieldInfoList = complexObjContext.getComplexObjFieldInfoList();
            for (HRComplexObjFieldInfo hrComplexObjFieldInfo : complexObjFieldInfoList) {
                hrComplexObjFieldInfo.setAlias(getConvertedFieldAlias(hrComplexObjFieldInfo.getAlias(), fieldMap));
                // Only fields whose type is "1" get their full path reset to the new alias; all
                // other fields keep their original full path.
                if (HRStringUtils.equals(hrComplexObjFieldInfo.getFieldType(), "1")) {
                    hrComplexObjFieldInfo.setFullPath(hrComplexObjFieldInfo.getAlias());
                }
            }

            // 行排序字段
            List<SortFieldInfo> sortFieldInfoList = complexObjContext.getSortFieldInfoList();
            for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
                sortFieldInfo.setFieldAlias(getConvertedFieldAlias(sortFieldInfo.getFieldAlias(), fieldMap));
            }

            // 列排序字段
            List<SortFieldInfo> columnSortFieldInfoList = complexObjContext.getColumnSortFieldInfoList();
            for (SortFieldInfo sortFieldInfo : columnSortFieldInfoList) {
                // Row and column sort lists are converted the same way. An alias without a mapping
                // is left as it is, through the identity fallback of getConvertedFieldAlias.
                sortFieldInfo.setFieldAlias(getConvertedFieldAlias(sortFieldInfo.getFieldAlias(), fieldMap));
            }

            for (QFilter qFilter : complexObjContext.getQfilterList()) {
                // 查询条件
                convertQFilter(qFilter, fieldMap);
            }

            List<HRComplexObjJoinRelation> joinRelationList = complexObjContext.getJoinRelationList();
            // The join list is emptied in place, so the generated query reads only the store
            // entity.
            joinRelationList.clear();

            // Marks the context as an extraction query; this is set only after every step above
            // has succeeded.
            complexObjContext.setDataExtractQuery(true);
        } catch (Exception e) {
            LOGGER.error("RptDataExtractQueryConverter convertComplexObjContext error: ", e);
            throw new KDBizException(ResManager.loadKDString("报表查询参数转换异常。",
                    "RptDataExtractQueryConverter_1", "hrmp-hrptmc-business", new Object[0]));
        }
    }

    /**
     * Report-level extraction: builds the mapping list from the report's own mapping rows and
     * converts with isReportDataExtract set to true. That flag changes how date splits and custom
     * sorts are handled further down.
     */
    private void convertForReportDataExtract(ReportCalculateInfo calculateInfo) {
        Long reportId = calculateInfo.getReportId();
        DynamicObject config = ReportManageService.getParamConfigWithSchedule(reportId);
        String entityNumber = config.getString("newentitynum");

        DynamicObject[] reportMappings = ReportManageService.getReportMappings(reportId);
        List<RptMetaFieldMap> rptMetaFieldMapList = Arrays.stream(reportMappings)
                .map(rm -> {
                    // Each mapping row's columns feed one RptMetaFieldMap. The fourth constructor
                    // argument is always null on this path.
                    String numberAlias = rm.getString("numberalias");
                    String fieldAlias = rm.getString("fieldalias");
                    String metaDataFieldKey = rm.getString("metadatafieldkey");
                    String metaDataControlKey = rm.getString("metadatacontrolkey");
                    String tableFieldType = rm.getString("tablefieldtype");
                    int tableFieldLength = rm.getInt("tablefieldlength");
                    return new RptMetaFieldMap(fieldAlias, numberAlias, metaDataFieldKey,
                            null, tableFieldLength, metaDataControlKey, tableFieldType);
                }).collect(Collectors.toList());

        convertReportCalculateInfo(calculateInfo, entityNumber, rptMetaFieldMapList, true);
    }

    /**
     * Analysis-object extraction: the store entity number and field mappings come from the
     * extraction service for the relation id, and conversion runs with isReportDataExtract false.
     */
    private void convertForAnObjDataExtract(ReportCalculateInfo calculateInfo) {
        String entityNumber = AnObjDataExtractService.getInstance().getStoreMetadataNumber(calculateInfo.getAnObjRelId());
        List<RptMetaFieldMap> fieldMaps = AnObjDataExtractService.getInstance().queryFieldMapList(calculateInfo.getAnObjRelId());
        convertReportCalculateInfo(calculateInfo, entityNumber, fieldMaps, false);
    }

    private void convertReportCalculateInfo(ReportCalculateInfo calculateInfo, String entityNumber, List<RptMetaFieldMap> fieldMaps,
                                            boolean isReportDataExtract) {
        LOGGER.info("RptDataExtractQueryConverter convertReportCalculateInfo entityNumber:{}, fieldMaps: {}", entityNumber, fieldMaps);

        // Saving these two values is what later enables convertComplexObjContext and
        // clearAnObjDataFilters for this calculation.
        calculateInfo.setStoreEntityNumber(entityNumber);
        calculateInfo.setStoreFieldMapList(fieldMaps);

        Map<String, RptMetaFieldMap> fieldMap = fieldMaps.stream()
                .collect(Collectors.toMap(RptMetaFieldMap::getFieldAlias, Function.identity(), (k1, k2) -> k1));


        // 行
        List<ReportField> rowFieldList = calculateInfo.getRowFieldList();
        // Must run before the row and transpose lists are filtered. The ".id" fields it adds then
        // go through the same conversion, and its transpose check still sees the original source
        // aliases, which are rewritten later.
        addBaseDataIdBySummary(rowFieldList, calculateInfo);
        calculateInfo.setRowFieldList(
                getFilterReportField(rowFieldList, fieldMap, isReportDataExtract));

        // 列
        List<ReportField> columnFieldList = calculateInfo.getColumnFieldList();
        calculateInfo.setColumnFieldList(
                getFilterReportField(columnFieldList, fieldMap, isReportDataExtract));

        // 上级组织汇总
        AdminOrgSummaryInfo adminOrgSummaryInfo = calculateInfo.getAdminOrgSummaryInfo();
        // Converted only when the summary's org alias is one of the collected fields.
        convertAdminOrgSummaryInfo(adminOrgSummaryInfo, fieldMap);

        // 字段转置
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();
        // Runs after the row-field step above, which read the still-unconverted transpose aliases.
        convertTransposeConfigInfo(transposeConfigInfoList, fieldMap, isReportDataExtract);

        // 查询条件
        List<QFilter> originFilters = calculateInfo.getOriginFilters();
        convertQFilters(originFilters, fieldMap);
        List<QFilter> joinQFilterList = calculateInfo.getJoinQFilterList();
        convertQFilters(joinQFilterList, fieldMap);
        List<QFilter> qFilters = calculateInfo.getqFilterList();
        // Each of the three filter lists is converted in place; a null list is skipped.
        convertQFilters(qFilters, fieldMap);

        // 关闭分析对象透视
        calculateInfo.setAnObjPivot(false);
        // Pivoting through the analysis object is switched off and its service reference is
        // cleared.
        calculateInfo.setAnObjPivotService(null);
    }

    /**
     * 报表汇总列为人员，业务对象等实体字段时，添加人员ID，业务对象ID字段
     *
     * @param rowFieldList  行字段
     * @param calculateInfo 报表计算信息参数
     */
    public void addBaseDataIdBySummary(List<ReportField> rowFieldList, ReportCalculateInfo calculateInfo) {
        // Example: a row field "emp.name" of a base-data type adds a LatitudeField "emp.id" at the
        // front of the row list. The new field's type is LONG when the base-data entity's primary
        // key is a LongProp, and STRING otherwise.
        List<LatitudeField> baseDataIdFields = Lists.newArrayListWithCapacity(10);
        List<TransposeConfigInfo> transposeConfigInfoList = calculateInfo.getTransposeConfigInfoList();

        // 不添加ID字段的字段别名Set
        Set<String> transposeFieldKeySet = Sets.newHashSetWithExpectedSize(transposeConfigInfoList.size());
        for (TransposeConfigInfo transposeConfigInfo : transposeConfigInfoList) {
            List<ReportField> transposeFieldList = transposeConfigInfo.getTransposeFieldList();
            for (ReportField reportField : transposeFieldList) {
                transposeFieldKeySet.add(reportField.getFieldAlias());
            }
        }
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // Each id alias is added once, and not when the row already holds it.
        Set<String> idAliasSet = rowFieldList.stream().map(ReportField::getFieldAlias).collect(Collectors.toSet());
        for (ReportField reportField : rowFieldList) {
            // Only entity property fields are candidates; index fields and the like are skipped.
            if (!(reportField instanceof EntityPropField)) {
                continue;
            }
            // 依赖字段/转置字段不需要添加id字段
            if (reportField.isDependField() || transposeFieldKeySet.contains(reportField.getFieldAlias())) {
                continue;
            }
            // Only aliases ending in ".name" or ".number" qualify, because the id alias is derived
            // by replacing that last segment.
            if (!(reportField.getFieldAlias().endsWith(".name") || reportField.getFieldAlias().endsWith(".number"))) {
                continue;
            }
            // 仅基础资料类型字段添加ID字段
            FieldComplexType fieldComplexType = ((EntityPropField) reportField).getFieldComplexType();
            // A missing complex type, or one that AnalyseObjectUtil does not treat as base data,
            // gets no id field.
            if (fieldComplexType == null || !AnalyseObjectUtil.isBaseDataType(fieldComplexType.getValue())) {
                continue;
            }
            LatitudeField baseDataIdField = new LatitudeField();
            // The prefix is the alias up to its last dot, for example "emp.name" becomes "emp".
            String prefix = reportField.getFieldAlias().substring(0, reportField.getFieldAlias().lastIndexOf("."));
            if (!idAliasSet.add(prefix + ".id")) {
                continue;
            }
            baseDataIdField.setFieldAlias(prefix + ".id");
            String baseDataNumber = ((EntityPropField) reportField).getBaseDataNumber();
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(baseDataNumber);
            // When the base-data entity type cannot be resolved, the field type is left unset.
            if (mainEntityType != null) {
                if (mainEntityType.getPrimaryKey() instanceof LongProp) {
                    baseDataIdField.setFieldType(DataTypeEnum.LONG.getDataTypeKey());
                } else {
                    baseDataIdField.setFieldType(DataTypeEnum.STRING.getDataTypeKey());
                }
            }
            // The full path of the new field equals its alias.
            baseDataIdField.setPropFullPath(baseDataIdField.getFieldAlias());
            baseDataIdField.setDependField(reportField.isDependField());
            baseDataIdFields.add(baseDataIdField);
        }
        // Id fields are inserted at index 0 in the order they were found, ahead of every existing
        // row field.
        rowFieldList.addAll(0, baseDataIdFields);
    }

    /**
     * Example: if "org.name" is collected and "org.id" maps to "f001.id", the full path becomes
     * "f001.id" and the alias becomes "f001.name". The org alias's own last segment is kept.
     */
    private void convertAdminOrgSummaryInfo(AdminOrgSummaryInfo adminOrgSummaryInfo,
                                            Map<String, RptMetaFieldMap> fieldMap) {
        if (adminOrgSummaryInfo != null) {
            RptMetaFieldMap rptMetaFieldMap = fieldMap.get(adminOrgSummaryInfo.getAdminOrgFieldAlias());
            if (rptMetaFieldMap == null) {
                // 不在采集字段内，原上级组织汇总不用做转换
                return;
            }
            // Derives the id alias from the org alias by replacing its last segment with ".id",
            // which assumes the alias contains a dot.
            String idField = adminOrgSummaryInfo.getAdminOrgFieldAlias().substring(0,
                    adminOrgSummaryInfo.getAdminOrgFieldAlias().lastIndexOf("."))
                    + ".id";

            rptMetaFieldMap = fieldMap.get(idField);
            // The prefix is the id mapping's field number up to its last dot, so that number is
            // expected to contain a dot.
            String idNum = rptMetaFieldMap.getMetaFieldNumber().substring(0,
                    rptMetaFieldMap.getMetaFieldNumber().lastIndexOf("."));

            adminOrgSummaryInfo.setAdminOrgFieldFullPath(idNum + ".id");

            String newNum = idNum + adminOrgSummaryInfo.getAdminOrgFieldAlias().substring(
                    adminOrgSummaryInfo.getAdminOrgFieldAlias().lastIndexOf("."));

            adminOrgSummaryInfo.setAdminOrgFieldAlias(newNum);
        }
    }

    private void convertTransposeConfigInfo(List<TransposeConfigInfo> transposeConfigInfoList,
                                            Map<String, RptMetaFieldMap> fieldMap, boolean isReportDataExtract) {
        if (transposeConfigInfoList != null) {
            // Both the transposed fields and the value fields are filtered and converted. Each
            // list is replaced with the new list that getFilterReportField returns.
            for (TransposeConfigInfo transposeConfigInfo : transposeConfigInfoList) {
                transposeConfigInfo.setTransposeFieldList(getFilterReportField(transposeConfigInfo.getTransposeFieldList(),
                        fieldMap, isReportDataExtract));

                transposeConfigInfo.setTransposeValueFieldList(getFilterReportField(transposeConfigInfo.getTransposeValueFieldList(),
                        fieldMap, isReportDataExtract));
            }
        }
    }

    /**
     * Returns a new field only for aggregate index fields. It returns null when the alias has no
     * mapping, and also after updating an entity property field in place. The caller then keeps
     * the same object, which may still have been changed here.
     */
    private ReportField convertReportField(ReportField reportField, Map<String, RptMetaFieldMap> fieldMap, boolean isReportDataExtract) {
        // 日期拆分
        convertDateReportField(reportField, fieldMap, isReportDataExtract);

        String fieldAlias = reportField.getFieldAlias();
        // The unique key is captured now so that it can be set on whichever field object this
        // method returns.
        String uniqueKey = reportField.getUniqueKey();
        if (isReportDataExtract) {
            reportField.setFieldAlias(getConvertedFieldAlias(fieldAlias, fieldMap));
        } else {
            // On the analysis-object path, custom-sorted ".name" or ".number" fields are resolved
            // through their ".id" mapping instead of their own.
            reportField.setFieldAlias(getConvertedBaseDataFieldAlias(reportField, fieldMap));
        }

        // 排序
        FieldSortInfo fieldSort = reportField.getFieldSort();
        if (fieldSort != null) {
            // The sort target is remapped with the plain alias lookup on both paths.
            fieldSort.setNumber(getConvertedFieldAlias(fieldSort.getNumber(), fieldMap));
        }

        if (HRStringUtils.equals("custom", reportField.getSortord())) {
            CustomSortInfo customSort = reportField.getCustomSort();
            // Report extraction only: the custom sort becomes a descending INTEGER field sort on
            // the store field. That field is found under the captured alias plus a fixed suffix.
            // The custom sort is cleared and the sort order switches to FIELD.
            if (customSort != null && isReportDataExtract) {
                fieldSort = new FieldSortInfo();
                fieldSort.setNumber(fieldMap.get(fieldAlias + "\u03b9index").getMetaFieldNumber());
                fieldSort.setSort("desc");
                fieldSort.setFieldType(DataTypeEnum.INTEGER.getDataTypeKey());
                reportField.setFieldSort(fieldSort);
                reportField.setCustomSort(null);
                reportField.setSortord(SortEnum.FIELD.getValue());
            }
        }
        // Looked up with the alias captured before conversion; without a mapping the field keeps
        // whatever changes were made above.
        RptMetaFieldMap rptMetaFieldMap = fieldMap.get(fieldAlias);
        if (rptMetaFieldMap == null) {
            return null;
        }
        if (reportField instanceof EntityPropField) {
            // 替换控件类型及字段名
            ((EntityPropField) reportField).setFieldControlType(FieldControlType.getFieldControlTypeByValue(rptMetaFieldMap.getFieldControlType()));
            ((EntityPropField) reportField).setPropName(rptMetaFieldMap.getMetaFieldNumber());
            ((EntityPropField) reportField).setPropFullPath(reportField.getFieldAlias());
        } else if (reportField instanceof AggregateIndexField) {
            // Index-typed aggregates become an EntityPrimitiveIndexField that copies nine
            // properties. Other aggregates become a LatitudeField whose property name, alias and
            // full path all equal the converted alias.
            if (AnalyseObjectService.getInstance().isIndexField(reportField.getFieldType())) {
                EntityPrimitiveIndexField field = new EntityPrimitiveIndexField();
                AggregateIndexField aggregateIndexField = (AggregateIndexField) reportField;
                aggregateIndexField.setUniqueKey(uniqueKey);
                copyProperties(aggregateIndexField, field);
                return field;
            } else {
                LatitudeField field = new LatitudeField();
                field.setPropName(reportField.getFieldAlias());
                field.setFieldType(reportField.getFieldType());
                field.setFieldAlias(reportField.getFieldAlias());
                field.setFieldSort(reportField.getFieldSort());
                field.setCustomSort(reportField.getCustomSort());
                field.setUniqueKey(uniqueKey);
                field.setPropFullPath(reportField.getFieldAlias());
                return field;
            }
        }
        return null;
    }

    /**
     * Example: a custom-sorted "emp.name" with "emp.id" mapped to "f1.id" becomes "f1.name". Every
     * other case, including an unmapped id, falls back to the plain alias lookup.
     */
    private String getConvertedBaseDataFieldAlias(ReportField reportField, Map<String, RptMetaFieldMap> fieldMap) {
        String fieldAlias = reportField.getFieldAlias();

        if (HRStringUtils.equals("custom", reportField.getSortord()) && reportField.getCustomSort() != null
                && (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number"))) {
            String idFieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
            String suffixFieldNumber = fieldAlias.substring(fieldAlias.lastIndexOf("."));
            RptMetaFieldMap rptMetaFieldMap = fieldMap.get(idFieldAlias);
            if (rptMetaFieldMap != null) {
                return rptMetaFieldMap.getMetaFieldNumber().substring(0,
                        rptMetaFieldMap.getMetaFieldNumber().lastIndexOf(".")) + suffixFieldNumber;
            }
        }

        return getConvertedFieldAlias(fieldAlias, fieldMap);
    }

    /**
     * A null list is skipped; each filter is rewritten in place.
     */
    private void convertQFilters(List<QFilter> qFilters, Map<String, RptMetaFieldMap> fieldMap) {
        if (qFilters != null) {
            for (QFilter qFilter : qFilters) {
                convertQFilter(qFilter, fieldMap);
            }
        }
    }

    /**
     * An alias containing "!" is a date split: only the part before the first "!" is mapped and
     * the suffix is kept. For example, "d!x" with "d" mapped to "f9" becomes "f9!x".
     */
    private void convertQFilter(QFilter qFilter, Map<String, RptMetaFieldMap> fieldMap) {
        String fieldAlias = qFilter.getProperty();
        int index = fieldAlias.indexOf("!");
        if (index != -1) {
            String dateFieldAlias = fieldAlias.substring(0, index);
            RptMetaFieldMap rptMetaFieldMap = fieldMap.get(dateFieldAlias);
            if (rptMetaFieldMap == null) {
                // With an unmapped date prefix, the method returns before visiting nested filters,
                // so this filter and its nests stay unchanged.
                return;
            }
            fieldAlias = rptMetaFieldMap.getMetaFieldNumber() + fieldAlias.substring(index);
            qFilter.__setProperty(fieldAlias);
        } else {
            // Unmapped aliases are kept unchanged.
            qFilter.__setProperty(getConvertedFieldAlias(fieldAlias, fieldMap));
        }

        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        // Recurses into every nested filter, so filter trees of any depth are converted.
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            convertQFilter(filter, fieldMap);
        }
    }

    /**
     * Identity fallback: an alias with no mapping, including a null one, is returned unchanged.
     */
    private String getConvertedFieldAlias(String fieldAlias, Map<String, RptMetaFieldMap> fieldMap) {
        RptMetaFieldMap rptMetaFieldMap = fieldMap.get(fieldAlias);
        if (rptMetaFieldMap == null) {
            return fieldAlias;
        }
        return rptMetaFieldMap.getMetaFieldNumber();
    }

    /**
     * Builds a new list in the original order; the input list itself is not modified.
     */
    private List<ReportField> getFilterReportField(List<ReportField> reportFieldList,
                                                   Map<String, RptMetaFieldMap> fieldMap, boolean isReportDataExtract) {
        List<ReportField> filterRowFieldList = Lists.newArrayListWithExpectedSize(reportFieldList.size());
        for (ReportField reportField : reportFieldList) {
            // Fields that are neither collected nor date-split are kept only if they are indexes.
            // Preset indexes are kept with their dimension map converted and non-aggregate indexes
            // as they are. Aggregate indexes are kept after their dependencies are remapped. Any
            // other uncollected field is dropped.
            if (!fieldMap.containsKey(reportField.getFieldAlias()) && !isDateSplitWithDate(reportField.getFieldAlias(), isReportDataExtract)) {
                // 预置指标直接添加
                if (reportField instanceof AnalysisObjectPresetIndexField || reportField instanceof BizServicePresetIndexField) {
                    convertPreIndexDimMapFields((PresetIndexField) reportField, fieldMap, isReportDataExtract);
                    filterRowFieldList.add(reportField);
                    continue;
                }
                // 非聚合指标直接添加
                if (reportField instanceof NonAggregateIndexField) {
                    filterRowFieldList.add(reportField);
                    continue;
                }
                // 聚合指标替换依赖字段后添加，其余未采集字段不添加
                if (reportField instanceof AggregateIndexField) {
                    // An aggregate with no dependencies is kept as it is.
                    Set<String> dependentFieldSet = ((AggregateIndexField) reportField).getDependentFieldSet();
                    if (dependentFieldSet == null || dependentFieldSet.isEmpty()) {
                        filterRowFieldList.add(reportField);
                        continue;
                    }
                    String calcFormula = ((AggregateIndexField) reportField).getCalcFormulaInfo();
                    Set<String> mapDependFieldSet = Sets.newHashSetWithExpectedSize(dependentFieldSet.size());
                    for (String dependField : dependentFieldSet) {
                        RptMetaFieldMap dependRptMetaFieldMap = fieldMap.get(dependField);
                        if (dependRptMetaFieldMap != null) {
                            mapDependFieldSet.add(dependRptMetaFieldMap.getMetaFieldNumber());
                            // A plain text replace in the formula. Example: "a.x+a.y" with only
                            // "a.x" mapped to "f1" becomes "f1+a.y".
                            calcFormula = calcFormula.replace(dependField, dependRptMetaFieldMap.getMetaFieldNumber());
                        } else {
                            // 依赖字段不在采集配置内，保留原字段
                            mapDependFieldSet.add(dependField);
                        }
                    }
                    ((AggregateIndexField) reportField).setDependentFieldSet(mapDependFieldSet);
                    ((AggregateIndexField) reportField).setCalcFormulaInfo(calcFormula);
                    filterRowFieldList.add(reportField);
                }
                continue;
            }

            // When convertReportField returns null, the original object is kept, including any
            // in-place changes it made.
            ReportField newReportField = convertReportField(reportField, fieldMap, isReportDataExtract);
            if (newReportField != null) {
                filterRowFieldList.add(newReportField);
            } else {
                filterRowFieldList.add(reportField);
            }
        }
        return filterRowFieldList;
    }


    /**
     * Applies the same date-split rules as convertDateReportField to each dimension number of a
     * preset index. A null dimension map is skipped.
     */
    private void convertPreIndexDimMapFields(PresetIndexField preIndexField, Map<String, RptMetaFieldMap> fieldMap,
                                             boolean isReportDataExtract) {
        DimMapBo dimMap = preIndexField.getDimMap();
        if (dimMap == null) {
            return;
        }
        List<DimMapEntryBo> dimMapEntryBos = dimMap.getDimMapEntryBos();
        for (DimMapEntryBo dimMapEntryBo : dimMapEntryBos) {
            String dimNumber = dimMapEntryBo.getDimNumber();
            if (dimNumber.contains("!")) {
                // On the report path, quarter, month and day split keys are mapped as whole
                // aliases. All other splits, and every split on the analysis-object path, map only
                // the date prefix.
                if (isReportDataExtract && (dimNumber.contains(SplitDateTypeEnum.SN_QUARTER.getKey())
                        || dimNumber.contains(SplitDateTypeEnum.FN_QUARTER.getKey())
                        || dimNumber.contains(SplitDateTypeEnum.SN_MONTH.getKey())
                        || dimNumber.contains(SplitDateTypeEnum.FN_MONTH.getKey())
                        || dimNumber.contains(SplitDateTypeEnum.SN_DAY.getKey())
                        || dimNumber.contains(SplitDateTypeEnum.FN_DAY.getKey()))) {
                    dimMapEntryBo.setDimNumber(getConvertedFieldAlias(dimNumber, fieldMap));
                } else {
                    int index = dimNumber.indexOf("!");
                    String dateFieldAlias = dimNumber.substring(0, index);
                    RptMetaFieldMap rptMetaFieldMap = fieldMap.get(dateFieldAlias);
                    // An unmapped date prefix leaves the dimension number unchanged.
                    if (rptMetaFieldMap != null) {
                        dimMapEntryBo.setDimNumber(rptMetaFieldMap.getMetaFieldNumber() + dimNumber.substring(index));
                    }
                }
            } else {
                dimMapEntryBo.setDimNumber(getConvertedFieldAlias(dimNumber, fieldMap));
            }
        }
    }

    /**
     * On the analysis-object path any alias containing "!" counts. On the report path only the
     * year, year-quarter, year-month and year-month-day split keys count, so the other splits must
     * be collected under their full alias to be kept.
     */
    private boolean isDateSplitWithDate(String fieldAlias, boolean isReportDataExtract) {
        if (fieldAlias.contains("!")) {
            if (isReportDataExtract) {
                return fieldAlias.contains(SplitDateTypeEnum.SN_YEAR.getKey())
                        || fieldAlias.contains(SplitDateTypeEnum.FN_YEAR.getKey())
                        || fieldAlias.contains(SplitDateTypeEnum.SN_YEAR_QUARTER.getKey())
                        || fieldAlias.contains(SplitDateTypeEnum.FN_YEAR_QUARTER.getKey())
                        || fieldAlias.contains(SplitDateTypeEnum.SN_YEAR_MONTH.getKey())
                        || fieldAlias.contains(SplitDateTypeEnum.FN_YEAR_MONTH.getKey())
                        || fieldAlias.contains(SplitDateTypeEnum.FN_YEAR_MONTH_DAY.getKey());
            }
            return true;
        }
        return false;
    }

    /**
     * Report extraction keeps quarter, month and day split aliases whole and retypes them as
     * STRING. Otherwise the date prefix before the first "!" is mapped and the suffix kept, and an
     * unmapped prefix leaves the field as it is.
     */
    private void convertDateReportField(ReportField reportField, Map<String, RptMetaFieldMap> fieldMap, boolean isReportDataExtract) {
        if (reportField.getFieldAlias().contains("!")) {
            if (isReportDataExtract && (reportField.getFieldAlias().contains(SplitDateTypeEnum.SN_QUARTER.getKey())
                    || reportField.getFieldAlias().contains(SplitDateTypeEnum.FN_QUARTER.getKey())
                    || reportField.getFieldAlias().contains(SplitDateTypeEnum.SN_MONTH.getKey())
                    || reportField.getFieldAlias().contains(SplitDateTypeEnum.FN_MONTH.getKey())
                    || reportField.getFieldAlias().contains(SplitDateTypeEnum.SN_DAY.getKey())
                    || reportField.getFieldAlias().contains(SplitDateTypeEnum.FN_DAY.getKey()))) {
                reportField.setFieldType(DataTypeEnum.STRING.getDataTypeKey());
            } else {
                String fieldAlias = reportField.getFieldAlias();
                int index = fieldAlias.indexOf("!");
                String dateFieldAlias = fieldAlias.substring(0, index);
                RptMetaFieldMap rptMetaFieldMap = fieldMap.get(dateFieldAlias);
                if (rptMetaFieldMap != null) {
                    reportField.setFieldAlias(rptMetaFieldMap.getMetaFieldNumber() + fieldAlias.substring(index));
                }
            }
        }
    }


    /**
     * Copies alias, type, sort order, field sort, custom sort, unique key, field id, calc function
     * and the depend flag. Nothing else is carried over to the new field.
     */
    private void copyProperties(AggregateIndexField aggregateIndexField, EntityPrimitiveIndexField field) {

        field.setFieldAlias(aggregateIndexField.getFieldAlias());
        field.setFieldType(aggregateIndexField.getFieldType());
        field.setSortord(aggregateIndexField.getSortord());
        field.setFieldSort(aggregateIndexField.getFieldSort());
        field.setCustomSort(aggregateIndexField.getCustomSort());
        field.setUniqueKey(aggregateIndexField.getUniqueKey());
        field.setFieldId(aggregateIndexField.getFieldId());
        field.setCalcFunction(aggregateIndexField.getCalcFunction());
        field.setDependField(aggregateIndexField.isDependField());

    }

}
