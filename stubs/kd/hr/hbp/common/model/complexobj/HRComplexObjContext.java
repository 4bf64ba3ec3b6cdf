// Stand-in for the HR module's complex-object query context (kd.hr.hbp), written for this project's callers.
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;

/**
 * What a complex-object query reads: the main entity ({@code entityNumber}), the joined entities
 * ({@code joinRelationList}), the fields by alias ({@code complexObjFieldInfoList}), the filters
 * on the main entity ({@code qfilterList}), the order ({@code sortFieldInfoList} or
 * {@code orderBy}) and, in query mode "2", the group fields. A JavaBean: every property has a
 * getter and a setter, so commons-beanutils can copy it.
 */
public class HRComplexObjContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private String entityTable;

    private List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(16);

    private List<HRComplexObjFieldInfo> groupFieldList = new ArrayList<>(8);

    private List<HRComplexObjFieldInfo> presetIndexFieldInfoList = new ArrayList<>(4);

    private List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(4);

    private List<QFilter> qfilterList = new ArrayList<>(8);

    private List<SortFieldInfo> sortFieldInfoList = new ArrayList<>(4);

    private List<SortFieldInfo> columnSortFieldInfoList = new ArrayList<>(4);

    private String orderBy;

    private String queryMode = "1";

    private String queryScheme;

    private boolean distinct;

    private boolean order = true;

    private boolean returnDependOrderValue;

    private boolean returnEnumOriginalValue;

    private Boolean virtualEntity = Boolean.FALSE;

    private String virtualEntityQueryService;

    private VirtualEntityQueryParamInfo virtualEntityQueryParamInfo;

    private boolean transferField;

    private boolean dataExtractQuery;

    private boolean esQuery;

    private String esIndex;

    private int esLimit;

    private Map<Integer, Object[]> objSortValueMap;

    private Map<Integer, Map<String, Object>> afterKeyMap;

    private QuerySegment querySegment;

    private List<Partition> partitions = new ArrayList<>(4);

    private List<Partition> orderPartitions = new ArrayList<>(4);

    private String algoxJobKey;

    private int kSqlCountBatch;

    private int kSqlSumBatch;

    private int kSqlSumThreshold;

    private boolean ksqlDetailOptimize;

    private int algoXOptimizedDimCount;

    private int algoXOptimizeDataCount;

    private boolean algoXDetailOptimize;

    private long dimensionMaxDataCount;

    private String currentUserDateFormat;

    private String currentUserDateTimeFormat;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityTable() {
        return entityTable;
    }

    public void setEntityTable(String entityTable) {
        this.entityTable = entityTable;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public List<HRComplexObjFieldInfo> getGroupFieldList() {
        return groupFieldList;
    }

    public void setGroupFieldList(List<HRComplexObjFieldInfo> groupFieldList) {
        this.groupFieldList = groupFieldList;
    }

    public List<HRComplexObjFieldInfo> getPresetIndexFieldInfoList() {
        return presetIndexFieldInfoList;
    }

    public void setPresetIndexFieldInfoList(List<HRComplexObjFieldInfo> presetIndexFieldInfoList) {
        this.presetIndexFieldInfoList = presetIndexFieldInfoList;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<QFilter> getQfilterList() {
        return qfilterList;
    }

    public void setQfilterList(List<QFilter> qfilterList) {
        this.qfilterList = qfilterList;
    }

    public List<SortFieldInfo> getSortFieldInfoList() {
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<SortFieldInfo> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }

    public List<SortFieldInfo> getColumnSortFieldInfoList() {
        return columnSortFieldInfoList;
    }

    public void setColumnSortFieldInfoList(List<SortFieldInfo> columnSortFieldInfoList) {
        this.columnSortFieldInfoList = columnSortFieldInfoList;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(String queryMode) {
        this.queryMode = queryMode;
    }

    public String getQueryScheme() {
        return queryScheme;
    }

    public void setQueryScheme(String queryScheme) {
        this.queryScheme = queryScheme;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public boolean isReturnDependOrderValue() {
        return returnDependOrderValue;
    }

    public void setReturnDependOrderValue(boolean returnDependOrderValue) {
        this.returnDependOrderValue = returnDependOrderValue;
    }

    public boolean isReturnEnumOriginalValue() {
        return returnEnumOriginalValue;
    }

    public void setReturnEnumOriginalValue(boolean returnEnumOriginalValue) {
        this.returnEnumOriginalValue = returnEnumOriginalValue;
    }

    public Boolean getVirtualEntity() {
        return virtualEntity;
    }

    public void setVirtualEntity(Boolean virtualEntity) {
        this.virtualEntity = virtualEntity == null ? Boolean.FALSE : virtualEntity;
    }

    public String getVirtualEntityQueryService() {
        return virtualEntityQueryService;
    }

    public void setVirtualEntityQueryService(String virtualEntityQueryService) {
        this.virtualEntityQueryService = virtualEntityQueryService;
    }

    public VirtualEntityQueryParamInfo getVirtualEntityQueryParamInfo() {
        return virtualEntityQueryParamInfo;
    }

    public void setVirtualEntityQueryParamInfo(VirtualEntityQueryParamInfo virtualEntityQueryParamInfo) {
        this.virtualEntityQueryParamInfo = virtualEntityQueryParamInfo;
    }

    public boolean isTransferField() {
        return transferField;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }

    public boolean isDataExtractQuery() {
        return dataExtractQuery;
    }

    public void setDataExtractQuery(boolean dataExtractQuery) {
        this.dataExtractQuery = dataExtractQuery;
    }

    public boolean isEsQuery() {
        return esQuery;
    }

    public void setEsQuery(boolean esQuery) {
        this.esQuery = esQuery;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public int getEsLimit() {
        return esLimit;
    }

    public void setEsLimit(int esLimit) {
        this.esLimit = esLimit;
    }

    public Map<Integer, Object[]> getObjSortValueMap() {
        return objSortValueMap;
    }

    public void setObjSortValueMap(Map<Integer, Object[]> objSortValueMap) {
        this.objSortValueMap = objSortValueMap;
    }

    public Map<Integer, Map<String, Object>> getAfterKeyMap() {
        return afterKeyMap;
    }

    public void setAfterKeyMap(Map<Integer, Map<String, Object>> afterKeyMap) {
        this.afterKeyMap = afterKeyMap;
    }

    public QuerySegment getQuerySegment() {
        return querySegment;
    }

    public void setQuerySegment(QuerySegment querySegment) {
        this.querySegment = querySegment;
    }

    public List<Partition> getPartitions() {
        return partitions;
    }

    public void setPartitions(List<Partition> partitions) {
        this.partitions = partitions;
    }

    public List<Partition> getOrderPartitions() {
        return orderPartitions;
    }

    public void setOrderPartitions(List<Partition> orderPartitions) {
        this.orderPartitions = orderPartitions;
    }

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public void setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
    }

    public int getkSqlCountBatch() {
        return kSqlCountBatch;
    }

    public void setkSqlCountBatch(int kSqlCountBatch) {
        this.kSqlCountBatch = kSqlCountBatch;
    }

    public int getkSqlSumBatch() {
        return kSqlSumBatch;
    }

    public void setkSqlSumBatch(int kSqlSumBatch) {
        this.kSqlSumBatch = kSqlSumBatch;
    }

    public int getkSqlSumThreshold() {
        return kSqlSumThreshold;
    }

    public void setkSqlSumThreshold(int kSqlSumThreshold) {
        this.kSqlSumThreshold = kSqlSumThreshold;
    }

    public boolean isKSQLDetailOptimize() {
        return ksqlDetailOptimize;
    }

    public void setKSQLDetailOptimize(boolean ksqlDetailOptimize) {
        this.ksqlDetailOptimize = ksqlDetailOptimize;
    }

    public int getAlgoXOptimizedDimCount() {
        return algoXOptimizedDimCount;
    }

    public void setAlgoXOptimizedDimCount(int algoXOptimizedDimCount) {
        this.algoXOptimizedDimCount = algoXOptimizedDimCount;
    }

    public int getAlgoXOptimizeDataCount() {
        return algoXOptimizeDataCount;
    }

    public void setAlgoXOptimizeDataCount(int algoXOptimizeDataCount) {
        this.algoXOptimizeDataCount = algoXOptimizeDataCount;
    }

    public boolean isAlgoXDetailOptimize() {
        return algoXDetailOptimize;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        this.algoXDetailOptimize = algoXDetailOptimize;
    }

    public long getDimensionMaxDataCount() {
        return dimensionMaxDataCount;
    }

    public void setDimensionMaxDataCount(long dimensionMaxDataCount) {
        this.dimensionMaxDataCount = dimensionMaxDataCount;
    }

    public String getCurrentUserDateFormat() {
        return currentUserDateFormat;
    }

    public void setCurrentUserDateFormat(String currentUserDateFormat) {
        this.currentUserDateFormat = currentUserDateFormat;
    }

    public String getCurrentUserDateTimeFormat() {
        return currentUserDateTimeFormat;
    }

    public void setCurrentUserDateTimeFormat(String currentUserDateTimeFormat) {
        this.currentUserDateTimeFormat = currentUserDateTimeFormat;
    }

    /** Adds partitions read by an earlier page (null is ignored). */
    public void addPartitions(List<Partition> partitions) {
        if (partitions != null) {
            if (this.partitions == null) {
                this.partitions = new ArrayList<>(partitions.size());
            }
            this.partitions.addAll(partitions);
        }
    }

    public void addOrderPartitions(List<Partition> orderPartitions) {
        if (orderPartitions != null) {
            if (this.orderPartitions == null) {
                this.orderPartitions = new ArrayList<>(orderPartitions.size());
            }
            this.orderPartitions.addAll(orderPartitions);
        }
    }

    /**
     * Clears the state that one calculation leaves behind: the segment cursor and the partitions.
     */
    public void clearAlterAbleField() {
        this.querySegment = null;
        this.partitions = new ArrayList<>(4);
        this.orderPartitions = new ArrayList<>(4);
    }

    @Override
    public String toString() {
        return "HRComplexObjContext{entityNumber=" + entityNumber + ", queryMode=" + queryMode
                + ", fields=" + complexObjFieldInfoList + ", groupFields=" + groupFieldList
                + ", joins=" + joinRelationList + ", filters=" + qfilterList + ", sort=" + sortFieldInfoList
                + ", orderBy=" + orderBy + ", virtualEntity=" + virtualEntity + ", distinct=" + distinct + "}";
    }
}
