/*
 * Bundles everything one batch needs into a single object. The constructor takes all twelve
 * values, and each getter returns one of them with no check or copy, so the maps, lists, helper
 * and query service are shared with whoever built the object. The fields are final, but the
 * collections they point to stay mutable.
 */
package kd.hr.hrptmc.business.datastore.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.datastore.metadata.model.RptMetaFieldMap;
import kd.hr.hrptmc.business.datastore.queryservice.ReportDataExtractQueryService;
import kd.hr.hrptmc.business.repdesign.datastore.FieldDataStoreBO;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;

/**
 * Arguments of one page of IDataStoreService.batchQueryAndSaveData: what to query (analysis
 * object, report, fields, filters, paging window) and where to save it (store entity helper and
 * field mapping).
 */
public class BatchQueryAndSaveDataBo {

    /**
     * 分析对象id
     */
    private final long anObjId;

    /**
     * 报表id，0 表示按分析对象抽取
     */
    private final long reportId;

    /**
     * 抽取存储实体的服务
     */
    private final HRBaseServiceHelper newServiceHelper;

    /**
     * 字段映射：查询结果列 -> 存储实体字段
     */
    private final Map<String, RptMetaFieldMap> mappingFieldMap;

    /**
     * Like every field here, it is set once by the constructor and never checked for null.
     */
    private final FieldDataStoreBO dataStoreBO;

    /**
     * 自定义排序映射：报表行字段id -> (值 -> 序号)，按分析对象抽取时为空
     */
    private final Map<String, Map<Object, Integer>> customSortMap;

    /**
     * These filters apply to this batch's query; the list is shared, not copied.
     */
    private final List<QFilter> newQFilterList;

    /**
     * The caller supplies the query service, and the same instance is handed back to whoever runs
     * the batch.
     */
    private final ReportDataExtractQueryService queryService;

    /**
     * The first row of the paging window, stored as given; it is not checked against limit or for
     * negative values.
     */
    private final int start;

    /**
     * The size of the paging window, stored as given; it is not checked for zero or negative
     * values.
     */
    private final int limit;

    /**
     * 按分析对象抽取时查询的字段，按报表抽取时为空
     */
    private final List<FieldInfo> filterStoreFieldListByAno;

    /**
     * 本批次的数据id
     */
    private final List<Object> idList;

    /**
     * anObjId and reportId are both long, and start and limit are both int, so swapping either
     * pair still compiles while silently changing the query. Keep to the parameter order.
     */
    public BatchQueryAndSaveDataBo(long anObjId, long reportId, HRBaseServiceHelper newServiceHelper,
                                   Map<String, RptMetaFieldMap> mappingFieldMap, FieldDataStoreBO dataStoreBO,
                                   Map<String, Map<Object, Integer>> customSortMap, List<QFilter> newQFilterList,
                                   ReportDataExtractQueryService queryService, int start, int limit,
                                   List<FieldInfo> filterStoreFieldListByAno, List<Object> idList) {
        this.anObjId = anObjId;
        this.reportId = reportId;
        this.newServiceHelper = newServiceHelper;
        this.mappingFieldMap = mappingFieldMap;
        this.dataStoreBO = dataStoreBO;
        this.customSortMap = customSortMap;
        this.newQFilterList = newQFilterList;
        this.queryService = queryService;
        this.start = start;
        this.limit = limit;
        this.filterStoreFieldListByAno = filterStoreFieldListByAno;
        this.idList = idList;
    }

    public long getAnObjId() {
        return anObjId;
    }

    public long getReportId() {
        return reportId;
    }

    public HRBaseServiceHelper getNewServiceHelper() {
        return newServiceHelper;
    }

    /**
     * Returns the caller's map itself, so lookups see any entries added after construction.
     */
    public Map<String, RptMetaFieldMap> getMappingFieldMap() {
        return mappingFieldMap;
    }

    public FieldDataStoreBO getDataStoreBO() {
        return dataStoreBO;
    }

    /**
     * Returns the map as passed in; callers must handle the case where it is empty or null.
     */
    public Map<String, Map<Object, Integer>> getCustomSortMap() {
        return customSortMap;
    }

    public List<QFilter> getNewQFilterList() {
        return newQFilterList;
    }

    public ReportDataExtractQueryService getQueryService() {
        return queryService;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Returns the list as passed in; it is not replaced by an empty list.
     */
    public List<FieldInfo> getFilterStoreFieldListByAno() {
        return filterStoreFieldListByAno;
    }

    /**
     * Returns the same list the constructor received, so changes made on either side show up in
     * both.
     */
    public List<Object> getIdList() {
        return idList;
    }
}
